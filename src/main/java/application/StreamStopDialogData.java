package application;

import javafx.beans.property.StringProperty;

/**
 * Passed to StreamStopDialog: the state and location shown, and the delete choice read back.
 */
public class StreamStopDialogData {
	public StringProperty streamState;
	public String recordingLocation;
	/**
	 * The dialog writes this, and its caller reads it after the dialog closes.
	 */
	public boolean deleteOnClose;
}
