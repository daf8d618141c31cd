/*
 * Opens a statistics-reading view on a StreamSource and keeps lastRecordProperty equal to the
 * view's last record each time the source's FX-synced stream size changes. The constructor creates
 * the view, adds that listener, starts FX syncing, and marks the object valid only if a view was
 * returned. requestData sends a stats read whose reply arrives on the caller's queue. shutdown
 * removes the listener and then shuts the view down without deleting it.
 */
package quataLio;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFactory;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.concurrent.LinkedBlockingQueue;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class StatsDataView {
	private StreamSourceView dataView;
	private StreamSource streamSource;
	private boolean isValid = false;
	
	/**
	 * Starts at 0 and changes only when the stream size listener fires after initFXSync.
	 */
	public LongProperty lastRecordProperty = new SimpleLongProperty(0);
	private ChangeListener<Number> FXSyncListener = null;

	/**
	 * If createView returns null, no listener is added and isValid stays false; methods that use
	 * dataView need a view.
	 */
	public StatsDataView( StreamSource streamSource ){
		this.streamSource = streamSource;
		dataView = streamSource.createView(0);
		if (dataView != null) {
			this.streamSource.streamSizeFXSynced.addListener( FXSyncListener = new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable,Number oldValue, Number newValue) {
					StatsDataView.this.lastRecordProperty.set(StatsDataView.this.dataView.getLastRecordNumber());
				}} );
			streamSource.initFXSync();
			this.setValid(true);
		}
	}
	
	public boolean requestData(LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ, int len, double zoomLevel, DeviceChannels deviceChannelsRef, long startRecordNo, long endRecordNo ) {
		boolean retVal = false;
		if (deviceChannelsRef.size() != 0) {
			// Builds one stats object per device channel, so the array length matches
			// deviceChannelsRef.size().
			BufferDataStats[] bufferDataStats = BufferDataStatsFactory.makeArrayBufferDataStatsFull( deviceChannelsRef.size() );
			ReadRequestBlock rrb = new ReadRequestBlock(replyQ, len, zoomLevel, deviceChannelsRef, startRecordNo, endRecordNo, bufferDataStats, null);
			// Marks the request as a statistics read before it is queued on the view.
			rrb.statsFlag = true;
			dataView.readData( rrb);
			retVal = true;
		}
		// if there are no device channels then no data is read, so the caller shouldn't wait on a reply
		return retVal;
	}

	// remove the listener before the shutdown so the view can be garbage collected
	public void shutdown() {
		if (FXSyncListener!= null) {
			try {
				streamSource.streamSizeFXSynced.removeListener(this.FXSyncListener);
			} catch (Exception e) {
				;  // nothing can be done here - shutting down in an unexpected state
			}
		}
		this.dataView.shutdownNoDelete();
	}
	
	public long getFirstRecordNumber() {
		return dataView.getFirstRecordNumber();
	}

	public long getFirstRecordTimeUS() {
		// Converts the first record to microseconds; for example, record 100 with a 20 µs period
		// gives 2000.
		return getFirstRecordNumber() * streamSource.getSamplePeriodUS();
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
}
