/*
 * Operations a view uses to start and stop a stream and observe connection and stream state.
 */
package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

public interface StreamingInterface {
	public void iStartStream();
	public void iStopStream(boolean preserveCache);
	public ReadOnlyBooleanProperty isLiveConnection();

	public ReadOnlyBooleanProperty isStreamRunning();

}
