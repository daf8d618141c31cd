package application;

/**
 * Marks a class that holds streaming preferences.
 */
public interface StreamingPreferences {
}
