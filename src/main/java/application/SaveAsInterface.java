package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * Save of all data, called from the main menu, which binds its Save item to canSave.
 */
public interface SaveAsInterface {
	public void saveAllData();
	/**
	 * Read-only, so the menu can bind to it while only the implementer changes it.
	 */
	public ReadOnlyBooleanProperty canSave();
}
