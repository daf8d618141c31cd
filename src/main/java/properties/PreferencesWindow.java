/*
 * An empty class: it declares no fields, constructors or methods.
 */
package properties;

public class PreferencesWindow {
}
