package application;

import ElraVio.ChartColorMap;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import BrireBex.ChartChannelsDetailView;

import Quarch.QChangeListener;

import quataLio.QuataLio;
import annotations.Annotations;

import calroRix.AnnotationsNavigation;
import pelnoVo.NavigationCommandsListWrapper;

import valvaVel.SeriesStatisticsView;
import gardaNix.gardaNixThreadUpdateCall;

import dataSource.BufferDataStats;
import dataSource.DeviceChannelStringId;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SaveDataStruct;

import belbeVel.Quadrents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import pattern.PatternEdit;
import pattern.PatternEntry;
import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.TimeFormatRecordGroup;
import src.com.quarch.utils.TimeUnits;

/**
 * Controller for one chart window. Besides the menu, save, export and streaming interfaces, it
 * listens for SampleTimeData changes.
 */
public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface
, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData>
{
	
	/**
	 * Pairs a point with its quadrant. As a non-static inner class, each instance also keeps a
	 * reference to the enclosing controller.
	 */
	class HighlightControl
	{
		public Point2D point;
		public Quadrents quadrent;
		public HighlightControl(final Point2D _point,
				Quadrents _quadrent)
		{
			point = _point;
			quadrent = _quadrent;
		}
	}
	
	/**
	 * Both flags start false and must be set explicitly for each view.
	 */
	class chartUpdateHelper
	{
		boolean isFree = false;
		boolean isArchiveReady = false;
	}
	
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;

	/**
	 * False until a live connection is set, so a new window starts out not connected.
	 */
	private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
    /**
     * Static, so every chart window shares this one list. It is wrapped with
     * Collections.synchronizedList, so single calls are locked, but iterating over it still needs
     * a synchronized block on the list.
     */
    private static List<String> runningStreams = Collections.synchronizedList(new LinkedList<String>());

    @FXML
    private AnchorPane chartWin;

    @FXML
    private SplitPane spTabDivider;

    @FXML
    private TabPane tabPaneMain;

    @FXML
    private Tab tabPattern;
    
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
    private Button patternStopAtCycleEndBtn;
    
    @FXML
    private Button patternStopNowBtn;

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
    private Tab tabAnnotations;

    @FXML
    private HBox hbTabAnnotations;
    
    @FXML
    private Tab tabControl;
    
    @FXML
    TitledPane tpOutputControls;    
    
    @FXML
    private Button btnNominalOutputs;

    @FXML
    private Button btnZeroOutputs;

    @FXML
    TitledPane tpRecordControls;    
    

    @FXML
    private ChoiceBox<String> cbRecordTriggerSelector;

    @FXML
    private ChoiceBox<String> cbRecordTriggerType;
    
    @FXML
    private Tab tabSetup;
    
    @FXML
    TitledPane tpRecordChannelSelection;
    
    @FXML
    private CheckBox cbRecord12VVoltage;

    @FXML
    private CheckBox cbRecord5VVoltage;

    @FXML
    private CheckBox cbRecord12VCurrent;

    @FXML
    private CheckBox cbRecord5VCurrent;

    @FXML
    private CheckBox cbRecord12VPower;

    @FXML
    private CheckBox cbRecord5VPower;

    @FXML
    private CheckBox cbRecordTotalPower;
    
    @FXML
    TitledPane tpExternalTriggerOut;
    
    @FXML
    private ChoiceBox<String> cbTriggerOutAction;

    @FXML
    private Spinner<Integer> sp12VChannelThresholdPower;

    @FXML
    private ChoiceBox<String> cb12VChannelThresholdPowerUnits;

    @FXML
    private CheckBox chk12VChannelThresholdPower;

    @FXML
    private Spinner<Integer> sp12VChannelThresholdCurrent;

    @FXML
    private ChoiceBox<String> cb12VChannelThresholdCurrentUnits;

    @FXML
    private CheckBox chk12VChannelThresholdCurrent;

    @FXML
    private Spinner<Integer> sp5VChannelThresholdPower;

    @FXML
    private ChoiceBox<String> cb5VChannelThresholdPowerUnits;

    @FXML
    private CheckBox chk5VChannelThresholdPower;

    @FXML
    private Spinner<Integer> sp5VChannelThresholdCurrent;

    @FXML
    private ChoiceBox<String> cb5VChannelThresholdCurrentUnits;

    @FXML
    private CheckBox chk5VChannelThresholdCurrent;
    
    @FXML
    TitledPane tpOutputLimits;    
    
    @FXML
    private Spinner<Integer> sp12VVoltageLimit;

    @FXML
    private Spinner<Integer> sp5VVoltageLimit;

    @FXML
    TitledPane tpOutputConfiguration;    
    
    @FXML
    private CheckBox chk12VOutputPullDownEnable;

    @FXML
    private CheckBox chk5VOutputPullDownEnable;
    
    @FXML
    private TabPane tabPaneMainRight;
    
    @FXML
    private Tab tabChannelDetails;

    @FXML
    private AnchorPane apChannelsTabDetails;

    @FXML
    private ToolBar toolBarBottomControls;
    
    @FXML
    private Button btnSnapshot;

    @FXML
    private ToggleButton tbtnAnnotate;

    @FXML
    private ChoiceBox<String> cbAxesMode;

    @FXML
    private Button btnSaveAs;
    
    @FXML
    private HBox hboxOutputControls;

    @FXML
    private Button btnOutputOnOff;

    @FXML
    private TextField tfOutputStatus;

    @FXML
    private HBox hboxStreamingControls;

    @FXML
    private Button btnStreamStartStop;

    @FXML
    private TextField tfStreamingStatus;

    @FXML
    private HBox hboxAveraging;
    
    @FXML
    private Label lbSampleTime;

    @FXML
    private Pane fxCustomDeviceArea;

    @FXML
    private HBox hboxOutputVoltage;

    @FXML
    private Spinner<Integer> spOC12VVoltage;

    @FXML
    private Label lab5V;

    @FXML
    private Spinner<Integer> spOC5VVoltage;

    @FXML
    private VBox vbStatusBar;

    @FXML
    private Label lbFreeSpace1;
    
    @FXML
    private Label streamStateLabel;
    
    @FXML
    private Label lbFPS;
    
    @FXML
    private HBox hbFaults;
    
    @FXML
    private Label lbDeviceFaults;

    @FXML
    private Button btnResetFaults;

    @FXML
    private SplitPane spTabDividerRight;

    @FXML
    private SplitPane chartWinSplitPane;
    
    @FXML
    private BorderPane chartWinChartPane;

    @FXML
    private Pane innerChartWinChartPane;

    @FXML
    private HBox hbChartKeys;    
    
    @FXML
    private Pane innerChartWinTimelinePane;

    @FXML
    private Slider patternOpacitySlider;
    
    AnimationTimer displayUpdateTimer;
    
  
    /**
     * Starts with an empty DeviceChannels rather than null, so reads before a device is opened
     * still get an object.
     */
    private SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef = new SimpleObjectProperty<DeviceChannels>(new DeviceChannels());

    //used as the source for opening a device from the tree view
    private DeviceChannels preLoadedDeviceChannels = new DeviceChannels();

    /**
     * Final, so every reset of the counter below restores the same value of 10.
     */
    private final int timelineSkipFramResetValue = 10;
    /**
     * Starts at the reset value, so the first countdown is the same length as every later one.
     */
    private int timelineSkipFrameCount = timelineSkipFramResetValue;
    private ChartColorMap colorMap = new ChartColorMap();
    

    PatternEdit patternEdit;
    
    //Y axis controls for the main and timeline canvases
    ChartNavigationControls mainNavigation;
    ChartNavigationControls timelineNavigation;

    private boolean autoStartStream;
    private FXChart2dOptions mainfxChart2dOptions  = new FXChart2dOptions();
    private FXChart2dOptions timelinefxChart2dOptions  = new FXChart2dOptions();
    private ZoomUndoEntry timelineZoomUndoEntry = null;
    private ZoomUndoEntry mainZoomUndoEntry = null;

    private NavigationCommandsListWrapper mainDataCommandsList = new NavigationCommandsListWrapper();
    private NavigationCommandsListWrapper timelineDataCommandsList = new NavigationCommandsListWrapper();

    //incremented to tell tab views to clear any type dependant content
    public IntegerProperty notifyUserTypesClear =  new SimpleIntegerProperty(0);
    
    //holds a view for this chart
    private ChartChannelsDetailView chartChannelsDetailView = null;
    
    /**
     * Each chart has its own helper, so the flags for the main view and the timeline never affect
     * each other.
     */
    private chartUpdateHelper mainView = new chartUpdateHelper();
    private chartUpdateHelper timelineView = new chartUpdateHelper();
 
    //recording name
    protected String recordingName = "";
    
    //queued GUI update calls
    ConcurrentLinkedQueue<gardaNixThreadUpdateCall> gardaNixUpdateQueue = new ConcurrentLinkedQueue<gardaNixThreadUpdateCall>();

    ChartWindowGardaNix chartWindowGardaNix; //command interface and manual commands GUI
    
    SampleTimeUI sampleTimeUI;
    private TimeFormatRecordGroup timeFormatRecordGroup = new TimeFormatRecordGroup();

    private boolean mainViewInitialised = false;
    int frameSkip = 0;
    
    private final int maxDefaultDisplayRecordRange = 250000;
    private boolean mainNavigationUpdated = false;
    
    /**
     * Final reference, so the same block object is reused for every main chart read rather than
     * being replaced.
     */
    final ReadRequestBlock mainDataRRB = new ReadRequestBlock();
    //main chart input data
    private BufferDataStats mainBufferDataStats[] = null;
    
    /**
     * Same as the main block: one reused block for timeline reads.
     */
    final ReadRequestBlock timelineRRB = new ReadRequestBlock();
    //timeline chart input data
    private BufferDataStats timelineBufferDataStats[] = null;
    
    //annotations
	private final ObjectProperty<Annotations> annotations = new SimpleObjectProperty<Annotations>(null);

	//statistics window
	Stage statsWindow;
	/**
	 * Volatile covers only the visibility of the reference. It does not make calls on the grid
	 * thread-aware.
	 */
	private volatile QuataLio statsGridWindow;
	
	/**
	 * Separate groups for the left and right tab panes. A ToggleGroup allows one selected toggle
	 * at a time, so sharing a group would deselect one side whenever the other changed.
	 */
	private ToggleGroup tabPaneToggleGroup = new ToggleGroup();
	private ToggleGroup tabRHSPaneToggleGroup = new ToggleGroup();


    private PPMChannelRecordControls pPMChannelRecordControls;
    private DeviceStatusGUI deviceStatusGUI;

    private StringProperty deviceStatusResponse = new SimpleStringProperty();
    private StringProperty deviceTestResponseProperty = new SimpleStringProperty();
    
    private Point2D dragStartMainChartPoint = null;
    private Point2D dragEndMainChartPoint = null;
    private double dragStartMainChartY;
    private boolean pausedSaveState = false;
    
    private ZoomUndoList zoomUndoList = new ZoomUndoList();
     
    private EventHandler<ScrollEvent> mainChart2dCanvasDataAreaOnScroll;
    private EventHandler<MouseEvent> mainChart2dCanvasDataAreaOnMousePressed;
    private EventHandler<MouseEvent> mainChart2dCanvasDataAreaOnMouseReleased;
    private EventHandler<MouseEvent> mainChart2dCanvasDataAreaOnMouseDragged;
	private EventHandler<MouseEvent> mainChart2dCanvasDataCanvasMouseHandler;
	private boolean mainChart2dCanvasUsetInteractionEnabled = false;
	private final double scrollZoomFactor = 0.1;
	
	private double dragStartTimelineY = 0;
	private boolean isTimelineXCursorDragging = false;
    private Point2D dragStartTimelinePoint;
    private Point2D dragEndTimelinePoint;
    private Point2D dragTimelineHighlight;
    private ContextMenu mainChart2dContextMenu = new ContextMenu();
	private ContextMenu timelineContextMenu = new ContextMenu();
	private HighlightControl timelineHighlightControl = null;
	/**
	 * Both highlight flags are volatile because they may be written and read on different threads.
	 */
	private volatile boolean updateTimelineHighlight = true;
    private volatile boolean suspendUpdateTimelineHighlight = false;  
    
    private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasOnMouseOver = null;                                    
    private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasOnMouseExited = null;                                    
    private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasMouseHandler = null;
    
    private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMouseDragged = null;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMouseReleased = null;
    private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMousePressed = null;
    private EventHandler<ScrollEvent> timeline2dCanvasSetDataAreaOnScroll = null;
    
	private boolean timeline2dCanvasUsetInteractionEnabled = false;
	private SaveDataStruct saveDataStruct;
	
    //Saving progress dialog
    private SaveAsProgressDialog showSaveStatusDialog;
    private AnimationTimer saveAsAnimationTimer;
    
	/**
	 * Atomic, so a test-and-claim of the flag happens in one step even when two threads try at
	 * once.
	 */
	private AtomicBoolean csvSaveInProgress = new AtomicBoolean(false);
	
	private static final String availableDiskSpaceString = "Available Disk Space";
	/**
	 * Differs from the string above only by the trailing ": ", so a value can be appended straight
	 * after it.
	 */
	private static final String availableDiskSpaceTextString = "Available Disk Space: ";

	//if null then not requested otherwise there will be a view open of some description
	private SeriesStatisticsView seriesStatisticsView = null;
	
	AnnotationsNavigation annotationsNavigation;
	
	//command line
	private static boolean wantComandLineSnapshot = false;
	
	//internal request to perform a snapshot
	private boolean wantSnapshot = false;
	
	private boolean userRecording;

	/**
	 * These are the three button labels for the output state. Each has a matching tooltip below.
	 */
	private final String OutputOnText = "On";
	private final String OutputOffText = "Off";
	private final String OutputDisabledText = "Disabled";


	/**
	 * Each tooltip names the action a click performs, so it is the opposite of the state shown.
	 * For example, "On" is paired with "Set Outputs Off".
	 */
	private final String OutputOnToolTipText = "Set Outputs Off";
	private final String OutputOffToolTipText = "Set Outputs On";
	private final String OutputDisabledToolTipText = "Enable Outputs";

	/**
	 * Built with no capacity, so the queue is bounded only by Integer.MAX_VALUE. put never blocks
	 * in practice, and anything left unconsumed stays in memory.
	 */
	private LinkedBlockingQueue<GroupedSourceDataBufferLists>	mainChartDataQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
	/**
	 * Kept separate from the main chart queue so timeline data and main chart data are never
	 * mixed.
	 */
	private LinkedBlockingQueue<GroupedSourceDataBufferLists>	timelineDataQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();

	private Thread mainChartDataReadTask = null;
	private boolean haveNewMainChartData = false;
	
	private Thread timelineDataReadTask = null;
	
	protected LongProperty datasetEndRecNo = new SimpleLongProperty();
	protected LongProperty datasetStartRecNo = new SimpleLongProperty();

		/**
		 * Volatile so a change made on one thread is seen by a polling loop on another without
		 * locking. Only single reads and writes are covered, not read-modify-write.
		 */
		volatile boolean terminatePoll = false;
		volatile boolean pollRunning = false;

		Thread dataPollThread = null;
		
	    //provide a means of getting the start command
	    private volatile boolean pollDoStartStream = false;
	    //provide a means of getting the stop command
	    private volatile boolean pollDoStopStream = false;

		private volatile boolean isPollEnabled = true;
	
		private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);
		
		/**
		 * Static and not volatile or atomic, so the count is shared by all windows and is only
		 * consistent when touched from one thread.
		 */
		private static int threadNumber = 0;

		private volatile boolean closeViewsInProgress = false;

		private String streamFilePath = null;
		boolean headerIsValid = false;

		/**
		 * Starts as "Stopped" to agree with isStreamRunning, which starts false.
		 */
		private String streamStateStr = "Stopped";
		private TreeFileEntry treeFileEntry;

		private TreeDeviceEntry treeDeviceEntry;

	//overlay label for popup information
	Label txtOverlay = new Label();
	
	private InitialDataValues initialDataValues = new InitialDataValues();

	private IntegerProperty nominal12VVoltageProperty = new SimpleIntegerProperty(0);
	private IntegerProperty nominal5VVoltageProperty = new SimpleIntegerProperty(0);

	private IntegerProperty ip12VVoltage;
	private IntegerProperty ip5VVoltage;
	private ObjectProperty<Integer> op12VVoltage; 
	private ObjectProperty<Integer> op5VVoltage;

	private StringProperty averagingDeviceValue = new SimpleStringProperty("");
	private StringProperty resamplingDeviceValue = new SimpleStringProperty("");

	
	private int pollDeviceState = 0;
	private  List<String> pollDeviceErrorList = new LinkedList<String>();
	private int pollDeviceErrorDelay = 0;

	private LinkedList<String> channelEnableListResponseCopy = null;
	
	/**
	 * A single permit gives mutual exclusion. Fair mode hands the permit to waiting threads in the
	 * order they asked for it.
	 */
	private Semaphore channelEnableListSemaphore = new Semaphore(1, true);
	
	/**
	 * Starts true, meaning no clear of the stats grid is pending when the window opens.
	 */
	volatile boolean clearStatsGridWindowDone = true;
	
	//define channels to disable
	private ArrayList<DeviceChannelStringId> channelDisableList = null;



	/**
	 * Only writes a debug message; nothing is drawn here.
	 */
	@FXML
	protected void draw(ActionEvent event) {
		DebugUtil.debugMsgln("draw");
	}

	/**
	 * Signals tab views to clear type-dependent content by bumping a counter they observe.
	 */
	public void refreshUserTypes()
	{
		// Incrementing always produces a new value, so change listeners on the property fire every
		// time. A plain set of the same value would not notify them. At Integer.MAX_VALUE the sum
		// wraps to Integer.MIN_VALUE, which still counts as a change.
		notifyUserTypesClear.set(notifyUserTypesClear.get()+1);
	}

}
