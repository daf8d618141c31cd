package properties;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;

/**
 * One page of the preferences window: its name in the outline, its pane and its sub-pages.
 */
public abstract class PreferencesEditItem {

	public String name = "";
	public Pane pane = null;
	public List<PreferencesEditItem> subItems = new ArrayList<PreferencesEditItem>();

	public PreferencesEditItem() {
	}

	/**
	 * Called before editing, so that cancel can bring these values back.
	 */
	public abstract void saveInitialValues();

	public abstract void restoreInitialValues();

	public abstract void onBeforeShow();

	public abstract void onClose();

	public void onOKPressed() {
	}

	/**
	 * Cancel reverts to the values saved by saveInitialValues. OK keeps edits as they stand.
	 */
	public void onCancelPressed() {
		restoreInitialValues();
	}

	@Override
	public String toString() {
		return name;
	}
}
