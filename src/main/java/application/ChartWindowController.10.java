package application;

import Channels.ChannelInfoRecord;
import ElraVio.FXChart2d;

import Quarch.QChangeListener;

import valvaVel.SeriesStatisticsView;
import dataSource.DeviceChannelStringId;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;
import dataSource.StreamStates;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;

import pattern.PatternEdit;

import properties.AppProperties;

@SuppressWarnings("restriction")
public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData> {

	private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
	private static List<String> runningStreams = Collections.synchronizedList(new LinkedList<String>());

	@FXML
	private Button btnSaveAs;

	AnimationTimer displayUpdateTimer;

	private DeviceChannels preLoadedDeviceChannels = new DeviceChannels();

	PatternEdit patternEdit;

	protected String recordingName= "";

	ChartWindowGardaNix 		chartWindowGardaNix;

	SampleTimeUI			sampleTimeUI;

	private chartUpdateHelper mainView = new chartUpdateHelper();

    private PPMChannelRecordControls pPMChannelRecordControls;
    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

	private SeriesStatisticsView seriesStatisticsView = null;

    private boolean userRecording = false;

	private LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
	private LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ  = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
	
	private Thread mainChartDataReadTask = null;
	private Thread timelineDataReadTask  = null;
	
	protected LongProperty datasetEndRecNo = new SimpleLongProperty();
	protected LongProperty datasetStartRecNo = new SimpleLongProperty();

    /**
     * Consumer loop for mainChartDataQ. An empty first buffer list is a status message.
     * NoDataForRange frees the view, DummyData marks it ready, and any other error code ends the
     * thread. An interrupt is printed and the loop keeps waiting. Unlike the timeline task, get(0)
     * itself is not checked for null here.
     */
    private void createMainChartDataReadTask() {
    	mainChartDataReadTask = new Thread(new Runnable() {
        	@Override
        	public void run() {

        		boolean terminateThread = false;
        		while (! terminateThread) {
        			try { 
        				GroupedSourceDataBufferLists groupedDataBufferList = mainChartDataQ.take();
        				if (groupedDataBufferList.get(0).bufferList.size() == 0) {
        					if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
        						mainChart2dCanvas.mainView.status.setFree();
        					}else {
        						if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
        							mainChart2dCanvas.mainView.status.setReady();
             					}else {
             						terminateThread = true;
        						}
        					}
        				} else {
	        				// The buffer list must be set before createMappedData, which builds
	        				// the plot from it. Ready is signalled only after mapping finishes.
	        				mainChart2dCanvas.mainView.setDataBufferList(groupedDataBufferList);
	        				mainChart2dCanvas.createMappedData();
	        				mainChart2dCanvas.mainView.status.setReady();
        				}
        			} catch (InterruptedException e1) {
        				e1.printStackTrace();
        			}
        		}
        	}
        }, "CDataRead-" + Integer.toString(threadNumber++));
        mainChartDataReadTask.start();
    }
    
	/**
	 * Same protocol as the main chart reader, but a null first entry also counts as empty.
	 */
	private void createTimelineDataReadTask() {
		timelineDataReadTask = new Thread(new Runnable() {
        	@Override
        	public void run() {
        		boolean terminateThread = false;
        		while (! terminateThread) {
        			try { 
        				GroupedSourceDataBufferLists groupedDataBufferList = timelineDataQ.take();	
        				if ((groupedDataBufferList.get(0) == null) || (groupedDataBufferList.get(0).bufferList.size() == 0)){
        					if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
        						timeline2dCanvas.mainView.status.setFree();
        					}else {
        						if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
        							timeline2dCanvas.mainView.status.setReady();
        						}else {
	        						terminateThread = true;
        						}
        					}
        				} else {
        					// The dataset record range comes from the first buffer list only, and
        					// is published before the timeline redraws.
        					datasetStartRecNo.set(groupedDataBufferList.get(0).datasetStartRecNo);
	           				datasetEndRecNo.set(groupedDataBufferList.get(0).datasetFinalRecNo);
	           				timeline2dCanvas.mainView.setDataBufferList(groupedDataBufferList);
	        				timeline2dCanvas.createMappedData();
	        				timeline2dCanvas.mainView.status.setReady();
        				}
        			} catch (InterruptedException e1) {
        				e1.printStackTrace();
        			}
        		}
        	}
        }, "TDataRead-" + Integer.toString(threadNumber++));
        timelineDataReadTask.start();
	}
	
	volatile boolean terminatePoll = false;
	volatile boolean pollRunning   = false;
	Thread dataPollThread = null;
	private volatile boolean pollDoStartStream = false;
	private volatile boolean pollDoStopStream = false;
	private volatile boolean isPollEnabled = true;

	/**
	 * Worker that carries out start and stop requests off the UI thread. It checks about every 15
	 * ms and does nothing until a stream source exists. A start request wins over a stop request
	 * in the same pass. Device state polling runs only when neither request is pending and
	 * isPollEnabled is set.
	 */
	private void createDataPoll() {
		dataPollThread = new Thread(new Runnable() {
			public void run() {
				pollRunning = true;
				while (! terminatePoll) {
					try {
						Thread.sleep(15); if (getStreamSource() == null) continue;
						if (pollDoStartStream) {
							pollDoStartStream = false;
							// Polling stays off for the whole stream. The STOPPED handler turns it
							// back on.
							isPollEnabled = false;
							// Stale data and old views are dropped before initiateStream, so the
							// new stream's views start empty.
							getStreamSource().clearStreamData();		// clean-up any stale stream data.
							closeViews();
							StreamRecordModes streamMode = (userRecording ? StreamRecordModes.PERSISTENTSTREAM : StreamRecordModes.PREVIEWSTREAM);
							// If initiation fails, no state event will re-enable the start/stop
							// button, so it is reset here.
							if (! getStreamSource().initiateStream(AppProperties.getInstance().getArchiveRoot(), recordingName, getDeviceChannelsRef(), streamMode, pPMChannelRecordControls.getHDPPMRecordChannelOptions())) {
								resetStreamUI();
							}
						} else {
							if (pollDoStopStream) {
								pollDoStopStream = false;
								getStreamSource().cmdStopStream();																// Stop Acquisition command
							} else {
								if (isPollEnabled) pollDeviceStateMachine();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				pollRunning = false;
			}
		}, "ChartPoll-" + Integer.toString(threadNumber++));
		dataPollThread.start();
	}
	
	/**
	 * Annotations are saved before they are cleared so the closing views keep theirs. The finally
	 * block resets closeViewsInProgress and clears the detail view even if a view shutdown throws.
	 */
	protected void closeViews() {
		saveAnnotations(); clearAnnotations();
		closeViewsInProgress = true;
		try {

			if (mainChart2dCanvas != null) {
				if (mainChart2dCanvas.mainView != null) {
					getStreamSource().shutdownView(mainChart2dCanvas.mainView); 
					mainChart2dCanvas.clear();
				}
			}
			if (timeline2dCanvas != null) {
				if (timeline2dCanvas.mainView != null) {
					getStreamSource().shutdownView(timeline2dCanvas.mainView);  
					timeline2dCanvas.clear();
				}
			}
		} finally {
			closeViewsInProgress = false;
			clearChartChannelsDetailView(true);
		}
	}
	
	/**
	 * Only the poll thread is stopped and joined here. Its loop exits within one 15 ms sleep plus
	 * any work already under way. The data read threads are left running.
	 */
	public void closeThreads() {
		terminatePoll = true;
		if (displayUpdateTimer != null) displayUpdateTimer.stop();
		if (dataPollThread != null)
			try {
				dataPollThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}			
	}
	
	/**
	 * Shared by every window so thread names stay distinct, e.g. ChartPoll-0, CDataRead-1.
	 */
	private static int threadNumber = 0;
	private volatile boolean closeViewsInProgress = false;
    
    private String streamFilePath = null;
    boolean headerIsValid = false;
    
    private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);
    private String streamStateStr = "Stopped";
    private TreeFileEntry treeFileEntry;
	private TreeDeviceEntry treeDeviceEntry;
	Label txtOverlay = new Label();
    
    /**
     * runningStreams is shared by all windows. Every access locks the list itself, which also
     * covers the iteration in isInRunningList.
     */
    private void addToRunningList(String fileString) {
    	synchronized(runningStreams) {
    		runningStreams.add(fileString);
    	}
    }
    private void removeFromRunningList(String fileString) {
    	synchronized(runningStreams) {
    		runningStreams.remove(fileString);
    	}
    }
    /**
     * Exact, case-sensitive path match. The scan is linear over all open streams.
     */
    public static boolean isInRunningList(String fileString) {
    	boolean retVal = false;
    	synchronized(runningStreams) {
    		for (String s: runningStreams) {
    			if (s.equals(fileString)) {
    				retVal = true;
    				break;
    			}
    		}
    	}
    	return retVal;
    }    

    
	private void attachStreamSourceEvents(StreamSource liveSource) {
		liveSource.getStreamStateStrProperty().addListener(new ChangeListener<String>() {
			@Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				streamStateStr = newValue;
			}
		});

		liveSource.getStreamStateProperty().addListener(new ChangeListener<StreamStates>() {
			@Override
            public void changed(ObservableValue<? extends StreamStates> arg0, StreamStates oldValue, StreamStates newValue) {
				switch (newValue) {
				// Non-streamable controls stay disabled from WAITHEADER until STOPPED.
				case WAITHEADER:
					setStreamControlsToRunningState();
					setNonStreamableControlsDisabled(true);
					break;
				case HEADERREAD:
					// Views are recreated first so they belong to the new stream before its
					// channels are installed.
					createViews();
					setDeviceChannelsRef(null);				//	Clear any previous ChannelRecords from the ChartChannels list.
					setDeviceChannelsRef(getStreamSource().getDeviceChannels());
					// Channel views are bound on the FX thread because they update labels.
					Platform.runLater(() -> initChannelViews(getDeviceChannelsRef()));
					streamFilePath = liveSource.getRwFileSource().fullArchivePath;
					addToRunningList(streamFilePath);
					headerIsValid = true;
					break;				
				case RUNNING:
					// Status states used in this class: 0 stopped, 2 running, 3 stop requested.
					chartWindowGardaNix.getTfStreamingStatus().setState(2);
					isStreamRunning.set(true);
					Platform.runLater(() -> createAnnotations());
					break;
				case STOPPED:
					isStreamRunning.set(false);
					chartWindowGardaNix.getTfStreamingStatus().setState(0);
					setStreamControlsToStoppedState();
					setNonStreamableControlsDisabled(false);
					removeFromRunningList(streamFilePath);
					saveAnnotations();
					// Pairs with isPollEnabled = false when the poll thread starts a stream.
					isPollEnabled = true;
					break;
				default:
					break;				
				}
			}
		});
	}	

	private void createViews() {
		// Old views are shut down before they are replaced, so their data feed stops.
		if (mainChart2dCanvas.mainView != null) mainChart2dCanvas.mainView.shutdown();
		if (timeline2dCanvas.mainView != null) timeline2dCanvas.mainView.shutdown();

		mainChart2dCanvas.mainView = getStreamSource().createView(0);
		timeline2dCanvas.mainView = getStreamSource().createView(0);		
	}
	
	protected void initChannelViews(DeviceChannels deviceChannelsRef) {
		if (seriesStatisticsView == null) return;
		// Iterates over a copy, so changes to the channel list during the loop do not disturb it.
		// Group and name match ignore case. Only 5v and 12v channels in the voltage, current and
		// power groups get statistics labels. Others are skipped.
		for (ChannelInfoRecord	cir : (new ArrayList<ChannelInfoRecord>(deviceChannelsRef))) {

			if (cir.getGroup().toLowerCase().equals("voltage")) {
				initVoltageView(cir);
			}
			else if (cir.getGroup().toLowerCase().equals("current")) {
				initCurrentView(cir);
			}
			else if (cir.getGroup().toLowerCase().equals("power")) {
				initPowerView(cir);
			}
		}
	}
	private void initVoltageView(ChannelInfoRecord ci) {
		if      (ci.name.toLowerCase().equals("5v"))     ci.setSeriesStatisticsViewLabels(seriesStatisticsView.voltage5V);
		else if (ci.name.toLowerCase().equals("12v"))    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.voltage12V);
	}
	private void initCurrentView(ChannelInfoRecord ci) {
		if      (ci.name.toLowerCase().equals("5v"))     ci.setSeriesStatisticsViewLabels(seriesStatisticsView.current5V);
		else if (ci.name.toLowerCase().equals("12v"))    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.current12V);
	}
	private void initPowerView(ChannelInfoRecord ci) {
		if      (ci.name.toLowerCase().equals("5v"))     ci.setSeriesStatisticsViewLabels(seriesStatisticsView.power5V);
		else if (ci.name.toLowerCase().equals("12v"))    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.power12V);
	}

	private ArrayList<DeviceChannelStringId> channelDisableList = null;
	
	/**
	 * A device entry sets up a live stream and a file entry opens an archive. Both are deferred to
	 * the FX thread. If both are given, both setups run in that order.
	 */
	public void linkSource(TreeFileEntry tfe, TreeDeviceEntry tde, ArrayList<DeviceChannelStringId> saveDisabledList){

    	this.treeFileEntry    = tfe;
    	this.treeDeviceEntry  = tde;
    	channelDisableList     = saveDisabledList;
    	
    	if (this.treeDeviceEntry != null) {
    		Platform.runLater(new Runnable() {
				@Override
                public void run() {
					isLiveConnection.set(true);		
					StreamSource liveSource = new StreamSource(getDeviceChannelsRef(), treeDeviceEntry.qisIO.connectionBlock, treeDeviceEntry.device, StreamRecordModes.PERSISTENTSTREAM);
					// The alert does not stop setup. The source is still installed and polled.
					if (! liveSource.isValid()) {
						Alert alert = new Alert(Alert.AlertType.ERROR);
		    			alert.setTitle("");				
		    			alert.setHeaderText("Error: Could Not Connect to " + treeDeviceEntry.device);
		    			alert.setContentText("");
		    			alert.showAndWait();										
					}
					setStreamSource(liveSource);
					attachStreamSourceEvents(getStreamSource());					
					configureUI(treeDeviceEntry, liveSource.getDeviceDetails());
    				createDataPoll();		
    				if (patternEdit != null) patternEdit.setStreamSource(getStreamSource());
					setUnitStreamDefaults();
					initTabGUIs();			
					if (autoStartStream) startStream();
                }
    		});
    	}
    	
    	if (treeFileEntry != null) {
    		// For files this flag is set at once. For devices it is set only when the deferred
    		// setup runs.
    		isLiveConnection.set(false);
    		Platform.runLater(new Runnable() {
				@Override
                public void run() {
					try {
						if (treeFileEntry.archiveListEntry != null) {
							setStreamSource(new StreamSource(preLoadedDeviceChannels, treeFileEntry.getDevice(), treeFileEntry.getFile()));
						} else
						{
							setStreamSource(new StreamSource(preLoadedDeviceChannels, treeFileEntry.getArchiveName()));
						}
						configureUI(treeFileEntry);
						
						sampleTimeUI.setTextBy_uS(getStreamSource().streamHeader.getSamplePeriod());
						
						// Channels are cleared before initTabGUIs and installed after it. Channel
						// views use preLoadedDeviceChannels, which the StreamSource constructor
						// received.
						setDeviceChannelsRef(null);					//	Clear any previous ChannelRecords from the ChartChannels list.
						initTabGUIs();
						setDeviceChannelsRef(getStreamSource().getDeviceChannels());
						initChannelViews(preLoadedDeviceChannels);
						
						loadAnnotations();
					} catch (IOException e) {
						Alert alert = new Alert(Alert.AlertType.ERROR);
		    			alert.setTitle("Error!");				
		    			alert.setHeaderText("Invalid or Corrupted Archive");
		    			// The message names the device and file for archive list entries,
		    			// otherwise the archive name.
		    			if (treeFileEntry.archiveListEntry != null) {
		    				alert.setContentText("The Archive \"" + treeFileEntry.getDevice() + " " + treeFileEntry.getFile() + "\" Appears Invalid.");
		    			} else {
		    				alert.setContentText("The Archive \"" + treeFileEntry.getArchiveName() + "\" Appears Invalid.");
		    			}
		    			alert.showAndWait();											
					}
				} 
    		});
    	}
    	
    }
	
	private boolean autoStartStream;
	
    /**
     * 
     * this method is called by linkSource on the JFX application thread.
     */
	
	public void initTabGUIs() {
		initTabGUI();		
		if (isLiveConnection().get())  { 	
			initRHSTabGUI();
		}
	}

	/**
	 * Disabled channels are read before the cached list is cleared, so the selection survives a
	 * restart. The button stays disabled until STOPPED or a failed start. The sample time is
	 * synced before the flag hands the start to the poll thread. Needs a live device entry.
	 */
	protected void startStream() {
		if (! isStreamRunning.get()) {
			if (getDeviceChannelsRef() != null) {
				channelDisableList  = getDeviceChannelsRef().getDisabledChannels();
				getDeviceChannelsRef().clear();	// remove any cached channel data.
			}
			
			chartWindowGardaNix.getBtnStartStop().setDisable(true);
			clearStatsGridWindow();
			syncDeviceSampleTime(sampleTimeUI.getSampleTimeData());
			pollDoStartStream = true;
			treeDeviceEntry.setIcon(treeViewIcon());
			enableControl(btnSaveAs);
		}
	}

	protected void stopStream() {
		if (isStreamRunning.get()) {
			// The UI changes only if the source accepts the stop command.
			if (getStreamSource().cmdStopStream()){
				chartWindowGardaNix.getBtnStartStop().setDisable(true);
				chartWindowGardaNix.getTfStreamingStatus().setState(3);
				streamStateStr = "Stop Requested";
				treeDeviceEntry.setIcon(null);
			}
		}		
	}
	
	protected void resetStreamUI() {
		chartWindowGardaNix.getBtnStartStop().setDisable(false);
		btnSaveAs.setDisable(false);
		btnSaveAs.setStyle(null);
	}

	private Node treeViewIcon() {
		ProgressIndicator pi = new ProgressIndicator();
		pi.setLayoutX(0);
		pi.setLayoutY(0);
		pi.setMinHeight(5);
		pi.setMinWidth(5);
		pi.setPrefHeight(20);
		pi.setPrefWidth(20);
		pi.setStyle("-fx-progress-color: darkblue;");
		StackPane stack = new StackPane();
		stack.getChildren().add(pi);
		// A JavaFX node has only one parent, so reusing this shared label moves it out of any
		// previously returned icon.
		txtOverlay.setText("P");
		txtOverlay.setCenterShape(true);
		txtOverlay.setAlignment(Pos.CENTER);
		txtOverlay.setPadding(new Insets(1, 5, 5, 5));
		stack.getChildren().add(txtOverlay);
		StackPane.setAlignment(txtOverlay, Pos.TOP_LEFT);
		txtOverlay.toFront();
		return stack;
	}
	
}
