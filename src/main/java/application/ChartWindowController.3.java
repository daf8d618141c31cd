package application;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import BrireBex.ChartChannelsDetailView;

import Quarch.QChangeListener;

import quataLio.QuataLio;
import quataLio.StatsGridController;
import annotations.Annotations;
import pelnoVo.NavigationCommandsList;
import pelnoVo.NavigationCommandsListWrapper;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFactory;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBuffer_double;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import src.com.quarch.utils.DebugUtil;

/**
 * This controls the chart window, which has two FXChart2d charts: the main chart and an overview
 * timeline. Each chart has its own navigation, options, command list, read request block, stats
 * array and data queue.
 */
public class ChartWindowController 
			implements	TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface,
						StreamingInterface, StreamingPreferences,
						QChangeListener <SampleTimeData>{
	

	//FXChart2d is the most important thing in this class!!
	//It draws the data!
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	
	private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false); //default off
	
	@FXML
	private SplitPane spTabDivider;
	
	@FXML
	private TabPane tabPaneMain;
	@FXML
	private Tab tabPattern;
	@FXML
	private Tab tabAnnotations;
	@FXML
	private Tab tabControl;
	@FXML
	private Tab tabSetup;	
	@FXML
	private TabPane tabPaneMainRight;
	@FXML
	private Tab tabChannelDetails;
	
	@FXML
	private AnchorPane apChannelsTabDetails;
	@FXML
	private ToggleButton tbtnAnnotate;

	@FXML
	private SplitPane spTabDividerRight;
	
	
	/**
	 * This is a count of refresh calls between attempts to create a live timeline view.
	 */
	private int timelineSkipFrameCount = 10;

	ChartNavigationControls mainNavigation;	
	ChartNavigationControls timelineNavigation;
	
	private FXChart2dOptions					mainfxChart2dOptions = new FXChart2dOptions();
	private FXChart2dOptions					timelinefxChart2dOptions = new FXChart2dOptions();

	private ZoomUndoEntry timelineZoomUndoEntry = null;
	private ZoomUndoEntry mainZoomUndoEntry = null;

	private NavigationCommandsListWrapper 		mainDataCommandsList = new NavigationCommandsListWrapper();
	private NavigationCommandsListWrapper 		timelineDataCommandsList = new NavigationCommandsListWrapper();

	private ChartChannelsDetailView chartChannelsDetailView = null;
	
	private chartUpdateHelper mainView = new chartUpdateHelper();
	private chartUpdateHelper timelineView = new chartUpdateHelper();

	private boolean mainNavigationUpdated = false;//true if navigation/start length etc. changed


	
	//----------------------------------------------------------------- 
	//main data
	final ReadRequestBlock mainDataRRB = new ReadRequestBlock();
	private BufferDataStats[] mainBufferDataStats = null;

	//----------------------------------------------------------------- 
	//timeline data
	final ReadRequestBlock timelineRRB = new ReadRequestBlock();
	private BufferDataStats[] timelineBufferDataStats = null;

	//----------------------------------------------------------------- 
	//annotations
	private final ObjectProperty<Annotations> annotations_2 = new SimpleObjectProperty<Annotations>(null);
		
	//----------------------------------------------------------------- 
	//stats
		
	Stage statsWindow;
	
	//----------------------------------------------------------------- 
	//tabs
	
	private ToggleGroup tabPaneToggleGroup = new ToggleGroup();
	private ToggleGroup tabRHSPaneToggleGroup = new ToggleGroup();

	
	//----------------------------------------------------------------- 
	//data

	private LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
	private LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
	
	protected LongProperty datasetEndRecNo = new SimpleLongProperty();
	protected LongProperty datasetStartRecNo = new SimpleLongProperty();

	private volatile boolean closeViewsInProgress = false;
		
	boolean headerIsValid = false; 

	//-----------------------------------------------------------------
	// Private Methods

	private void timelineViewRefresh() {

		// The timeline works in two phases. Once a view exists, record what it last drew each time
		// it is free; before that, try to create a view.
		if(timeline2dCanvas.mainView != null) {
			if(timeline2dCanvas.mainView.status.isFree()) {
				
				try {
					timeline2dCanvas.progressIndicator.disarmProgressIndicator();
					
					if(timeline2dCanvas.mainView.getDataBufferList() != null) {
						// Only the first buffer of the first group is read. A missing one throws
						// here, and the free flags below are still set afterwards.
						timelineNavigation.setChartLastUpdateStartRecNo(timeline2dCanvas.mainView.getDataBufferList().get(0).bufferList.get(0).getStartRecNumber()); //like main - last added
						timelineNavigation.setChartLastUpdateEndRecNo(timeline2dCanvas.mainView.getDataBufferList().get(0).bufferList.get(0).getEndRecNumber()); //like main - last added

						timelineNavigation.setChartDatasetStartRecNo(timeline2dCanvas.mainView.getDataBufferList().get(0).datasetStartRecNo); 
						timelineNavigation.setChartDatasetFinalRecNo(timeline2dCanvas.mainView.getDataBufferList().get(0).datasetFinalRecNo);
						timelineNavigation.setActualZoom(timeline2dCanvas.mainView.getDataBufferList().get(0).bufferList.get(0).getZoomLevel());
						processDataCommand(timeline2dCanvas.mainView.getDataBufferList().get(0).dataCommandsList);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				timelineView.isFree = true;
				// When not live, the archive is ready, which lets both data refreshes run even
				// while a chart is still filling.
				timelineView.isArchiveReady = !isLiveConnection.get();
				}
			}

		else {

			if(getStreamSource() != null) {

				if(!isLiveConnection.get()) { //we can ignore all the millions of updates we'll get from live/pump if timeline is online and shut for business, and it does not hurt.
					if(getStreamSource().isValid()) { 

						timeline2dCanvas.mainView = getStreamSource().createView(0); // create and connect a view !

						// The timeline always shows the whole dataset from record 0 across its
						// full width.
						timelineNavigation.setPointsInChart((int)timeline2dCanvas.getDataAreaWidth()); //always full width
						timelineNavigation.setChartStartRecNo(0);

						//initialise annotations

						timeline2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
						
						//make sure everything is initialised for prefrerences to work
			
						setActiveChannels();
						
					}
				}
				else { 
					// In live mode a view is created only once this counter has run down from 10;
					// it is reset to 10 only when a view is made, so after the first ten calls
					// every call retries until the stream and header are valid.
					if(--timelineSkipFrameCount <= 0) {
						// A live view also needs a valid header before it can be created.
						if(getStreamSource().isValid() && headerIsValid) { 


							timeline2dCanvas.mainView = getStreamSource().createView(0); // create and connect a view !
							timelineSkipFrameCount = 10;
							timeline2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
						}
					}
				}
			}
		}
	}
	
	private void setActiveChannels() {
	}
	
	private void mainDataRefresh() {
		
		// This is volatile because it is checked on each refresh and set while views are being
		// closed; no read is started once closing begins.
		if(closeViewsInProgress) return; //if we are intentionally closing the channel, stamp on it !
		
		if(getDeviceChannelsRef() == null) return; //not ready
	
		//if archive in archive mode, disregard other factors as we need to refresh often as new data lands
		if (mainView.isArchiveReady == true || (mainView.isFree == true && timelineView.isFree == true)) {

			//need to make 2 sets of buffers, one assigned to each chart.
			//this allows the commands from other channel to operate on both displays.
			//command data is split and returned in the correct GSDBL

			mainNavigation.setPointsInChart((int)mainChart2dCanvas.getDataAreaWidth());

			// The flag set here is read by timelineDataRefresh, so the timeline only follows main
			// chart changes if this method runs first in the same cycle. If the outer condition
			// fails, the flag keeps its previous value.
			if(mainNavigation.readNewData() || !mainDataCommandsList.isEmpty() || getIsRefreshNeeded()) { //new data or new command or forced refresh (zoom level change), cancel repeated called (EXCEPT for new commands, always execute).
				
				mainNavigationUpdated = true;

				// With no pixels or a zero zoom no read is issued and the command list is not
				// taken, so queued commands stay pending for a later call.
				if(mainNavigation.getPointsInChart() > 0 && mainNavigation.getZoomLevel() != 0) {

					mainChart2dCanvas.mainView.status.setFilling();   
					mainChart2dCanvas.progressIndicator.armProgressIndicator();

					// A pending undo entry overrides the navigation's zoom and start for this
					// read. It is marked actioned but not cleared here.
					if(mainZoomUndoEntry != null) {

						//e.g. user has done an undo zoom not refresh view. update to the archive using the undo zoom info instead of main navigation
						mainNavigation.setZoomLevel(mainZoomUndoEntry.zoom);
						mainNavigation.setChartStartRecNo(mainZoomUndoEntry.startRec);
						mainZoomUndoEntry.actioned = true;
					}

					// Takes the pending commands and empties the wrapper, so each command goes out
					// with exactly one read.
					NavigationCommandsList clonedList = mainDataCommandsList.cloneListAndNull(); 
					
					double constrainZoom = mainNavigation.getZoomLevel();
					
					// The stats array is rebuilt only when the channel count changes; otherwise it
					// is reused and cleared. The main chart uses full stats, the timeline only
					// min/max.
					if (mainBufferDataStats==null||mainBufferDataStats.length!=getDeviceChannelsRef().size()) {
						mainBufferDataStats = BufferDataStatsFactory.makeArrayBufferDataStatsFull(getDeviceChannelsRef().size());
					}
					BufferDataStatsFactory.clearAll(mainBufferDataStats);

					mainDataRRB.initialise(
							mainChartDataQ,
							(int)mainNavigation.getPointsInChart() ,
							constrainZoom ,
							getDeviceChannelsRef(),
							mainNavigation.getChartStartRecNo(),
							-1,
							mainBufferDataStats,
							clonedList);
					
					DebugUtil.devDebugMsgln("(int)mainNavigation.getPointsInChart() "+(int)mainNavigation.getPointsInChart()+" constrainZoom "+constrainZoom+" mainNavigation.getChartStartRecNo() "+mainNavigation.getChartStartRecNo() );

					// The main chart reads at the exact zoom. The timeline sets this to true so
					// its data can stretch across its full width.
					mainDataRRB.allowStretchToFill = false;
					
					mainChart2dCanvas.mainView.readData(mainDataRRB);
					
				}
			}
			else mainNavigationUpdated = false;
		}
	} 

	private void timelineDataRefresh() {

		if(closeViewsInProgress) return; //if we are intentionally closing the channel, stamp on it !

		if(getDeviceChannelsRef() == null) return; //not ready

		//if archive in archive mode, disregard other factors as we need to refresh often as new data lands

		if (timelineView.isArchiveReady == true || (mainView.isFree == true && timelineView.isFree == true)) {
			
			timelineNavigation.setPointsInChart((int)timeline2dCanvas.getDataAreaWidth()); //always timeline width
			if(timelineNavigation.readNewData() || !timelineDataCommandsList.isEmpty() || mainNavigationUpdated == true) { // refresh timeline if data is updated  OR new command , always repeate new commands.

				if(timelineNavigation.getPointsInChart() > 0 && timelineNavigation.getZoomLevel() != 0 ) {

					timeline2dCanvas.mainView.status.setFilling();
					timeline2dCanvas.progressIndicator.armProgressIndicator();

					NavigationCommandsList clonedList = timelineDataCommandsList.cloneListAndNull(); //get a smashing data command if there was any and null it !!! 
					
					if (timelineBufferDataStats==null||timelineBufferDataStats.length!=getDeviceChannelsRef().size()) {
						timelineBufferDataStats = BufferDataStatsFactory.makeArrayBufferDataStatsMinMax(getDeviceChannelsRef().size());
					}
					
					BufferDataStatsFactory.clearAll(timelineBufferDataStats);

					timelineRRB.initialise(
							timelineDataQ, 
							(int)timelineNavigation.getPointsInChart() ,
							timelineNavigation.getZoomLevel(),
							getDeviceChannelsRef(),
							timelineNavigation.getChartStartRecNo(),
							-1,
							timelineBufferDataStats, 
							clonedList);

					timelineRRB.allowStretchToFill = true;
					timeline2dCanvas.mainView.readData(timelineRRB);
				}
			}
		}
	}

	private void postionTimeLineHighlight() { //draw the grey bracket on timeline display to show area of main screen
		
		// An undo entry for the timeline takes precedence over the bracket derived from the main
		// chart's last update.
		if(timelineZoomUndoEntry != null) {
			timeline2dCanvas.highlightArea_bracketZone(timelineZoomUndoEntry.zoom, timelineZoomUndoEntry.startRec, timelineZoomUndoEntry.endRec);
			
			timelineZoomUndoEntry.actioned = true;
			
		} else {
			
		
			try {

				SourceDataBuffer_double seriesBuffer =  timeline2dCanvas.mainView.getDataBufferList().get(0).bufferList.get(0); //gets a ref to 1st buffer in list !

				// A stretched timeline buffer has no fixed zoom, so records per pixel are derived
				// from its span. For example, records 0 to 10000 over 500 points gives 20.
				if (seriesBuffer.isAllowStretchTofill()) {
					timeline2dCanvas.highlightArea_bracketZone(
							(double)(seriesBuffer.getEndRecNumber() - seriesBuffer.getStartRecNumber()) / timelineNavigation.getPointsInChart() ,
							mainNavigation.getChartLastUpdateStartRecNo() ,
							mainNavigation.getChartLastUpdateEndRecNo());
					
				} else { //zoom
					
					timeline2dCanvas.highlightArea_bracketZone(
							seriesBuffer.getZoomLevel(),
							mainNavigation.getChartLastUpdateStartRecNo() ,
							mainNavigation.getChartLastUpdateEndRecNo());
				}

			} catch (NullPointerException e) { 
				
				// buffers not ready yet; skip the highlight
				
			}		
		}
	}

	//---------- annotations
	
	
	Annotations getAnnotations() {
		return annotations_2.get();
		}
		void setAnnotations(Annotations annotations) {
			annotations_2.set(annotations);
		
	}
	
	private void loadAnnotations()
	{
		refreshUserTypes();
		// Loaded annotations come from the archive path and are read from file. createAnnotations
		// uses the live path and starts empty.
		setAnnotations(new Annotations (getStreamSource().getArchiveFileBasePath(), getStreamSource().getSamplePeriodUS()));
		getAnnotations().loadFromFile();
		linkAnnotations();
	}
	
	private void clearAnnotations() 
	{
		if (getAnnotations()==null) return;
		// Annotations are removed from both charts before the object is cleared and dropped, while
		// the charts can still reach it.
		mainChart2dCanvas.clearAnnotations(getAnnotations());
		timeline2dCanvas.clearAnnotations(getAnnotations());
		getAnnotations().clear();
		setAnnotations(null);
		refreshUserTypes();
	}
	
	private void createAnnotations() 
	{
		clearAnnotations();
		setAnnotations(new Annotations (getStreamSource().getLiveFileBasePath(), getStreamSource().getSamplePeriodUS()));
		linkAnnotations();
		
	}
		
	private void linkAnnotations()
	{
		mainfxChart2dOptions.setAnnotations(getAnnotations());
		timelinefxChart2dOptions.setAnnotations(getAnnotations());
			
		// This shared global reference is kept in step with both charts' options.
		Globals.annotations = getAnnotations();
		
		// The stats grid is initialised here only if it is already open and still needs it;
		// otherwise that happens when it is shown.
		if (getStatsGridWindow()!=null && getStatsGridWindow().isVisible() && getStatsGridWindow().getNeedInitialise()){
			mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridWindow(), false , getDeviceChannelsRef(), getAnnotations(), datasetStartRecNo, datasetEndRecNo);
		}

	}
	
	private void saveAnnotations()
	{
		if(getAnnotations()==null)return;
		getAnnotations().saveToFile();
	}
	
	//---------- Stats window
	
	private void showStatsWindow()
	{
		// The window is created on first use. If the FXML fails to load, statsWindow stays null
		// and the next call tries again.
		if (statsWindow==null){
			createStatsWindow();
			
		}
		
		mainfxChart2dOptions.statsController.show();
		mainfxChart2dOptions.statsController.toFront();
		
	}

	/**
	 * Creates a new stat chart window 
	 */
	private void createStatsWindow() {
		
		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = mainChart2dCanvas.getClass().getResource("StatsWindow.fxml"); 
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		AnchorPane statsContent;
		try {
			statsContent = fxmlLoader.load(url.openStream());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		statsWindow = new Stage();
		statsWindow.setWidth(370);
		statsWindow.setResizable(false);
		statsWindow.setTitle("Statistics");
		statsWindow.getIcons().addAll(Globals.applicationIcons);
		statsWindow.setScene(new Scene(statsContent));
		statsWindow.initOwner(Globals.primaryStage);

		// The statistics controller lives in the main chart's options, which is where the show and
		// front calls find it.
		mainfxChart2dOptions.statsController = fxmlLoader.getController();
		mainfxChart2dOptions.statsController.init(statsWindow, false  );
	

	}
	
	//---------- Annotation grid
	
	
	private void showStatsGridWindow()
	{
		if (getStatsGridWindow()==null){
			
			mainfxChart2dOptions.statsGridController =  createStatsGridWindow();
			try {
				// This pauses the calling thread for 100 ms after creating the grid window, before
				// it is initialised.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (getStatsGridWindow().getNeedInitialise()){
			mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridWindow(), false , getDeviceChannelsRef(), getAnnotations(), datasetStartRecNo, datasetEndRecNo);
		}
		
		// Selecting a record in the grid moves the main chart to that record.
		mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener(new ChangeListener<Number>(){
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				final long clickRecNo = newValue.longValue();
				gotoRecNumber(clickRecNo); 
			}
		});

		mainfxChart2dOptions.statsGridController.show();
		mainfxChart2dOptions.statsGridController.toFront();
		
	}
	
	private void hiddenStatsGridWindow()
	{
		if (getStatsGridWindow()==null){
			
			mainfxChart2dOptions.statsGridController =  createStatsGridWindow();
			
		}
		// The grid is initialised while hidden, so annotation statistics are available without the
		// window appearing.
		if (getStatsGridWindow().getNeedInitialise()){
			mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridWindow(), false , getDeviceChannelsRef(), getAnnotations(), datasetStartRecNo, datasetEndRecNo);
			mainfxChart2dOptions.statsGridController.hide();
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
		mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener(new ChangeListener<Number>(){
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				final long clickRecNo = newValue.longValue();
				gotoRecNumber(clickRecNo); 
			}
		});
		
	}
	
	/**
	 * Pausing stops further navigation updates from moving the view away from the chosen record.
	 * Releasing the axes scale lets them fit the new data.
	 */
	private void gotoRecNumber(long clickRecNo){
		
		mainChart2dCanvas.releaseAxesScale();
		mainNavigation.setPaused(true);
		mainNavigation.setChartStartRecNo(clickRecNo); 
		
	}

	private StatsGridController createStatsGridWindow()
	{
		
		setStatsGridWindow( new QuataLio(Globals.primaryStage));
		return getStatsGridWindow().getController();
		
	}
	
	//---------- Side tabs
	
	private void initTabPane( boolean debugEnabled) {
		// Toggles are cleared first so that running this again does not add the tabs to the group
		// twice.
		tabPaneToggleGroup.getToggles().clear(); 

		initTab(tabPaneToggleGroup, spTabDivider, tabPaneMain, 0.2 , 0.0 , tabPattern);
		initTab(tabPaneToggleGroup, spTabDivider, tabPaneMain, 0.2 , 0.0 , tabAnnotations);
		initTab(tabPaneToggleGroup, spTabDivider, tabPaneMain, 0.2 , 0.0 , tabControl);
		initTab(tabPaneToggleGroup, spTabDivider, tabPaneMain, 0.2 , 0.0 , tabSetup);

		tabPattern.setOnSelectionChanged(new EventHandler<Event>(){
			@Override
			public void handle(Event event) { //Default/OnSelected method of tab class
			}
		});


		tabPaneMain.setStyle("-fx-background-color : -fx-quarch-color-002;");

		//hide tabs
		tabPaneMain.getTabs().remove(tabPattern);
		tabPaneMain.getTabs().remove(tabControl);
		tabPaneMain.getTabs().remove(tabSetup);

		tabPaneMain.setVisible(true); //so tab n button remain visible
		tabPaneMain.setManaged(true);

		// Position 0 collapses the left pane and 1.0 collapses the right one, so both side panes
		// start closed.
		spTabDivider.setDividerPositions(0);

		//centre right hand pane
						
		tabRHSPaneToggleGroup.getToggles().clear(); 
		
		initTab(tabRHSPaneToggleGroup, spTabDividerRight, tabPaneMainRight, 0.85 , 1.0 , tabChannelDetails);
				
		tabPaneMainRight.setVisible(true); //so tab n button remain visible

		spTabDividerRight.setDividerPositions(1.0);
		
	}

	private void initRHSTabGUI() {
		//chart channels detail

		if (getChartChannelsDetailView()!=null) {
			//redraw window, remove channel displays
			clearChartChannelsDetailView(false);

			//recreate display components
			getChartChannelsDetailView().linkDeviceChannels(getDeviceChannelsRef()); 

		}

		AnchorPane ap = apChannelsTabDetails;

		//resize window

		ap.resize(1.0 ,1.0 );

		// These listeners keep the detail view sized to its anchor pane, which is shrunk to 1x1
		// first.
		ap.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				getChartChannelsDetailView().setPrefWidth(newValue.doubleValue());
			}
		});

		ap.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				getChartChannelsDetailView().setPrefHeight(newValue.doubleValue());

			}
		});

		// The pane holds only the detail view; any previous content is removed.
		ap.getChildren().clear();
		ap.getChildren().add(getChartChannelsDetailView());
	}

	private ChartChannelsDetailView getChartChannelsDetailView() {
		return chartChannelsDetailView;
	}
	
	/**
	 * The view is shared through both charts' options, so both charts always refer to the same
	 * one.
	 */
	private void setChartChannelsDetailView(ChartChannelsDetailView chartChannelsDetailView) {
		this.chartChannelsDetailView = chartChannelsDetailView;
		mainfxChart2dOptions.chartChannelsDetailViewProperty.set(chartChannelsDetailView);
		timelinefxChart2dOptions.chartChannelsDetailViewProperty.set(chartChannelsDetailView);
	
	}
	
	private void clearChartChannelsDetailView(boolean saveBeforeClear){
		if (getChartChannelsDetailView()!=null) {
			//redraw window, remove channel displays
			getChartChannelsDetailView().clear();
		}
		
	}

}
