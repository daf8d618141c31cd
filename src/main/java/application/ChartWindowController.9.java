package application;
import ElraVio.FXChart2d;

import Quarch.QChangeListener;

import pelnoVo.EnumNavigationCommands;
import pelnoVo.NavigationCommandsList;
import pelnoVo.NavigationCommandsListWrapper;

import gardaNix.gardaNixCommand;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import pattern.PatternEdit;
import pattern.PatternEntry;
import pattern.PatternTableColumns;
import pattern.PatternTableNodes;

import properties.AppProperties;
import src.com.quarch.utils.TimeUnits;

/**
 * Controller for the chart window. It wires the main chart and the timeline chart, pattern
 * editing, snapshots and stream start/stop. Navigation changes are queued as commands on two lists
 * and applied by processDataCommand.
 */
public class ChartWindowController implements TimelineMenuInterface,
		SaveAsInterface, ExportToCSVInterface, StreamingInterface,
		StreamingPreferences, QChangeListener<SampleTimeData> {

	private FXChart2d mainChart2dCanvas;

	private FXChart2d timeline2dCanvas;

	@FXML
	private Button patternSaveBtn;

	@FXML
	private Button patternLoadBtn;

	@FXML
	private CheckBox showRepeatsChkBox;

	@FXML
	private ChoiceBox<String> patternRepeatModeCB;

	@FXML
	private Spinner<Integer> patternRepeatCountSpin;

	@FXML
	private ChoiceBox<String> patternTriggerModeCB;


	@FXML
	private ChoiceBox<String> patternTriggerTypeCB;

	@FXML
	private Button patternRunPatternBtn;

	@FXML
	private Button patternStopNowBtn;

	@FXML
	private Button patternStopAtCycleEndBtn;

	@FXML
	private Button pattern12VAddBtn;

	@FXML
	private Button pattern12VDeleteBtn;

	@FXML
	private Button pattern12VClearBtn;

	@FXML
	private TableView<PatternEntry> pattern12VTable;

	@FXML
	private TableColumn<PatternEntry, Integer> pattern12VTableColumnIdx;

	@FXML
	private TableColumn<PatternEntry, Integer> pattern12VTableColumnTime;

	@FXML
	private TableColumn<PatternEntry, TimeUnits> pattern12VTableColumnTimeUnits;

	@FXML
	private TableColumn<PatternEntry, Integer> pattern12VTableColumnVoltage;

	@FXML
	private TableColumn<PatternEntry, Boolean> pattern12VTableColumnInterpolate;

	@FXML
	private Button pattern5VAddBtn;

	@FXML
	private Button pattern5VDeleteBtn;

	@FXML
	private Button pattern5VClearBtn;

	@FXML
	private TableView<PatternEntry> pattern5VTable;

	@FXML
	private TableColumn<PatternEntry, Integer> pattern5VTableColumnIdx;

	@FXML
	private TableColumn<PatternEntry, Integer> pattern5VTableColumnTime;

	@FXML
	private TableColumn<PatternEntry, TimeUnits> pattern5VTableColumnTimeUnits;

	@FXML
	private TableColumn<PatternEntry, Integer> pattern5VTableColumnVoltage;

	@FXML
	private TableColumn<PatternEntry, Boolean> pattern5VTableColumnInterpolate;


	@FXML
	private ChoiceBox<String> cbRecordTriggerSelector;

	@FXML
	private Button btnSnapshot;

	@FXML
	private ToggleButton tbtnAnnotate;

	@FXML
	private ChoiceBox<String> cbAxesMode;

	@FXML
	private Button btnSaveAs;

	@FXML
	private Button btnOutputOnOff;

	@FXML
	private TextField tfOutputStatus;

	@FXML
	private Button btnStreamStartStop;



	@FXML
	private TextField tfStreamingStatus;

	@FXML
	private Pane innerChartWinChartPane;

	@FXML
	private Slider patternOpacitySlider;

	PatternEdit patternEdit;


	
	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;

	private NavigationCommandsListWrapper mainDataCommandsList = new NavigationCommandsListWrapper();
	private NavigationCommandsListWrapper timelineDataCommandsList = new NavigationCommandsListWrapper();	
	
	protected String recordingName = "";

	ChartWindowGardaNix chartWindowGardaNix;
	
	SampleTimeUI sampleTimeUI;

	/*
	 * zoom list
	 */
	private ZoomUndoList zoomUndoList = new ZoomUndoList();

	/**
	 * This boolean can be used arbitrarily in code to show that something has
	 * changed that means the ChartDataWindow has to be refreshed.
	 */
	private volatile boolean updateTimelineHighlight = true;
	
	/**
	 * Used to momentarily suspend updating the timeline highlights
	 */
	private volatile boolean suspendUpdateTimelineHighlight = false;

	private boolean wantSnapshot = false;
	

	enum OutputState {
		 outputOff
		,outputOn
		,outputDisabled  
	};
	
    /**
     * Set to true when the user starts the stream from the button and back to false when it is
     * stopped.
     */
    private  boolean userRecording = false;

    
	/**
	 * Copies the FXML pattern controls into a PatternTableNodes. The 12v and 5v channels get the
	 * same layout and differ only in their channel ID and controls.
	 */
	private void initPatternTab() {

		PatternTableNodes ptNodes = new PatternTableNodes();
		
		/*
		 * The file controls...
		 */
		
		ptNodes.btnLoadPattern = patternLoadBtn;
		ptNodes.btnSavePattern = patternSaveBtn;
		ptNodes.chkshowRepeats = showRepeatsChkBox;

		/*
		 * The trigger and repeat type controls
		 */
		
		ptNodes.cbRepeatMode = patternRepeatModeCB;
		ptNodes.spRepeatCount = patternRepeatCountSpin;
		ptNodes.cbTriggerMode = patternTriggerModeCB;
		ptNodes.cbTriggerType = patternTriggerTypeCB;
		ptNodes.btnRunPattern = patternRunPatternBtn;
		ptNodes.btnStopNow = patternStopNowBtn;
		ptNodes.btnStopAtCycleEnd = patternStopAtCycleEndBtn;

		/*
		 * The 12v channel..
		 */
		
		ptNodes.v12Nodes.channelID = "12v";
		ptNodes.v12Nodes.btnAdd = pattern12VAddBtn;
		ptNodes.v12Nodes.btnDelete = pattern12VDeleteBtn;
		ptNodes.v12Nodes.btnClear = pattern12VClearBtn;
		ptNodes.v12Nodes.tableView = pattern12VTable;
		PatternTableColumns v12Columns = new PatternTableColumns();
		v12Columns.idx = pattern12VTableColumnIdx;
		v12Columns.time = pattern12VTableColumnTime;
		v12Columns.timeUnits = pattern12VTableColumnTimeUnits;
		v12Columns.voltage = pattern12VTableColumnVoltage;
		v12Columns.interpolate = pattern12VTableColumnInterpolate;
		ptNodes.v12Nodes.tableColumns = v12Columns;

		/*
		 * The 5v channel...
		 */
		
		ptNodes.v5Nodes.channelID = "5v";
		ptNodes.v5Nodes.btnAdd = pattern5VAddBtn;
		ptNodes.v5Nodes.btnDelete = pattern5VDeleteBtn;
		ptNodes.v5Nodes.btnClear = pattern5VClearBtn;
		ptNodes.v5Nodes.tableView = pattern5VTable;
		PatternTableColumns v5Columns = new PatternTableColumns();
		v5Columns.idx = pattern5VTableColumnIdx;
		v5Columns.time = pattern5VTableColumnTime;
		v5Columns.timeUnits = pattern5VTableColumnTimeUnits;
		v5Columns.voltage = pattern5VTableColumnVoltage;
		v5Columns.interpolate = pattern5VTableColumnInterpolate;
		ptNodes.v5Nodes.tableColumns = v5Columns;
		
		// PatternEdit must exist before its display can be added to the chart pane below.
		patternEdit = new PatternEdit(innerChartWinChartPane, ptNodes, getStreamSource());
		patternEdit.setOpacitySlider(patternOpacitySlider);

		/*
		 * Now the pattern display graphic can be added.
		 */
		innerChartWinChartPane.getChildren().add(patternEdit.getPatternDisplay());

	}
	
	private void setUnitStreamDefaults() {
		
        // Default sampling is hardware mode, Avg1ms, with a time of "5" passed as a string in
        // milliseconds.
        SampleTimeData sampleTimeData = new SampleTimeData(
        		   SampleTimeModes.HW
        		  ,PPMSampleTimes.Avg1ms
        		  ,"5"
        		  ,TimeUnits.MILLISECONDS);
		
        sampleTimeUI.setValues(sampleTimeData);

	}
	
	
	private void takeSnapshot(Node snapNode, String fullArchivePath, boolean userFileName) {

		WritableImage image = snapNode.snapshot(new SnapshotParameters(), null);


		String imageFormatStr = AppProperties.getInstance().getImageFormatStr();
		
		String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date());

		// set the filename
		File file = null;
		
		if (userFileName) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Snapshot as...");
			fileChooser.setInitialDirectory(new File(fullArchivePath));

			// set extension filters
			fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*." + imageFormatStr.toLowerCase()));

			// showSaveDialog returns null when the dialog is cancelled, and then nothing is
			// written.
			file = fileChooser.showSaveDialog(null);
		}
		else {
			// The automatic name uses the millisecond timestamp, so snapshots taken in quick
			// succession get different names.
			file = new File(fullArchivePath + 
					AppProperties.fileSeparator +
					"chartSnapShot" +
					timeStamp + 
					"." +
					imageFormatStr); 
		}
		if (file != null) {

			try {

				// PNG is written with its alpha channel. Other formats get the pixels drawn onto a
				// TYPE_INT_RGB image, which has no alpha.
				if (imageFormatStr.toLowerCase().equals("png")) {
					ImageIO.write(SwingFXUtils.fromFXImage(image, null), imageFormatStr, file);
				}
				else {

					// You can specify an image type (like TYPE_INT_RGB, which is
					// rgb with no alpha)
					BufferedImage imageRGB = new BufferedImage((int) image.getWidth(), (int) image.getHeight(),
							BufferedImage.TYPE_INT_RGB);

					Graphics2D graphics = imageRGB.createGraphics();
					graphics.drawImage(SwingFXUtils.fromFXImage(image, null), 0, 0, null);

					ImageIO.write(imageRGB, imageFormatStr, file);
				}

			} catch (IOException ex) {
				// A failed write is only printed. The caller gets no error.
				ex.printStackTrace();
			}

		}
	}

	private void initControls() {

		btnSnapshot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// The snapshot is not taken here. Only the request flag is set, for code that
				// reads wantSnapshot.
				wantSnapshot = true;
			}
		});
		btnSnapshot.setTooltip(new Tooltip("Save Snapshot"));

		mainNavigation = new ChartNavigationControls();
		timelineNavigation = new ChartNavigationControls();
		
		mainNavigation.setPanDisabled(true);
		mainNavigation.pausedProperty.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

				// Each pause listener passes its own new value together with the other view's
				// current pause state.
				setPlayPasueState(newValue, timelineNavigation.isPaused());
			}
		});

		timelineNavigation.setPanDisabled(true);
		// The timeline starts at four times the main chart's zoom level, e.g. a main level of 2
		// gives 8.
		timelineNavigation.setZoomLevel (mainNavigation.getZoomLevel() * 4);
		timelineNavigation.pausedProperty.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

				setPlayPasueState(mainNavigation.isPaused(), newValue);
			}
		});

		timelineNavigation.setNewZoomModeOnActionCallback(new Callback<Void, Void>() {

			@Override
			public Void call(Void arg0) {
				
				timelineNavigation.setZoomLevel(-1);
				timelineNavigation.setPaused(false);
				
				// With an empty undo list, the zoom area is left as it is and only the live/paused
				// reset below runs.
				if (zoomUndoList.size() > 0){

					// Every entry except the oldest is discarded, so the zoom reverts to the area
					// saved before the first zoom. The list is then cleared and starts again from
					// empty.
					while (zoomUndoList.size() > 1){

						zoomUndoList.take(); // take (&discard) all but first on list
					}
					ZoomUndoEntry zue = zoomUndoList.take();
					ChartWindowController.this.resetZoomArea(zue);
					zoomUndoList.clear();
				}

				mainNavigation.setPaused(false);

				mainNavigation.forceLatestData();

				timeline2dCanvas.highlightArea_maximiseYHeight();
				mainChart2dCanvas.releaseAxesScale();
				mainChart2dCanvas.setAxisUseRawValues(false);
				
				if (timelineNavigation.isNewZoomModeLive()){
					mainDataCommandsList.addCommand(EnumNavigationCommands.ForceDataWindowLiveMode);
				}
				
				timelineDataCommandsList.addCommand(EnumNavigationCommands.NavigationWindowUpdate);

				return null;
			}
		});
		// A timeline scroll moves the main chart's data. It also queues a suspend of highlight
		// updates so the highlight is not redrawn while the range is being dragged.
		timelineNavigation.setScrollBarOnChangeCallback(new Callback<Void, Void>() {
			@Override
			public Void call(Void ignored) {
				timelineDataCommandsList.addCommand(EnumNavigationCommands.NavigationDataScroll);
				mainDataCommandsList.addCommand(EnumNavigationCommands.SuspendNavigationWindowUpdate);
				return null;
			}
		});
		
		tbtnAnnotate.selectedProperty().addListener(new ChangeListener<Boolean>() {
 
		    @Override
		    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		    	mainChart2dCanvas.enableAnnotations(newValue.booleanValue());
		    	timeline2dCanvas.enableAnnotations(newValue.booleanValue());
		    }
		});
		tbtnAnnotate.setTooltip(new Tooltip("Toggle Annotation Mode"));

		// The switch below relies on this item order: index 0 is Max (max hold on) and index 1 is
		// Auto (max hold off).
		cbAxesMode.getItems().add("Max");
		cbAxesMode.getItems().add("Auto");
		// This selection is made before the listener is attached, so it does not call setMaxHold.
		cbAxesMode.getSelectionModel().select(0);
		cbAxesMode.getSelectionModel().selectedIndexProperty()
		         .addListener((obs, oldValue, newValue) ->
		         {
		        	 switch (newValue.intValue()) {
					case 0: {
						mainChart2dCanvas.yAxisList.setMaxHold(true);
						timeline2dCanvas.yAxisList.setMaxHold(true);

						break; }
					case 1: {
						mainChart2dCanvas.yAxisList.setMaxHold(false);
						timeline2dCanvas.yAxisList.setMaxHold(false);

						break; }
					}
		         });  
		
		btnStreamStartStop.setTooltip(new Tooltip(""));
		chartWindowGardaNix.getBtnStartStop().setButtonAndProperties(btnStreamStartStop);
		
		ImageView stopImage = new ImageView(new Image(getClass().getResourceAsStream("icons/ic_stop_black_18dp.png")));
		stopImage.setPreserveRatio(true);
		stopImage.setFitHeight(20);
		stopImage.setId("StopStream");
		// State 1 of the start/stop button shows the stop icon.
		chartWindowGardaNix.getBtnStartStop().setImageForState(1, stopImage);
		
		chartWindowGardaNix.getBtnStartStop().setState(0);
		
		chartWindowGardaNix.getBtnStartStop().setCmdOnAction(new gardaNixCommand() {
			public int execute () {
				if (chartWindowGardaNix.getBtnStartStop().isDisable())
				{
					/*
					 * The button has been greyed out in the GUI but the command is still sent by the underlying 
					 * cmd GUI code. In this instance simply ignore it
					 */
					
					return 0; 
				}
				
				// Button state 0 means stopped, so this press starts the stream. The archive root
				// and recording name change only when both the path and the name are non-empty;
				// otherwise the previous recordingName is kept.
				if (chartWindowGardaNix.getBtnStartStop().getState() == 0){
						setIsPaused(false);
						if (!chartWindowGardaNix.getRecordingPath().isEmpty()
								&& !chartWindowGardaNix.getRecordingName().isEmpty()) {
							AppProperties.getInstance().setArchiveRoot(chartWindowGardaNix.getRecordingPath());
							recordingName = chartWindowGardaNix.getRecordingName();
						}
						userRecording = true;
						startStream();
				}
				else{
					stopStream();
					userRecording = false;

				}
				return 0;
			}
		});

		// Status states are 0 Stopped, 1 Starting, 2 Recording and 3 Stopping. Stopped and
		// Starting share one style, and Recording and Stopping share the other.
		chartWindowGardaNix.getTfStreamingStatus().setCaptionForState(0, "Stopped");
        chartWindowGardaNix.getTfStreamingStatus().setStyleForState(0, "-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		
		chartWindowGardaNix.getTfStreamingStatus().setCaptionForState(1, "Starting");
        chartWindowGardaNix.getTfStreamingStatus().setStyleForState(1, "-fx-control-inner-background: #db3030; -fx-text-fill: white;");
        
		chartWindowGardaNix.getTfStreamingStatus().setCaptionForState(2, "Recording");
        chartWindowGardaNix.getTfStreamingStatus().setStyleForState(2, "-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");
        
		chartWindowGardaNix.getTfStreamingStatus().setCaptionForState(3, "Stopping");
        chartWindowGardaNix.getTfStreamingStatus().setStyleForState(3, "-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");

		chartWindowGardaNix.getTfStreamingStatus().setTextField(tfStreamingStatus);
		
		// The field is given the state 0 appearance directly, matching the caption and style
		// registered for state 0 above.
		tfStreamingStatus.setStyle("-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		tfStreamingStatus.setText("Stopped");

		
		chartWindowGardaNix.getBtnStartStop().getStateProperty().addListener(new ChangeListener<Number>() {
		    @Override 
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		        if (newValue.intValue() == 0) {
		        	chartWindowGardaNix.getTfStreamingStatus().setState(0);
		        }
		        else {
		        		// A non-zero button state only shows "Starting" when the field is not
		        		// already at state 2 ("Recording"), so a running recording is not shown as
		        		// starting again.
		        		if (chartWindowGardaNix.getTfStreamingStatus().getState() != 2)
		        			chartWindowGardaNix.getTfStreamingStatus().setState(1);
		        }
		    }
		});

		// This runs after the state listener is attached, so the status field follows the stopped
		// state.
		setStartStopToStoppedState();
		
		// A GUI click goes through fireCmdAction, so clicks and commands sent by the cmd GUI code
		// run the same execute() above.
		chartWindowGardaNix.getBtnStartStop().setGUIOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				chartWindowGardaNix.getBtnStartStop().fireCmdAction();
			}
		});

		btnSaveAs.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				saveAllData();
			}
		});
		btnSaveAs.setTooltip(new Tooltip("Save As..."));
		

	}


	private void outputStateChanged(String deviceResponse) {
		
		// A null response or one starting with "disabled" (any case) means Disabled. Exactly "on"
		// (any case) means On. Anything else, including an empty string, means Off.
		if (deviceResponse == null || 
			deviceResponse.toLowerCase().startsWith("disabled")){
			outputStateChanged(OutputState.outputDisabled);
		}
		else{
			if (deviceResponse.toLowerCase().equals("on"))
				outputStateChanged(OutputState.outputOn);
			else
				outputStateChanged(OutputState.outputOff);
		}
		
	}
	
	
	private void outputStateChanged(OutputState enabled) {
		
		// Each branch sets text on the button's existing tooltip, so btnOutputOnOff must already
		// have a tooltip when this runs.
		if(enabled == OutputState.outputOn){
			btnOutputOnOff.getTooltip().setText("Set Outputs Off");
			tfOutputStatus.setText("On");
			tfOutputStatus.setStyle("-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");
		}
		else if(enabled == OutputState.outputOff){
			btnOutputOnOff.getTooltip().setText("Set Outputs On");
			tfOutputStatus.setText("Off");
			tfOutputStatus.setStyle("-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		}
		else if(enabled == OutputState.outputDisabled){
			btnOutputOnOff.getTooltip().setText("Enable Outputs");
			tfOutputStatus.setText("Disabled");
			tfOutputStatus.setStyle("-fx-control-inner-background: #db3030; -fx-text-fill: white;");			
		}
		
	}

	
	private void setPlayPasueState(boolean mainPaused,
			boolean timelinePaused) {
	}


	/**
	 * sampleTimeUI and the record channels follow the argument.
	 */
	private void setNonStreamableControlsDisabled(boolean disabled) {
		
		sampleTimeUI.setDisable(disabled);
		cbRecordTriggerSelector.setDisable(true); // always disabled, whatever the argument
		setRecordChannelsDisabled(disabled);
		
	}

	
	private void setRecordChannelsDisabled(boolean disabled) {

	}
		
	

	/**
	 * Both views are paused or resumed together.
	 */
	private void setIsPaused(boolean paused) {

		mainNavigation.setPaused(paused);
		timelineNavigation.setPaused(paused);
	}


	/**
	 * Applies queued navigation commands in list order. A null or empty list does nothing.
	 */
	private void processDataCommand(NavigationCommandsList dataCommandsList){
		
		if (dataCommandsList == null || dataCommandsList.isEmpty())
			return;
		
		for (EnumNavigationCommands edc : dataCommandsList.getList()) {
			switch (edc) {
				case SuspendNavigationWindowUpdate:{
					suspendUpdateTimelineHighlight = true;
					break;
				}
				case NavigationWindowUpdate:{
					updateTimelineHighlight = true;
					break;
				}
				case NavigationDataScroll:{
	
					
					// The timeline highlight gives [first, last] record numbers, which become the
					// main chart's record range. The suspend queued on the main list takes effect
					// only when that list is next processed.
					long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0],recNoRange[1]);
					mainDataCommandsList.addCommand(EnumNavigationCommands.SuspendNavigationWindowUpdate);

					break;
				}
				case ForceDataWindowLiveMode:{

					mainNavigation.setChartStartRecNo(-1); // go from end
					
					break;
				}
				default:{
					break;
				}
			}
		}

	}
}
