package application;

import ElraVio.ChartColorMap;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import BrireBex.ChartChannelsDetailView;

import Quarch.QChangeListener;
import annotations.AnnotationData;
import gardaNix.gardaNixThreadUpdateCall;
import dataSource.DeviceChannels;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import pattern.PatternEdit;

import properties.AppProperties;
import src.com.quarch.utils.TimeFormatRecordGroup;

public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface,
		StreamingPreferences, QChangeListener<SampleTimeData> {
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

	@FXML
	private ToggleButton tbtnAnnotate;
	@FXML
	private HBox hboxAveraging;
	@FXML
	private Label lbSampleTime;
	@FXML
	private Label streamStateLabel;

	@FXML
	private SplitPane chartWinSplitPane;

	@FXML
	private Pane innerChartWinChartPane;

	@FXML
	private HBox hbChartKeys;

	@FXML
	private Pane innerChartWinTimelinePane;

	AnimationTimer displayUpdateTimer;
	private SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef = new SimpleObjectProperty(new DeviceChannels());
	// Device channels loaded before the GUI was built; applied once the GUI is initialised.
	private DeviceChannels preLoadedDeviceChannels = new DeviceChannels();
	/* Colour map for all the objects in the Fx Chart 2D. */
	private ChartColorMap colorMap = new ChartColorMap();
	PatternEdit patternEdit;
	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;

	private boolean autoStartStream;

	private FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();

	private FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();

	// Differences only for the two charts (Main and Timeline).
	private ZoomUndoEntry timelineZoomUndoEntry = null;
	private ZoomUndoEntry mainZoomUndoEntry = null;

	public IntegerProperty notifyUserTypesClear = new SimpleIntegerProperty(0);
	/*
	 * This property is changed to notify the chart view of the clearing of user
	 * type entries
	 */

	/**
	 * chartUpdateHelper provides a means for each view (main and timeline) to
	 * communicate with the gui update thread.
	 *
	 */

	private chartUpdateHelper mainView = new chartUpdateHelper();
	private chartUpdateHelper timelineView = new chartUpdateHelper();

	/* Name of recording currently being visualised. */
	protected String recordingName = "";

	/*
	 * Queue of update Calls that should be executed in the Java FX UI Application
	 * thread.
	 */
	ConcurrentLinkedQueue<gardaNixThreadUpdateCall> gardaNixUpdateQueue = new ConcurrentLinkedQueue<>();
	ChartWindowGardaNix chartWindowGardaNix;
	/**
	 * Manages the UI that shows the various sample times (HW average time and/or
	 * resampled).
	 */
	SampleTimeUI sampleTimeUI;

	// Single instance of this used to keep information synchronised between the
	// main chart and the timeline.
	private TimeFormatRecordGroup timeFormatRecordGroup = new TimeFormatRecordGroup();

	private boolean mainViewInitialised = false;

	/**
	 * Being volatile makes a request raised on another thread visible to the timer on the FX
	 * thread.
	 */
	private volatile boolean updateTimelineHighlight = true;

	private static boolean wantComandLineSnapshot = false;
	private boolean wantSnapshot = false;

	private Thread mainChartDataReadTask = null;
	private Thread timelineDataReadTask = null;

	// The starting record number. Used with gets and sets
	protected LongProperty datasetStartRecNo = new SimpleLongProperty();

	// The main view of a live connection is only created once the header is valid.
	boolean headerIsValid = false;

	// Records the current streaming state.
	private String streamStateStr = "Stopped";

	private StringProperty averagingDeviceValue = new SimpleStringProperty("");
	private StringProperty resamplingDeviceValue = new SimpleStringProperty("");

	@FXML
	protected void initialize() {

		Globals.saveClass = this;
		Globals.exportToCSVClass = this;
		Globals.timelineMenuClass = this;
		Globals.streamingInterfaceClass = this;

		// Set up the gardaNix objects.
		chartWindowGardaNix = Globals.chartWindowGardaNix;

		// Hand the GUI update queue to the gardaNix
		chartWindowGardaNix.setGuiUpdateQueue(gardaNixUpdateQueue);

		ChartColorMap cm = AppProperties.getInstance().getColorMap();
		/*
		 * Create a colour map for object present in the 2D chart view. We allow
		 * the options page to update only certain properties. So here we create a
		 * local colour map and copy just those value that we want to be changeable from
		 * the preferences.
		 */
		colorMap.copyChangeProperty(cm);

		// clear out parts we don't need
		colorMap.clear();

		// copy other data across
		colorMap.put("axis", cm.get("axis"));
		colorMap.put("background", cm.get("background"));
		colorMap.put("grid", cm.get("grid"));
		colorMap.put("dataarea", cm.get("dataBackground"));
		colorMap.put("annotations", cm.get("annotations"));
		colorMap.put("comments", cm.get("comments"));
		colorMap.put("5vvoltage", cm.get("series01"));
		colorMap.put("5vcurrent", cm.get("series02")); // These are the default
		// colours for the power module
		// channel data
		colorMap.put("5vpower", cm.get("series03"));
		colorMap.put("12vvoltage", cm.get("series04"));
		colorMap.put("12vcurrent", cm.get("series05"));
		colorMap.put("12vpower", cm.get("series06"));

		// Set the series labels used for the power module channels, to
		// initialise them.
		cm.get("series01").setAlias("5V Voltage");

		cm.get("series02").setAlias("5V Current");
		cm.get("series03").setAlias("5V Power");
		cm.get("series04").setAlias("12V Voltage");
		cm.get("series05").setAlias("12V Current");
		cm.get("series06").setAlias("12V Power");

		CheckBoxTreeItem<String> columnTreeViewRootItem = new CheckBoxTreeItem<>("Channels");

		/* initialise the MODULE, CHANNEL, SERIES detail view */

		setChartChannelsDetailView(new ChartChannelsDetailView(columnTreeViewRootItem, colorMap));

		// Inside the anonymous Runnable, this refers to the Runnable, so the controller is
		// captured here.
		ChartWindowController cwThis = this;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// sampleTimeUI exists only after this runs later on the FX thread. The timer calls
				// initMouseHandlers only after initGUI completes.
				sampleTimeUI = new SampleTimeUI(innerChartWinChartPane, hboxAveraging, lbSampleTime, 
						SampleTimeModes.HW);
				sampleTimeUI.setOnChange(cwThis);
			}
		});

		recordingName = "";
		setStreamSource(null);

		initControls();

		autoStartStream = AppProperties.getInstance().isAutoStartStream();

		// The statistics window menu stays disabled until mainViewRefresh sees a statsController.
		Globals.mnuStatsWin.setDisable(true);
		Globals.mnuStatsWin.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				showStatsWindow();
			}
		});

		Globals.mnuStatsGridWin.disableProperty().set(false);

		Globals.mnuStatsGridWin.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				showStatsGridWindow();
			}
		});

		averagingDeviceValue.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
				// Null values are ignored and leave the sample time display as it was.
				if (newValue != null) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							sampleTimeUI.setByHWAverageCode(newValue);
						}
					});
				}
			}
		});

		resamplingDeviceValue.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
				if (newValue != null) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							// This reads the property when the Runnable runs, so a later change
							// made before then wins over newValue.
							sampleTimeUI.setResampling(resamplingDeviceValue.get());
						}
					});
				}
			}
		});

		setGuiInitialiseComplete(false);

		displayUpdateTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {

				if (!isGuiInitialiseComplete()) {
					initGUI();
					// initGUI does nothing while the timeline pane has zero size, or on a live
					// connection without device channels. The timer retries every frame until it
					// completes, and mouse handlers are added only after that.
					if(isGuiInitialiseComplete() == false)
						return;
					// Need to have the GUI built before creating the handlers.
					sampleTimeUI.initMouseHandlers();
				}

				// Execute everything on the update GUI queue.
				for (gardaNixThreadUpdateCall guiUpdate : gardaNixUpdateQueue) {

					guiUpdate.execute();
				}

				/* The following are not really commands but updates in the state or state text. */

				// If the streamStateStr does not match the text displayed in the label the update it.
				if ((streamStateStr != null) && !streamStateLabel.getText().equals(streamStateStr)) {
					streamStateLabel.setText(streamStateStr);
				}
				// Build list of active channels.
				getchannelEnableListResponse();

				mainChart2dCanvas.progressIndicator.tickleProgressIndicator();
				timeline2dCanvas.progressIndicator.tickleProgressIndicator();

				// Make sure to clear the isFree and isReady flags. This makes sure that we
				// don't
				// process the same thing twice and allows the interface to process the same
				// datasets in a loop
				mainView.isFree = false;
				mainView.isArchiveReady = false;
				timelineView.isFree = false;
				timelineView.isArchiveReady = false;

				// Can now flush out either or both set of saved undo zooms.

				if ((mainZoomUndoEntry != null) && (timelineZoomUndoEntry != null)) {
					// Both undo entries are dropped together, and only once both charts have
					// actioned theirs.
					if (mainZoomUndoEntry.actioned && timelineZoomUndoEntry.actioned) {
						mainZoomUndoEntry = null;
						timelineZoomUndoEntry = null;
					}
				}
				// Check to see if we look to update the canvas.
				updateCharts();

				// draw main chart canvas.
				mainChart2dCanvas.mainDraw(mainNavigation.getxAxisMode());
				if (mainChart2dCanvas.getChartBounds() != null) {
					patternEdit.getPatternDisplay().setDrawArea(null, mainChart2dCanvas.getChartBounds(),
							mainChart2dCanvas.getMouseEventArea());
				}
				if (wantSnapshot) {
					// The flag is cleared before the snapshot, so each request produces at most
					// one snapshot even if it fails.
					wantSnapshot = false;

					takeSnapshot(chartWinSplitPane, timeline2dCanvas.mainView.roFileSource.fullArchivePath, true);
				}

				if (wantComandLineSnapshot) {
					// This flag is static, so one command line request is taken by the first
					// window whose timer sees it.
					wantComandLineSnapshot = false;
					takeSnapshot(chartWinSplitPane, timeline2dCanvas.mainView.roFileSource.fullArchivePath, false);
				}

				// draw the timeline canvas
				timeline2dCanvas.mainDraw(timelineNavigation.getxAxisMode());

				// User interaction is recomputed each frame and enabled only while both charts
				// have drawn their first data.
				if (timeline2dCanvas.firstDataDrawn && mainChart2dCanvas.firstDataDrawn) {
					timeline2dCanvas.setUserInteractionEnabled(true);
					mainChart2dCanvas.setUserInteractionEnabled(true);
					setMainChart2dCanvasUsetInteractionEnable(true);
					setTimeline2dCanvasUsetInteractionEnable(true);
				} else {
					timeline2dCanvas.setUserInteractionEnabled(false);
					mainChart2dCanvas.setUserInteractionEnabled(false);
					setMainChart2dCanvasUsetInteractionEnable(false);
					setTimeline2dCanvasUsetInteractionEnable(false);
				}
			}
		};

		displayUpdateTimer.start();

		// These tasks only need to be created once.
		if (mainChartDataReadTask == null) {
			createMainChartDataReadTask();
		}

		if (timelineDataReadTask == null) {
			createTimelineDataReadTask();
		}

		// Any change of the value clears all user types. Setting the same value fires no change,
		// so callers must change it.
		notifyUserTypesClear.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();

				AnnotationData.getInstance().userTypes.getAnnotationUserTypes().clear();

				AnnotationData.getInstance().userTypes.getCommentUserTypes().clear();
			}
		});

	}

	/**
	 * Performs initialisation on tasks that have to load before the wider GUI can
	 * be used.
	 *
	 */
	private void initGUI() {
		// Has to have the size not be 0.0 for this to work correctly
		if ((innerChartWinTimelinePane.widthProperty().get() != 0.0)
				&& (innerChartWinTimelinePane.heightProperty().get() != 0.0) // $codepro.audit.disable
																				// questionableExpression
						&& (innerChartWinTimelinePane.widthProperty().get() != 0.0)
						&& (innerChartWinTimelinePane.heightProperty().get() != 0.0)) {

			if ((getDeviceChannelsRef() == null) && isLiveConnection().get()) {
				return;
			}

			Image annotationIcon = new Image(
					ChartWindowController.class.getResourceAsStream("icons/ic_speaker_notes_white_18pt.png"));

			// the 2 charts canvas
			mainfxChart2dOptions.labels = true;
			mainfxChart2dOptions.xAxisBottom = true;
			mainfxChart2dOptions.midXAxisLabel = false;
			mainfxChart2dOptions.fullXAxisLabels = true;
			mainfxChart2dOptions.calcStatistics = true;
			mainfxChart2dOptions.dragGesture = true;
			mainfxChart2dOptions.dragNavigation = false;
			mainfxChart2dOptions.annotationIcon = annotationIcon;
			mainfxChart2dOptions.statsController = null;
			// Each chart gets its own record from the shared group, so the bindings below reach
			// both charts.
			mainfxChart2dOptions.timeFormatRecord = timeFormatRecordGroup.createTimeFormatRecord();

			// Create the main chart
			mainChart2dCanvas = new FXChart2d(getChartChannelsDetailView().getManagedDeviceChannels(),
					innerChartWinChartPane, hbChartKeys, colorMap, mainfxChart2dOptions );
			// clear the canvas
			mainChart2dCanvas.getGraphicsContext2D().fillRect(0, 0, mainChart2dCanvas.getWidth(),
					mainChart2dCanvas.getHeight());
			innerChartWinChartPane.getChildren().add(mainChart2dCanvas);
			// We link the translation of both navigation panels.
			mainNavigation.toolBar.translateXProperty().bind(timelineNavigation.toolBar.translateXProperty());
			mainChart2dCanvas.setTbNavigation(mainNavigation.toolBar);

			timeFormatRecordGroup.getxAxisModeProperty().bind(AppProperties.getInstance().getxAxisModeProperty());
			timeFormatRecordGroup.getUseHHMMSSProperty()
					.bind(AppProperties.getInstance().getxAxisDisplayAsHHMMSSProperty());

			timelinefxChart2dOptions.labels = false;
			timelinefxChart2dOptions.xAxisBottom = false;
			timelinefxChart2dOptions.midXAxisLabel = true;
			timelinefxChart2dOptions.fullXAxisLabels = false;
			timelinefxChart2dOptions.calcStatistics = false;
			timelinefxChart2dOptions.dragGesture = false;
			timelinefxChart2dOptions.dragNavigation = true;
			timelinefxChart2dOptions.annotationIcon = annotationIcon;
			timelinefxChart2dOptions.statsController = null;
			timelinefxChart2dOptions.timeFormatRecord = timeFormatRecordGroup.createTimeFormatRecord();

			timeline2dCanvas = new FXChart2d(getChartChannelsDetailView().getManagedDeviceChannels(),
					innerChartWinTimelinePane, null, colorMap, timelinefxChart2dOptions );
			// clear the canvas
			timeline2dCanvas.getGraphicsContext2D().fillRect(0, 0, timeline2dCanvas.getWidth(),
					timeline2dCanvas.getHeight());
			innerChartWinTimelinePane.getChildren().add(timeline2dCanvas);

			timeline2dCanvas.setTbNavigation(timelineNavigation.toolBar);
			timeline2dCanvas.setNewTbNavigation(timelineNavigation.newToolBarHBox);

			// Bind the cursors between the two windows, doesn't matter which
			// set owns the cursors.
			timeline2dCanvas.xCursors.get(0).getCalculatedRecNumberProperty()
					.bindBidirectional(mainChart2dCanvas.xCursors.get(0).getCalculatedRecNumberProperty());
			// Both cursor lists must hold at least two cursors. Bidirectional binding keeps
			// position and parked state equal whichever chart moves them.
			timeline2dCanvas.xCursors.get(1).getCalculatedRecNumberProperty()
					.bindBidirectional(mainChart2dCanvas.xCursors.get(1).getCalculatedRecNumberProperty());

			timeline2dCanvas.xCursors.get(0).getIsParkedProperty()
					.bindBidirectional(mainChart2dCanvas.xCursors.get(0).getIsParkedProperty());
			timeline2dCanvas.xCursors.get(1).getIsParkedProperty()
					.bindBidirectional(mainChart2dCanvas.xCursors.get(1).getIsParkedProperty());

			initHandlers();

			initPatternTab();
			initAnnoNavigationTab();
			initDiskSpaceDisplay();
			initCanvasContextMenus();

			createStatsWindow();

			// Set up the RHS panel that shows the trees of channels and their states.
			initTabPane(false);

			// Both charts have their view toolbars created and activated.
			// Once both charts are constructed the navigation toolbars are detached
			// from them again.
			mainChart2dCanvas.setTbNavigation(null);
			timeline2dCanvas.setTbNavigation(null);

			if (!isLiveConnection().get()) {

				initRHSTabGUI();
			} else {
				// On a live connection the channel controls are linked when the device
				// channels change.

				obvDeviceChannelsRef.addListener(new ChangeListener<DeviceChannels>() {

					@Override
					public void changed(ObservableValue<? extends DeviceChannels> observable,
							DeviceChannels oldValue, DeviceChannels newValue) {
						clearChartChannelsDetailView(false);
						if (getChartChannelsDetailView() != null) {
							getChartChannelsDetailView().linkDeviceChannels(newValue);
						}
					}
				});
			}

			// Channels loaded before the GUI existed are copied into a fresh DeviceChannels. The
			// preload is then cleared so it is applied only once.
			if (preLoadedDeviceChannels.size() > 0) {
				setDeviceChannelsRef(null);

				DeviceChannels deviceChannels = new DeviceChannels();

				setDeviceChannelsRef(deviceChannels);
				deviceChannels.addAll(preLoadedDeviceChannels);

				initRHSTabGUI();

				preLoadedDeviceChannels.clear();
			}
			// This is set only on the path that built both charts.
			setGuiInitialiseComplete(true);
		}
	}

	private boolean getIsRefreshNeeded() {
		// Reading clears the flag, so only the first call after a refresh request returns true.
		return chartWindowGardaNix.refreshNeeded.getAndSet(false);
	}

	/**
	 * Helper function that checks for new data from the charts and initiates a draw
	 * if needed.
	 */
	private void updateCharts() {

		mainViewRefresh();

		// should the timeline be updated?
		if (mainViewInitialised || isLiveConnection.get()) {
			timelineViewRefresh();
		}

		// should the timeline highlight be updated?
		if (updateTimelineHighlight || (mainNavigation.isPaused() && mainNavigation.isLiveSource())) {
			updateTimelineHighlight = false;
			postionTimeLineHighlight();
		}

		mainDataRefresh();
		timelineDataRefresh();
	}

	private void mainViewRefresh() {
		if (mainChart2dCanvas.mainView != null) {

			// The main view is drawing
			// Feed back its current status to the main chart view
			// This then determines if the main view data should be update in advance
			// Make a mirror of the main view status
			if (mainChart2dCanvas.mainView.status.isFree()) {
				// We can deliver the graph scale setting (with the elapsed time)

				try {
					mainChart2dCanvas.progressIndicator.disarmProgressIndicator();
					// This reads the first entry of the buffer list and of its bufferList, so both
					// must be non-empty once the list is non-null.
					if (mainChart2dCanvas.mainView.getDataBufferList() != null) {
						// data has been prepared for the main view
						mainNavigation.setChartLastUpdateStartRecNo(
								mainChart2dCanvas.mainView.getDataBufferList().get(0).bufferList.get(0).getStartRecNumber());
						mainNavigation.setChartLastUpdateEndRecNo(
								mainChart2dCanvas.mainView.getDataBufferList().get(0).bufferList.get(0).getEndRecNumber());
						mainNavigation.setChartDatasetStartRecNo(
								mainChart2dCanvas.mainView.getDataBufferList().get(0).datasetStartRecNo);
						mainNavigation.setChartDatasetFinalRecNo(
								mainChart2dCanvas.mainView.getDataBufferList().get(0).datasetFinalRecNo);

						mainNavigation.setActualZoom(
								mainChart2dCanvas.mainView.getDataBufferList().get(0).bufferList.get(0).getZoomLevel());

						
						processDataCommand(mainChart2dCanvas.mainView.getDataBufferList().get(0).dataCommandsList);

						if (mainfxChart2dOptions.statsController != null) {
							Globals.mnuStatsWin.setDisable(false);

							mainfxChart2dOptions.statsController.updateStats(mainChart2dCanvas.mainView.getDataBufferList());
						}
					}
				} catch (NullPointerException nPE) {
					nPE.printStackTrace();
				}
				// This is the only place the main view can be declared free and ready.
				mainView.isFree = true;
				// A streaming view is never marked archive ready. Only archives are ready for a
				// snapshot.
				mainView.isArchiveReady = !isLiveConnection.get(); // not ready for snapshot when streaming
			}

		} else {

			// We need to initialise the view
			if (getStreamSource() != null) {
				if (isLiveConnection.get() == false) {

					if (getStreamSource().isValid()) {
						// Create the main view
						mainChart2dCanvas.mainView = getStreamSource().createView(0);
						setDeviceDependentUI(mainChart2dCanvas.mainView.getDeviceDetails());
						setActiveChannels();

						// update the highlight timeline view to match the main view
						Platform.runLater(new Runnable() {
							@Override
							public void run() {

								// The data area width is truncated to whole pixels.
								mainNavigation.setPointsInChart((int) mainChart2dCanvas.getDataAreaWidth());

								long streamFirst = getStreamSource().getFirstRecordNumber();
								long streamLast = getStreamSource().getLastRecordNumber();
								long streamSize = streamLast - streamFirst;
								// One tenth of the stream is shown first, capped at 250,000
								// records. For example, records 0 to 1,000,000 give 100,000, while
								// a 10,000,000 record stream is capped at 250,000.
								long tenPC = Math.min(streamSize / 10, 250000);

								// setZoomLevel expects the zoom level in data points per pixel
								double areaWidth = timeline2dCanvas.getDataAreaWidth();
								// This is records per pixel. For example, 100,000 records over a
								// 1000 pixel data area asks for a zoom of 100.
								double reqZoom = tenPC / areaWidth;

								mainNavigation.setZoomLevel(reqZoom);
								double actZoom = mainNavigation.getZoomLevel();

								// Compare the requested zoom level with the actual (which may be clamped)
								// If clamped we need to recalculate the tenPC based on what can be displayed
								if (reqZoom < actZoom) {
									// The zoom was raised by clamping, so the span becomes what
									// the clamped zoom fills. For example, a zoom of 400 over 1000
									// pixels gives 400,000 records.
									tenPC = (long) (actZoom * areaWidth);
								}

								// This centres the span in the stream. For example, a first record
								// of 0, a size of 1,000,000 and a span of 100,000 start at
								// 450,000.
								long highLightStart = streamFirst + ((streamSize - tenPC) / 2);

								// Navigate to the requested 10%
								mainNavigation.setChartStartRecNo(highLightStart);

								mainChart2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());

								mainViewInitialised = true;
							}

						});

					}
				} else {
					// during the recording set up phase of a live connection
					mainViewInitialised = false;

					// The following allows the header to fill before creating the view
					if (getStreamSource().isValid())
						if ((getStreamSource().lastWriteRecordSize.get() > 0) && headerIsValid) {
							mainChart2dCanvas.mainView = getStreamSource().createView();

							mainChart2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
						}
				}
			}
		}
	}

}
