/*
 * Runs a recording window with two charts: a detailed main chart, and a timeline below it whose
 * highlight bracket selects what the main chart shows. Data comes either from an opened archive or
 * from a live streaming device. A per-frame AnimationTimer builds both charts once the panes have
 * size and a stream source exists, then runs queued commands, issues asynchronous reads through
 * each chart's view and draws. Two reader threads take the replies off blocking queues and mark
 * each view ready, and for a device a poll thread starts and stops streams and polls device
 * settings. Stream-state events switch the controls between running and stopped, and the
 * controller also saves ranges as new archives, exports CSV and statistics, manages annotations
 * and takes snapshots.
 */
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
import gardaNix.gardaNixCommand;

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
import Channels.ChannelInfoRecord;
import annotations.Annotation;
import annotations.AnnotationData;
import chartSeries.Chart2dSeries;
import csvUtils.CSVOptions;
import csvUtils.CSVSave;
import dataSource.BufferDataStatsFactory;
import dataSource.BufferDataStatsFull;
import dataSource.DeviceDetails;
import dataSource.SaveDataStructList;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;
import dataSource.StreamSourceView;
import dataSource.StreamStates;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.Duration;
import javax.imageio.ImageIO;
import lanmeLia.LanmeLia;
import pattern.PatternTableColumns;
import pattern.PatternTableNodes;
import pelnoVo.EnumNavigationCommands;
import pelnoVo.NavigationCommandsList;
import properties.AppProperties;
import properties.EndRecordingAction;
import quataLio.StatsGridController;
import src.com.quarch.utils.DataSize;
import src.com.quarch.utils.ScalableUnits;
import telvaLio.ChAxis;
import telvaLio.ChAxisNamedDoublePair;

/**
 * Registers itself in Globals in initialize, so application-wide save, CSV export, timeline menu
 * and streaming actions all reach this controller. It also hears sample-time changes from the
 * sample-time UI through changedSimple.
 */
public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface
, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData>
{
	
	/**
	 * Remembers where a drag on a corner of the timeline highlight began and which quadrant was
	 * grabbed. The drag handler replaces point after every step, so each move is applied as the
	 * delta from the previous mouse position rather than from the press.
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
	 * Per-frame flags for one chart view. isFree means the view finished its last read.
	 * isArchiveReady lets an opened archive read without waiting for the other chart, and is only
	 * set for archives. The frame loop clears both before updateCharts sets them again, so they
	 * never carry over from one frame to the next.
	 */
	class chartUpdateHelper
	{
		boolean isFree = false;
		boolean isArchiveReady = false;
	}
	
	/**
	 * Built by initGUI, not initialize, because the canvases need panes that already have a size;
	 * until then both fields are null.
	 */
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;

	/**
	 * True for a device connection and false for an opened archive. linkSource sets it, and most
	 * refresh, view-creation and UI decisions branch on it.
	 */
	private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
    /**
     * Archive paths of streams that are recording now, shared by every window through the static
     * field. Iterating a synchronized list still needs a lock on the list, so all three helpers
     * lock it explicitly.
     */
    private static List<String> runningStreams = Collections.synchronizedList(new LinkedList<String>());

    /**
     * Root pane of the window; the keyboard filter is attached to it so that it sees key events
     * for the whole window.
     */
    @FXML
    private AnchorPane chartWin;

    /**
     * Split pane between the left tab pane and the charts; the tab toggle buttons move its divider
     * to open and close the tabs.
     */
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

    /**
     * The 12V and 5V pattern tables, their columns and their buttons are not used directly here;
     * initPatternTab hands them to PatternEdit.
     */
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
    
    /**
     * The record-channel check boxes go to PPMChannelRecordControls in initTabGUI, which starts
     * with total power selected.
     */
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
    
    /**
     * The trigger-out action and the per-channel power and current thresholds go to
     * PPMExternalTriggerOut in initTabGUI.
     */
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
    
    /**
     * The voltage limit spinners go to PPMOutputLimits in initTabGUI; the output voltage spinners
     * further down are configured by configureOutputControls.
     */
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

    /**
     * Bottom toolbar whose items are shown or hidden by enableControl, disableControl and the
     * device-capability handlers.
     */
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

    /**
     * Its tooltip text is also the output state: onOutputOnOffClicked reads it to choose between
     * powering up and down.
     */
    @FXML
    private Button btnOutputOnOff;

    /**
     * Shows On, Off or Disabled with a matching style, set only through outputStateChanged.
     */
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

    /**
     * Added to or removed from the bottom toolbar according to the device's voltage source and
     * voltage configurable capabilities.
     */
    @FXML
    private Pane fxCustomDeviceArea;

    @FXML
    private HBox hboxOutputVoltage;

    @FXML
    private Spinner<Integer> spOC12VVoltage;

    /**
     * Switched between 5V and 3V3 to match the output mode read from the device or chosen by the
     * user.
     */
    @FXML
    private Label lab5V;

    @FXML
    private Spinner<Integer> spOC5VVoltage;

    @FXML
    private VBox vbStatusBar;

    /**
     * Refreshed every two seconds with the free and total space of the archive root partition.
     */
    @FXML
    private Label lbFreeSpace1;
    
    @FXML
    private Label streamStateLabel;
    
    @FXML
    private Label lbFPS;
    
    /**
     * The faults box, label and reset button are driven by DeviceStatusGUI from the polled device
     * status.
     */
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

    /**
     * Holds the main chart canvas, the pattern overlay on top of it and the sample-time UI.
     */
    @FXML
    private Pane innerChartWinChartPane;

    /**
     * Key area for the main chart; the timeline chart is built without one.
     */
    @FXML
    private HBox hbChartKeys;    
    
    /**
     * Its width and height gate initGUI: the charts are not built while either is zero.
     */
    @FXML
    private Pane innerChartWinTimelinePane;

    /**
     * Passed to PatternEdit to control the opacity of the pattern overlay.
     */
    @FXML
    private Slider patternOpacitySlider;
    
    /**
     * Frame loop created in initialize. On the JavaFX thread it finishes initialisation, runs
     * queued commands, starts reads, draws and takes snapshots.
     */
    AnimationTimer displayUpdateTimer;
    
  
    /**
     * Channel set used for every read. It is null while channels are being replaced, and the
     * refresh methods return early while it is null. On a live connection a listener relinks the
     * channel detail view on every change.
     */
    private SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef = new SimpleObjectProperty<DeviceChannels>(new DeviceChannels());

    //used as the source for opening a device from the tree view
    private DeviceChannels preLoadedDeviceChannels = new DeviceChannels();

    /**
     * Frames to wait between attempts to create the live timeline view.
     */
    private final int timelineSkipFramResetValue = 10;
    /**
     * Counts down once per frame while the live timeline view is missing; a creation attempt is
     * made only once it reaches zero.
     */
    private int timelineSkipFrameCount = timelineSkipFramResetValue;
    /**
     * Local colour map for the charts. initialize fills it with selected entries from the
     * preferences map under the keys the charts use.
     */
    private ChartColorMap colorMap = new ChartColorMap();
    

    /**
     * Set by initPatternTab. The frame loop gives its display the main chart's bounds on every
     * frame.
     */
    PatternEdit patternEdit;
    
    //Y axis controls for the main and timeline canvases
    ChartNavigationControls mainNavigation;
    /**
     * Two independent navigation states. Each holds a start record, zoom, paused flag and live
     * flag, and each is read before every read of its chart.
     */
    ChartNavigationControls timelineNavigation;

    /**
     * Read from the preferences in initialize; when set, a linked device starts streaming as soon
     * as linkSource finishes setting it up.
     */
    private boolean autoStartStream;
    private FXChart2dOptions mainfxChart2dOptions  = new FXChart2dOptions();
    private FXChart2dOptions timelinefxChart2dOptions  = new FXChart2dOptions();
    /**
     * Pending zoom-undo targets for the timeline bracket and the main chart. Each is marked
     * actioned when it is applied, and the frame loop drops both only once both are actioned.
     */
    private ZoomUndoEntry timelineZoomUndoEntry = null;
    private ZoomUndoEntry mainZoomUndoEntry = null;

    /**
     * Navigation commands waiting for the next read of each chart. A read takes them with it, and
     * the reply hands them back to processDataCommand when it is shown.
     */
    private NavigationCommandsListWrapper mainDataCommandsList = new NavigationCommandsListWrapper();
    private NavigationCommandsListWrapper timelineDataCommandsList = new NavigationCommandsListWrapper();

    //incremented to tell tab views to clear any type dependant content
    public IntegerProperty notifyUserTypesClear =  new SimpleIntegerProperty(0);
    
    //holds a view for this chart
    private ChartChannelsDetailView chartChannelsDetailView = null;
    
    /**
     * One helper per chart; together they decide whether mainDataRefresh and timelineDataRefresh
     * may start a new read this frame.
     */
    private chartUpdateHelper mainView = new chartUpdateHelper();
    private chartUpdateHelper timelineView = new chartUpdateHelper();
 
    //recording name
    protected String recordingName = "";
    
    //queued GUI update calls
    ConcurrentLinkedQueue<gardaNixCommand> gardaNixUpdateQueue = new ConcurrentLinkedQueue<gardaNixCommand>();

    /**
     * Holds the stream source, the start/stop button state and the GUI-initialised flag, so this
     * controller and the command interface share them.
     */
    ChartWindowGardaNix chartWindowGardaNix; //command interface and manual commands GUI
    
    /**
     * Created on a later pulse by initialize. It converts between the averaging and resampling
     * settings and the sample-time controls.
     */
    SampleTimeUI sampleTimeUI;
    /**
     * Shared by both charts' time format records; initGUI binds its x-axis mode and HH:MM:SS flag
     * to the preferences.
     */
    private TimeFormatRecordGroup timeFormatRecordGroup = new TimeFormatRecordGroup();

    /**
     * Set once the archive main view has placed its first bracket; until then the archive timeline
     * view is not created.
     */
    private boolean mainViewInitialised = false;
    int frameSkip = 0;
    
    private final int maxDefaultDisplayRecordRange = 250000;
    /**
     * Set by mainDataRefresh when it starts a read. timelineDataRefresh runs after it in the same
     * frame and re-reads whenever it is true, so the bracket keeps up with the main chart.
     */
    private boolean mainNavigationUpdated = false;
    
    /**
     * One reusable read request per chart; each is reinitialised before every read.
     */
    final ReadRequestBlock mainDataRRB = new ReadRequestBlock();
    
    final ReadRequestBlock timelineRRB = new ReadRequestBlock();
    //timeline chart input data
    private BufferDataStats timelineBufferDataStats[] = null;
    
    //annotations
	private final ObjectProperty<Annotations> annotations = new SimpleObjectProperty<Annotations>(null);

	//statistics window
	Stage statsWindow;
	/**
	 * Volatile because shutdownStatsGridWindow polls it from the calling thread while a posted
	 * task nulls it on the JavaFX thread.
	 */
	private volatile QuataLio statsGridWindow;
	
	/**
	 * Each group holds the toggle buttons that replace the tab headers of one side pane.
	 */
	private ToggleGroup tabPaneToggleGroup = new ToggleGroup();
	private ToggleGroup tabRHSPaneToggleGroup = new ToggleGroup();


    /**
     * Kept because the poll thread reads its record channel options when it starts a stream.
     */
    private PPMChannelRecordControls pPMChannelRecordControls;
    private DeviceStatusGUI deviceStatusGUI;

    /**
     * Latest run and test replies from the device, set on the JavaFX thread by pollDeviceStatus
     * and watched by DeviceStatusGUI.
     */
    private StringProperty deviceStatusResponse = new SimpleStringProperty();
    private StringProperty deviceTestResponseProperty = new SimpleStringProperty();
    
    /**
     * Band start and end of a drag on the main chart; both are null when no drag is in progress.
     */
    private Point2D dragStartMainChartPoint = null;
    private Point2D dragEndMainChartPoint = null;
    private double dragStartMainChartY;
    private boolean pausedSaveState = false;
    
    /**
     * Undo history of drag zooms on the main chart. The first entry of a sequence is a full-reset
     * entry that holds the view before zooming.
     */
    private ZoomUndoList zoomUndoList = new ZoomUndoList();
     
    /**
     * Main chart handler set, built once in initMainChartHandlers and added or removed as one
     * group.
     */
    private EventHandler<ScrollEvent> mainChart2dCanvasDataAreaOnScroll;
    private EventHandler<MouseEvent> mainChart2dCanvasDataAreaOnMousePressed;
    private EventHandler<MouseEvent> mainChart2dCanvasDataAreaOnMouseReleased;
    private EventHandler<MouseEvent> mainChart2dCanvasDataAreaOnMouseDragged;
	private EventHandler<MouseEvent> mainChart2dCanvasDataCanvasMouseHandler;
	/**
	 * Whether the main chart handlers are attached; the per-frame enable call adds or removes them
	 * only when this changes.
	 */
	private boolean mainChart2dCanvasUsetInteractionEnabled = false;
	private final double scrollZoomFactor = 0.1;
	
	/**
	 * Timeline drag state. A region drag uses dragStartTimelinePoint and dragEndTimelinePoint, a
	 * whole-highlight drag uses dragTimelineHighlight, and a corner drag uses
	 * timelineHighlightControl. The press handler starts at most one of them.
	 */
	private double dragStartTimelineY = 0;
	private boolean isTimelineXCursorDragging = false;
    private Point2D dragStartTimelinePoint;
    private Point2D dragEndTimelinePoint;
    private Point2D dragTimelineHighlight;
    /**
     * The main menu adds annotations or comments, and the timeline menu saves or exports the
     * bracketed region.
     */
    private ContextMenu mainChart2dContextMenu = new ContextMenu();
	private ContextMenu timelineContextMenu = new ContextMenu();
	/**
	 * Set by a press on a corner quadrant of the highlight and cleared on release.
	 */
	private HighlightControl timelineHighlightControl = null;
	/**
	 * The highlight flag is volatile because it may be written and read on different threads.
	 */
	private volatile boolean updateTimelineHighlight = true;
    
    /**
     * Timeline handler set, built once in initTimelineHandlers and added or removed as one group.
     */
    private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasOnMouseOver = null;                                    
    private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasOnMouseExited = null;                                    
    private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasMouseHandler = null;
    
    private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMouseDragged = null;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMouseReleased = null;
    private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMousePressed = null;
    private EventHandler<ScrollEvent> timeline2dCanvasSetDataAreaOnScroll = null;
    
	private boolean timeline2dCanvasUsetInteractionEnabled = false;
	/**
	 * Describes the CSV export in progress; saveToCSV replaces it for every export.
	 */
	private SaveDataStruct saveDataStruct;
	
    //Saving progress dialog
    private SaveAsProgressDialog showSaveStatusDialog;
    /**
     * Refreshes the save dialog on every frame. It is nulled when the save completes, and a
     * synchronous CSV export waits for that.
     */
    private AnimationTimer saveAsAnimationTimer;
    
	/**
	 * Allows only one CSV export at a time; saveToCSV claims it with compareAndSet.
	 */
	private AtomicBoolean csvSaveInProgress = new AtomicBoolean(false);
	
	private static final String availableDiskSpaceString = "Available Disk Space";
	private static final String availableDiskSpaceTextString = "Available Disk Space: ";

	//if null then not requested otherwise there will be a view open of some description
	private SeriesStatisticsView seriesStatisticsView = null;
	
	/**
	 * Lists the annotations in the left tab; a selection there jumps the main chart to the
	 * annotation's record.
	 */
	AnnotationsNavigation annotationsNavigation;
	
	//command line
	private static boolean wantComandLineSnapshot = false;
	
	//internal request to perform a snapshot
	private boolean wantSnapshot = false;
	
	/**
	 * True when the user started the stream with the start/stop control; the poll thread then asks
	 * for a persistent rather than a preview stream.
	 */
	private boolean userRecording;

	private final String OutputOnText = "On";
	private final String OutputOffText = "Off";
	private final String OutputDisabledText = "Disabled";


	private final String OutputOnToolTipText = "Set Outputs Off";
	private final String OutputOffToolTipText = "Set Outputs On";
	private final String OutputDisabledToolTipText = "Enable Outputs";

	/**
	 * Reply queues given to each read request. Each reader thread blocks on its own queue.
	 */
	private LinkedBlockingQueue<GroupedSourceDataBufferLists>	mainChartDataQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
	private LinkedBlockingQueue<GroupedSourceDataBufferLists>	timelineDataQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();

	/**
	 * Reader threads, created once in initialize and stopped in shutdown.
	 */
	private Thread mainChartDataReadTask = null;
	private boolean haveNewMainChartData = false;
	
	private Thread timelineDataReadTask = null;
	
	/**
	 * Dataset first and final record numbers from the latest timeline reply. They are written on
	 * the timeline reader thread, and the statistics grid uses them as the dataset bounds.
	 */
	protected LongProperty datasetEndRecNo = new SimpleLongProperty();
	protected LongProperty datasetStartRecNo = new SimpleLongProperty();

		/**
		 * Volatile because the poll thread reads them while other threads write them;
		 * terminatePoll ends the loop and pollRunning reports whether it is running.
		 */
		volatile boolean terminatePoll = false;
		volatile boolean pollRunning = false;

		/**
		 * Poll thread for a live device, started by linkSource through createDataPoll.
		 */
		Thread dataPollThread = null;
		
	    //provide a means of getting the start command
	    private volatile boolean pollDoStartStream = false;
	    //provide a means of getting the stop command
	    private volatile boolean pollDoStopStream = false;

		/**
		 * Cleared while a stream is starting and set again on STOPPED. While it is false the poll
		 * thread skips device polling and sample-time changes are not sent to the device.
		 */
		private volatile boolean isPollEnabled = true;
	
		/**
		 * Set on the RUNNING and STOPPED stream events. It gates startStream and stopStream and
		 * disables the timeline save menu while streaming.
		 */
		private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);
		
		/**
		 * Shared counter that gives every thread a distinct name suffix.
		 */
		private static int threadNumber = 0;

		/**
		 * Set by closeViews while the views shut down; both refresh methods return early while it
		 * is set.
		 */
		private volatile boolean closeViewsInProgress = false;

		/**
		 * Archive path of the running stream, added to the running list on HEADERREAD and removed
		 * on STOPPED.
		 */
		private String streamFilePath = null;
		/**
		 * Set when a live stream header has been read; live views are only created after it.
		 */
		boolean headerIsValid = false;

		/**
		 * Latest stream state text, written by the source's listener and copied into the label by
		 * the frame loop.
		 */
		private String streamStateStr = "Stopped";
		/**
		 * The tree entries this window was linked from; the device entry also shows the streaming
		 * icon.
		 */
		private TreeFileEntry treeFileEntry;

		private TreeDeviceEntry treeDeviceEntry;

	//overlay label for popup information
	Label txtOverlay = new Label();
	
	/**
	 * Start-up readings from the device, filled by the background task in configureOutputControls
	 * and by the output-mode dialog.
	 */
	private InitialDataValues initialDataValues = new InitialDataValues();

	/**
	 * Nominal output voltages handed to PPMOutputControls; they are set once the device's limits
	 * or the chosen output mode are known.
	 */
	private IntegerProperty nominal12VVoltageProperty = new SimpleIntegerProperty(0);
	private IntegerProperty nominal5VVoltageProperty = new SimpleIntegerProperty(0);

	/**
	 * Each ObjectProperty backs an IntegerProperty adapter. Device readings are set through the
	 * adapter, and its listener pushes them into the spinner.
	 */
	private IntegerProperty ip12VVoltage;
	private IntegerProperty ip5VVoltage;
	private ObjectProperty<Integer> op12VVoltage; 
	private ObjectProperty<Integer> op5VVoltage;

	/**
	 * Latest averaging and resampling values read by the poll thread. Listeners apply them to the
	 * sample-time UI on the JavaFX thread.
	 */
	private StringProperty averagingDeviceValue = new SimpleStringProperty("");
	private StringProperty resamplingDeviceValue = new SimpleStringProperty("");

	
	/**
	 * Poll state machine: the current step, the errors reported by the last call, and the number
	 * of calls still to skip after an error.
	 */
	private int pollDeviceState = 0;
	private  List<String> pollDeviceErrorList = new LinkedList<String>();
	private int pollDeviceErrorDelay = 0;

	/**
	 * Guarded by channelEnableListSemaphore, and read under it by getchannelEnableListResponse on
	 * every frame.
	 */
	private LinkedList<String> channelEnableListResponseCopy = null;
	
	/**
	 * One permit with fair ordering, so access to the channel-enable reply is mutually exclusive
	 * and granted first-come first-served.
	 */
	private Semaphore channelEnableListSemaphore = new Semaphore(1, true);
	
	/**
	 * Cleared before a posted stats grid clear and set by that task when it has run;
	 * clearStatsGridWindow waits on it.
	 */
	volatile boolean clearStatsGridWindowDone = true;
	
	//define channels to disable
	private ArrayList<DeviceChannelStringId> channelDisableList = null;



	@FXML
	protected void draw(ActionEvent event) {
		DebugUtil.debugMsgln("draw");
	}

	/**
	 * Bumping the counter fires the listener installed in initialize, which clears the annotation
	 * user-type lists; the value itself carries no meaning.
	 */
	public void refreshUserTypes()
	{
		notifyUserTypesClear.set(notifyUserTypesClear.get()+1);
	}

	/**
	 * Called by FXMLLoader after the fields are injected. It registers with Globals, builds the
	 * colour map and detail view, wires controls and menus, and starts the frame loop and both
	 * reader threads. The charts are built later by initGUI.
	 */
	@FXML
	protected void initialize() {

		// Any earlier window's registration is overwritten, so the newest controller receives the
		// application-wide save, export, timeline and streaming actions.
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
		// Entries series01 to series06 of the preferences map become the three 5V and three 12V
		// channel colours, under the key names the charts use.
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

		// Root item of the channel tree, given with the colour map to the channel detail view.
		CheckBoxTreeItem<String> columnTreeViewRootItem = new CheckBoxTreeItem<>("Channels");

		/* initialise the MODULE, CHANNEL, SERIES detail view */

		setChartChannelsDetailView(new ChartChannelsDetailView(columnTreeViewRootItem, colorMap));

		ChartWindowController cwThis = this;
		// The sample-time UI is created on a later pulse, so it is still null for the rest of
		// initialize. The frame loop uses it only after initGUI completes.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				sampleTimeUI = new SampleTimeUI(innerChartWinChartPane, hboxAveraging, lbSampleTime, 
						SampleTimeModes.HW);
				sampleTimeUI.setOnChange(cwThis);
			}
		});

		recordingName = "";
		// There is no source until linkSource runs, and initGUI waits for one.
		setStreamSource(null);

		// Must run before the frame loop starts, because it creates mainNavigation and
		// timelineNavigation, which the loop uses on every frame.
		initControls();

		autoStartStream = AppProperties.getInstance().isAutoStartStream();

		// The statistics window menu stays disabled until the main view has data.
		Globals.mnuStatsWin.setDisable(true);
		Globals.mnuStatsWin.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				showStatsWindow();
			}
		});

		// The statistics grid menu is enabled at once, unlike the statistics window menu, which
		// waits for data.
		Globals.mnuStatsGridWin.disableProperty().set(false);

		Globals.mnuStatsGridWin.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				showStatsGridWindow();
			}
		});

		// getAverage sets this value on the poll thread, so the update to the sample-time UI is
		// posted to the JavaFX thread.
		averagingDeviceValue.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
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

		// Same pattern for resampling; the posted task reads the property again when it runs, so
		// it applies the latest value.
		resamplingDeviceValue.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
				if (newValue != null) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							sampleTimeUI.setResampling(resamplingDeviceValue.get());
						}
					});
				}
			}
		});

		// The completion flag lives in chartWindowGardaNix and is reset here, so the frame loop
		// builds the charts again for this window.
		setGuiInitialiseComplete(false);

		// Each frame keeps a fixed order: finish initialising, run queued commands, update the
		// labels, refresh views and reads, draw the main chart and pattern overlay, take pending
		// snapshots, draw the timeline, then enable or disable interaction.
		displayUpdateTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {

				if (!isGuiInitialiseComplete()) {
					initGUI();
					// initGUI does nothing while the timeline pane has zero size, before the source
					// is set up, or on a live connection without device channels. The timer retries
					// every frame until it completes, and mouse handlers are added only after that.
					if(isGuiInitialiseComplete() == false)
						return;
					// Need to have the GUI built before creating the handlers.
					sampleTimeUI.initMouseHandlers();
				}

				// Execute everything on the update GUI queue, taking each update off as it runs.
				for (gardaNixCommand guiUpdate; (guiUpdate = gardaNixUpdateQueue.poll()) != null;) {

					guiUpdate.execute();
				}

				/* The following are not really commands but updates in the state or state text. */

				// If the streamStateStr does not match the text displayed in the label the update it.
				if ((streamStateStr != null) && !streamStateLabel.getText().equals(streamStateStr)) {
					streamStateLabel.setText(streamStateStr);
				}
				// Build list of active channels.
				getchannelEnableListResponse();

				// Both indicators are tickled on every frame; they are armed when a read starts
				// and disarmed when the view is next found free.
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
					// Entries are dropped only once the main read and the timeline bracket have
					// both applied theirs.
					if (mainZoomUndoEntry.actioned && timelineZoomUndoEntry.actioned) {
						mainZoomUndoEntry = null;
						timelineZoomUndoEntry = null;
					}
				}
				// Check to see if we look to update the canvas.
				updateCharts();

				// draw main chart canvas.
				mainChart2dCanvas.mainDraw(mainNavigation.getxAxisMode());
				// The pattern overlay gets its area after the main chart has drawn, so it follows
				// the bounds of this frame.
				if (mainChart2dCanvas.getChartBounds() != null) {
					patternEdit.getPatternDisplay().setDrawArea(null, mainChart2dCanvas.getChartBounds(),
							mainChart2dCanvas.getMouseEventArea());
				}
				// A user snapshot asks for a file name, starting in the archive folder. The
				// command-line one writes a timestamped file there without asking. Both capture
				// the whole split pane, charts and timeline together.
				if (wantSnapshot) {
					wantSnapshot = false;

					takeSnapshot(chartWinSplitPane, timeline2dCanvas.mainView.roFileSource.fullArchivePath, true);
				}

				if (wantComandLineSnapshot) {
					wantComandLineSnapshot = false;
					takeSnapshot(chartWinSplitPane, timeline2dCanvas.mainView.roFileSource.fullArchivePath, false);
				}

				// draw the timeline canvas
				timeline2dCanvas.mainDraw(timelineNavigation.getxAxisMode());

				// Interaction is enabled only once both charts have drawn data. The setters change
				// the handlers only when the state changes, so calling them every frame costs
				// nothing.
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

		// Started here, so the first frames arrive before linkSource has set a source; initGUI
		// returns early until one exists.
		displayUpdateTimer.start();

		// These tasks only need to be created once.
		if (mainChartDataReadTask == null) {
			createMainChartDataReadTask();
		}

		if (timelineDataReadTask == null) {
			createTimelineDataReadTask();
		}

		// Clears all three annotation user-type lists each time refreshUserTypes bumps the
		// counter.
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

			// On a live connection with no channel set yet, wait for a later frame.
			if ((getDeviceChannelsRef() == null) && isLiveConnection().get()) {
				return;
			}
			// The charts take their channels from the source that linkSource's deferred setup
			// installs; a frame can come before that setup runs.
			if (getStreamSource() == null) {
				return;
			}

			// One icon image is shared by both charts' options.
			Image annotationIcon = new Image(
					ChartWindowController.class.getResourceAsStream("icons/ic_speaker_notes_white_18pt.png"));

			// the 2 charts canvas
			mainfxChart2dOptions.labels = true;
			// The main chart has full labels with the x axis at the bottom, computes statistics
			// and zooms by drag gesture. The timeline below sets the opposite for each of these
			// and navigates by drag.
			mainfxChart2dOptions.xAxisBottom = true;
			mainfxChart2dOptions.midXAxisLabel = false;
			mainfxChart2dOptions.fullXAxisLabels = true;
			mainfxChart2dOptions.calcStatistics = true;
			mainfxChart2dOptions.dragGesture = true;
			mainfxChart2dOptions.dragNavigation = false;
			mainfxChart2dOptions.annotationIcon = annotationIcon;
			mainfxChart2dOptions.statsController = null;
			mainfxChart2dOptions.timeFormatRecord = timeFormatRecordGroup.createTimeFormatRecord();

			// Create the main chart
			mainChart2dCanvas = new FXChart2d(getChartChannelsDetailView().getManagedDeviceChannels(),
					innerChartWinChartPane, hbChartKeys, colorMap, mainfxChart2dOptions );
			// clear the canvas
			mainChart2dCanvas.getGraphicsContext2D().fillRect(0, 0, mainChart2dCanvas.getWidth(),
					mainChart2dCanvas.getHeight());
			// The canvas is added to the pane after the pane has its size, which the checks above
			// ensure.
			innerChartWinChartPane.getChildren().add(mainChart2dCanvas);
			// We link the translation of both navigation panels.
			mainNavigation.toolBar.translateXProperty().bind(timelineNavigation.toolBar.translateXProperty());
			// The main toolbar's horizontal offset follows the timeline's, so the two toolbars
			// stay aligned.
			mainChart2dCanvas.setTbNavigation(mainNavigation.toolBar);

			// Through these bindings, later preference changes to the x-axis mode or the HH:MM:SS
			// display reach both charts without any further call.
			timeFormatRecordGroup.getxAxisModeProperty().bind(AppProperties.getInstance().getxAxisModeProperty());
			timeFormatRecordGroup.getUseHHMMSSProperty()
					.bind(AppProperties.getInstance().getxAxisDisplayAsHHMMSSProperty());

			// The timeline has no labels, shows a mid-axis x label, skips statistics and uses
			// drags to move the bracket rather than to zoom.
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

			// The timeline also takes the new navigation toolbar box, which the main chart does
			// not get.
			timeline2dCanvas.setTbNavigation(timelineNavigation.toolBar);
			timeline2dCanvas.setNewTbNavigation(timelineNavigation.newToolBarHBox);

			// Bind the cursors between the two windows, doesn't matter which
			// set owns the cursors.
			timeline2dCanvas.xCursors.get(0).getCalculatedRecNumberProperty()
					.bindBidirectional(mainChart2dCanvas.xCursors.get(0).getCalculatedRecNumberProperty());
			timeline2dCanvas.xCursors.get(1).getCalculatedRecNumberProperty()
					.bindBidirectional(mainChart2dCanvas.xCursors.get(1).getCalculatedRecNumberProperty());

			timeline2dCanvas.xCursors.get(0).getIsParkedProperty()
					.bindBidirectional(mainChart2dCanvas.xCursors.get(0).getIsParkedProperty());
			timeline2dCanvas.xCursors.get(1).getIsParkedProperty()
					.bindBidirectional(mainChart2dCanvas.xCursors.get(1).getIsParkedProperty());

			// Everything from here on needs both canvases, so it must stay after they are created.
			initHandlers();

			initPatternTab();
			initAnnoNavigationTab();
			initDiskSpaceDisplay();
			initCanvasContextMenus();

			// The statistics window is built hidden here; the menu item only shows it.
			createStatsWindow();

			// Set up the RHS panel that shows the trees of channels and their states.
			initTabPane(false);

			// Both charts have their view toolbars created and activated.
			// Once both charts are constructed the navigation toolbars are detached
			// from them again.
			mainChart2dCanvas.setTbNavigation(null);
			// Both toolbars were attached only while the charts were set up and are detached again
			// now.
			timeline2dCanvas.setTbNavigation(null);

			// An archive has its channels already, so the right-hand detail view is built now; a
			// live window rebuilds it whenever the channel set changes.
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

			// For an archive, linkSource filled preLoadedDeviceChannels. They are moved once into
			// a fresh channel set, the detail view is rebuilt from it, and the preload list is
			// emptied so this happens only once.
			if (preLoadedDeviceChannels.size() > 0) {
				setDeviceChannelsRef(null);

				DeviceChannels deviceChannels = new DeviceChannels();

				setDeviceChannelsRef(deviceChannels);
				deviceChannels.addAll(preLoadedDeviceChannels);

				initRHSTabGUI();

				preLoadedDeviceChannels.clear();
			}
			// Completion stops the frame loop calling initGUI again and lets it attach the
			// sample-time mouse handlers.
			setGuiInitialiseComplete(true);
		}
	}

	/**
	 * Reads and clears the forced-refresh flag in one atomic step, so a request made from another
	 * thread is consumed by at most one read.
	 */
	private boolean getIsRefreshNeeded() {
		return chartWindowGardaNix.refreshNeeded.getAndSet(false);
	}

	/**
	 * Helper function that checks for new data from the charts and initiates a draw
	 * if needed.
	 */
	private void updateCharts() {

		// The views are harvested first, so the free flags used by the read decisions below belong
		// to this frame.
		mainViewRefresh();

		// should the timeline be updated?
		if (mainViewInitialised || isLiveConnection.get()) {
			timelineViewRefresh();
		}

		// should the timeline highlight be updated?
		if (updateTimelineHighlight || (mainNavigation.isPaused() && mainNavigation.isLiveSource())) {
			// Cleared before re-bracketing, so a new-data listener that fires during this frame
			// schedules another bracket on the next one.
			updateTimelineHighlight = false;
			postionTimeLineHighlight();
		}

		// Main before timeline, because the timeline read depends on whether the main chart read
		// in this frame.
		mainDataRefresh();
		timelineDataRefresh();
	}

	/**
	 * Harvests a finished read when the main view exists, or creates the view when it does not.
	 */
	private void mainViewRefresh() {
		if (mainChart2dCanvas.mainView != null) {

			// The main view is drawing
			// Feed back its current status to the main chart view
			// This then determines if the main view data should be update in advance
			// Make a mirror of the main view status
			if (mainChart2dCanvas.mainView.status.isFree()) {
				// We can deliver the graph scale setting (with the elapsed time)

				try {
					// The navigation controls learn the record range, dataset bounds and zoom of
					// the data actually received, taken from the first buffer of the first group.
					mainChart2dCanvas.progressIndicator.disarmProgressIndicator();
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

						
						// The commands that went out with this read are applied now, when its data
						// is shown.
						processDataCommand(mainChart2dCanvas.mainView.getDataBufferList().get(0).dataCommandsList);

						Globals.mnuStatsWin.setDisable(false);
						if (mainfxChart2dOptions.statsController != null) {
							mainfxChart2dOptions.statsController.updateStats(mainChart2dCanvas.mainView.getDataBufferList());
						}
					}
				} catch (NullPointerException nPE) {
					nPE.printStackTrace();
				}
				// This is the only place the main view can be declared free and ready.
				mainView.isFree = true;
				mainView.isArchiveReady = !isLiveConnection.get(); // not ready for snapshot when streaming
			}

		} else {

			// We need to initialise the view
			if (getStreamSource() != null) {
				// Archive branch: the view is created as soon as the source is valid, and the
				// first bracket is placed on a later pulse.
				if (isLiveConnection.get() == false) {

					if (getStreamSource().isValid()) {
						// Create the main view
						mainChart2dCanvas.mainView = getStreamSource().createView(0);
						// The device capabilities stored in the archive decide which toolbar
						// controls and menus appear.
						setDeviceDependentUI(mainChart2dCanvas.mainView.getDeviceDetails());
						setActiveChannels();

						// update the highlight timeline view to match the main view
						Platform.runLater(new Runnable() {
							@Override
							public void run() {

								// The point count must match the canvas width before a zoom can be
								// derived from it.
								mainNavigation.setPointsInChart((int) mainChart2dCanvas.getDataAreaWidth());

								long streamFirst = getStreamSource().getFirstRecordNumber();
								long streamLast = getStreamSource().getLastRecordNumber();
								long streamSize = streamLast - streamFirst;
								// The first main view covers a tenth of the recording, at most
								// 250000 records, centred. Records 0 to 1000000 give 100000
								// records, and with a timeline 1000 pixels wide that is a
								// requested zoom of 100 records per pixel, starting at record
								// 450000.
								long tenPC = Math.min(streamSize / 10, 250000);

								// setZoomLevel expects the zoom level in data points per pixel
								double areaWidth = timeline2dCanvas.getDataAreaWidth();
								double reqZoom = tenPC / areaWidth;

								mainNavigation.setZoomLevel(reqZoom);
								double actZoom = mainNavigation.getZoomLevel();

								// Compare the requested zoom level with the actual (which may be clamped)
								// If clamped we need to recalculate the tenPC based on what can be displayed
								if (reqZoom < actZoom) {
									// If the zoom was clamped, the span follows it: an actual zoom
									// of 200 where 100 was asked shows 200000 records, and the
									// start becomes 400000.
									tenPC = (long) (actZoom * areaWidth);
								}

								long highLightStart = streamFirst + ((streamSize - tenPC) / 2);

								// Navigate to the requested 10%
								mainNavigation.setChartStartRecNo(highLightStart);

								mainChart2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());

								// Set inside the posted task, so the timeline view is created only
								// after the main chart has its first bracket.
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
							// Unlike the archive branch, this uses createView with no argument,
							// and only once the source has written records and the header is
							// valid.
							mainChart2dCanvas.mainView = getStreamSource().createView();

							mainChart2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
						}
				}
			}
		}
	}

	//-----------------------------------------------------------------
	// Private Methods

	private void timelineViewRefresh() {

		// Mirrors mainViewRefresh for the timeline, except that the timeline's data does not
		// update the statistics controller.
		if(timeline2dCanvas.mainView != null) {
			if(timeline2dCanvas.mainView.status.isFree()) {
				
				try {
					timeline2dCanvas.progressIndicator.disarmProgressIndicator();
					
					if(timeline2dCanvas.mainView.getDataBufferList() != null) {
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

				// The timeline is now free for the next read, and archive-ready only for an opened
				// recording.
				timelineView.isFree = true;
				timelineView.isArchiveReady = !isLiveConnection.get();
				}
			}

		else {

			if(getStreamSource() != null) {

				if(!isLiveConnection.get()) { //we can ignore all the millions of updates we'll get from live/pump if timeline is online and shut for business, and it does not hurt.
					if(getStreamSource().isValid()) { 

						// The archive timeline always starts at record 0 and spans the full canvas
						// width.
						timeline2dCanvas.mainView = getStreamSource().createView(0); // create and connect a view !

						timelineNavigation.setPointsInChart((int)timeline2dCanvas.getDataAreaWidth()); //always full width
						timelineNavigation.setChartStartRecNo(0);

						//initialise annotations

						timeline2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
						
						//make sure everything is initialised for prefrerences to work
			
						setActiveChannels();
						
					}
				}
				else { 
					// While the live header is not valid, the counter falls to 0 over ten frames.
					// After that a creation attempt is made on every frame until one succeeds, and
					// then the counter restarts at 10.
					if(--timelineSkipFrameCount <= 0) {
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
	
	/**
	 * Starts a main chart read when allowed. A read is allowed either when the archive is ready or
	 * when both views are free, and is started on new data, pending commands or a forced refresh.
	 */
	private void mainDataRefresh() {
		
		if(closeViewsInProgress) return; //if we are intentionally closing the channel, stamp on it !
		
		if(getDeviceChannelsRef() == null) return; //not ready
	
		//if archive in archive mode, disregard other factors as we need to refresh often as new data lands
		if (mainView.isArchiveReady == true || (mainView.isFree == true && timelineView.isFree == true)) {

			//need to make 2 sets of buffers, one assigned to each chart.
			//this allows the commands from other channel to operate on both displays.
			//command data is split and returned in the correct GSDBL

			mainNavigation.setPointsInChart((int)mainChart2dCanvas.getDataAreaWidth());

			// Short-circuiting matters here: when new data or commands already trigger a read, the
			// refresh flag is left set and forces another read on a later frame.
			if(mainNavigation.readNewData() || !mainDataCommandsList.isEmpty() || getIsRefreshNeeded()) { //new data or new command or forced refresh (zoom level change), cancel repeated called (EXCEPT for new commands, always execute).
				
				mainNavigationUpdated = true;

				// With zero width or zero zoom the request has no size, so no read is issued and
				// the chart keeps its last data.
				if(mainNavigation.getPointsInChart() > 0 && mainNavigation.getZoomLevel() != 0) {

					// Marking the view as filling keeps both charts from starting another read
					// until this reply has been handled and the view is free again.
					mainChart2dCanvas.mainView.status.setFilling();   
					mainChart2dCanvas.progressIndicator.armProgressIndicator();

					if(mainZoomUndoEntry != null) {

						//e.g. user has done an undo zoom not refresh view. update to the archive using the undo zoom info instead of main navigation
						mainNavigation.setZoomLevel(mainZoomUndoEntry.zoom);
						mainNavigation.setChartStartRecNo(mainZoomUndoEntry.startRec);
						mainZoomUndoEntry.actioned = true;
					}

					// The queued commands leave with this read; commands added afterwards wait for
					// the next one.
					NavigationCommandsList clonedList = mainDataCommandsList.cloneListAndNull(); 
					
					// The zoom is read after any undo entry has been applied, so an undo reads at
					// the undone zoom.
					double constrainZoom = mainNavigation.getZoomLevel();
					
					// Each read gets a new stats array: the shown buffers keep the previous one, and a
					// redraw recalculates cleared stats over the shown records. The main chart uses
					// full stats, the timeline only min/max.
					BufferDataStats[] mainBufferDataStats = BufferDataStatsFactory.makeArrayBufferDataStatsFull(getDeviceChannelsRef().size());

					// Asks for one point per data-area pixel at the navigation zoom, starting at
					// the navigation start record. The reply goes to mainChartDataQ for the reader
					// thread.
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

					// An opened recording's main chart reads at the exact zoom. A live one may hold
					// fewer records than pixels, so they stretch across its axis as on the timeline.
					mainDataRRB.allowStretchToFill = isLiveConnection.get();
					
					// The call does not wait; the main reader thread picks up the reply.
					mainChart2dCanvas.mainView.readData(mainDataRRB);
					
				}
			}
			else mainNavigationUpdated = false;
		}
	} 

	/**
	 * Timeline counterpart of mainDataRefresh, using the same gate. It always reads at the full
	 * canvas width and uses min/max statistics only.
	 */
	private void timelineDataRefresh() {

		if(closeViewsInProgress) return; //if we are intentionally closing the channel, stamp on it !

		if(getDeviceChannelsRef() == null) return; //not ready

		//if archive in archive mode, disregard other factors as we need to refresh often as new data lands

		if (timelineView.isArchiveReady == true || (mainView.isFree == true && timelineView.isFree == true)) {
			
			timelineNavigation.setPointsInChart((int)timeline2dCanvas.getDataAreaWidth()); //always timeline width
			// Besides its own new data and commands, the timeline re-reads whenever the main chart
			// started a read in this frame.
			if(timelineNavigation.readNewData() || !timelineDataCommandsList.isEmpty() || mainNavigationUpdated == true) { // refresh timeline if data is updated  OR new command , always repeate new commands.

				if(timelineNavigation.getPointsInChart() > 0 && timelineNavigation.getZoomLevel() != 0 ) {

					timeline2dCanvas.mainView.status.setFilling();
					timeline2dCanvas.progressIndicator.armProgressIndicator();

					NavigationCommandsList clonedList = timelineDataCommandsList.cloneListAndNull(); //get a smashing data command if there was any and null it !!! 
					
					// The min/max array is kept between reads and rebuilt only when the channel
					// count changes. clearAll resets it, so each read starts from empty
					// statistics.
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

					// Stretch-to-fill lets a recording with fewer records than pixels spread
					// across the whole timeline.
					timelineRRB.allowStretchToFill = true;
					timeline2dCanvas.mainView.readData(timelineRRB);
				}
			}
		}
	}

	/**
	 * Draws the timeline bracket around the records the main chart shows. A pending undo entry
	 * takes priority over that range.
	 */
	private void postionTimeLineHighlight() { //draw the grey bracket on timeline display to show area of main screen
		
		// An undo entry for the timeline takes precedence over the bracket of the records the main
		// chart shows. It is bracketed in the records per pixel the timeline shows now.
		if(timelineZoomUndoEntry != null) {
			timelineZoomUndoEntry.zoom = (timeline2dCanvas.getMaxXRecNo() - timeline2dCanvas.getMinXRecNo()) / timeline2dCanvas.getDataAreaWidth();
			timeline2dCanvas.highlightArea_bracketZone(timelineZoomUndoEntry.zoom, timelineZoomUndoEntry.startRec, timelineZoomUndoEntry.endRec);
			
			timelineZoomUndoEntry.actioned = true;
			
		} else {
			
		
			try {

				// Only the first buffer of the first group is consulted. With no buffers yet, the
				// caught NullPointerException leaves the bracket where it was.
				SourceDataBuffer_double seriesBuffer =  timeline2dCanvas.mainView.getDataBufferList().get(0).bufferList.get(0); //gets a ref to 1st buffer in list !

				// For a stretched buffer the records per pixel are the span over the points, so
				// records 0 to 500000 over 1000 points give 500. Otherwise the buffer's own zoom
				// is used.
				if (seriesBuffer.isAllowStretchTofill()) {
					timeline2dCanvas.highlightArea_bracketZone(
							(double)(seriesBuffer.getEndRecNumber() - seriesBuffer.getStartRecNumber()) / timelineNavigation.getPointsInChart() ,
							mainChart2dCanvas.getMinXRecNo() ,
							mainChart2dCanvas.getMaxXRecNo());
					
				} else { //zoom
					
					timeline2dCanvas.highlightArea_bracketZone(
							seriesBuffer.getZoomLevel(),
							mainChart2dCanvas.getMinXRecNo() ,
							mainChart2dCanvas.getMaxXRecNo());
				}

			} catch (NullPointerException e) { 
				
				// buffers not ready yet; skip the highlight
				
			}		
		}
	}

	//---------- annotations
	
	
	Annotations getAnnotations() {
		return annotations.get();
		}
		/**
		 * The store is replaced through the property, so the annotations navigation, which holds
		 * the property, sees the new store.
		 */
		void setAnnotations(Annotations annotations) {
			this.annotations.set(annotations);
		
	}
	
	/**
	 * Builds the annotation store for an opened archive from its base path and sample period,
	 * loads it from file and links it. refreshUserTypes first clears the previous user types.
	 */
	private void loadAnnotations()
	{
		refreshUserTypes();
		setAnnotations(new Annotations (getStreamSource().getArchiveFileBasePath(), getStreamSource().getSamplePeriodUS()));
		getAnnotations().loadFromFile();
		linkAnnotations();
	}
	
	/**
	 * Detaches the store from both charts, then clears and drops it; with no store it returns at
	 * once.
	 */
	private void clearAnnotations() 
	{
		if (getAnnotations()==null) return;
		mainChart2dCanvas.clearAnnotations(getAnnotations());
		timeline2dCanvas.clearAnnotations(getAnnotations());
		getAnnotations().clear();
		setAnnotations(null);
		refreshUserTypes();
	}
	
	/**
	 * A live recording gets a new, empty store on the live file base path, replacing any earlier
	 * one.
	 */
	private void createAnnotations() 
	{
		clearAnnotations();
		setAnnotations(new Annotations (getStreamSource().getLiveFileBasePath(), getStreamSource().getSamplePeriodUS()));
		linkAnnotations();
		
	}
		
	/**
	 * Both chart option sets and Globals share one store, so an annotation added on either chart
	 * is seen by the other and by application-wide code. An open statistics grid that still needs
	 * initialising is initialised against the new store.
	 */
	private void linkAnnotations()
	{
		mainfxChart2dOptions.setAnnotations(getAnnotations());
		timelinefxChart2dOptions.setAnnotations(getAnnotations());
			
		Globals.annotations = getAnnotations();
		
		if (getStatsGridWindow()!=null && getStatsGridWindow().isVisible() && getStatsGridWindow().getNeedInitialise()){
			mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridWindow(), false , getDeviceChannelsRef(), getAnnotations(), datasetStartRecNo, datasetEndRecNo);
		}

	}
	
	/**
	 * Writes the store to file; with no store it does nothing.
	 */
	private void saveAnnotations()
	{
		if(getAnnotations()==null)return;
		getAnnotations().saveToFile();
	}
	
	//---------- Stats window
	
	private void showStatsWindow()
	{
		// The window is normally built by initGUI; it is built here only if that did not happen.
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
		
		// The FXML is found relative to the chart class. On a load failure the stack trace is
		// printed and the statistics controller stays as it was.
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

		// The controller sits in the main chart options, where mainViewRefresh updates it with
		// every main reply.
		mainfxChart2dOptions.statsController = fxmlLoader.getController();
		mainfxChart2dOptions.statsController.init(statsWindow, false  );
	

	}
	
	//---------- Annotation grid
	
	
	private void showStatsGridWindow()
	{
		// Creates the grid window on first use and pauses 100 ms after creating it. It is
		// initialised only once, against the current source, channels, annotations and dataset
		// bounds, and then shown.
		if (getStatsGridWindow()==null){
			
			mainfxChart2dOptions.statsGridController =  createStatsGridWindow();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (getStatsGridWindow().getNeedInitialise()){
			mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridWindow(), false , getDeviceChannelsRef(), getAnnotations(), datasetStartRecNo, datasetEndRecNo);
		}

		mainfxChart2dOptions.statsGridController.show();
		mainfxChart2dOptions.statsGridController.toFront();
		
	}
	
	/**
	 * Same set-up without showing the window, used before the grid is exported. A freshly
	 * initialised window is hidden again, and the method always ends with a 100 ms pause on the
	 * calling thread.
	 */
	private void hiddenStatsGridWindow()
	{
		if (getStatsGridWindow()==null){
			
			mainfxChart2dOptions.statsGridController =  createStatsGridWindow();
			
		}
		if (getStatsGridWindow().getNeedInitialise()){
			mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridWindow(), false , getDeviceChannelsRef(), getAnnotations(), datasetStartRecNo, datasetEndRecNo);
			mainfxChart2dOptions.statsGridController.hide();
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Jumps the main chart to start at the chosen record. The Y scale is released to automatic and
	 * navigation is paused before the start record is set.
	 */
	private void gotoRecNumber(long clickRecNo){
		
		mainChart2dCanvas.releaseAxesScale();
		mainNavigation.setPaused(true);
		mainNavigation.setChartStartRecNo(clickRecNo); 
		
	}

	/**
	 * Creates the grid window; clicking a record in the grid jumps the main chart to it.
	 */
	private StatsGridController createStatsGridWindow()
	{
		
		setStatsGridWindow( new QuataLio(Globals.primaryStage));
		getStatsGridWindow().getController().userSelectedRecordNumber.addListener(new ChangeListener<Number>(){
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				final long clickRecNo = newValue.longValue();
				gotoRecNumber(clickRecNo); 
			}
		});
		return getStatsGridWindow().getController();
		
	}
	
	//---------- Side tabs
	
	private void initTabPane( boolean debugEnabled) {
		// Each side tab gets a toggle button as its header. The left pane expands to 0.2 and
		// collapses to 0; the right pane expands to 0.85 and collapses to 1.0.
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
		// After these removals only the annotations tab is shown in the left pane; the removed
		// tabs' buttons stay in the toggle group.
		tabPaneMain.getTabs().remove(tabControl);
		tabPaneMain.getTabs().remove(tabSetup);

		tabPaneMain.setVisible(true); //so tab n button remain visible
		tabPaneMain.setManaged(true);

		// The left pane starts collapsed.
		spTabDivider.setDividerPositions(0);

		//centre right hand pane
						
		tabRHSPaneToggleGroup.getToggles().clear(); 
		
		// A divider position of 1.0 collapses the right pane, since that pane sits after the
		// divider.
		initTab(tabRHSPaneToggleGroup, spTabDividerRight, tabPaneMainRight, 0.85 , 1.0 , tabChannelDetails);
				
		tabPaneMainRight.setVisible(true); //so tab n button remain visible

		// The right pane also starts collapsed.
		spTabDividerRight.setDividerPositions(1.0);
		
	}

	/**
	 * Rebuilds the channel detail view for the current channel set and places it in the right-hand
	 * pane, sized to follow the pane.
	 */
	private void initRHSTabGUI() {
		//chart channels detail

		if (getChartChannelsDetailView()!=null) {
			//redraw window, remove channel displays
			clearChartChannelsDetailView(false);

			//recreate display components
			getChartChannelsDetailView().linkDeviceChannels(getDeviceChannelsRef()); 

		}

		// The pane's width and height are passed on as the detail view's preferred size whenever
		// they change.
		AnchorPane ap = apChannelsTabDetails;

		//resize window

		ap.resize(1.0 ,1.0 );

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

		// Any previous content is removed, so the pane holds only the detail view.
		ap.getChildren().clear();
		ap.getChildren().add(getChartChannelsDetailView());
	}

	private ChartChannelsDetailView getChartChannelsDetailView() {
		return chartChannelsDetailView;
	}
	
	/**
	 * Both chart option sets get the same detail view through their properties.
	 */
	private void setChartChannelsDetailView(ChartChannelsDetailView chartChannelsDetailView) {
		this.chartChannelsDetailView = chartChannelsDetailView;
		mainfxChart2dOptions.chartChannelsDetailViewProperty.set(chartChannelsDetailView);
		timelinefxChart2dOptions.chartChannelsDetailViewProperty.set(chartChannelsDetailView);
	
	}
	
	/**
	 * Empties the detail view's channel displays; the argument is not used by the shown code.
	 */
	private void clearChartChannelsDetailView(boolean saveBeforeClear){
		if (getChartChannelsDetailView()!=null) {
			//redraw window, remove channel displays
			getChartChannelsDetailView().clear();
		}
		
	}

    /**************************************************************************
     * Initialise tab GUI handlers
     **************************************************************************/
    /**
     * Initialises tab GUI handlers
     */
    private void initTabGUI(){
        // Each control group takes the source and the live and running flags and wires its own
        // widgets. Only the device status and channel record controls are kept in fields.
        deviceStatusGUI = new DeviceStatusGUI(getStreamSource(), isLiveConnection(), isStreamRunning(),  deviceStatusResponse, deviceTestResponseProperty,  hbFaults, lbDeviceFaults, btnResetFaults);

        // After a fault reset the run power is read back, and the output status display is updated
        // from the reply.
        deviceStatusGUI.getResetPressedProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                String response = getStreamSource().cmdGetRunPower();
                outputStateChanged(response);
            }
        });
        deviceStatusGUI.getFixtureChangeProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            }
        });

        // The nominal voltage properties are filled later by the start-up task or the output-mode
        // dialog; the output controls receive them here.
        new PPMOutputControls(getStreamSource(),
                isLiveConnection(),
                btnNominalOutputs,
                btnZeroOutputs,
                nominal5VVoltageProperty,
                nominal12VVoltageProperty);
        new PPMRecordControls(getStreamSource(), isLiveConnection(), isStreamRunning(), cbRecordTriggerSelector,  cbRecordTriggerType );

        // Total power starts selected before the record controls take over the check boxes.
        cbRecordTotalPower.setSelected(true);
        pPMChannelRecordControls = new PPMChannelRecordControls(getStreamSource(),
                isLiveConnection(),
                isStreamRunning(),
                cbRecord12VVoltage, cbRecord5VVoltage,
                cbRecord12VCurrent, cbRecord5VCurrent,
                cbRecord12VPower, cbRecord5VPower,
                cbRecordTotalPower );

        new PPMExternalTriggerOut(getStreamSource(), isLiveConnection(),
                cbTriggerOutAction,
                sp12VChannelThresholdPower, cb12VChannelThresholdPowerUnits, chk12VChannelThresholdPower,
                sp12VChannelThresholdCurrent, cb12VChannelThresholdCurrentUnits, chk12VChannelThresholdCurrent,
                sp5VChannelThresholdPower, cb5VChannelThresholdPowerUnits, chk5VChannelThresholdPower,
                sp5VChannelThresholdCurrent, cb5VChannelThresholdCurrentUnits, chk5VChannelThresholdCurrent
                );

        new PPMOutputLimits(getStreamSource(), isLiveConnection(), sp12VVoltageLimit, sp5VVoltageLimit);

        new PPMOutputConfiguration(getStreamSource(), isLiveConnection(), chk12VOutputPullDownEnable, chk5VOutputPullDownEnable);

    }


    /**************************************************************************
     * Initialise tab listeners
     **************************************************************************/
    /**
     * Initialises tab listeners
     *
     * @param tabToggleGroup togglegroup to groups collapsible tabs together
     * @param tabDivider divider to control collapsing in and out
     * @param tabPane tabpane for storing tabs
     * @param expandPos how far to expand when active
     * @param collapsePos how far to collapse when deactive
     * @param tab the tab
     */
    private void initTab(ToggleGroup tabToggleGroup, SplitPane tabDivider, TabPane tabPane, double expandPos, double collapsePos, Tab tab){
        //Add event handler for collapsing tabs
        ToggleButton btn = new ToggleButton();
        // Replaces the tab header with a toggle button that carries the tab text and is sized to
        // the measured text width.
        btn.setStyle("-fx-focus-color: transparent;");
        btn.setStyle("-fx-background-color : -fx-quarch-color-002;");
        btn.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                //If the btn for this tab has been selected, set the divider to expandPos
                if (btn.isSelected()){
                    tabDivider.setDividerPositions(new double[] {expandPos});
                    tabPane.getSelectionModel().select(tab);
                }
                //Otherwise set the divider to collapsePos
                else {
                    tabDivider.setDividerPositions(new double[] {collapsePos});
                }
            }
        });
        //Calculate width of text
        Text text = new Text(tab.getText());
        // The text is measured with a detached Text node, so the label and button can be fixed to
        // exactly that width.
        Bounds bounds = text.getBoundsInLocal();
        double textWidth = bounds.getWidth();

        //Create label to contain text
        Label label = new Label(tab.getText());
        label.setStyle("-fx-background-color : -fx-quarch-color-002;");
        label.setStyle("-fx-text-fill: -fx-quarch-color-001;");
        label.setMaxWidth(textWidth);
        label.setMinWidth(textWidth);
        label.setPrefWidth(textWidth);

        //Add label to btn graphic
        btn.setGraphic(new Group(label));
        btn.setMaxWidth(textWidth);
        btn.setMinWidth(textWidth);
        btn.setPrefWidth(textWidth);

        //Add btn to toggle group
        tabToggleGroup.getToggles().add(btn);

        //Set style of tab
        tab.setStyle("-fx-background-color : -fx-quarch-color-002;");
        tab.setGraphic(btn);
        // The tab's own text is cleared because the button now shows it.
        tab.setText("");
    }


    //**************************************************************************
    //                      Initialisation and state                           *
    //**************************************************************************
    private void initHandlers() {
        // Called once from initGUI, after both canvases and navigation controls exist.
        initKeyHandlers();
        initMainChartHandlers();
        initTimelineHandlers();
    }

	/**
	 * Track keyboard events -- Arrow key pan and +- zoom functions
	 */
	private void initKeyHandlers()
	{
		// Installed as an event filter on the window root, so it sees keys before the focused
		// control. It runs for presses and releases but acts only on presses.
		EventHandler<InputEvent> keyFilter = new EventHandler<InputEvent>()
		{
			// Text fields and spinners own the keyboard: with one of them focused, arrow and
			// plus/minus keys are left to it.
			private boolean isPriorityControl(Node focusedNode)
			{
				// text entry controls keep their own key handling
				if (focusedNode instanceof TextField || focusedNode instanceof Spinner)
					return true;
				
				return false;				
			}
			
			@Override public void handle(InputEvent event)
			{
				boolean syncNeeded=false;
				boolean consume=false;
				Scene scene = Globals.primaryStage.getScene();
				
				Node focusedNode = (Node)scene.focusOwnerProperty().get();
				boolean priorityControl = isPriorityControl(focusedNode); 
				
				// The press is recognised by event type name, because the same filter also
				// receives releases.
				boolean keyPressed = event.getEventType().getName().equals("KEY_PRESSED");				
				boolean keyControlPanel = !priorityControl;
				
				// Only process key presses when no text entry control has focus
				if (keyPressed && keyControlPanel)
				{
					KeyCode keyCode = ((KeyEvent)event).getCode();
					switch (keyCode)
					{
					case UP:
					case DOWN:
					case LEFT:
					case RIGHT:
		                   
		                case W:
		                case A:
		                case S:
		                case D:
		        {
		        	// Marks the highlight as being dragged while it moves; cleared after the move.
		        	timeline2dCanvas.highlightArea_setDragging(true);

		        	// Arrow keys and WASD move the timeline highlight by 10 pixels. The pan
		        	// reports whether it moved, and only then is the main chart range synced.
		        	if ( keyCode==KeyCode.UP ||
		        		 keyCode==KeyCode.W ) { syncNeeded = timeline2dCanvas.highlightArea_pan(0,-10); }

		        	if ( keyCode==KeyCode.DOWN ||
		        		 keyCode==KeyCode.S) { syncNeeded = timeline2dCanvas.highlightArea_pan(0,+10); }

		        	if ( keyCode==KeyCode.LEFT ||
		        	     keyCode==KeyCode.A) { syncNeeded = timeline2dCanvas.highlightArea_pan(-10,0); }

		        	if ( keyCode==KeyCode.RIGHT ||
		        		 keyCode==KeyCode.D) { syncNeeded = timeline2dCanvas.highlightArea_pan(+10,0); }

		        	consume = true;
		        	event.consume();
		        	break;
		        }

				case MINUS:
				case EQUALS:
				case ADD:
				case SUBTRACT:
				case PLUS:
				{
					// keys from the keypad or the main keyboard:
					// * without ctrl -- grow / shrink the highlighted width
					// * with ctrl -- grow / shrink the highlighted height
					timeline2dCanvas.highlightArea_setDragging(true);

					if (((KeyEvent)event).isControlDown())
					{
						// Y axis control enabled -- ctrl key pressed
						if (keyCode==KeyCode.PLUS ||
						    keyCode==KeyCode.ADD ||
							keyCode==KeyCode.EQUALS)	{ syncNeeded=true; timeline2dCanvas.highlightArea__adjustYHeight(5); }

						if (keyCode==KeyCode.MINUS ||
						    keyCode==KeyCode.SUBTRACT)	{ syncNeeded=true; timeline2dCanvas.highlightArea__adjustYHeight(-5); }
					}
					else
					{
						// X axis control -- no ctrl key
						if (keyCode==KeyCode.PLUS ||
						    keyCode==KeyCode.ADD ||
							keyCode==KeyCode.EQUALS)	{ syncNeeded=true; timeline2dCanvas.highlightArea_adjustXWidth(5); }

						if (keyCode==KeyCode.MINUS ||
						    keyCode==KeyCode.SUBTRACT)	{ syncNeeded=true; timeline2dCanvas.highlightArea_adjustXWidth(-5); }
					}

		        	consume = true;
					break;
				}
				default:
					break;
				}

				// sync offsets back to controls
				if (syncNeeded)
				{
					// The highlight's first and last records become the main chart's range.
					long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
				}
				// the move is done, so the highlight follows the main chart again
				if (consume) timeline2dCanvas.highlightArea_setDragging(false);
				
				// event found and handled -- block further propagation
				if (consume) event.consume();
			}
			else
			if (keyPressed)
			{
				// Any other key press, including one in a text control, ends the dragging state so
				// the highlight follows the main chart again.
				timeline2dCanvas.highlightArea_setDragging(false);
			}
				
				
		}};

		// Registered for both presses and releases, though releases fall through without action.
		chartWin.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
		chartWin.addEventFilter(KeyEvent.KEY_RELEASED, keyFilter);
	}

	/**
	 * Builds the main chart's mouse handlers; setMainChart2dCanvasUsetInteractionEnable attaches
	 * them once both charts have data.
	 */
	private void initMainChartHandlers() {
		// new data on either chart brackets the highlight again, unless its commands say otherwise
		javafx.beans.value.ChangeListener<Number> newDataListener = new javafx.beans.value.ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateTimelineHighlight = true;
			}
		};
		mainNavigation.getChartLastUpdateStartRecNoProperty().addListener(newDataListener);
		mainNavigation.getChartLastUpdateEndRecNoProperty().addListener(newDataListener);
		timelineNavigation.getChartLastUpdateStartRecNoProperty().addListener(newDataListener);
		timelineNavigation.getChartLastUpdateEndRecNoProperty().addListener(newDataListener);

		// Right-click, or any popup trigger, shows the annotation menu. A primary double click
		// centres the timeline, and other primary clicks go to the chart's own handling.
		mainChart2dCanvasDataCanvasMouseHandler = new javafx.event.EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent t) {
				mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Entry");
				if (mainChart2dContextMenu.isShowing()) {
					mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: mainChart2dContextMenu.hide()");
					mainChart2dContextMenu.hide();
				}

				if (t.isPopupTrigger() || t.getButton().equals(MouseButton.SECONDARY)) {
					mikeZoomDebug(
							"mainChart2dCanvasDataCanvasMouseHandler: Entry, if( t.isPopupTrigger() || t.getButton().equals( MouseButton.SECONDARY ) )");

					LanmeLia ec = mainChart2dCanvas.getMouseEventArea();
					// The click position and its record number are stored on the chart, because
					// the menu actions run later and read them back.
					mainChart2dCanvas.setPopupX(t.getX());
					mainChart2dCanvas.popupY = t.getY();

					mainChart2dCanvas.setPopupRecNo(mainChart2dCanvas.xToRecNumber(mainChart2dCanvas.getPopupX()));

					Point2D pnt = ec.localToScreen(t.getX(), t.getY());

					// The menu is shown at the screen position of the click within the chart's
					// event area.
					mainChart2dContextMenu.show(ec, pnt.getX(), pnt.getY());

					mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: exit, if( t.isPopupTrigger() || t.getButton().equals( MouseButton.SECONDARY ) )");
				}

				if (t.getButton().equals(MouseButton.PRIMARY)) {
					mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Entry, if(t.getButton().equals(MouseButton.PRIMARY))");
					// Double click centres the timeline on the clicked record
					if (t.getClickCount() == 2) {
						mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Entry, if(t.getClickCount() == 2)");
						double x = t.getX();

						double clickRecNo = mainChart2dCanvas.xToRecNumber(x);
						timelineNavigation.setPaused(true);
						timelineNavigation.setChartCentreRecNo((long) clickRecNo);

						double y = t.getY();

						mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Exit, if(t.getClickCount() == 2)");
					} else {
						// Single primary clicks are passed to the chart's handledByLanmeLia.
						mainChart2dCanvas.handledByLanmeLia(t);
					}
					mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Exit, if(t.getButton().equals(MouseButton.PRIMARY))");
				}
				mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Exit");
			}

		};

		// Secondary-button drags are ignored; otherwise the rubber band follows the mouse from the
		// press point.
		mainChart2dCanvasDataAreaOnMouseDragged = new javafx.event.EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent t) {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry");
				if (t.getButton().equals(MouseButton.SECONDARY)) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit 1");
					return;
				}
				if (dragStartMainChartPoint != null) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, if( dragStartMainChartPoint != null )");
					dragEndMainChartPoint = new Point2D(t.getX(), t.getY());
					mainChart2dCanvas.highlightArea_RegionDraw(dragStartMainChartPoint, dragEndMainChartPoint, false);
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit, if( dragStartMainChartPoint != null )");
				}

				if (!mainNavigation.isPaused()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit 2");
					return;
				}
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit");
			}
		};

		// A release without a complete drag only clears the band. Otherwise the corners are
		// normalised and the chart zooms to the rectangle.
		mainChart2dCanvasDataAreaOnMouseReleased = new javafx.event.EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent t) {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, mainChart2dCanvasDataAreaOnMouseReleased");

				if (dragStartMainChartPoint == null || dragEndMainChartPoint == null) {
					resetDrag();
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit 1");
					return;
				}

				double minx, maxx, miny, maxy;

				if (dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, if( dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX() )");
					minx = dragEndMainChartPoint.getX();
					maxx = dragStartMainChartPoint.getX();
				} else {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, Else, if( dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX() )");
					minx = dragStartMainChartPoint.getX();
					maxx = dragEndMainChartPoint.getX();
				}
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Done, if( dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX() )");

				if (dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, if( dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY() )");
					miny = dragEndMainChartPoint.getY();
					maxy = dragStartMainChartPoint.getY();
				} else {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, Else, if( dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY() )");
					miny = dragStartMainChartPoint.getY();
					maxy = dragEndMainChartPoint.getY();
				}
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Done, if( dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY() )");

				// The rectangle is stored as top-left and bottom-right, so a drag from (300, 50)
				// to (100, 200) becomes (100, 50) to (300, 200).
				dragStartMainChartPoint = new Point2D(minx, miny);
				dragEndMainChartPoint = new Point2D(maxx, maxy);

				// If this is the first zoom of the sequence
				// save the initial full reset entry for the sequence.
				if (zoomUndoList.size() == 0) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, if( zoomUndoList.size() == 0 )");
					zoomUndoList.addFullReset(mainNavigation.getChartLastUpdateStartRecNo(), mainNavigation.getChartLastUpdateEndRecNo(),
							mainNavigation.getZoomLevel());
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit, if( zoomUndoList.size() == 0 )");
				}

				// The band is cleared after zooming, so the next press starts a new one.
				zoomArea(dragStartMainChartPoint, dragEndMainChartPoint);
				resetDrag();
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit");
			}

			// Clears both band points and the drawn band; used after every release.
			private void resetDrag() {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, resetDrag");
				dragStartMainChartPoint = null;
				dragEndMainChartPoint = null;
				mainChart2dCanvas.highlightArea__RegionClear();
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit, resetDrag");
			}
		};

		// Every press records a band start, even while navigation is running.
		mainChart2dCanvasDataAreaOnMousePressed = new javafx.event.EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent t) {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMousePressed: Entry ");

				double x = t.getX();

				dragStartMainChartY = t.getY();
				dragStartMainChartPoint = new Point2D(t.getX(), t.getY());
				if (!mainNavigation.isPaused()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMousePressed: Exit 1");
					return;
				}
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMousePressed: Exit");
			}
		};

		// Scrolling acts only while the main chart is paused. Ctrl zooms in X and Shift zooms in
		// Y, and both together do both. A plain wheel pans and moves the timeline highlight to the
		// new start record.
		mainChart2dCanvasDataAreaOnScroll = new javafx.event.EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnScroll: Entry");
				boolean done = false;
				if (!mainNavigation.isPaused()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnScroll: Exit 1");
					return;
				}
				if (event.isControlDown()) {
					scrollWheelZoomInX(event, false);
					done = true;
				}
				if (event.isShiftDown()) {
					// The second argument selects the horizontal delta for the Shift zoom.
					scrollWheelZoomInY(event, true);
					done = true;
				}
				if (!done) {
					double deltaY = event.getDeltaY();
					if (deltaY < 0)
						mainNavigation.doPanLeft();
					else
						mainNavigation.doPanRight();
					timeline2dCanvas.highlightArea_moveToRecNo(mainNavigation.getChartStartRecNo());
				}

				mikeZoomDebug("mainChart2dCanvasDataAreaOnScroll: Exit");
			}

		};

	}

	/**
	 * Adds or removes the whole main handler set; repeated calls with the same value return at
	 * once.
	 */
	private void setMainChart2dCanvasUsetInteractionEnable(boolean enabled) {
		if (mainChart2dCanvasUsetInteractionEnabled == enabled)
			return;

		mainChart2dCanvasUsetInteractionEnabled = enabled;
		if (enabled) {
			mainChart2dCanvas.setDataCanvasMouseHandler(mainChart2dCanvasDataCanvasMouseHandler);

			mainChart2dCanvas.setDataAreaOnMouseDragged(mainChart2dCanvasDataAreaOnMouseDragged);
			mainChart2dCanvas.setDataAreaOnMouseReleased(mainChart2dCanvasDataAreaOnMouseReleased);
			mainChart2dCanvas.setDataAreaOnMousePressed(mainChart2dCanvasDataAreaOnMousePressed);
			mainChart2dCanvas.setDataAreaOnScroll(mainChart2dCanvasDataAreaOnScroll);
		} else {
			mainChart2dCanvas.removeDataCanvasMouseHandler(mainChart2dCanvasDataCanvasMouseHandler);

			mainChart2dCanvas.removeDataAreaOnMouseDragged(mainChart2dCanvasDataAreaOnMouseDragged);
			mainChart2dCanvas.removeDataAreaOnMouseReleased(mainChart2dCanvasDataAreaOnMouseReleased);
			mainChart2dCanvas.removeDataAreaOnMousePressed(mainChart2dCanvasDataAreaOnMousePressed);
			mainChart2dCanvas.removeDataAreaOnScroll(mainChart2dCanvasDataAreaOnScroll);
		}
	}

	/**
	 * Zooms the main chart in Y by resizing the timeline highlight's height by 10%, split around
	 * the mouse. With a height of 100 px and the mouse 30% down, nDelta is 3 and sDelta 7: the top
	 * edge moves by -3 and the bottom by +7 for a negative delta, and by the opposite signs
	 * otherwise.
	 */
	private void scrollWheelZoomInY(ScrollEvent event, boolean useDeltaX) {
		double mouseY = event.getY();
		double relativePos = mouseY / (mainChart2dCanvas.getDataAreaHeight());

		Point2D[] pts = timeline2dCanvas.highlightArea_getStartEndPoints();

		double areaheight = pts[1].getY() - pts[0].getY();

		double nDelta = areaheight * .1 * relativePos;
		double sDelta = areaheight * .1 - nDelta;

		double delta = useDeltaX? event.getDeltaX(): event.getDeltaY();
		
		// The main chart's axes switch to raw values without a forced zero before the bracket
		// changes.
		mainChart2dCanvas.setAxisUseRawValues(true);
		mainChart2dCanvas.setForceMinZero(false);


		// Dragging is set around each change, because the highlight listeners pass changes on to
		// the main chart only while dragging.
		if (delta < 0) {
			timeline2dCanvas.highlightArea_setDragging(true);
			timeline2dCanvas.highlightArea_actionCur(0, -nDelta, Cursor.N_RESIZE);
			timeline2dCanvas.highlightArea_actionCur(0, sDelta, Cursor.S_RESIZE);
			timeline2dCanvas.highlightArea_setDragging(false);
		} else {
			timeline2dCanvas.highlightArea_setDragging(true);
			timeline2dCanvas.highlightArea_actionCur(0, nDelta, Cursor.N_RESIZE);
			timeline2dCanvas.highlightArea_actionCur(0, -sDelta, Cursor.S_RESIZE);
			timeline2dCanvas.highlightArea_setDragging(false);
		}
	}

	/**
	 * Same as the Y zoom but across the width. A highlight 200 px wide with the mouse a quarter of
	 * the way across gives wDelta 5 and eDelta 15: the west edge moves by -5 and the east by +15
	 * for a negative delta, and by the opposite signs otherwise.
	 */
	private void scrollWheelZoomInX(ScrollEvent event, boolean useDeltaX) {
		double mouseX = event.getX();
		double relativePos = mouseX / (mainChart2dCanvas.getDataAreaWidth());

		Point2D[] pts = timeline2dCanvas.highlightArea_getStartEndPoints();

		double areaWidth = pts[1].getX() - pts[0].getX();

		double wDelta = areaWidth * .1 * relativePos;
		double eDelta = areaWidth * .1 - wDelta;

		double delta = useDeltaX? event.getDeltaX(): event.getDeltaY();

		if (delta < 0) {
			timeline2dCanvas.highlightArea_setDragging(true);
			timeline2dCanvas.highlightArea_actionCur(-wDelta, 0, Cursor.W_RESIZE);
			timeline2dCanvas.highlightArea_actionCur(eDelta, 0, Cursor.E_RESIZE);
			timeline2dCanvas.highlightArea_setDragging(false);
		} else {
			timeline2dCanvas.highlightArea_setDragging(true);
			timeline2dCanvas.highlightArea_actionCur(wDelta, 0, Cursor.W_RESIZE);
			timeline2dCanvas.highlightArea_actionCur(-eDelta, 0, Cursor.E_RESIZE);
			timeline2dCanvas.highlightArea_setDragging(false);
		}
	}

	/**
	 * A full-reset entry restores the view from before zooming: automatic Y, drag zoom off, the
	 * saved start and zoom, the saved paused state and a full-height bracket, and both undo
	 * entries are queued for the frame loop. Any other entry restores its record range and matches
	 * the bracket height to the main axis.
	 */
	private void resetZoomArea(ZoomUndoEntry zue) {
		if (zue.fullReset) {
			mainChart2dCanvas.releaseAxesScale();
			mainNavigation.setDragZoomActive(false);
			mainNavigation.setStartRecZoom(zue.startRec, zue.zoom);
			mainNavigation.setPaused(pausedSaveState);
			timeline2dCanvas.highlightArea_maximiseYHeight();

			// The timeline entry is a copy, so its zoom can be changed without touching the main
			// chart's entry.
			timelineZoomUndoEntry = new ZoomUndoEntry(zue);
			// zue holds the main chart's zoom; the timeline brackets in its own records per pixel
			timelineZoomUndoEntry.zoom = (timeline2dCanvas.getMaxXRecNo() - timeline2dCanvas.getMinXRecNo()) / timeline2dCanvas.getDataAreaWidth();
			mainZoomUndoEntry = new ZoomUndoEntry(zue);
			timeline2dCanvas.highlightArea_bracketZone(timelineZoomUndoEntry.zoom, zue.startRec, zue.endRec);

		} else {
			// A partial undo only sets the range; the frame loop's undo entries are used only for
			// a full reset.
			mainNavigation.setStartEndRec(zue.startRec, zue.endRec);

			ChAxis[] matchedSeriesAxes = findCommonAxis();

			if (matchedSeriesAxes[0] == null || matchedSeriesAxes[1] == null)
				return;

			// The main axis scale limits are expressed as ratios on the matching timeline axis,
			// which then sets the bracket's vertical extent.
			double yRatioAtMax = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].getScaleDataMax());
			double yRatioAtMin = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].getScaleDataMin());
			timeline2dCanvas.highlightArea_adjustYHeightByRatio(yRatioAtMin, yRatioAtMax);
		}
	}

	/**
	 * Turns the band into a record range on the main chart and records it for undo. The timeline
	 * bracket height is matched to the main chart's new Y scale on a series shown on both charts,
	 * and left alone when there is no such series.
	 */
	private void zoomArea(Point2D dragStartMainChartPoint, Point2D dragEndMainChartPoint) {
		mainChart2dCanvas.lockAxesScaleFromChartPos(dragEndMainChartPoint.getY(), dragStartMainChartPoint.getY());
		long startRec = mainChart2dCanvas.xToRecNumber(dragStartMainChartPoint.getX());
		long endRec = mainChart2dCanvas.xToRecNumber(dragEndMainChartPoint.getX());
		zoomUndoList.addRecNumbers(startRec, endRec);
		// -1 marks the ratios as unknown for the overload below.
		double yRatioAtMin = -1, yRatioAtMax = -1;
		ChAxis[] matchedSeriesAxes = findCommonAxis();
		if (matchedSeriesAxes[0] != null && matchedSeriesAxes[1] != null) {
			yRatioAtMax = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].getScaleDataMax());
			yRatioAtMin = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].getScaleDataMin());
		}
		zoomArea(startRec, endRec, yRatioAtMin, yRatioAtMax);
	}

	// Zoom to the requested rec nos on both the timeline and main chart
	private void zoomArea(long startRec, long endRec, double yRatioAtMin, double yRatioAtMax) {
		mainNavigation.setDragZoomActive(true);
		if (!mainNavigation.isDragZoomActive())
			pausedSaveState = mainNavigation.isPaused();
		// Drag zooms pause navigation and set the main range; the Y ratios are applied only when
		// both are known.
		mainNavigation.setPaused(true);
		mainNavigation.setStartEndRec(startRec, endRec);
		if (yRatioAtMin != -1 && yRatioAtMax != -1)
			timeline2dCanvas.highlightArea_adjustYHeightByRatio(yRatioAtMin, yRatioAtMax);
	}

	// Returns the main chart axis and timeline axis of the last enabled series
	// present on both charts (matched by group and name); entries are null if none
	private ChAxis[] findCommonAxis() {
		// Index 0 holds the main chart axis and index 1 the timeline axis of the match.
		ChAxis[] retVal = new ChAxis[2];
		retVal[1] = null;
		retVal[0] = null;
		for (ChAxis mainCAxis : mainChart2dCanvas.yAxisList.getyAxisList()) {
			for (Chart2dSeries mainCSeries : mainCAxis.getSeriesList()) {
				if (mainCSeries.getChanelInfoRecord().isEnabled()) {
					for (ChAxis timelineCAxis : timeline2dCanvas.yAxisList.getyAxisList()) {
						for (Chart2dSeries timelineCSeries : timelineCAxis.getSeriesList()) {
							if (timelineCSeries.getChanelInfoRecord().isEnabled() && timelineCSeries.getChanelInfoRecord().getGroup()
									.equals(mainCSeries.getChanelInfoRecord().getGroup()) && timelineCSeries.getChanelInfoRecord().name
											.equals(mainCSeries.getChanelInfoRecord().name)) {
								retVal[0] = mainCAxis;
								retVal[1] = timelineCAxis;
							}
						}
					}
				}
			}
		}
		return retVal;
	}

	private void mikeZoomDebug(String message) {
	}
	
	/**
	 *  Handles any status and management changes for the timeline canvas  
	 */
	private void initTimelineHandlers() {

		// queue a navigation window update whenever the timeline has been resized
		timeline2dCanvas.hasResizedProperty.addListener(
				new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						if (newValue == true) {
							// The update is queued on a later pulse; the next timeline read
							// carries it back and processDataCommand then marks the highlight for
							// re-bracketing.
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									timelineDataCommandsList.addCommand(EnumNavigationCommands.NavigationWindowUpdate);
								}
							});
						}
					}
				});

		timeline2dCanvas.setXCursorOnDragPositionChange(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue,
					Number newValue) {
			}});

		// Timeline highlight draggable controls
		timeline2dCanvasSetDataCanvasOnMouseOver = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Inside the highlight the cursor shows the move or resize shape for the region
				// under the mouse; elsewhere it is the default.
				if (timeline2dCanvas.highlightArea_isPointIn(mouseEvent.getX(), mouseEvent.getY())) {
					Cursor curr = timeline2dCanvas.setCursorForRegion(mouseEvent);
					Globals.primaryStage.getScene().setCursor(curr);
				} else {
					Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);
				}				
			}
		};
		// Leaving the timeline always restores the default cursor for the whole scene.
		timeline2dCanvasSetDataCanvasOnMouseExited = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);												
			}
		};
		// Right-click shows the save and export menu. A primary double click re-centres both
		// charts, and other primary clicks go to the main chart's handling.
		timeline2dCanvasSetDataCanvasMouseHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (timelineContextMenu.isShowing()) {
					timelineContextMenu.hide();
				}

				// The menu is placed at the screen position of the event.
				if (mouseEvent.isPopupTrigger() || mouseEvent.getButton().equals(MouseButton.SECONDARY)) {
					LanmeLia ec = timeline2dCanvas.getMouseEventArea();
					timelineContextMenu.show(ec, mouseEvent.getScreenX(), mouseEvent.getScreenY());
				}

				if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {       		
					
					// double click on primary button
		        	if (mouseEvent.getClickCount() == 2)
		        	{
		        		// mimic double-click functionality of high level View.
		        		// maximise the size of the view-able data area. 
		        		// re-size the high-light window to be a tenth part of the data area width 
    					double x = mouseEvent.getX();
    					double clickRecNo = timeline2dCanvas.xToRecNumber(x);
    					
    					// set the main chart to release the axes and then handle that change
    					mainChart2dCanvas.releaseAxesScale();
    					
    					// Stop the main chart from automatically scrolling window
    					mainNavigation.setPaused(true);
    					
    					// Sets the range for the main chart on the timeline
    					mainNavigation.setChartCentreRecNo((long) clickRecNo);
    					
    		            // The highlight takes the full height before its width is set, so the main
    		            // chart shows the whole value range.
    		            timeline2dCanvas.highlightArea_maximiseYHeight();
    		                		            
    		            long recRange[];
    		            double tenPCDisplayWidth = timeline2dCanvas.getDataAreaWidth()/10.0;
    		            
    		            // if the ten per cent window spans more records than wanted
    		            // then divide the width by the factor (number records/number wanted)     		            
    		            recRange = timeline2dCanvas.getRecordRangeForXRange(0, tenPCDisplayWidth);
    		            // With a 1000-pixel timeline the window starts at 100 pixels. If those
    		            // pixels hold 1000000 records, the divisor is 4 and the window shrinks to
    		            // 25 pixels, centred on the click and clamped at the left edge.
    		            long recRange2 = recRange[1]-recRange[0];
    		            long spreadRecPoints = 250000L;
    		            if (recRange2>spreadRecPoints) {
    		            	double divisor = recRange2 / (double) spreadRecPoints;
    		            	tenPCDisplayWidth = tenPCDisplayWidth / divisor;
    		            }

    		            // centre the position of the drawn window at the mouse click X
    		            double newX = Math.max(x - (tenPCDisplayWidth/2), 0);
    		            
    		            // set the size and position. This will trigger the calculation of
    		            // the new record ranges
    					timeline2dCanvas.highlightArea_adjustXandWidth(newX, tenPCDisplayWidth);
    					// Reading the range back from the resized highlight gives the main chart
    					// its exact records.
    					recRange = timeline2dCanvas.highlightArea_getRecordRange();
    					mainNavigation.setChartRecRange(recRange[0], recRange[1]);
		        	} else {

		        		// A single click is passed to the main chart's handledByLanmeLia, not the
		        		// timeline's.
		        		mainChart2dCanvas.handledByLanmeLia(mouseEvent);
		        	}
		        		}
			}};
			
			// Handles three drag kinds chosen on press: a whole-highlight drag, a region drawn
			// outside the highlight, or a corner resize. Each step applies the delta from the
			// previous point.
			timeline2dCanvasSetDataAreaOnMouseDragged = new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					Cursor highlightDataAreaCursor = timeline2dCanvas.highlightArea_getCursor();

					if (dragTimelineHighlight != null) {
						if (highlightDataAreaCursor.equals(Cursor.E_RESIZE) || 
								highlightDataAreaCursor.equals(Cursor.W_RESIZE)){
							timeline2dCanvas.highlightArea_actionCur(mouseEvent.getX() - dragTimelineHighlight.getX(), mouseEvent.getY()
									- dragTimelineHighlight.getY(),highlightDataAreaCursor);

						} else  if (highlightDataAreaCursor.equals(Cursor.N_RESIZE) || 
								highlightDataAreaCursor.equals(Cursor.S_RESIZE)){
							timeline2dCanvas.highlightArea_actionCur(mouseEvent.getX() - dragTimelineHighlight.getX(), mouseEvent.getY()
									- dragTimelineHighlight.getY(),highlightDataAreaCursor);

						} else {

							// A move that is not an edge resize keeps the highlight at the same
							// height unless Ctrl is held.
							double xDelta = mouseEvent.getX() - dragTimelineHighlight.getX();
							double yDelta;
							if (mouseEvent.isControlDown()) {
								yDelta = mouseEvent.getY() - dragTimelineHighlight.getY();
							} else {
								yDelta = 0D;
							}

							timeline2dCanvas.highlightArea_move(xDelta, yDelta);

						}
						// The reference point advances, so the next step moves only by the new
						// delta.
						dragTimelineHighlight = new Point2D(mouseEvent.getX(), mouseEvent.getY());

					} else if (dragStartTimelinePoint != null) {
						// Drawing a region outside the highlight also counts as dragging.
						timeline2dCanvas.highlightArea_setDragging(true);

						dragEndTimelinePoint = new Point2D(mouseEvent.getX(), mouseEvent.getY());

						timeline2dCanvas.highlightArea_RegionDraw(dragStartTimelinePoint, dragEndTimelinePoint,true);

					} else if (timelineHighlightControl != null) {						
						// Corner resizes use the cursor the highlight reports for the grabbed
						// corner.
						timeline2dCanvas.highlightArea_actionCur(mouseEvent.getX() - timelineHighlightControl.point.getX(),	mouseEvent.getY()
								- timelineHighlightControl.point.getY(), highlightDataAreaCursor);						
						timelineHighlightControl.point = new Point2D(mouseEvent.getX(), mouseEvent.getY());
					}
				}
			};
			// Ends whichever drag was running; the highlight then follows the main chart again.
			timeline2dCanvasSetDataAreaOnMouseReleased = new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					// end any drag in progress
					dragStartTimelinePoint = null;
					dragTimelineHighlight = null;
					timelineHighlightControl = null;
					timeline2dCanvas.highlightArea_setDragging(false);
				}
			};
			// Any press pauses the main chart. Inside the highlight a corner quadrant starts a
			// corner resize and anywhere else a highlight drag; outside it a region starts.
			timeline2dCanvasSetDataAreaOnMousePressed = new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					if (timeline2dCanvas.highlightArea_isPointIn(mouseEvent.getX(), mouseEvent.getY())) { 

						timeline2dCanvas.highlightArea_setDragging(true);
						mainNavigation.setPaused(true);

						// The four corner quadrants resize; any other result, the centre included,
						// drags the whole highlight.
						Quadrents quad = timeline2dCanvas.highlightArea_isPointInActiveArea(mouseEvent.getX(), mouseEvent.getY());
						switch (quad) {
						case qI:
						case qII:
						case qIII:
						case qIV:
							timelineHighlightControl = new HighlightControl(new Point2D(mouseEvent.getX(), mouseEvent.getY()), quad);
							break;
						default:

							dragTimelineHighlight = new Point2D(mouseEvent.getX(), mouseEvent.getY());
						}

					} else {			        		

						mainNavigation.setPaused(true);

						double xPosition = mouseEvent.getX();
						dragStartTimelineY = mouseEvent.getY();
						dragStartTimelinePoint = new Point2D(mouseEvent.getX(), mouseEvent.getY());
					}
				}
			};
			// Pans the timeline through its scroll bar, only while the timeline is paused.
			timeline2dCanvasSetDataAreaOnScroll = new EventHandler<ScrollEvent>() {
				@Override
				public void handle(ScrollEvent event) {
					// perform window pan only if chart is paused
					if (!timelineNavigation.isPaused()) return;
					
					double deltaY = event.getDeltaY();
					if ( deltaY < 0 ){
						timelineNavigation.doScrollBarPanLeft();
					} else {
						timelineNavigation.doScrollBarPanRight();
					}
				}
			};
			
			// add listener to highlight window record range change.
			// when the high light area position on the x-axis changes, the corresponding record
			// range changes and the main chart time window slides accordingly
			timeline2dCanvas.highlightArea_addXPosOnChange(		
					new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observable, Number oldValue,
								Number newValue) {
						
							// Only changes made while the highlight is marked as dragging are
							// passed on to the main chart's record range.
							if (timeline2dCanvas.highlightArea_isVisible() && timeline2dCanvas.highlightArea__isDragging()) {
								long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();

								// set the main chart time range to the selected range on the
								// timeline highlight area display window
								mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
							}			
						}});

			// when the high light area position on the y-axis changes, the corresponding
			// value range changes and the main chart scale also slides accordingly
			timeline2dCanvas.highlightArea_addYPosOnChange(		
					new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observable, Number oldValue,
								Number newValue) {
						
							// Vertical moves of a dragged highlight set the main chart's Y scale
							// from the highlight's value range on each axis.
							if (timeline2dCanvas.highlightArea_isVisible() && timeline2dCanvas.highlightArea__isDragging()) {
								ArrayList<ChAxisNamedDoublePair> scaleData = timeline2dCanvas.highlightArea_getYScaleData();
								
								// set the main chart value scale to the selected range on the
								// timeline highlight area display window
								mainChart2dCanvas.setYScaleMinMax(scaleData);
							}			
						}});

			// add listener to highlight area width change
			timeline2dCanvas.highlightArea_addWidthOnChange(		
					new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observable, Number oldValue,
								Number newValue) {
						
							if (timeline2dCanvas.highlightArea_isVisible() && timeline2dCanvas.highlightArea__isDragging()) {
								long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();

								// set the main chart time range to the selected range on the
								// timeline highlight area display window
								mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
							}			
						}});

			// when the high light area height on the y-axis changes, the corresponding
			// value range changes and the main chart scale also changes accordingly
			timeline2dCanvas.highlightArea_addHeightOnChange(		
					new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observable, Number oldValue,
								Number newValue) {
						
							if (timeline2dCanvas.highlightArea_isVisible() && timeline2dCanvas.highlightArea__isDragging()) {
								ArrayList<ChAxisNamedDoublePair> scaleData = timeline2dCanvas.highlightArea_getYScaleData();
								
								// set the main chart value scale to the selected range on the
								// timeline highlight area display window
								mainChart2dCanvas.setYScaleMinMax(scaleData);
							}			
						}});
	}
	/**
	 * Adds or removes the whole timeline handler set; repeated calls with the same value return at
	 * once.
	 */
	private void setTimeline2dCanvasUsetInteractionEnable(boolean enabled) {
		if (timeline2dCanvasUsetInteractionEnabled == enabled) return;
		timeline2dCanvasUsetInteractionEnabled = enabled;
		
		if (enabled) {
			timeline2dCanvas.setDataCanvasOnMouseOver(timeline2dCanvasSetDataCanvasOnMouseOver);		
			timeline2dCanvas.setDataCanvasOnMouseExited(timeline2dCanvasSetDataCanvasOnMouseExited);
			timeline2dCanvas.setDataCanvasMouseHandler(timeline2dCanvasSetDataCanvasMouseHandler);
			timeline2dCanvas.setDataAreaOnMouseDragged(timeline2dCanvasSetDataAreaOnMouseDragged);
			timeline2dCanvas.setDataAreaOnMouseReleased(timeline2dCanvasSetDataAreaOnMouseReleased);
			timeline2dCanvas.setDataAreaOnMousePressed(timeline2dCanvasSetDataAreaOnMousePressed);
			timeline2dCanvas.setDataAreaOnScroll(timeline2dCanvasSetDataAreaOnScroll);
		} else {
			timeline2dCanvas.removeDataCanvasOnMouseOver(timeline2dCanvasSetDataCanvasOnMouseOver);		
			timeline2dCanvas.removeDataCanvasOnMouseExited(timeline2dCanvasSetDataCanvasOnMouseExited);
			timeline2dCanvas.removeDataCanvasMouseHandler(timeline2dCanvasSetDataCanvasMouseHandler);
			timeline2dCanvas.removeDataAreaOnMouseDragged(timeline2dCanvasSetDataAreaOnMouseDragged);
			timeline2dCanvas.removeDataAreaOnMouseReleased(timeline2dCanvasSetDataAreaOnMouseReleased);
			timeline2dCanvas.removeDataAreaOnMousePressed(timeline2dCanvasSetDataAreaOnMousePressed);
			timeline2dCanvas.removeDataAreaOnScroll(timeline2dCanvasSetDataAreaOnScroll);
			
		}
	}
	
	
	/**
	 * Called once from initGUI, after both canvases exist.
	 */
	private void initCanvasContextMenus() {

		initMainChart2dCanvasContextMenus();
		initTimelineCanvasContextMenus();
	}
	

	/**
	 * The main chart menu adds an annotation or a comment at the record where it was opened.
	 */
	private void initMainChart2dCanvasContextMenus() {
		MenuItem newItem;		

		newItem = new MenuItem("Add Annotation...");
		newItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				double timeX = mainChart2dCanvas.getPopupX();
				// The record saved when the menu opened is used. Annotation mode is switched on,
				// and its listener enables annotations on both charts.
				long recNo = mainChart2dCanvas.getPopupRecNo();
				tbtnAnnotate.selectedProperty().set(true);
				mainChart2dCanvas.createAnnotationAtRecord(recNo);
			}}); 
		mainChart2dContextMenu.getItems().addAll(newItem); 

		newItem = new MenuItem("Add Comment...");
		newItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				double timeX = mainChart2dCanvas.getPopupX();
				long recNo = mainChart2dCanvas.getPopupRecNo();
				tbtnAnnotate.selectedProperty().set(true);
				mainChart2dCanvas.createCommentAtRecord(recNo);
			}}); 
		mainChart2dContextMenu.getItems().addAll(newItem); 

		// The chart shows this menu on its data canvas.
		mainChart2dCanvas.setDataCanvasContextMenu(mainChart2dContextMenu);

	}
	
	/**
	 * Writes the annotations to file before any save or export, so their file matches the store at
	 * that moment.
	 */
	private void preSaveTidyUp() {
		saveAnnotations();
	}

        
    /**
     * The timeline menu saves or exports the range bracketed on the timeline.
     */
    private void initTimelineCanvasContextMenus() {

    	MenuItem miSaveRegion = new MenuItem("Save Region As...");
    	miSaveRegion.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			saveTimelineRangeAction();
    		}
    	});            	
    	timelineContextMenu.getItems().add(miSaveRegion);            	

    	MenuItem miExportToCSV = new MenuItem("Export to CSV...");
    	miExportToCSV.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			exportTimelineRangeAction();
    		}});
    	timelineContextMenu.getItems().add(miExportToCSV);

		// The timeline shows this menu on its data canvas.
		timeline2dCanvas.setDataCanvasContextMenu(timelineContextMenu);
        
    	// add disabling for the two menu items above if running
    	isStreamRunning.addListener(new ChangeListener<Boolean>() 
    	{
    	    @Override
    	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)   	    
    	    { 
    	        // Both region actions are disabled while a stream runs and enabled again when it
    	        // stops.
    	        miSaveRegion.setDisable(newValue);
    	        miExportToCSV.setDisable(newValue);
    	    }
    	});    
    }
    
	/**
	 * Saves the range enclosed by the timeline highlight. A negative start, or an end not after
	 * the start such as [100, 100], does nothing.
	 */
	@Override
	public void saveTimelineRangeAction() {
		preSaveTidyUp();
		// The range holds the first and last record numbers.
		long[] range = timeline2dCanvas.getEnclosedRecordRange();
		if (range[0]<0 || range[1] <=range[0]) return;
		
		saveRange(timeline2dCanvas.mainView, range);
	}

	@Override
	public void exportTimelineRangeAction() {
		preSaveTidyUp();
		long[] range = timeline2dCanvas.getEnclosedRecordRange();
		if (range[0]<0 || range[1] <=range[0]) return;

		exportRange(range);	
	}

	/**
	 * Saves everything the timeline covers.
	 */
	@Override
	public void saveAllData() {
		preSaveTidyUp();
		long[] range = timeline2dCanvas.getFullRecordRange();
		
		saveRange(timeline2dCanvas.mainView, range);	
	}

	/**
	 * Exports everything the timeline covers, with the same range check as the region export.
	 */
	@Override
	public void exportAllToCSV() {
		preSaveTidyUp();
		
		long[] range = timeline2dCanvas.getFullRecordRange();
		if (range[0]<0 || range[1] <=range[0]) return;
		
		exportRange(range);	
	}

	/**
	 * For callers outside the GUI: exports the full range with the given options and returns the
	 * status text from saveToCSV, for example "OK".
	 */
	@Override
	public String exportAllToCSV(CSVOptions cSVOptions, boolean runAsSync) {
		preSaveTidyUp();
		long[] range = timeline2dCanvas.getFullRecordRange();
		return exportRange(cSVOptions, range, runAsSync);
	}
	
	/**
	 * The grid window is prepared hidden before exporting, so this works without the window having
	 * been opened.
	 */
	@Override
	public void exportStatsGridToCSV() {
		hiddenStatsGridWindow();
		mainfxChart2dOptions.statsGridController.exportStatsGridToCSV("");
	}
	
	//***********************************************************************************************

	@Override
	public String getStatsGrid() 
	{
		String retVal = new String();
    	String delim = ",";
    	// The annotations are taken in sorted order. Each one opens a segment that ends just
    	// before the next; the last runs to the record before the dataset end.
    	SortedList<Annotation> myAnnotations = this.getAnnotations().getSortedAnnotationList(false);
    			
    	LinkedBlockingQueue<GroupedSourceDataBufferLists>  	readReplyQ			= new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
		// A separate view and reply queue are used, so these reads leave the charts alone. Each
		// read blocks this thread until its reply arrives.
		StreamSourceView						dataView 			= this.getStreamSource().createView(0);
		StreamSource 	streamSource		= Globals.chartWindowGardaNix.getStreamSource();
		DeviceChannels deviceChannels		= streamSource.getDeviceChannels();
		
		int numberOfAnnotations = myAnnotations.size();
		
		boolean includeHeaders = true;
		String multiAnnotationSameTimeTitle = "";
		for (int i = 0; i < numberOfAnnotations; i++)
		{
			ArrayList<String> currentAnnotaionStats = new ArrayList<String>();
			
			// Annotations at records 100, 100 and 500 with a dataset end of 1000 give a first
			// segment of length 0, whose text is held over, then segments 100 to 499 and 500 to
			// 999.
			long reqStartRecNumber = myAnnotations.get(i).getStartRecordNumber();
			long reqEndRecordNumber;
			long recLength;
			
			if (i < (numberOfAnnotations-1))
			{
				reqEndRecordNumber = myAnnotations.get(i+1).getStartRecordNumber() - 1;
				recLength = reqEndRecordNumber - reqStartRecNumber + 1;
			}
			else//we reached the last annotation, here get to the last point of the data (not to the end of the buffer)
			{
				reqEndRecordNumber = this.datasetEndRecNo.longValue() - 1;
				recLength = reqEndRecordNumber - reqStartRecNumber + 1;
			}
		
			// Annotations at the same record give an empty segment; their texts are collected and
			// put in front of the next segment's text.
			if (recLength <= 0)
			{	
				//annotations sharing the same time are collected into one title
				String annotationText = myAnnotations.get(i).getText().toString();//drop the enclosing quote characters
				annotationText = annotationText.substring(1, annotationText.length()-1);
				// Commas become spaces, so the text stays in one CSV column.
				annotationText = annotationText.replace(",", " ");
				multiAnnotationSameTimeTitle += annotationText + "    ";
			}
			else
			{
				// The whole segment is read as 1024 points, so its statistics cover every record
				// at whatever zoom that needs.
				int buffSize = 1024;
				// The whole range is asked for as 1024 points, so zoom is records per point:
				// 10240 records gives a zoom of 10.
				double zoom = (double) recLength / buffSize;
			
				BufferDataStats[] bufferDataStats = BufferDataStatsFactory.makeArrayBufferDataStatsFull(deviceChannels.size());
			
				ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoom, deviceChannels, reqStartRecNumber, -1, bufferDataStats, null);
				// The flag marks the read as one whose statistics are wanted.
				rrb.statsFlag = true;
			
				dataView.readData(rrb);
			
				StringProperty sourceChanged = new SimpleStringProperty();
			
				GroupedSourceDataBufferLists dataBufferList = null;
				try
				{
					// Blocks until the view replies.
					dataBufferList = readReplyQ.take();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			
				// A segment whose read fails is dropped, and any held-over text goes to the next
				// segment that succeeds.
				if (dataBufferList.errorCode == SourceDataBufferListErrorCode.Ok)
				{
					currentAnnotaionStats.addAll(getStatsForGivenTime(reqStartRecNumber, reqEndRecordNumber, dataBufferList, includeHeaders));
					
					String annotationText = myAnnotations.get(i).getText().toString();//drop the enclosing quote characters
					annotationText = annotationText.substring(1, annotationText.length()-1);
					annotationText = annotationText.replace(",", " ");
					annotationText = multiAnnotationSameTimeTitle + annotationText;
					multiAnnotationSameTimeTitle = "";
					
					// The first segment written carries the header rows: Text and NA head the name
					// and unit rows, and the annotation text leads its data row. Later segments
					// only add their text to their single row.
					if (includeHeaders)
					{
						currentAnnotaionStats.set(0, "Text" + delim + currentAnnotaionStats.get(0));
						currentAnnotaionStats.set(1, "NA" + delim + currentAnnotaionStats.get(1));
						currentAnnotaionStats.set(2, annotationText + delim + currentAnnotaionStats.get(2));
					}
					else
					{
						currentAnnotaionStats.set(0, annotationText + delim + currentAnnotaionStats.get(0));
					}
					
					// Only the first written segment gets headers.
					includeHeaders = false;
					
					for (String s : currentAnnotaionStats)
					{
						retVal += s;
					}
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Returns the statistics row for any read, with headers, using the first buffer's record range
	 * as its start and end.
	 */
	@Override
	public String getCustomStatsRange(GroupedSourceDataBufferLists dataBufferGroupList) 
	{
		SourceDataBuffer_double bufferList = dataBufferGroupList.get(0).bufferList.get(0);
		
		ArrayList<String> returnedStats = getStatsForGivenTime(bufferList.getStartRecNumber(),bufferList.getEndRecNumber(), dataBufferGroupList, true);
		
		String retVal = new String();
		
		for (String s : returnedStats)
		{
			retVal += s;
		}
		
		return retVal;
	}
	
	/**
	 * Builds comma-separated lines of column names, units and values. Each group adds start and
	 * end times, then Min, Max, Mean and RMS for each channel other than the status channel.
	 */
	private ArrayList<String> getStatsForGivenTime(long reqStartRecNumber, long reqEndRecordNumber, GroupedSourceDataBufferLists dataBufferGroupList, boolean inlcudeHeaders) 
	{
		String delim = ",";
		String lineTerminator = "\r\n";
		
		StringBuffer sb = new StringBuffer();
		StringBuffer headers = new StringBuffer();
		StringBuffer unitHeaders = new StringBuffer();
		
		// One group contributes one block of columns to each line.
		for (SourceDataBufferList dataBufferList : dataBufferGroupList.getGroupedList())
		{
			headers.append("Start" + delim + "End" + delim);
			unitHeaders.append("uS" + delim + "uS" + delim);
			
			// Times are record numbers multiplied by the first channel's microseconds per count:
			// record 1000 at 4 per count gives 4000.
			int channelIndex = 0;
			
			//add start and end time to stats
			sb.append((reqStartRecNumber*dataBufferList.bufferList.get(channelIndex).getTimePerCountuS()) + delim + (reqEndRecordNumber * dataBufferList.bufferList.get(channelIndex).getTimePerCountuS()) + delim);

			for ( ; channelIndex < dataBufferList.size(); channelIndex++)
			{
				SourceDataBuffer_double sdb = dataBufferList.bufferList.get(channelIndex);
				
				ChannelInfoRecord cir = sdb.getChanelDefinition();
				
				String name = cir.name;
				
				String group = cir.getGroup();
				
				ScalableUnits units = cir.getScalableUnits();
				String modifier = units.getInitialUnitsModifier();
				String unitBase = units.getUnitsBase();

				BufferDataStatsFull statsProp = (BufferDataStatsFull) sdb.bufferDataStats;
				 // A channel named status in group status is skipped, so it has no columns.
				 if(name.equalsIgnoreCase("status") && group.equalsIgnoreCase("status"))
				 {
					 //the status channel gets no stats columns
					 int statusFlag = 1;
				 }
				 else
				 {
					//a min still at Double.MAX_VALUE is shown as 0
					if (statsProp.min == Double.MAX_VALUE)
					{
						statsProp.min = 0.0;
					}
						 
					headers.append(group + " " + name + " " + "Min" + delim 
							 		+ group + " " + name + " " + "Max"+ delim 
							 		+ group + " " + name + " " + "Mean"+ delim 
							 		+ group + " " + name + " " + "RMS"+ delim);

					unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim);

					//add the given time stats to what we have already 
					//(the start and end time for this chunk are already added)
					sb.append(statsProp.min + delim + statsProp.getMeasuredDataMax() + delim + statsProp.getMean() + delim + statsProp.getRMS() + delim);
				 }
			}
		}
		
		// Each line ends with one delimiter too many, which is trimmed here.
		sb.setLength(sb.length() - delim.length());
		headers.setLength(headers.length() - delim.length());
		unitHeaders.setLength(unitHeaders.length() - delim.length());
		
		ArrayList<String> retVal = new ArrayList<String>();
		
		// With headers the list holds three lines: names, units and values; without them, only the
		// values.
		if (inlcudeHeaders)
			retVal.add(headers.toString() + lineTerminator);
		
		if (inlcudeHeaders)
			retVal.add(unitHeaders.toString() + lineTerminator);
		
		retVal.add(sb.toString() + lineTerminator);
		
		return retVal;
	}

	/**
	 * Prepares the grid window hidden, then exports it to the given file name.
	 */
	@Override
	public void exportStatsGridToCSV(String fileName) 
	{
    	hiddenStatsGridWindow();
    	mainfxChart2dOptions.statsGridController.exportStatsGridToCSV(fileName);
	}

	/**
	 * A new progress dialog replaces the field on every save; the completion listener closes it.
	 */
	private void showSaveStatus() 
	{   
    	showSaveStatusDialog = new SaveAsProgressDialog(Globals.primaryStage);
    	showSaveStatusDialog.show();
	}
	
	/**
	 * save the recording within the given range into a new archive
	 * @param sourceView
	 * @param range
	 */
	private void saveRange(StreamSourceView sourceView, long[] range)
	{   
		// Saves the range as a new recording. The target is a new folder named after the chosen
		// file without its extension; if it already exists the save stops with an error and
		// nothing is written.
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("QPS Recording","*.qps");
		fileChooser.getExtensionFilters().add(extFilter);

	      //Show save dialog
		File selectedFileNanme = fileChooser.showSaveDialog (Globals.primaryStage);
		
		if (selectedFileNanme!= null)
		{
			String dstRecordingName = selectedFileNanme.getName();
			if (!dstRecordingName.toLowerCase().endsWith(".qps"))
				dstRecordingName += ".qps";
			// The archive directory is the chosen name minus ".qps" in the same parent folder:
			// "run1.qps" gives "run1".
			File targetDir = new File(selectedFileNanme.getParent()+AppProperties.fileSeparator+dstRecordingName.substring(0, dstRecordingName.length() - "qps".length()-1));
			// An existing folder blocks the save, and a folder that cannot be created reports its
			// own error.
			if (targetDir.exists() == false)
			{
				boolean retVal = targetDir.mkdirs();
				if (retVal)
				{
					SaveDataStructList saveDataStructList = new SaveDataStructList();
					// One save entry with the same range and destination is queued for each
					// indexed file set of the source.
					int nFileSets = sourceView.roFileSource.fileSet.indexedFileSets.size();
					for (int i=0; i<nFileSets; i++)
					{
						SaveDataStruct sds = new SaveDataStruct(range[0], range[1], targetDir, dstRecordingName, getAnnotations());
						saveDataStructList.addSaveDataStruct(sds);
					}
					
					// initUIFeedback creates the progress timer that is started once the save has
					// begun.
					initUIFeedback(saveDataStructList);
					
					
					showSaveStatus();
					
					// The save runs through the chart's view; progress arrives through the
					// listeners and atomics wired above.
					sourceView.saveRangeAs(saveDataStructList);
					
					saveAsAnimationTimer.start();
				}
				else
				{
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Save Error");
					alert.setHeaderText("");
					alert.setContentText("Unable to Create Save Directory");
					alert.showAndWait();
				}
				
			}
			else
			{
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Save Error");
				alert.setHeaderText("");
				alert.setContentText("Archive by That Name Already Exists");
				alert.showAndWait();
			}
			
			
		}
	}
	
	/**
	 * The dialog collects the export options. If they report canceled, nothing is exported and
	 * "Canceled" is returned.
	 */
	private String exportRange(long[] range)
	{
		CSVOptions csvOptions = new CSVOptions();
		// The line count is inclusive: records 100 to 199 give 100 lines.
		csvOptions.dataSetLines = range[1]-range[0]+1;
		//Show save dialog
		@SuppressWarnings("unused")
		CSVSave csvSave = new CSVSave(Globals.primaryStage, csvOptions, true);
				
		if (csvOptions.canceled)
			return "Canceled";
		
		return exportRange(csvOptions, range,false);
	}
	
	/**
	 * Sets the line count from the range and runs the export, returning its status text.
	 */
	private String exportRange(CSVOptions csvOptions, long[] range, boolean runAsSync)
	{
		csvOptions.dataSetLines = range[1]-range[0]+1;
		String retVal = saveToCSV(csvOptions, range, runAsSync);
		return retVal;
	}
	
	/**
	 * Exports a record range to CSV through its own source view. It returns "OK", an error text,
	 * or a refusal while another export runs.
	 */
	private String saveToCSV(CSVOptions csvOptions, long[] range, boolean runAsSync)
	{   
		File selectedFileNanme = csvOptions.csvFile;
		boolean saveError = false;
		boolean clearOnComplete = false;
		
		// Only one export may run at a time; a second call while the flag is set returns a message
		// and leaves the flag alone.
		if (csvSaveInProgress.compareAndSet(false, true)==false)
		{
			return "Cannot Save while Another Save is in Progress";
		}
		
		try
		{
			if (selectedFileNanme!= null)
			{
				String dstRecordingName = selectedFileNanme.getName();
				
				String directoryName = "";
				// The folder is the file name without its last extension: "data.csv" gives "data",
				// while a name without a dot, or starting with one such as ".csv", is used whole.
				int extPos = dstRecordingName.lastIndexOf(".");
				if (extPos > 0)
					directoryName = dstRecordingName.substring(0, extPos);//this is only the name without any path and without the extension
				else
					directoryName = dstRecordingName;
				
				File targetDir = new File(selectedFileNanme.getParent() + AppProperties.fileSeparator + directoryName);
				
				// The struct carries the range, destination folder, channels and annotations, plus
				// the options' lines per file and single-file choice.
				saveDataStruct = new SaveDataStruct(range[0], range[1], targetDir, dstRecordingName, this.getDeviceChannelsRef(), getAnnotations());
				saveDataStruct.linesPerFile = csvOptions.linesPerFile;
				saveDataStruct.useOneFile = csvOptions.forceOneFile;
				
				initUIFeedback(saveDataStruct);
				// An asynchronous export clears the in-progress flag from this listener when it
				// completes.
				saveDataStruct.complete.addListener((obs, oldValue, newValue) -> { if (newValue) csvSaveInProgress.set(false); });
				
				// The dialog is shown on the JavaFX thread, since the export may be requested from
				// another thread.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						showSaveStatus();
					}
				});
				// The exporter reads through a separate view of the source, so the charts' views
				// are not touched.
				StreamSourceView sourceView = this.getStreamSource().createView(0);
				@SuppressWarnings("unused")
				DataCSVExporter dataCVSExporter = new DataCSVExporter(sourceView, saveDataStruct, csvOptions);
				
				// The timer exists only if initUIFeedback created it for this save.
				if (saveAsAnimationTimer != null)
				{
					saveAsAnimationTimer.start();
					clearOnComplete = !runAsSync;
					// A synchronous export waits in 50 ms steps until the completion task nulls
					// the timer on the JavaFX thread, so it must be called from another thread or
					// the wait cannot end.
					if (runAsSync == true)
					{
						//the timer is cleared once the save completes
						while(saveAsAnimationTimer != null)
							Thread.sleep(50);
						saveError = saveDataStruct.isTerminate();
					}
				}
			}
		}catch(Exception e)
		{
			saveError = true;
		}
		// The flag is cleared after any exception as well, because every exception is caught
		// above. A running asynchronous save clears it when it completes.
		if (saveError || !clearOnComplete)
			csvSaveInProgress.set(false);
		if (saveError)
		{
			return "Error During Save";
		}
		return "OK";
	}
	
	/**
	 * Feeds the progress dialog for a whole-recording save from the list's shared properties and
	 * counters.
	 */
	private void initUIFeedback(SaveDataStructList saveDataStructList)
	{
		StringProperty currentDestFileNameProperty = saveDataStructList.getCurrentDestFileNameProperty();
		BooleanProperty completeProperty = saveDataStructList.getCompleteProperty();
		saveDataStructList.getNumberOfFiles();
		
		initUIFeedback(
				currentDestFileNameProperty, 
				completeProperty, 
				saveDataStructList.fileCopyPercent,
				saveDataStructList.fileCount,
				saveDataStructList.numberOfFiles);
	}
	/**
	 * Feeds the progress dialog for one CSV export; the struct's atomics are linked first, so the
	 * linked counters report progress.
	 */
	@Deprecated
	private void initUIFeedback(SaveDataStruct saveDataStruct)
	{
		StringProperty currentDestFileNameProperty = saveDataStruct.currentDestFileName;
		BooleanProperty completeProperty = saveDataStruct.complete;
		saveDataStruct.getNumberOfFiles();
		
		//link the struct's atomics before handing them on
		saveDataStruct.linkAtomics();
		
		initUIFeedback(
				currentDestFileNameProperty, 
				completeProperty, 
				saveDataStruct.linkedFileCopyPercent,
				saveDataStruct.linkedFileCount,
				saveDataStruct.linkedNumberOfFiles);
	}
	
	/**
	 * Wires progress feedback. A new file name updates the dialog, completion closes the dialog
	 * and stops and drops the timer, and the timer copies the atomic counters into the dialog
	 * every frame.
	 */
	private void initUIFeedback(
		StringProperty currentDestFileNameProperty,
		BooleanProperty completeProperty,
		AtomicInteger fileCopyPercent,
		AtomicInteger fileCount,
		AtomicInteger numberOfFilesValue)
	{
		//***Set save file activity details
		currentDestFileNameProperty.addListener(new ChangeListener<String>() {
	
			@Override
			public void changed(ObservableValue<? extends String> observable,
					String oldName, String newName) {
				// The dialog update is posted to the JavaFX thread.
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() 
					{
						if (showSaveStatusDialog != null)
						{
							showSaveStatusDialog.updateLastFileName(newName);
						}
					}
				});
				
				// The thread that changed the file name then sleeps 200 ms inside this listener.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	
		// Only a change to true acts; the dialog and timer are torn down on the JavaFX thread.
		completeProperty.addListener(new ChangeListener<Boolean>() {
			
					@Override
					public void changed(
							ObservableValue<? extends Boolean> observable,
							Boolean oldValue, Boolean newValue) {
						if (newValue == true)
						{
							Platform.runLater(new Runnable() {
								
								@Override
								public void run() 
								{
									// Nulling the timer ends the wait of a synchronous CSV export.
									showSaveStatusDialog.close();
									showSaveStatusDialog = null;
									saveAsAnimationTimer.stop();
									saveAsAnimationTimer = null;
								}
							});
						}
					}
				});
		
			
		//**************
			
		//show the current copy percentage on the current file being saved	
		saveAsAnimationTimer = new AnimationTimer() {
			// Runs every frame while a save is in progress, copying the current file's percentage
			// and the file count into the dialog.
			public void handle(long now) 
			{
				if (showSaveStatusDialog != null)
				{
					showSaveStatusDialog.setCurrentFilePercentage(fileCopyPercent.get());
					showSaveStatusDialog.setFileProgress(fileCount.get(), numberOfFilesValue.get());
				}
			}};
	}
	
	/**
	 * Refreshes the disk-space display every two seconds for as long as the application runs.
	 */
	private void initDiskSpaceDisplay()
	{
		Timeline diskSpacePoll = new Timeline();
		 
		diskSpacePoll.setCycleCount(Animation.INDEFINITE);
		diskSpacePoll.setAutoReverse(false);
		 
		KeyFrame kf = new KeyFrame
		  (
		  Duration.millis(2000),
		          new EventHandler<ActionEvent>()
		          {
		              @Override
		              public void handle(ActionEvent ae)
		              {
		            	  displayFreeDiskSpace();
		              }
		          }
		  );
		diskSpacePoll.getKeyFrames().add(kf);
		diskSpacePoll.play();
	}
	
	/**
	 * Get free disk space information and display it.
	 * A running stream is stopped once the free space limit is reached.
	 */
	private void displayFreeDiskSpace()
	{
		// Shows the free and total space of the archive root partition and stops a running stream
		// when free space falls below the preference limit.
		AppProperties appProperties = AppProperties.getInstance();
		File f = new File(appProperties.getArchiveRoot());
		if (f.exists())
		{
		    /* Get free space of partition */
		    long freeBytes = f.getUsableSpace();
		    // The usable space is used, so space the process cannot write to is not counted.
		    DataSize freeSpace = new DataSize(freeBytes);
		    
		    DataSize totalDiskSize = new DataSize(f.getTotalSpace());
		    
		    String diskInfo;
		    // With a 10 GB minimum, 9 GB free reaches the limit and stops a running stream, 10.5
		    // GB gives the low-space warning, and 12 GB gives no warning.
		    boolean lowSpace =  freeBytes < AppProperties.getInstance().getMinimumFreeSpace();
		    
		    diskInfo = "Available Disk Space: " + freeSpace.valueStr + freeSpace.units + " of " + totalDiskSize.valueStr + totalDiskSize.units ;
		    if (lowSpace)
		    {
		    	diskInfo += " [Warning: Disk Space Limit Reached]";
		    }
		    else if (freeBytes < (AppProperties.getInstance().getMinimumFreeSpace()*1.1))
		    {
		    	diskInfo += " [Warning: Low Disk Space]";
		    }

		    lbFreeSpace1.setText(diskInfo);
		    // Only a running stream is stopped; the warning still shows when stopped.
		    if (lowSpace && isStreamRunning.get() == true)
		    	stopStream();
		    
		}
		else
		{
		   // A missing or unreachable archive root is reported instead of space figures.
		   lbFreeSpace1.setText("Directory [" + AppProperties.getInstance().getArchiveRoot() + "] is Not Accessable.");
		}
	}
	
	/**
	 * Drops the reference to the statistics view
	 */
	private void shutdownStatisticsWindowView() 
	{

		// Dropping the view stops initChannelViews linking channel labels to it.
		seriesStatisticsView = null;

	}

	/**
	 * Initializes the annotations navigation panel
	 */
	private void initAnnoNavigationTab()
	{
		// The navigation receives the annotations property itself rather than its current value.
		annotationsNavigation = new AnnotationsNavigation (hbTabAnnotations, annotations);
		annotationsNavigation.userSelectedRecordNumber.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				long clickRecNo = newValue.longValue();
				gotoRecNumber(clickRecNo);
				
			}
		});
	}

    
	/**
	 * Gathers the pattern tab's controls into one bundle, with one channel each for 12v and 5v,
	 * and hands it to PatternEdit with the chart pane.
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
		
		// PatternEdit gets the current source; linkSource passes it a new one later. Its display
		// is added after the chart canvas so it sits on top of the chart.
		patternEdit = new PatternEdit(innerChartWinChartPane, ptNodes, getStreamSource());
		patternEdit.setOpacitySlider(patternOpacitySlider);

		/*
		 * Now the pattern display graphic can be added.
		 */
		innerChartWinChartPane.getChildren().add(patternEdit.getPatternDisplay());

	}
	
	/**
	 * Puts the sample-time UI into hardware mode with fixed default values when a device is
	 * linked.
	 */
	private void setUnitStreamDefaults() {
		
        SampleTimeData sampleTimeData = new SampleTimeData(
        		   SampleTimeModes.HW
        		  ,PPMSampleTimes.Avg1ms
        		  ,"5"
        		  ,TimeUnits.MILLISECONDS);
		
        sampleTimeUI.setValues(sampleTimeData);

	}
	
	
	/**
	 * Captures the given node as an image in the format set in the preferences.
	 */
	private void takeSnapshot(Node snapNode, String fullArchivePath, boolean userFileName) {

		// The capture includes everything in the node at its current on-screen size.
		WritableImage image = snapNode.snapshot(new SnapshotParameters(), null);


		String imageFormatStr = AppProperties.getInstance().getImageFormatStr();
		
		// The timestamp runs from year to milliseconds, so snapshots taken in quick succession
		// still get distinct names.
		String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date());

		// set the filename
		File file = null;
		
		if (userFileName) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Snapshot as...");
			fileChooser.setInitialDirectory(new File(fullArchivePath));

			// set extension filters
			fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*." + imageFormatStr.toLowerCase()));

			// Cancelling the chooser leaves the file null, and nothing is written.
			file = fileChooser.showSaveDialog(null);
		}
		else {
			file = new File(fullArchivePath + 
					AppProperties.fileSeparator +
					"chartSnapShot" +
					timeStamp + 
					"." +
					imageFormatStr); 
		}
		if (file != null) {

			try {

				// PNG is written as captured. Any other format is first drawn onto an RGB image
				// with no alpha channel.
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
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Wires the bottom toolbar, both navigation controls, the annotation toggle, the axes mode,
	 * the start/stop command and its status display.
	 */
	private void initControls() {

		// The button only raises a flag; the next frame takes the snapshot after drawing.
		btnSnapshot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				wantSnapshot = true;
			}
		});
		btnSnapshot.setTooltip(new Tooltip("Save Snapshot"));

		// Both navigation controls are created here and used by the frame loop from the first
		// frame.
		mainNavigation = new ChartNavigationControls();
		timelineNavigation = new ChartNavigationControls();
		
		mainNavigation.setPanDisabled(true);
		// Pause changes on either chart are passed to setPlayPasueState with both paused states.
		mainNavigation.pausedProperty.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

				setPlayPasueState(newValue, timelineNavigation.isPaused());
			}
		});

		timelineNavigation.setPanDisabled(true);
		// The timeline starts at four times the main chart's zoom.
		timelineNavigation.setZoomLevel (mainNavigation.getZoomLevel() * 4);
		timelineNavigation.pausedProperty.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

				setPlayPasueState(mainNavigation.isPaused(), newValue);
			}
		});

		// The new zoom mode button restores the oldest undo entry, unpauses both charts, asks for
		// the latest data and resets the Y scale and bracket height. In live mode the main chart
		// is also sent back to the latest records.
		timelineNavigation.setNewZoomModeOnActionCallback(new Callback<Void, Void>() {

			@Override
			public Void call(Void arg0) {
				
				timelineNavigation.setZoomLevel(-1);
				timelineNavigation.setPaused(false);
				
				// With three entries the first two taken are discarded and the third, the full
				// reset recorded first, is applied.
				if (zoomUndoList.size() > 0){

					while (zoomUndoList.size() > 1){

						zoomUndoList.take(); // take (&discard) all but first on list
					}
					// The entry is applied before the list is cleared and navigation is unpaused.
					ZoomUndoEntry zue = zoomUndoList.take();
					ChartWindowController.this.resetZoomArea(zue);
					zoomUndoList.clear();
				}

				mainNavigation.setPaused(false);

				// forceLatestData asks the main navigation for the latest data before the commands
				// below are queued.
				mainNavigation.forceLatestData();

				timeline2dCanvas.highlightArea_maximiseYHeight();
				mainChart2dCanvas.releaseAxesScale();
				mainChart2dCanvas.setAxisUseRawValues(false);
				
				// The live-mode command goes on the main list; processDataCommand turns it into a
				// start record of -1.
				if (timelineNavigation.isNewZoomModeLive()){
					mainDataCommandsList.addCommand(EnumNavigationCommands.ForceDataWindowLiveMode);
				}
				
				timelineDataCommandsList.addCommand(EnumNavigationCommands.NavigationWindowUpdate);

				return null;
			}
		});
		// A timeline scroll queues a data scroll for the timeline read and suspends bracketing on
		// the main list. When the timeline reply comes back, processDataCommand turns the
		// highlight's range into the main range.
		timelineNavigation.setScrollBarOnChangeCallback(new Callback<Void, Void>() {
			@Override
			public Void call(Void ignored) {
				timelineDataCommandsList.addCommand(EnumNavigationCommands.NavigationDataScroll);
				mainDataCommandsList.addCommand(EnumNavigationCommands.SuspendNavigationWindowUpdate);
				return null;
			}
		});
		
		// The annotation toggle enables or disables annotations on both charts together.
		tbtnAnnotate.selectedProperty().addListener(new ChangeListener<Boolean>() {
 
		    @Override
		    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		    	mainChart2dCanvas.enableAnnotations(newValue.booleanValue());
		    	timeline2dCanvas.enableAnnotations(newValue.booleanValue());
		    }
		});
		tbtnAnnotate.setTooltip(new Tooltip("Toggle Annotation Mode"));

		// Index 0 is Max and holds axis maxima on both charts; index 1 is Auto and does not.
		cbAxesMode.getItems().add("Max");
		cbAxesMode.getItems().add("Auto");
		cbAxesMode.getSelectionModel().select(0);
		// After any change a refresh is forced, so data is read again and mapped onto the new
		// scale.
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
		        	 // re-read so the data is mapped onto the new scale
		        	 chartWindowGardaNix.setRefreshNeeded();
		         });  
		
		btnStreamStartStop.setTooltip(new Tooltip(""));
		// The start/stop button and its state live in chartWindowGardaNix, which also drives them
		// from the command interface.
		chartWindowGardaNix.getBtnStartStop().setButtonAndProperties(btnStreamStartStop);
		
		ImageView stopImage = new ImageView(new Image(getClass().getResourceAsStream("icons/ic_stop_black_18dp.png")));
		stopImage.setPreserveRatio(true);
		stopImage.setFitHeight(20);
		stopImage.setId("StopStream");
		// State 1 shows the stop image.
		chartWindowGardaNix.getBtnStartStop().setImageForState(1, stopImage);
		
		// Starts in state 0, stopped.
		chartWindowGardaNix.getBtnStartStop().setState(0);
		
		// The start/stop action is a command object: the GUI button fires it, and the command
		// interface uses the same object.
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
				
				// State 0 means stopped, so the command starts a stream; any other state stops it.
				if (chartWindowGardaNix.getBtnStartStop().getState() == 0){
						setIsPaused(false);
						// A recording path and name from the command interface replace the archive
						// root and recording name only when both are given.
						if (!chartWindowGardaNix.getRecordingPath().isEmpty()
								&& !chartWindowGardaNix.getRecordingName().isEmpty()) {
							AppProperties.getInstance().setArchiveRoot(chartWindowGardaNix.getRecordingPath());
							recordingName = chartWindowGardaNix.getRecordingName();
						}
						// Marks the stream as user-started, which the poll thread turns into a
						// persistent stream.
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

		// Status states: 0 Stopped, 1 Starting, 2 Recording, 3 Stopping, each with its own caption
		// and style.
		chartWindowGardaNix.getTfStreamingStatus().setCaptionForState(0, "Stopped");
        chartWindowGardaNix.getTfStreamingStatus().setStyleForState(0, "-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		
		chartWindowGardaNix.getTfStreamingStatus().setCaptionForState(1, "Starting");
        chartWindowGardaNix.getTfStreamingStatus().setStyleForState(1, "-fx-control-inner-background: #db3030; -fx-text-fill: white;");
        
		chartWindowGardaNix.getTfStreamingStatus().setCaptionForState(2, "Recording");
        chartWindowGardaNix.getTfStreamingStatus().setStyleForState(2, "-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");
        
		chartWindowGardaNix.getTfStreamingStatus().setCaptionForState(3, "Stopping");
        chartWindowGardaNix.getTfStreamingStatus().setStyleForState(3, "-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");

		// The status box takes its captions and styles from this state table.
		chartWindowGardaNix.getTfStreamingStatus().setTextField(tfStreamingStatus);
		
		tfStreamingStatus.setStyle("-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		tfStreamingStatus.setText("Stopped");

		
		// Button state 0 shows Stopped. Any other state shows Starting unless the status is
		// already Recording, which the RUNNING stream event sets.
		chartWindowGardaNix.getBtnStartStop().getStateProperty().addListener(new ChangeListener<Number>() {
		    @Override 
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		        if (newValue.intValue() == 0) {
		        	chartWindowGardaNix.getTfStreamingStatus().setState(0);
		        }
		        else {
		        		if (chartWindowGardaNix.getTfStreamingStatus().getState() != 2)
		        			chartWindowGardaNix.getTfStreamingStatus().setState(1);
		        }
		    }
		});

		// Puts the button in state 0 with the start tooltip.
		setStartStopToStoppedState();
		
		// A GUI click fires the same command as the command interface.
		chartWindowGardaNix.getBtnStartStop().setGUIOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				chartWindowGardaNix.getBtnStartStop().fireCmdAction();
			}
		});

		// Save As saves every record the timeline covers.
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
		// or "plugged" (any case) means On. Anything else, including an empty string, means Off.
		if (deviceResponse == null || 
			deviceResponse.toLowerCase().startsWith("disabled")){
			outputStateChanged(OutputState.outputDisabled);
		}
		else{
			if (deviceResponse.toLowerCase().equals("on") || deviceResponse.equalsIgnoreCase("plugged"))
				outputStateChanged(OutputState.outputOn);
			else
				outputStateChanged(OutputState.outputOff);
		}
		
	}
	
	
	/**
	 * Updates the output status box and the button tooltip. The tooltip text doubles as the state,
	 * because onOutputOnOffClicked reads it to choose between powering up and down.
	 */
	private void outputStateChanged(OutputState enabled) {
		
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
	 * Called with true when the stream waits for its header and with false when it stops.
	 */
	private void setNonStreamableControlsDisabled(boolean disabled) {
		
		sampleTimeUI.setDisable(disabled);
		cbRecordTriggerSelector.setDisable(true); // always disabled, whatever the argument
		setRecordChannelsDisabled(disabled);
		
	}

	
	private void setRecordChannelsDisabled(boolean disabled) {

	}
		
	

	/**
	 * Sets both charts' navigation to the same paused state.
	 */
	private void setIsPaused(boolean paused) {

		mainNavigation.setPaused(paused);
		timelineNavigation.setPaused(paused);
	}


	/**
	 * Applies queued navigation commands in list order, once: the views hand the same list back
	 * on every frame until their next read. A null or empty list does nothing.
	 */
	private void processDataCommand(NavigationCommandsList dataCommandsList){
		
		if (dataCommandsList == null || dataCommandsList.isEmpty())
			return;
		
		for (EnumNavigationCommands edc : dataCommandsList.getList()) {
			switch (edc) {
				// Suspend stops the next re-bracketing of the highlight; a window update asks for
				// one.
				case SuspendNavigationWindowUpdate:{
					updateTimelineHighlight = false;
					break;
				}
				// Queued by a timeline resize or the new zoom mode, so the highlight is
				// re-bracketed once the reply is shown.
				case NavigationWindowUpdate:{
					updateTimelineHighlight = true;
					break;
				}
				// Queued by a timeline scroll bar change and handled when the timeline reply comes
				// back.
				case NavigationDataScroll:{
	
					
					// The timeline highlight gives [first, last] record numbers, which become the
					// main chart's record range: the highlight stays where it is, for this data and,
					// through the suspend queued on the main list, for the main chart's next data.
					long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0],recNoRange[1]);
					mainDataCommandsList.addCommand(EnumNavigationCommands.SuspendNavigationWindowUpdate);
					updateTimelineHighlight = false;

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
		// The handled commands are cleared, so a reply seen on later frames does not apply them
		// again.
		dataCommandsList.getList().clear();
	}

    /**
     * Reader thread for main chart replies. It blocks on the queue; for a reply with data it
     * stores it in the view, maps it for drawing and marks the view ready.
     */
    private void createMainChartDataReadTask() {
    	mainChartDataReadTask = new Thread(new Runnable() {
        	@Override
        	public void run() {

        		boolean terminateThread = false;
        		while (! terminateThread) {
        			try { 
        				// Blocks until a read reply, or the group queued by shutdown, arrives.
        				GroupedSourceDataBufferLists groupedDataBufferList = mainChartDataQ.take();
        				if (groupedDataBufferList.get(0).bufferList.size() == 0) {
        					// An empty reply with NoDataForRange frees the view so a new read can
        					// start, DummyData marks it ready, and any other error code ends the
        					// thread.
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
	        				// The data is stored and mapped before the view is marked ready, so
	        				// the frame loop never draws a half-updated view.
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
	 * Timeline counterpart of the main reader. It also treats a missing first group as empty and
	 * records the dataset bounds.
	 */
	private void createTimelineDataReadTask() {
		timelineDataReadTask = new Thread(new Runnable() {
        	@Override
        	public void run() {
        		boolean terminateThread = false;
        		while (! terminateThread) {
        			try { 
        				GroupedSourceDataBufferLists groupedDataBufferList = timelineDataQ.take();	
        				// A null first group is handled like an empty one.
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
        					// The dataset bounds are set on this thread before the view is
        					// updated; the statistics grid reads them.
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

	/**
	 * Poll thread for a live device. Every 15 ms it serves a pending start, otherwise a pending
	 * stop, otherwise one step of device polling. It skips rounds while there is no source and
	 * ends when terminatePoll is set.
	 */
	private void createDataPoll() {
		dataPollThread = new Thread(new Runnable() {
			public void run() {
				pollRunning = true;
				while (! terminatePoll) {
					try {
						// The sleep comes first, so even a round skipped for lack of a source
						// waits 15 ms.
						Thread.sleep(15); if (getStreamSource() == null) continue;
						// A start request is served before a stop request and before polling.
						if (pollDoStartStream) {
							pollDoStartStream = false;
							isPollEnabled = false;
							// Stale stream data and the old views are cleared before the new
							// stream is initiated.
							getStreamSource().clearStreamData();		// clean-up any stale stream data.
							closeViews();
							// A stream started by the user is persistent; any other start, such as
							// an automatic one, is a preview.
							StreamRecordModes streamMode = (userRecording ? StreamRecordModes.PERSISTENTSTREAM : StreamRecordModes.PREVIEWSTREAM);
							// initiateStream gets the archive root, the recording name, the
							// channel set and the record channel options. If it fails, the
							// start/stop and Save As controls are re-enabled.
							if (! getStreamSource().initiateStream(AppProperties.getInstance().getArchiveRoot(), recordingName, getDeviceChannelsRef(), streamMode, pPMChannelRecordControls.getHDPPMRecordChannelOptions())) {
								resetStreamUI();
							}
						} else {
							if (pollDoStopStream) {
								pollDoStopStream = false;
								getStreamSource().cmdStopStream();																// Stop Acquisition command
							} else {
								// Polling runs only while enabled, which excludes the time between
								// a start request and the STOPPED event.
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
	 * Runs on the poll thread before a new stream. The annotations are saved and cleared, then
	 * each chart's view is shut down and cleared.
	 */
	protected void closeViews() {
		saveAnnotations(); clearAnnotations();
		// The flag makes the frame loop skip reads while the views close; finally resets it even
		// if a shutdown fails.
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
	 * Stops the frame loop and waits for the poll thread; the caller blocks until the poll loop
	 * sees terminatePoll.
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
     * Adds an archive path under the list's lock.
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
     * Lets any window check whether an archive path is being recorded now; the search runs under
     * the list's lock.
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

    
	/**
	 * Hooks the live source's state text and state changes into this window.
	 */
	private void attachStreamSourceEvents(StreamSource liveSource) {
		liveSource.getStreamStateStrProperty().addListener(new ChangeListener<String>() {
			@Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Only stored here; the frame loop copies it into the label.
				streamStateStr = newValue;
			}
		});

		liveSource.getStreamStateProperty().addListener(new ChangeListener<StreamStates>() {
			@Override
            public void changed(ObservableValue<? extends StreamStates> arg0, StreamStates oldValue, StreamStates newValue) {
				switch (newValue) {
				// While waiting for the header the controls switch to running and settings that
				// cannot change during a stream are disabled.
				case WAITHEADER:
					setStreamControlsToRunningState();
					setNonStreamableControlsDisabled(true);
					break;
				// On HEADERREAD the views are recreated and the channel set is replaced by the
				// source's. The channel labels are then linked on the JavaFX thread, the archive
				// path is registered as running, and headerIsValid is set.
				case HEADERREAD:
					createViews();
					setDeviceChannelsRef(null);				//	Clear any previous ChannelRecords from the ChartChannels list.
					setDeviceChannelsRef(getStreamSource().getDeviceChannels());
					Platform.runLater(() -> initChannelViews(getDeviceChannelsRef()));
					// The path is kept, so STOPPED can remove the same entry later.
					streamFilePath = liveSource.getRwFileSource().fullArchivePath;
					addToRunningList(streamFilePath);
					// From here the live refresh paths may create views.
					headerIsValid = true;
					break;				
				// Recording status is shown, the running flag is set, and a new annotation store
				// is created on the JavaFX thread.
				case RUNNING:
					chartWindowGardaNix.getTfStreamingStatus().setState(2);
					isStreamRunning.set(true);
					Platform.runLater(() -> createAnnotations());
					break;
				// STOPPED restores the controls, unregisters the path, saves the annotations and
				// re-enables polling.
				case STOPPED:
					isStreamRunning.set(false);
					chartWindowGardaNix.getTfStreamingStatus().setState(0);
					setStreamControlsToStoppedState();
					setNonStreamableControlsDisabled(false);
					removeFromRunningList(streamFilePath);
					saveAnnotations();
					// Polling resumes only after the stream has fully stopped.
					isPollEnabled = true;
					break;
				default:
					break;				
				}
			}
		});
	}	

	/**
	 * Shuts down any existing views first, so each chart holds only one view on the new stream.
	 */
	private void createViews() {
		if (mainChart2dCanvas.mainView != null) mainChart2dCanvas.mainView.shutdown();
		if (timeline2dCanvas.mainView != null) timeline2dCanvas.mainView.shutdown();

		mainChart2dCanvas.mainView = getStreamSource().createView(0);
		timeline2dCanvas.mainView = getStreamSource().createView(0);		
	}
	
	/**
	 * Links channel labels only when a statistics view exists. Channels are matched by group
	 * (voltage, current or power) and name (5v or 12v), ignoring case, and others are skipped.
	 */
	protected void initChannelViews(DeviceChannels deviceChannelsRef) {
		if (seriesStatisticsView == null) return;
		// A copy of the channel list is iterated.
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
	/**
	 * Each helper links the 5v or 12v channel of its group to the matching statistics labels.
	 */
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
	
	/**
	 * Entry point for a tree selection. A device entry opens a live connection and a file entry
	 * opens an archive; the set-up itself runs on the JavaFX thread.
	 */
	public void linkSource(TreeFileEntry tfe, TreeDeviceEntry tde, ArrayList<DeviceChannelStringId> saveDisabledList){

    	this.treeFileEntry    = tfe;
    	this.treeDeviceEntry  = tde;
    	// Kept, so setDeviceChannelsRef applies these disabled channels to the next channel set.
    	channelDisableList     = saveDisabledList;
    	
    	// The live set-up is posted to the JavaFX thread.
    	if (this.treeDeviceEntry != null) {
    		Platform.runLater(new Runnable() {
				@Override
                public void run() {
					isLiveConnection.set(true);		
					StreamSource liveSource = new StreamSource(getDeviceChannelsRef(), treeDeviceEntry.qisIO.connectionBlock, treeDeviceEntry.device, StreamRecordModes.PERSISTENTSTREAM);
					// An invalid connection is reported in an alert, and the rest of the set-up
					// still runs.
					if (! liveSource.isValid()) {
						Alert alert = new Alert(Alert.AlertType.ERROR);
		    			alert.setTitle("");				
		    			alert.setHeaderText("Error: Could Not Connect to " + treeDeviceEntry.device);
		    			alert.setContentText("");
		    			alert.showAndWait();										
					}
					// Setting the source unblocks initGUI on a later frame.
					setStreamSource(liveSource);
					attachStreamSourceEvents(getStreamSource());					
					configureUI(treeDeviceEntry, liveSource.getDeviceDetails());
    				// The poll thread is started only for live connections.
    				createDataPoll();		
    				if (patternEdit != null) patternEdit.setStreamSource(getStreamSource());
					setUnitStreamDefaults();
					initTabGUIs();			
					// With auto-start on, the stream starts as the last step of the set-up.
					if (autoStartStream) startStream();
                }
    		});
    	}
    	
    	// The archive path is taken for a file entry.
    	if (treeFileEntry != null) {
    		// Set at once, before the deferred set-up, so the frame loop treats the window as an
    		// archive from the next frame.
    		isLiveConnection.set(false);
    		Platform.runLater(new Runnable() {
				@Override
                public void run() {
					try {
						// An entry with an archive list entry opens by device and file, otherwise
						// by archive name. Both are given preLoadedDeviceChannels, which initGUI
						// later moves into the chart channel set.
						if (treeFileEntry.archiveListEntry != null) {
							setStreamSource(new StreamSource(preLoadedDeviceChannels, treeFileEntry.getDevice(), treeFileEntry.getFile()));
						} else
						{
							setStreamSource(new StreamSource(preLoadedDeviceChannels, treeFileEntry.getArchiveName()));
						}
						configureUI(treeFileEntry);
						
						// The sample time text comes from the archive header's sample period in
						// microseconds.
						sampleTimeUI.setTextBy_uS(getStreamSource().streamHeader.getSamplePeriod());
						
						setDeviceChannelsRef(null);					//	Clear any previous ChannelRecords from the ChartChannels list.
						initTabGUIs();
						setDeviceChannelsRef(getStreamSource().getDeviceChannels());
						// The statistics labels are linked to the preloaded channels.
						initChannelViews(preLoadedDeviceChannels);
						
						// Annotations load last, once the source and channels are in place.
						loadAnnotations();
					} catch (IOException e) {
						// A failing archive gives an error naming it by device and file or by
						// archive name.
						Alert alert = new Alert(Alert.AlertType.ERROR);
		    			alert.setTitle("Error!");				
		    			alert.setHeaderText("Invalid or Corrupted Archive");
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
	
    /**
     * 
     * this method is called by linkSource on the JFX application thread.
     */
	
	public void initTabGUIs() {
		// Tab controls are built for both kinds of source; only a live connection rebuilds the
		// right-hand detail view here.
		initTabGUI();		
		if (isLiveConnection().get())  { 	
			initRHSTabGUI();
		}
	}

	/**
	 * Requests a stream start from the poll thread; it does nothing while a stream is running.
	 */
	protected void startStream() {
		if (! isStreamRunning.get()) {
			if (getDeviceChannelsRef() != null) {
				// The disabled channels are saved before the cached channel data is cleared, so
				// setDeviceChannelsRef can apply them to the stream's new channel set.
				channelDisableList  = getDeviceChannelsRef().getDisabledChannels();
				getDeviceChannelsRef().clear();	// remove any cached channel data.
			}
			
			// The button stays disabled until the stream reaches its waiting-for-header state, or
			// until a failed start re-enables it.
			chartWindowGardaNix.getBtnStartStop().setDisable(true);
			// The grid is cleared before the new stream's data arrives.
			clearStatsGridWindow();
			// The device gets the UI's sample time before the stream starts.
			syncDeviceSampleTime(sampleTimeUI.getSampleTimeData());
			// The poll thread picks up the flag within one round.
			pollDoStartStream = true;
			// The device's tree entry shows a busy icon while streaming; stopStream removes it
			// once a stop is accepted.
			treeDeviceEntry.setIcon(treeViewIcon());
			enableControl(btnSaveAs);
		}
	}

	/**
	 * Asks the device to stop a running stream. The controls change only if the stop command is
	 * accepted, and the STOPPED event later restores them.
	 */
	protected void stopStream() {
		if (isStreamRunning.get()) {
			// A rejected stop leaves the controls and state unchanged.
			if (getStreamSource().cmdStopStream()){
				chartWindowGardaNix.getBtnStartStop().setDisable(true);
				chartWindowGardaNix.getTfStreamingStatus().setState(3);
				streamStateStr = "Stop Requested";
				treeDeviceEntry.setIcon(null);
			}
		}		
	}
	
	/**
	 * Re-enables start/stop and Save As after a failed start and clears Save As's inline style.
	 */
	protected void resetStreamUI() {
		chartWindowGardaNix.getBtnStartStop().setDisable(false);
		btnSaveAs.setDisable(false);
		btnSaveAs.setStyle(null);
	}

	/**
	 * Builds the busy indicator with a P overlay for the tree entry; the overlay is the window's
	 * single txtOverlay label.
	 */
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
		// The overlay label sits at the top left of the indicator, in front of it.
		txtOverlay.setText("P");
		txtOverlay.setCenterShape(true);
		txtOverlay.setAlignment(Pos.CENTER);
		txtOverlay.setPadding(new Insets(1, 5, 5, 5));
		stack.getChildren().add(txtOverlay);
		StackPane.setAlignment(txtOverlay, Pos.TOP_LEFT);
		txtOverlay.toFront();
		return stack;
	}
	
	/**
	 * Posted to the JavaFX thread because stream events may arrive on another thread. It unpauses
	 * both charts as live views with fixed start zooms, resets the cursors and disables Save As.
	 */
	private void setStreamControlsToRunningState()
		{
		Platform.runLater(new Runnable()
			{
			@Override
			public void run()
				{
				setStartStopToRunningState();
				
				chartWindowGardaNix.getBtnStartStop().setDisable(false);
								
				mainNavigation.setLiveSource(true);
				mainNavigation.setRunTimeControlsDisabled(false);
				mainNavigation.setPaused(false);
				mainNavigation.setPanDisabled(true);
				// The main chart starts at zoom 1.0 and the timeline at -1.0.
				mainNavigation.setZoomLevel(1.0);
				
				timelineNavigation.setLiveSource(true);
				timelineNavigation.setRunTimeControlsDisabled(false);
				timelineNavigation.setPaused(false);
				timelineNavigation.setPanDisabled(true);
				timelineNavigation.setZoomLevel(-1.0);
				
				// Both cursors are parked at record 0 and position 0 for the new stream.
				resetCursors();
				
				mainNavigation.setLiveSource(true);
				timelineNavigation.setLiveSource(true);
				// Saving is blocked while recording.
				btnSaveAs.setDisable(true);

				Globals.mnuStatsGridWin.disableProperty().set(false);
				}
			});
		}	
	
	/**
	 * Sets both timeline cursors to record 0 and all four cursor positions to 0; the bidirectional
	 * bindings carry the records to the main chart.
	 */
	public void resetCursors()
		{
		//Handle cursors
		timeline2dCanvas.xCursors.get(0).setCalculatedRecNumber(0L);
		timeline2dCanvas.xCursors.get(1).setCalculatedRecNumber(0L);
		timeline2dCanvas.xCursors.get(0).setPosition(0.0);
		timeline2dCanvas.xCursors.get(1).setPosition(0.0);
		mainChart2dCanvas.xCursors.get(0).setPosition(0.0);
		mainChart2dCanvas.xCursors.get(1).setPosition(0.0);
		}
	
	/**
	 * Posted to the JavaFX thread. It pauses both charts as archive views, enables panning and
	 * Save As, then decides whether the recording is kept.
	 */
	private void setStreamControlsToStoppedState()
		{
		Platform.runLater(new Runnable()
			{
			@Override
			public void run()
				{				
				chartWindowGardaNix.getBtnStartStop().setDisable(false);
				
				setStartStopToStoppedState();
				
				//Set the others
				mainNavigation.setLiveSource(false);
				mainNavigation.setRunTimeControlsDisabled(true);
				mainNavigation.setPaused(true);
				mainNavigation.setPanDisabled(false);
				
				timelineNavigation.setLiveSource(false);
				timelineNavigation.setRunTimeControlsDisabled(true);
				timelineNavigation.setPaused(true);
				timelineNavigation.setPanDisabled(false);
				
				
				btnSaveAs.setDisable(false);
				
				// A stream started from outside keeps its files, and the flag is reset. For a
				// stream started here the end-of-recording preference decides: PROMPT asks, DELETE
				// makes it a preview, and PRESERVE keeps it.
				if (chartWindowGardaNix.isExternalStreamStart())
					{
					getStreamSource().setDeleteOnClose(false);//Do not change at all internal mode
					chartWindowGardaNix.setExternalStreamStart(false);//Reset
					}
				else
					{
					//This will only be entered when internally started and stopped
					if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.PROMPT)
						{
						StreamStopDialogData streamStopDialogData = new StreamStopDialogData();
						streamStopDialogData.streamState = getStreamSource().getStreamStateStrProperty();
						streamStopDialogData.recordingLocation = getStreamSource().getRwFileSource().fullArchivePath;						
						// The dialog starts with delete selected; its choice picks preview or
						// persistent.
						streamStopDialogData.deleteOnClose = 		true;//Always default to true

						StreamStopDialog streamStopDialog = new StreamStopDialog(Globals.primaryStage, streamStopDialogData);
						if (streamStopDialogData.deleteOnClose)
							{
							//Preview
							getStreamSource().setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
							}
						else
							{
							//Keep
							getStreamSource().setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
							}
						}
					else
						{
						if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.DELETE)
							getStreamSource().setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);				
						if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.PRESERVE)
							getStreamSource().setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);								
						}

					// The source deletes its files on close exactly when the mode is preview.
					getStreamSource().setDeleteOnClose((getStreamSource().getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM));	
					}
				}
			});
		}	

	/**
	 * State 1 is running; the tooltip offers stopping.
	 */
	private void setStartStopToRunningState()
		{
		chartWindowGardaNix.getBtnStartStop().setState(1);//On
		
		btnStreamStartStop.getTooltip().setText("Stop Streaming");
		}	
	
	/**
	 * State 0 is stopped; the tooltip offers starting.
	 */
	private void setStartStopToStoppedState()
		{
		chartWindowGardaNix.getBtnStartStop().setState(0);//Off
		
		
		btnStreamStartStop.getTooltip().setText("Start Streaming");
		}	
	

	
	/**
	 * Sets up a live window: the title shows the device's Fixture value when it has one, then the
	 * streaming, navigation, output and device-dependent controls.
	 */
	private void configureUI(TreeDeviceEntry treeDeviceEntry, DeviceDetails deviceDetails)
		{
		ToggleGroup tgAveragingGroup = new ToggleGroup();

		// An empty Fixture value leaves the plain title.
		String fixtureString = deviceDetails.getIDNValue("Fixture");
		if (fixtureString.isEmpty())
			Globals.primaryStage.setTitle(Globals.windowTitleBase);
		else
			Globals.primaryStage.setTitle(Globals.windowTitleBase + " (" + fixtureString + ")");
		
		isStreamRunning.addListener(new ChangeListener<Boolean>()
			{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
				{
				}
			});

		// Live windows start unpaused.
		setIsPaused(false);
		
		enableControl(this.hboxStreamingControls);
		enableControl(this.btnSaveAs);
		
		// Save As is shown but disabled until a recording exists.
		this.btnSaveAs.setDisable(true);
		
		this.hboxAveraging.setDisable(false);
		//Timeline handles its own management

		this.mainNavigation.setLiveSource(true);
		this.mainNavigation.setRunTimeControlsDisabled(false);
		
		this.timelineNavigation.setLiveSource(true);
		this.timelineNavigation.setRunTimeControlsDisabled(false);
		
		// The timeline starts at the live zoom from the preferences.
		this.timelineNavigation.setZoomLevel(AppProperties.getInstance().getTimelineLiveStartZoom());
		
		// True builds the spinners and starts the background read of the device's output settings.
		configureOutputControls(true);

		Globals.mnuStatsGridWin.disableProperty().set(false);
		
		// Capabilities are applied last, once the toolbar holds its standard items.
		setDeviceDependentUI(deviceDetails);
		}	
	
	/**
	 * Applies the device's capabilities now and again whenever they change. A voltage source or
	 * configurable device shows the custom device area, and a voltage switch shows the output
	 * controls.
	 */
	private void setDeviceDependentUI(DeviceDetails deviceDetails)
		{
		//Do initial check
		configureVoltageConfigurableUI(deviceDetails.isVoltageConfigurable());
		configureVoltageSwitchPropertyUI(deviceDetails.isVoltageSwitch());
		configureVoltageSourceUI(deviceDetails.isVoltageSource());

		// The statistics window menu appears only for devices that have one.
		Globals.mnuStatsWin.setVisible(deviceDetails.getHasSimpleStatsWindow());
		
		deviceDetails.getIsVoltageConfigurableProperty().addListener(new ChangeListener<Boolean>()
			{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
				{
				configureVoltageConfigurableUI(newValue);
				}
			});
		
		deviceDetails.getIsVoltageSwitchProperty().addListener(new ChangeListener<Boolean>()
			{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
				{
				configureVoltageSwitchPropertyUI(newValue);
				}
			});

		deviceDetails.getIsVoltageSourceProperty().addListener(new ChangeListener<Boolean>()
			{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
				{
				configureVoltageSourceUI(newValue);
				}
			});
		}
	
	/**
	 * Both this and configureVoltageConfigurableUI manage the same area, so whichever runs last
	 * decides whether it shows. The contains check keeps it from being added twice.
	 */
	protected void configureVoltageSourceUI(boolean value)
		{
		if (value)
			{
			if (this.toolBarBottomControls.getItems().contains(this.fxCustomDeviceArea) == false)
				this.toolBarBottomControls.getItems().add(this.fxCustomDeviceArea);
			}
		else
			{
			this.toolBarBottomControls.getItems().remove(this.fxCustomDeviceArea);
			}
		}	
	
	/**
	 * Same toolbar handling as configureVoltageSourceUI for the same area.
	 */
	protected void configureVoltageConfigurableUI(boolean value)
		{
		if (value)
			{
			if (this.toolBarBottomControls.getItems().contains(this.fxCustomDeviceArea) == false)
				this.toolBarBottomControls.getItems().add(this.fxCustomDeviceArea);
			}
		else
			{
			this.toolBarBottomControls.getItems().remove(this.fxCustomDeviceArea);
			}
		}	
	
	
	/**
	 * Shows or hides the output on/off controls; the contains check keeps them from being added
	 * twice.
	 */
	protected void configureVoltageSwitchPropertyUI(boolean value)
		{
		if (value)
			{
			if (this.toolBarBottomControls.getItems().contains(this.hboxOutputControls) == false)
				this.toolBarBottomControls.getItems().add(this.hboxOutputControls);
			}
		else
			{
			this.toolBarBottomControls.getItems().remove(this.hboxOutputControls);
			}
		}	
	
	
	
	
	/**
	 * Sets up an archive window: paused, streaming controls, Save As and output controls hidden,
	 * averaging disabled, panning allowed, and the archive start zoom.
	 */
	private void configureUI(TreeFileEntry treeFileEntry)
		{
		this.setIsPaused(true);

		// disableControl also hides a neighbouring separator, so the toolbar keeps no stray gaps.
		this.disableControl(this.hboxStreamingControls);
		this.disableControl(this.btnSaveAs);
		this.hboxAveraging.setDisable(true);

		
		this.mainNavigation.setRunTimeControlsDisabled(true);
		this.mainNavigation.setLiveSource(false);
		this.mainNavigation.setPanDisabled(false);
		
		this.timelineNavigation.setRunTimeControlsDisabled(true);
		this.timelineNavigation.setLiveSource(false);
		this.timelineNavigation.setPanDisabled(false);

		// The timeline starts at the archive zoom from the preferences.
		this.timelineNavigation.setZoomLevel(AppProperties.getInstance().getTimelineArchiveStartZoom());
		
		configureOutputControls(false);

		Globals.mnuStatsGridWin.disableProperty().set(false);//Allow viewing past recording
		}	
	
	
	/**
	 * Live mode builds the voltage spinners and reads the device's start-up values on a background
	 * thread; otherwise the output controls are hidden.
	 */
	private void configureOutputControls(boolean liveMode)
		{
		if (liveMode)
			{
			// integerProperty returns an IntegerProperty bidirectionally bound to the
			// ObjectProperty, so setting either updates the other.
			this.op12VVoltage = new SimpleObjectProperty<Integer>(0);
			this.ip12VVoltage = IntegerProperty.integerProperty(op12VVoltage);//Simple binder!
			this.op5VVoltage = new SimpleObjectProperty<Integer>(0);
			this.ip5VVoltage = IntegerProperty.integerProperty(op5VVoltage);//Simple binder!

			// The tooltip must exist before outputStateChanged sets its text.
			this.btnOutputOnOff.setTooltip(new Tooltip(""));
			this.btnOutputOnOff.setOnAction(e -> onOutputOnOffClicked(e));
			
			//Use defaults but wait for a change!!
			int max5Volts = 6000;
			// The 5V spinner runs from 0 to 6000 starting at 3300, and the 12V spinner from 0 to
			// 14400 starting at 12000, both in steps of 100.
			SpinnerValueFactory<Integer> value5VFactory =
				new SpinnerValueFactory.IntegerSpinnerValueFactory(0, max5Volts, 3300);
			{
			this.spOC5VVoltage.setValueFactory(value5VFactory);
			((SpinnerValueFactory.IntegerSpinnerValueFactory)this.spOC5VVoltage.getValueFactory()).amountToStepByProperty().set(100);
			// Editing is allowed; the formatter below keeps the text numeric.
			this.spOC5VVoltage.setEditable(true);
			// force the field to be numeric only
			TextFormatter<Integer> value5VFormatter = new TextFormatter<Integer>(
				value5VFactory.getConverter(), value5VFactory.getValue());
			// Bound both ways to the factory value, so a committed number becomes the spinner
			// value.
			this.spOC5VVoltage.getEditor().setTextFormatter(value5VFormatter);
			value5VFactory.valueProperty().bindBidirectional(
			    value5VFormatter.valueProperty());
			
			// Every value change, typed or set from code, sends the value to the device as the 5v
			// signal voltage.
			value5VFactory.valueProperty().addListener((observable, oldValue, newValue) -> on5VVoltageSpinnerChanged(observable, oldValue, newValue));
			
			
			// A device reading set through the adapter is written into the spinner only if it
			// differs; that write also passes through the listener above and is sent to the
			// device.
			this.ip5VVoltage.addListener(new ChangeListener<Object>()
				{
				@Override
				public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue)
					{
					spOC5VVoltage.getValue();
	
					// The comparison against the current value stops an equal reading from setting
					// the spinner again.
					if (((Integer)newValue).intValue() != spOC5VVoltage.getValue().intValue())
						((SpinnerValueFactory.IntegerSpinnerValueFactory)ChartWindowController.this.spOC5VVoltage.getValueFactory()).valueProperty().set((Integer)newValue);
					}
				});
			
			
			
			}

			//Use defaults but wait for a change!!
			int max12Volts = 14400;
			// Same set-up for the 12V spinner and its adapter.
			SpinnerValueFactory<Integer> value12VFactory =
				new SpinnerValueFactory.IntegerSpinnerValueFactory(0, max12Volts, 12000);
			{
			this.spOC12VVoltage.setValueFactory(value12VFactory);
			((SpinnerValueFactory.IntegerSpinnerValueFactory)this.spOC12VVoltage.getValueFactory()).amountToStepByProperty().set(100);
			this.spOC12VVoltage.setEditable(true);
			// force the field to be numeric only
			TextFormatter<Integer> value12VFormatter = new TextFormatter<Integer>(
					value12VFactory.getConverter(), value12VFactory.getValue());
			this.spOC12VVoltage.getEditor().setTextFormatter(value12VFormatter);
			value12VFactory.valueProperty().bindBidirectional(
					value12VFormatter.valueProperty());
			
			// Every 12V value change is sent to the device as the 12v signal voltage.
			value12VFactory.valueProperty().addListener((observable, oldValue, newValue) -> on12VVoltageSpinnerChanged(observable, oldValue, newValue));
			
			
			// A 12V device reading reaches the spinner only if it differs from the spinner value.
			this.ip12VVoltage.addListener(new ChangeListener<Object>()
				{
				@Override
				public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue)
					{
					spOC12VVoltage.getValue();
	
					if (((Integer)newValue).intValue() != spOC12VVoltage.getValue().intValue())
						((SpinnerValueFactory.IntegerSpinnerValueFactory)ChartWindowController.this.spOC12VVoltage.getValueFactory()).valueProperty().set((Integer)newValue);
					}
				});
			}
			
			
			// Reads the device's start-up configuration off the JavaFX thread. Each reply is
			// trimmed and stored only if valid, so an unusable reply leaves its value invalid and
			// the UI keeps its defaults.
			Task<Void> getInitialValues = new Task<Void>() {
				
			   	@Override
			    protected Void call() throws Exception {
			   		String response;
			   		
			   		//Enable Trigger
			   		response = getStreamSource().cmdGetConfRunTrigMode();
			   		// Trimming is skipped for a null reply, which leaves the value invalid.
			   		if (response != null) response = response.trim();
			   		// Only MANUAL or EXTERNAL, in any case, is accepted.
			   		if ((response != null) && (ChartWindowController.this.initialDataValues.enableTriggerMode.isStringValid(response)))
			   				ChartWindowController.this.initialDataValues.enableTriggerMode.setValue(response);
			   		
			   		//Output
			   		response = getStreamSource().cmdGetConfOutMode();
			   		if (response != null) response = response.trim();
			   		if (response != null)
			   			{
			   			// A FAIL reply or no reply sets the output mode to NA; other replies must
			   			// be one of the valid modes.
			   			if (response.startsWith("FAIL:"))
			   				{
			   				//Interpreting a fail as having no output mode
			   				ChartWindowController.this.initialDataValues.outputMode.setValue("NA");
			   				}
			   			else
			   				if (ChartWindowController.this.initialDataValues.outputMode.isStringValid(response))
			   					ChartWindowController.this.initialDataValues.outputMode.setValue(response);
			   			}
			   		else
			   			{
		   				//no longer valid if unimplemented
		   				ChartWindowController.this.initialDataValues.outputMode.setValue("NA");
		   				}
			   		
			   		// A PLUGGED or PULLED reply is stored as ON or OFF.
			   		response = getStreamSource().cmdGetRunPower();
			   		if (response != null) response = response.trim();
			   		// The trimmed reply must be one of the four accepted run power words.
			   		if ((response != null) && (ChartWindowController.this.initialDataValues.runPowerState.isStringValid(response)))
			   				ChartWindowController.this.initialDataValues.runPowerState.setValue(response);
			   		
			   		//The following are not conditional on having a valid output mode
			   		response = getStreamSource().cmdGetConfOutLimit("12v");
			   		if (response != null) response = response.trim();
			   		// A reply of 3300mV becomes 3300; a reply that is not a whole number before
			   		// the mV suffix is skipped.
			   		if ((response != null) && (response.toLowerCase().endsWith("mv")))
			   			{
			   			// Removes the two-character unit suffix.
			   			String strVoltage = response.substring(0, response.length() - 2);
			   			try
			   				{
			   				int mv = Integer.parseInt(strVoltage);
			   				ChartWindowController.this.initialDataValues.v12VoltageLimit.setValue(new Integer(mv));	   					
			   				}
			   			catch (NumberFormatException nfe)
			   				{
			   				}
			   			}
			   		
			   		// Same parsing for the 5v limit.
			   		response = getStreamSource().cmdGetConfOutLimit("5v");
			   		if (response != null) response = response.trim();
			   		if ((response != null) && (response.toLowerCase().endsWith("mv")))
			   			{
			   			String strVoltage = response.substring(0, response.length() - 2);
			   			try
			   				{
			   				int mv = Integer.parseInt(strVoltage);
			   				ChartWindowController.this.initialDataValues.v5VoltageLimit.setValue(new Integer(mv));
			   				}
			   			catch (NumberFormatException nfe)
			   				{
			   				}
			   			}
			   			
			   		// The current signal voltages are parsed the same way.
			   		response = getStreamSource().cmdGetSignalVoltage("12v");
			   		if (response != null) response = response.trim();
			   		if ((response != null) && (response.toLowerCase().endsWith("mv")))
			   			{
			   			String strVoltage = response.substring(0, response.length() - 2);
			   			try
			   				{
			   				int mv = Integer.parseInt(strVoltage);
			   				ChartWindowController.this.initialDataValues.v12Voltage.setValue(new Integer(mv));	   					
			   				}
			   			catch (NumberFormatException nfe)
			   				{
			   				}
			   			}
			   		
			   		response = getStreamSource().cmdGetSignalVoltage("5v");
			   		if (response != null) response = response.trim();
			   		if ((response != null) && (response.toLowerCase().endsWith("mv")))
			   			{
			   			String strVoltage = response.substring(0, response.length() - 2);
			   			try
			   				{
			   				int mv = Integer.parseInt(strVoltage);
			   				ChartWindowController.this.initialDataValues.v5Voltage.setValue(new Integer(mv));	   					
			   				}
			   			catch (NumberFormatException nfe)
			   				{
			   				}
			   			}
			   		
			        return null;
			    	}
				};
				
				// Results are applied to the UI only after the task succeeds; a failed task leaves
				// the defaults.
				getInitialValues.stateProperty().addListener(new ChangeListener<Worker.State>() 
				{
					@Override
					public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) 
						{
						// The UI updates are posted to the JavaFX thread.
						if (newValue == Worker.State.SUCCEEDED)
							{
							//Transfer to UI
							Platform.runLater(new Runnable()
								{
			 				   	@Override
			 				    public void run()
			 				    	{	
			 					// The trigger mode's validity is read but not applied here.
			 					boolean enableTrig = ChartWindowController.this.initialDataValues.enableTriggerMode.isValid;
			 					// The output state is shown only when the run power reply was
			 					// valid. A disabled output mode wins, then ON (a PLUGGED reply is
			 					// stored as ON), and anything else shows Off.
			 					if (ChartWindowController.this.initialDataValues.runPowerState.isValid)
				 					{
				 					if ((ChartWindowController.this.initialDataValues.outputMode.value != null)
				 							&& ChartWindowController.this.initialDataValues.outputMode.value.toLowerCase().startsWith("disabled"))
				 						{
				 						outputStateChanged(OutputState.outputDisabled);
				 						}
				 					else
				 						{
										if (ChartWindowController.this.initialDataValues.runPowerState.value.toLowerCase().equals("on"))
											{
											outputStateChanged(OutputState.outputOn);
											}
										else
											{										
											outputStateChanged(OutputState.outputOff);
											}
				 						}
				 					}
			 					

			 					// A valid limit becomes the spinner's maximum.
			 					if (ChartWindowController.this.initialDataValues.v12VoltageLimit.isValid)
				 					{
									((SpinnerValueFactory.IntegerSpinnerValueFactory)ChartWindowController.this.spOC12VVoltage.getValueFactory()).maxProperty().set(ChartWindowController.this.initialDataValues.v12VoltageLimit.value.intValue());
									// The 12V nominal is set to a fixed value whenever the 12v
									// limit is known.
									setNominal12VVoltage(11998);
				 					}

			 					if (ChartWindowController.this.initialDataValues.v5VoltageLimit.isValid)
				 					{
									
									((SpinnerValueFactory.IntegerSpinnerValueFactory)ChartWindowController.this.spOC5VVoltage.getValueFactory()).maxProperty().set(ChartWindowController.this.initialDataValues.v5VoltageLimit.value.intValue());

									// A 5v limit above 4500 selects the 5V nominal and label,
									// otherwise 3V3: a limit of 6000 gives 5V and 4000 gives 3V3.
									if (ChartWindowController.this.initialDataValues.v5VoltageLimit.value.intValue() > 4500)
										{
										setNominal5VVoltage(5000);
										lab5V.setText("5V");
										}
									else
										{
										setNominal5VVoltage(3300);
										lab5V.setText("3V3");
										}
									}

			 					//Post initial values
			 					if (ChartWindowController.this.initialDataValues.v12Voltage.isValid)
			 						ip12VVoltage.set(ChartWindowController.this.initialDataValues.v12Voltage.value.intValue());

			 					// Readings go through the adapters, so they reach the spinners
			 					// through the listeners added above.
			 					if (ChartWindowController.this.initialDataValues.v5Voltage.isValid)
			 						ip5VVoltage.set(ChartWindowController.this.initialDataValues.v5Voltage.value.intValue());

								}
			 				    });
							}
						}
					});

			// A plain thread runs the task once.
			new Thread(getInitialValues).start();
			}
		else
			{
			//Fully disable
			this.disableControl(this.hboxOutputControls);
			// Both the on/off controls and the voltage spinners are hidden for archives.
			this.disableControl(this.hboxOutputVoltage);
			}
		}
	
	
	
	/**
	 * The three states of the output display.
	 */
	enum OutputState
		{
		outputOff,
		outputOn,
		outputDisabled		
		}
    
    
    /**
     * Asks for 5V or 3V3 when the device reports its outputs disabled. A choice sets the nominal
     * voltage, the Off display, the device's output mode and the label. The 5v limit and voltage
     * are then re-read and applied as in the start-up task.
     */
    private void userSetOuputMode() {
  	   
  	   
  		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
  		alert.setTitle("Output Mode Select");
  		alert.setHeaderText("Warning: Unable to identify voltage mode");
  		alert.setContentText("No output device connected, or the attached device does not support intelligent features. \r"
  				+ "\rPlease select desired output mode...\r"
  				+ "\rand press the ON button again to power up the device\r");

  		ButtonType buttonType5V = new ButtonType("5V");
  		ButtonType buttonType3V3 = new ButtonType("3V3");
  		ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
  		
  		// Cancel is marked as the cancel button, so closing the dialog counts as cancel.
  		alert.getButtonTypes().setAll(buttonType5V, buttonType3V3, buttonTypeCancel);
  		
  		String opVoltage = null;
  		
  		// The dialog blocks the JavaFX thread until the user answers.
  		Optional<ButtonType> result = alert.showAndWait();
  		if (result.get() == buttonType5V){
  		    opVoltage="5V";
  		   
  		    setNominal5VVoltage (5000);
  		   
  		   outputStateChanged (OutputState.outputOff );

  		}else if (result.get() == buttonType3V3) {
  		    opVoltage="3V3";
  		    
  	        setNominal5VVoltage (3300);

  		   outputStateChanged (OutputState.outputOff );

  		}
  		
  		/*
  		 *  opVoltage is null if the user cancels the dialog.
  		 */
  		if(opVoltage != null)
  		{
  	           // Cancelling leaves the output mode and label unchanged.
  	           getStreamSource().cmdSetConfOutMode(opVoltage);
  	          lab5V.setText(opVoltage);

  		}

        // The limit is re-read after the mode change, since it can depend on the mode.
        String response = getStreamSource().cmdGetConfOutLimit("5v").trim();
 	    if (response.toLowerCase().endsWith("mv"))
 	    {
 	        //Might be an error right after connection to the device.
 	        String strVoltage = response.substring(0, response.length() - 2 );
 	        try {
 	            int mv = Integer.parseInt(strVoltage);
 	           initialDataValues.v5VoltageLimit.setValue(new Integer(mv));
 	        } catch (NumberFormatException e) {
 	        
 	        }
 	    }
 	    
 	    // A valid limit replaces the 5V spinner maximum.
 	    if(initialDataValues.v5VoltageLimit.isValid)
 	    {
 	        
 	       ((SpinnerValueFactory.IntegerSpinnerValueFactory)spOC5VVoltage.getValueFactory()).maxProperty().set(initialDataValues.v5VoltageLimit.value); 
 	   
 	    }
 	    
        // The signal voltage read back is pushed into the spinner through the adapter.
        response = getStreamSource().cmdGetSignalVoltage("5v").trim();
        if (response != null && response.toLowerCase().endsWith("mv"))
        {
            //Might be an error right after connection to the device.
            String strVoltage = response.substring(0, response.length() - 2 );
            try {
                int mv = Integer.parseInt(strVoltage);
                initialDataValues.v5Voltage.setValue(new Integer(mv));
            } catch (NumberFormatException e) {        
            }
        }
        
        // Setting the adapter updates the spinner through its listener.
        if(initialDataValues.v5Voltage.isValid)
        {
            ip5VVoltage.set(initialDataValues.v5Voltage.value);
        }

   }
    
    /**
     * Hides a toolbar node and one neighbouring separator, the left one when there is one and
     * otherwise the right. The node is also unmanaged, so it takes no space, and disabled.
     */
    private void disableControl(Node node)
    {
        // A node not in the toolbar gives -1, and only the node itself is hidden.
        int index = toolBarBottomControls.getItems().indexOf(node);
        Node left = null, right = null;
        if(index > 0) left = toolBarBottomControls.getItems().get(index  - 1);
        if(index < toolBarBottomControls.getItems().size() -1) 
            right = toolBarBottomControls.getItems().get(index  + 1);
        // Only one separator is hidden, the left one taking priority.
        if(left != null && left instanceof Separator)
        {
            left.setVisible(false);
            left.setManaged(false);        
        }
        else if(right != null && right instanceof Separator)
        {
            right.setVisible(false);
            right.setManaged(false);
        }
        node.setVisible(false);

        node.setManaged(false);
        node.setDisable(true);

    }
    /**
     * Reverses disableControl: shows the node and one neighbouring separator, the left one taking
     * priority.
     */
    private void enableControl(Node node)
    {
        int index = toolBarBottomControls.getItems().indexOf(node);
        Node left = toolBarBottomControls.getItems().get(index  - 1);
        Node right = toolBarBottomControls.getItems().get(index  + 1);
        if(left instanceof Separator)
        {
            left.setVisible(true);
            left.setManaged(true);
        }
        else if(right instanceof Separator)
        {
            right.setVisible(true);
            right.setManaged(true);
        }
        node.setVisible(true);
        node.setManaged(true);
        node.setDisable(false);
    }
    

    /**
     * Called on every poll round while polling is enabled.
     */
    private void pollDeviceStateMachine() {
        // Polls one device setting per call. After an error the
        // next 10 calls are skipped.
        if (pollDeviceErrorList.size() > 0) {
            pollDeviceErrorList.clear();
            pollDeviceErrorDelay = 10;
        }

        if (pollDeviceErrorDelay > 0) {
            pollDeviceErrorDelay--;
            return;
        }

        // Steps 0, 1 and 2 read the averaging, the record trigger mode and the device status. A
        // step advances only when it returns true, and step 3 returns to 0, so a full cycle takes
        // four calls, at least 60 ms at the 15 ms poll.
        switch (pollDeviceState) {
        case 0:
            if (pollAverageSelectorIdx()) {
                ++pollDeviceState;
            }
            break;
        case 1:
            if (pollRecTrigModeSelectorIdx()) {
                ++pollDeviceState;
            }
            break;
        case 2:
            if (pollDeviceStatus()) {
                ++pollDeviceState;
            }
            break;
        default:
            pollDeviceState = 0;
            break;
        }

    }
    
    /**
     * Resampling is read only after a good averaging read; the step advances even when averaging
     * fails.
     */
    private boolean pollAverageSelectorIdx() {
            if (getAverage() == true ) {
                getResample();
            }
            return true;
    }

        

    /**
     * Updates the properties deviceStatusResponse and deviceTestResponseProperty
     * with the device's run and test replies.
     * @return true if the device was read, false if an error occurred
     */
    private boolean pollDeviceStatus() {
        
        // A null run reply is an error, and the test reply is then not read.
        String status = getStreamSource().cmdGetRunInt();
        if (status == null) {            
            pollDeviceErrorList.add("Error: Null Response");
            return false;
        }
        // Only a changed reply is posted, so an unchanged status does not fire the property's
        // listeners again.
        if (!status.equals(this.deviceStatusResponse.get())) {
            // property needs changing on the JavaFX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    deviceStatusResponse.set(status);
                }
            });
        }

        // The test reply is read only after a good status reply.
        String test = getStreamSource().cmdGetTest();
        if (test == null) {
            pollDeviceErrorList.add("Error: Null Response");
            return false;
        }
        if (!test.equals(this.deviceTestResponseProperty.get())) {
            // property needs changing on the JavaFX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    deviceTestResponseProperty.set(test);
                }
            });
        }

        return true;
    }
    
    /**
     * Gets the averaging value from the device.
     *   If successful, sets the global averagingDeviceValue
     *   to a string representation of the value that the
     *   device reports.
     * @return Returns true if successful and sets the averaging property to the value returned from the native device driver.
     */
    private boolean getAverage() { 
        //Device time resolution hardware <=>software         
        boolean retVal = false;

        // Runs on the poll thread; the property it sets is applied to the UI on the JavaFX thread
        // by its listener.
        String avgStr = getStreamSource().cmdGetAveraging();
        if (avgStr == null) {
            pollDeviceErrorList.add("Error: Null Response");
            return retVal;
        }

        /* At this point we think we have a good response
         * from the device.
         */
        int pos = avgStr.indexOf(" ");
        // The first space must be at index 0 to 3: in a reply "abc def" the token is "abc", while
        // a reply with its first space at index 5, or with none, is a format error.
        if ((pos < 0) || (pos > 3)) {
            pollDeviceErrorList.add("Error: Reply Format");
            return retVal;
        } 
        
        // The token before the space, lowercased, must be a known command field of PPMSampleTimes.
        String average = avgStr.substring(0, pos).toLowerCase();
        PPMSampleTimes st = PPMSampleTimes.getByCmdField(average);
        if (st == null) {
            pollDeviceErrorList.add("Error: Reply Format");
            return retVal;
        } 
        
        // Only the token is stored, not the whole reply.
        averagingDeviceValue.set(average);
        retVal = true;
        
        return retVal;
    }     
     
    
    
    
    /**
     * Gets the resample value from the device.
     *   If successful, sets the global resamplingDeviceValue
     *   to a string representation of the value that the
     *   device reports.
     * @return Returns true if successful and sets the resampling
     *    property to the value returned from the native device driver.
     */
    private boolean getResample() {    
        boolean retVal = false;

        // Runs on the poll thread after a good averaging read.
        String resampleStr = getStreamSource().cmdGetStreamResample();
        if (resampleStr == null) {
            pollDeviceErrorList.add("Error: Null Response");
            return retVal;
        }

        /* At this point we think we have a response
         * from the device. It must contain an 's'.
         */
        int pos = resampleStr.indexOf("s");
        // Any reply containing a lowercase s is accepted and stored whole.
        if ( pos < 0 ) {
            pollDeviceErrorList.add("Error: Reply Format");
            return retVal;
        } 

        boolean ok = true;

        if (ok) {
            // The listener posts the value to the sample-time UI.
            resamplingDeviceValue.set(resampleStr);
            retVal = true;
        }
        else {
            pollDeviceErrorList.add("Error: Reply Format");
        }
        return retVal;
    }    
    
    /**
     * Checks the device's record/trigger mode against the record/trigger selector's items.
     * @return always true.
     */
    private boolean pollRecTrigModeSelectorIdx() {  
               
        // Checks the device's record trigger mode against the selector's items; the step always
        // advances.
        String str = getStreamSource().cmdGetRecTriggerMode();
        
        if(str != null){
            // The reply must match an item exactly, including case.
            int idx = cbRecordTriggerSelector.getItems().indexOf(str);
            if(idx > -1)
            {
                cbRecordTriggerSelector.getItems().get(idx);
            }else
            {
                // An unmatched reply counts as an error and starts the error delay.
                pollDeviceErrorList.add("Error: Reply Format");
            }
        }else{
            pollDeviceErrorList.add("Error: Null Response");
        }
        return true;
    }
   
    /*
     * Return null until a valid poll has updated the persistent variable
     * channelEnableListResponseCopy to be non null.
     */
    private LinkedList<String> getchannelEnableListResponse()
    {
        // Takes the shared reply under the semaphore, then applies its first four entries to
        // channels 0 to 3.
        LinkedList<String> retVal = null;
        try {
            channelEnableListSemaphore.acquire();
            try {
                retVal = channelEnableListResponseCopy;
            } finally {
                channelEnableListSemaphore.release();
            }
        } catch (InterruptedException e1) {
        }

        // Fewer than four entries, or no reply, changes no channel.
        if(retVal != null && retVal.size() >= 4)
        {
            strToEnabled(retVal,0);
            strToEnabled(retVal,1);
            strToEnabled(retVal,2);
            strToEnabled(retVal,3);
        }

        return retVal;
    }
    
    /**
     * An entry starting with on enables the channel at the same index, one starting with off
     * disables it, and a null or other entry leaves it, all ignoring case.
     */
    private void strToEnabled(LinkedList<String> srcList, int idx)
    {
        if(srcList.get(idx)==null) return;
        // "ON", "on" or "On" all enable the channel.
        if(srcList.get(idx).toLowerCase().startsWith("on"))
        {
            getDeviceChannelsRef().get(idx).setEnabled(true);
        }
        if(srcList.get(idx).toLowerCase().startsWith("off"))
        {
            getDeviceChannelsRef().get(idx).setEnabled(false);

        } 
    }

    
    /**
     * Shuts the window down in order: the frame loop and poll thread stop first, annotations are
     * saved before the global reference is dropped, and the reader threads are stopped and joined
     * before the canvases shut down.
     */
    public void shutdown()
    {  
       // Stops the frame loop and poll thread before the source they use is shut down.
       closeThreads();
        
        // Store and clear the global annotations.
        saveAnnotations();            
        Globals.annotations = null;     
        
        // With no source there is nothing to shut down.
        if(getStreamSource() != null){
        getStreamSource().shutdown();
        }

        // The statistics window is closed and dropped only if it was created.
        if (statsWindow != null){
            mainfxChart2dOptions.statsController.close();   
            shutdownStatisticsWindowView();

             statsWindow = null;   
        }
      
        // Waits briefly for the grid window to shut down on the JavaFX thread.
        shutdownStatsGridWindow();  
        
       
        // Each reader thread is given a shutdown group and then joined, so it finishes its queue
        // before the canvases go.
        if(mainChartDataReadTask != null)
        {
            try {
                // Ask the reader thread to end and wait for it.
                mainChartDataQ.put(GroupedSourceDataBufferLists.createShutdownGroup());
                mainChartDataReadTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }           
        }
        if(timelineDataReadTask != null)
        {
            try {
                // Ask the reader thread to end and wait for it.
                timelineDataQ.put(GroupedSourceDataBufferLists.createShutdownGroup());
                timelineDataReadTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }           
        }
        // Annotations are detached from both charts and cleared after saving.
        clearAnnotations();
        
        // Canvases are shut down last, after nothing else reads or draws them.
        if(timeline2dCanvas != null)
        {
            timeline2dCanvas.shutdown();
        }
        if(mainChart2dCanvas != null)
        {
            mainChart2dCanvas.shutdown();
        }      
      
    }
    /**
     * Posts the clear and waits up to about 190 ms, in 19 waits of 10 ms. Called on the JavaFX
     * thread, the posted clear can only run after this returns, so the wait then uses the whole
     * timeout.
     */
    private void clearStatsGridWindow()
    {
        if(getStatsGridWindow() != null)
        {
            clearStatsGridWindowDone  = false;
            Platform.runLater(new Runnable() {
                public void run() {
                    getStatsGridWindow().clear();
                    clearStatsGridWindowDone  = true;
                }
            });
            
            // The pre-decrement gives 19 waits for a start value of 20.
            int timeout = 20;
            while ((clearStatsGridWindowDone == false) && (--timeout > 0))
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }              
            }
        }
    }
    
    
    /**
     * Posts the grid shutdown and waits, with the same limit, for the field to become null.
     */
    private void shutdownStatsGridWindow()
    {
        if(getStatsGridWindow() != null)
        {
            Platform.runLater(new Runnable() {
                public void run() {
                    getStatsGridWindow().shutDown();
                    setStatsGridWindow(null);
                }
            });
            
            // Same 19-wait limit as clearStatsGridWindow, watching the volatile field.
            int timeout = 20;
            while ((getStatsGridWindow() != null) && (--timeout > 0))
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }              
            }
        }
    }

    /**
     * Save and CSV export both report the Save As button's disabled property.
     */
    @Override
    public ReadOnlyBooleanProperty canSave()
    {
        return btnSaveAs.disabledProperty();
    }

    @Override
    public ReadOnlyBooleanProperty canExportToCSV()
    {
        return btnSaveAs.disabledProperty();
    }

    /**
     * Returned read-only, so other classes can watch but not change the connection type.
     */
    @Override
    public ReadOnlyBooleanProperty isLiveConnection()
    {
        return isLiveConnection;
    }

    @Override
    public ReadOnlyBooleanProperty isStreamRunning()
    {
        return isStreamRunning;
    }

    /**
     * Interface entry for starting and stopping a stream, forwarding to startStream and
     * stopStream.
     */
    @Override
    public void iStartStream()
    {
        startStream();
    }

    @Override
    public void iStopStream(boolean saveData)
    {
        stopStream();
    }

    /**
     * The source is held by chartWindowGardaNix, so it and this controller always see the same
     * one.
     */
    StreamSource getStreamSource()
    {
        return chartWindowGardaNix.getStreamSource();
    }

    void setStreamSource(StreamSource streamSource)
    {
        chartWindowGardaNix.setStreamSource(streamSource);
    }

    /**
     * Access to the volatile grid window field.
     */
    QuataLio getStatsGridWindow()
    {
        return statsGridWindow;
    }

    void setStatsGridWindow(QuataLio sgw)
    {
        statsGridWindow = sgw;
    }

    /**
     * Null while the channel set is being replaced.
     */
    private DeviceChannels getDeviceChannelsRef()
    {
        return obvDeviceChannelsRef.get();
    }

    /**
     * Refreshes the cached disabled list from the current channels when there are any, so the list
     * is still returned while the channel set is null.
     */
    public ArrayList<DeviceChannelStringId> getDisabledList()
    {
        // With no channels the last cached list is returned unchanged.
        if(getDeviceChannelsRef() != null)
        {
            channelDisableList = getDeviceChannelsRef().getDisabledChannels();
        }
        return channelDisableList;
    }

    /**
     * A null set only clears the reference.
     */
    private void setDeviceChannelsRef(DeviceChannels deviceChannelsRef)
    {
        // Carry the last known disabled channels over to the new channel set.
        if(deviceChannelsRef != null)
        {
            deviceChannelsRef.applyDisabledChannelList(channelDisableList);
        }
        // Listeners on the channel reference fire on every change, including to null.
        obvDeviceChannelsRef.set(deviceChannelsRef);
    }
    
    
    /**
     * Holds the device's start-up readings; each starts invalid and becomes valid only when a
     * reply is accepted.
     */
    class InitialDataValues{
        DeviceValue<String> enableTriggerMode;
        DeviceValue<String> outputMode; 
        DeviceValue<String> runPowerState; 
   
        DeviceValue<Integer> v12Voltage; 
        DeviceValue<Integer> v5Voltage;
        DeviceValue<Integer> v12VoltageLimit;
        DeviceValue<Integer> v5VoltageLimit;
        InitialDataValues ()
        {
            // Accepted strings are compared after trimming, ignoring case.
            enableTriggerMode    = new DeviceValue<String>(new String[] {"MANUAL","EXTERNAL"}); 
            
            // NA, set for failed or missing replies, is not in this list but is stored through
            // setValue directly.
            outputMode          = new DeviceValue<String>(new String[] {"DISABLED","5V","3V3"});  
            
            /*
             *  The device replies PLUGGED and PULLED are stored as ON and OFF.
             */
            runPowerState        = new DeviceValue<String>(new String[] {"ON","OFF","PLUGGED","PULLED"},new String[] {"PLUGGED","PULLED"});            

       
            // Integer readings have no list, so any value is accepted.
            v12Voltage          = new DeviceValue<Integer>();
            v5Voltage           = new DeviceValue<Integer>();
            v12VoltageLimit     = new DeviceValue<Integer>();
            v5VoltageLimit      = new DeviceValue<Integer>();

        }
    }

    /**
     * A device reading and its validity. isStringValid checks a reply against the allowed strings
     * and accepts anything when there is no list. setValue stores the value, mapping it first when
     * a map table exists, and marks it valid.
     */
    class DeviceValue<T>{
        public T value;
        public boolean isError;
        public boolean isValid;
        private String[] validValues = null;
        private String[] mapValues = null;
        /**
         * mapValues pairs by index with validValues: an entry found at index i in mapValues is
         * replaced by validValues[i].
         */
        public DeviceValue(String[] validValues, String[] mapValues){
            isValid = false;
             isError = true;
             this.validValues = validValues;
            this.mapValues = mapValues;
        }
        public DeviceValue(String[] validValues){
            isValid = false;
             isError = true;
            this.validValues = validValues;
        }
        /**
         * With no lists every string is valid, and the value is stored as given.
         */
        public DeviceValue(){
            isValid = false;
             isError = true;
        }
        /**
         * A stored value is always marked valid and not in error.
         */
        public void setValue(T value2){
            int idx = 0;
            /*
             *  With a mapValues table the value is replaced by the
             *  validValues entry at the same index.
             */
            if(mapValues != null){
                for(String strValid: mapValues)
                {
                    if(strValid.equals(value2) == true)
                    {
                        break;
                    }
                    idx++;
                }
                // The reply is looked up in mapValues, and the validValues entry at the same index
                // replaces it. For runPowerState, "PULLED" is at index 1 and becomes
                // validValues[1], "OFF". The match is case-sensitive; a reply not in mapValues is
                // kept as it is.
                if (idx < mapValues.length)
                    value2 = (T)validValues[idx];
            }
           
            value = value2;
            
             isError = false;
             isValid = true;
        }
        /**
         * Checks a reply against the allowed strings, after trimming and lowercasing it.
         */
        public boolean isStringValid(String value2){
         
        boolean retVal = false;
        // Each allowed string is lowercased too, so the comparison ignores case on both sides.
        if(validValues != null){
            value2 = value2.trim().toLowerCase();
            for(String strValid: validValues)
            {
                if(strValid.toLowerCase().equals(value2) == true)
                {
                    retVal = true;
                    break;
                }
            }       
        }else{
            // With no list of allowed strings any reply is valid.
            retVal = true;
        }
        return retVal;
        }

        
    }
    
    
    /**
     * Used for command-line snapshots. The next frame of a window's loop consumes the static flag
     * and writes a timestamped image into that window's archive folder without asking.
     */
    public static String commandTakeSnapshot(boolean b)
    {
        ChartWindowController.wantComandLineSnapshot = true;
        return "OK";
    }
    
  
    // GUI data.
    private boolean isGuiInitialiseComplete()
    {

        // The completion flag is kept in chartWindowGardaNix.
        return chartWindowGardaNix.isGuiInitialiseComplete();

    }

    /**
     * True marks the GUI as built and false resets the flag, so the frame loop builds it again.
     */
    private void setGuiInitialiseComplete(boolean guiInitialiseComplete) {
        if(guiInitialiseComplete)
            chartWindowGardaNix.setGuiInitialiseComplete();

        else
            chartWindowGardaNix.resetGuiInitialiseComplete();
    }


    /**
     * The tooltip gives the direction: Enable Outputs or Set Outputs On sends UP, and anything
     * else sends DOWN and shows Off. An UP reply reporting disabled outputs opens the mode dialog,
     * OK shows On, and any other reply changes nothing.
     */
    private void onOutputOnOffClicked(ActionEvent e) {
        if(btnOutputOnOff.getTooltip().getText().startsWith("Enable Outputs") || 
                btnOutputOnOff.getTooltip().getText().startsWith("Set Outputs On" ))
        {
            
            // The reply is trimmed before the checks below.
            String response  = getStreamSource().cmdSetRunPower("UP").trim();
            if(response != null && response.startsWith("FAIL: 0x60 -Outputs Disabled"))
            { //Warn and ask the user what mode to use.

                userSetOuputMode();
              
            }else if (response.equals("OK"))
            {
                    outputStateChanged(OutputState.outputOn);                  
            }        
        }else
        {
           // A power-down shows Off whatever the device replies.
           getStreamSource().cmdSetRunPower("DOWN");
           outputStateChanged(OutputState.outputOff);
                  
        }
      
    }
    
    /**
     * Sends the spinner's value as text: 3300 goes to the 5v channel as "3300". A null value is
     * skipped.
     */
    private void on5VVoltageSpinnerChanged(ObservableValue  value, Integer oldValue, Integer newValue) {
        if (newValue == null) return;
        getStreamSource().cmdSetSignalVoltage("5v", Integer.toString(newValue));

    }
    
    private void on12VVoltageSpinnerChanged(ObservableValue  value, Integer oldValue, Integer newValue) {
        if (newValue == null) return;
        getStreamSource().cmdSetSignalVoltage("12v", Integer.toString(newValue));

    }
    
    /**
     * Sample-time changes from the UI go to the device only when no stream is running, no start is
     * pending and polling is enabled.
     */
    @Override
    public void changedSimple(SampleTimeData t) {
        if(isStreamRunning().get() == true) return;
        
        // Send the new sample time to the device only while polling is enabled
        // and no stream start is pending.
        
        if ((pollDoStartStream || !isPollEnabled))
            return;
        else {
            // Outside those cases the UI change is not sent to the device.
            syncDeviceSampleTime(t);
        }
            
    }
    
    /**
     * Hardware mode turns resampling off and sets the averaging field. Software mode sets the
     * nearest hardware averaging and a resample interval of the software time in microseconds,
     * followed by the unit's alternative text.
     */
    private void syncDeviceSampleTime(SampleTimeData t)
    {
        // Resampling is turned off before the averaging changes in hardware mode.
        if(t.isHWMode() == true){
           
            getStreamSource().cmdSetStreamResample("off");
            
            getStreamSource().cmdSetAveraging(t.hwTime.getCmdField());
        }else {
            
            // In software mode averaging is set first, then the resample interval.
            getStreamSource().cmdSetAveraging(t.getNearestHWTime().getCmdField());

            getStreamSource().cmdSetStreamResample(String.valueOf(t.getSWTimeUS())+TimeUnits.MICROSECONDS.getAltText());
        }
       
    }
    
    /**
     * The nominal voltage accessors read and write the properties that PPMOutputControls receives.
     */
    private int getNominal12VVoltage() {
        return nominal12VVoltageProperty.get();
    }
    private void setNominal12VVoltage(int nominal12vVoltage) {
        this.nominal12VVoltageProperty.set(nominal12vVoltage);
    }
    private int getNominal5VVoltage() {
        return nominal5VVoltageProperty.get();
    }
    private void setNominal5VVoltage(int nominal5vVoltage) {
        this.nominal5VVoltageProperty.set(nominal5vVoltage);
    }

}
