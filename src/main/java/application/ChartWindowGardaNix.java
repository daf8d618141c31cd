/*
 * Holds the state behind a chart window: a start/stop button and a streaming-status field that
 * post commands to a GUI update queue, the stream source, the connected device string, the
 * recording path and name, and a latch marking GUI initialisation. The controls are created in the
 * constructor while the queue is still null, so setGuiUpdateQueue must be called afterwards to
 * give every control the queue. setConnectedDevice decodes a device string split on "::" into a
 * user string and validity flags before publishing it. createDataView waits briefly for a valid
 * stream source before making a view.
 */
package application;

import gardaNix.gardaNixBase;
import gardaNix.gardaNixButton;
import gardaNix.gardaNixTextField;
import gardaNix.gardaNixCommand;

import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ChartWindowGardaNix {
	private gardaNixButton btnStartStop;
	private gardaNixTextField tfStreamingStatus;
	
	private ConcurrentLinkedQueue<gardaNixCommand> guiUpdateQueue;

	private List<gardaNixBase> controlList = new ArrayList<gardaNixBase>();
	
	private ObjectProperty<StreamSource> streamSourceProperty = new SimpleObjectProperty<StreamSource>();

	private StringProperty connectedDeviceProperty= new SimpleStringProperty( );

	private String recordingPath= "";
	private String recordingName= "";

	private boolean externalStreamStart = false;

	public AtomicBoolean refreshNeeded = new AtomicBoolean(false);

	/**
	 * A fresh latch holds a count of 1; one countDown marks initialisation complete and releases
	 * any thread waiting on it.
	 */
	private CountDownLatch guiInitialiseCompleteLatch = new CountDownLatch(1);

	public ChartWindowGardaNix() 
	{
		
		setBtnStartStop(null);
		createControls();
	}
	
	private void createControls()
	{
		setBtnStartStop(new gardaNixButton(getGuiUpdateQueue()));
		setTfStreamingStatus(new gardaNixTextField(getGuiUpdateQueue()));
		
		controlList.add(btnStartStop);
		controlList.add(tfStreamingStatus);
	}
	


	public ObjectProperty<StreamSource> getStreamSourceProperty() {
		return streamSourceProperty;
	}

	public void setRefreshNeeded()
	{
		refreshNeeded.set(true);
	}
	
	public gardaNixButton getBtnStartStop() {
		return btnStartStop;
	}

	private void setBtnStartStop(gardaNixButton bntStartStop) {
		this.btnStartStop = bntStartStop;
	}

	public gardaNixTextField getTfStreamingStatus() {
		return tfStreamingStatus;
	}

	private void setTfStreamingStatus(gardaNixTextField tfStreamingStatus) {
		this.tfStreamingStatus = tfStreamingStatus;
	}

	public ConcurrentLinkedQueue<gardaNixCommand> getGuiUpdateQueue() {
		return guiUpdateQueue;
	}

	public void setGuiUpdateQueue(ConcurrentLinkedQueue<gardaNixCommand> guiUpdateQueue) {
		this.guiUpdateQueue = guiUpdateQueue;

		// Controls built in createControls received a null queue, so each one in controlList is
		// given the new queue here.
		for(gardaNixBase c:controlList)
			c.setGuiUpdateQueue(this.guiUpdateQueue);
	}

	
	public StreamSourceView createDataView()
	{
		StreamSourceView retVal = null;
		
		// Polls at most 20 times with a 100 ms sleep before each check, so it waits about 2
		// seconds in the worst case and at least 100 ms even when the source is already valid.
		int timeout = 20;
		boolean proceed = false;
		while(!proceed && (timeout-- > 0))
		{
			try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

			if(getStreamSource() != null)
				proceed = getStreamSource().isValid();
		}
		
		
		// Checked again after the loop because the loop may end by timeout; a missing or invalid
		// source gives null, otherwise a view is created with argument 0.
		if(getStreamSource() != null)
		{
			if(getStreamSource().isValid())
				retVal = getStreamSource().createView(0); 
		}
		return retVal;
	}

	public StreamSource getStreamSource() {
		return getStreamSourceProperty().get();
	}


	public void setStreamSource(StreamSource streamSource) {
		getStreamSourceProperty().set(streamSource);
	}

	public String getConnectedDevice() {
		return getConnectedDeviceProperty().get();
	}

	private boolean nullDevice = true;
	private boolean validDevice = false;
	
	
	public void setConnectedDevice(String connectedDevice) 
	{
		// connectedDevice must not be null. An empty string only sets nullDevice; the raw string,
		// the user string and validDevice keep their previous values.
		if(!connectedDevice.isEmpty())
		{
			decodeDeviceString(connectedDevice);
			setNullDevice(false);
		}
		else
		{
			setNullDevice(true);
		}
		
		// Set last so listeners on the property see the decoded fields already updated.
		getConnectedDeviceProperty().set(connectedDevice);
	}
	
	private void decodeDeviceString(String connectedDevice)
	{
		setRawDeviceString(connectedDevice);
		
		// String.split drops trailing empty strings: a::b gives two parts and user string b, while
		// a:: gives one part and a::b::c gives three, and both of those are marked invalid.
		String parts[] = connectedDevice.split("::");
		if(parts.length == 2)
		{
			setUserDeviceString(parts[1]);
			setValidDevice(true);
		}
		else
		{
			setUserDeviceString("Bad Device String Format");
			setValidDevice(false);
		}
	}
	
	/**
	 * Applies the same two-part rule as decodeDeviceString without changing any fields.
	 */
	public boolean isValidDeviceString(String deviceString)
	{
		String parts[] = deviceString.split("::");
		if(parts.length == 2)
			return true;
		else
			return false;
	}

	public StringProperty getConnectedDeviceProperty() {
		return connectedDeviceProperty;
	}

	/**
	 * Replaces the property object itself; listeners or bindings on the old instance do not follow
	 * the new one.
	 */
	public void setConnectedDeviceProperty(StringProperty connectedDeviceProperty) {
		this.connectedDeviceProperty = connectedDeviceProperty;
	}

	private String userDeviceString;
	public String getUserDeviceString() {
		return userDeviceString;
	}

	private void setUserDeviceString(String userDeviceString) {
		this.userDeviceString = userDeviceString;
	}

	private String rawDeviceString;
	public String getRawDeviceString() {
		return rawDeviceString;
	}

	private void setRawDeviceString(String rawDeviceString) {
		this.rawDeviceString = rawDeviceString;
	}

	public boolean isNullDevice() {
		return nullDevice;
	}

	private void setNullDevice(boolean nullDevice) {
		this.nullDevice = nullDevice;
	}

	public boolean isValidDevice() {
		return validDevice;
	}

	private void setValidDevice(boolean validDevice) {
		this.validDevice = validDevice;
	}

	public String getRecordingPath() {
		return recordingPath;
	}

	public void setRecordingPath(String recordingPath) {
		this.recordingPath = recordingPath;
	}

	public String getRecordingName() {
		return recordingName;
	}

	public void setRecordingName(String recordingName) {
		this.recordingName = recordingName;
	}

	public boolean isExternalStreamStart() {
		return externalStreamStart;
	}

	public void setExternalStreamStart(boolean externalStreamStart) {
		this.externalStreamStart = externalStreamStart;
	}
	


	public boolean isGuiInitialiseComplete()
	{
		if(guiInitialiseCompleteLatch.getCount() == 0)
			return true;
		
		return false;
	}
	
	public void setGuiInitialiseComplete()
	{
		guiInitialiseCompleteLatch.countDown();
	}
	
	public CountDownLatch getGuiInitialiseCompleteLatch()
	{
		return guiInitialiseCompleteLatch;
	}
	
	/**
	 * Only a counted-down latch is replaced, so threads still waiting on an unfinished latch are
	 * not left behind; callers that held the old latch keep one that is already released.
	 */
	public void resetGuiInitialiseComplete()
	{
		if(isGuiInitialiseComplete())
			guiInitialiseCompleteLatch = new CountDownLatch(1);
	}
	
}
