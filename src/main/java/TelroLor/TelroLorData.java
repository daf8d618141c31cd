/*
 * Mutable state shared between the device window and its caller, read after the window closes.
 */
package TelroLor;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class TelroLorData {
	public String recording = null;
	public boolean exitRequested = false;
	public BooleanProperty failedToStartQIS = new SimpleBooleanProperty(false);
	public String qisStartupCommandString = null;
	/**
	 * Resets only recording and the exit request.
	 */
	public void clear() {
		recording = null;
		exitRequested = false;
	}
}
