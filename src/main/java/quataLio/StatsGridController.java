/*
 * Shows a JavaFX table with one row per time region and Min, Max, Mean and RMS columns for each
 * device channel, and exports that table as CSV or clipboard text. Regions come from a default
 * start row, the annotations of type ANNOTATION and a hidden default end row; when a region's
 * bounds change, it is queued for a background thread that asks StatsDataView for the data and
 * stores the reply on the region. The region's read-complete listener then fills its row's cells
 * and raises a refresh flag. An AnimationTimer on the FX thread applies that flag and the queued
 * channel add or remove commands. initBasicGUI must run before init, since init uses the menu it
 * creates, and clear undoes what init set up.
 */
package quataLio;

import Channels.ChannelInfoRecord;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;
import csvUtils.CSVSave;

import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import properties.AppProperties;
import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.StatsGridProperties;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.UnitsFormatRecord;

public class StatsGridController implements CSVIOif {
	
	/**
	 * Joins the parts of a column save key, as in "Region:Start"; the cell factory matches region
	 * columns by this prefix.
	 */
	public static final String keySeparator = ":";
	
	/**
	 * createColumns skips every channel whose group, lower-cased, starts with this text.
	 */
	private static final String ignoreGroup = "status";

	@FXML
    private BorderPane bpaneMain;

    @FXML
    private TableView<Map<String, CellDataBase>> tvMainGrid;

    @FXML
    private MenuItem miExportToCSV;

    @FXML
    private MenuItem miRefresh;

    @FXML
    private MenuItem miSaveDefaultView;

    @FXML
    private MenuItem miClose;
    
    @FXML
    private MenuItem miCopy;

    @FXML
    private Label lblRowRegion;

    @FXML
    private HBox hbProgressField;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Label lbProgressText;


    /**
     * Rows shown in the table. Each row maps column save keys to cells, and "Region" plus each
     * "Region:<sub-column>" key to the row's RegionCellData. It is also the lock for row changes.
     */
    ObservableList <Map <String,CellDataBase>> gridDataList = FXCollections.observableArrayList();
    
    /**
     * Starts true, so the timer leaves channel commands queued and queueReadRequest drops requests
     * until init has finished; clear sets it back to true.
     */
    AtomicBoolean suspendUpdates = new AtomicBoolean(true);
    QuataLio statsGridWindow = null;
    DeviceChannels deviceChannels;
    Annotations annotations;
    private ObservableList<Annotation> annotationList;
    private final String regionString = "Region";
    private final String regionStringStart = "Start";
    private final String regionStringEnd = "End";
    private final String regionStringText = "Text";
    
    /**
     * Maps "group name" to the stats fields whose columns were created for that channel.
     */
    private Map <String,List<String> > channelTrackingMap = new HashMap<>();
    
    /**
     * Set to the region's start record number when a row is double-clicked.
     */
    public LongProperty userSelectedRecordNumber = new SimpleLongProperty(0);
    
    RecordNumberFormat recordNumberFormat = new RecordNumberFormat(0);
    private StreamSource streamSource;
    private StatsDataView dataView;
    private DataRange dataRange = null;

    private BooleanProperty showProgressProperty = new SimpleBooleanProperty(false);
    private ListChangeListener<Annotation> annotationListListener;
    private ListChangeListener<ChannelInfoRecord> deviceChannelsListener;
    private AnimationTimer displayUpdateTimer;
    /**
     * Channel add and remove commands from the deviceChannels listener, applied one by one by the
     * timer on the FX thread.
     */
    private Queue<DisplayCommand> tableCommandQ = new LinkedBlockingQueue<>();
    private CustomTableMenu customTableMenu;
	private CSVOptions csvOptions = new CSVOptions();
    /**
     * Can be set from any thread. The timer clears it with getAndSet, so several requests in one
     * frame cause a single sort and refresh.
     */
    private AtomicBoolean requestTableRefresh = new AtomicBoolean(false);
    /**
     * Working copy of the application's stats grid properties. Column units and visibility are
     * read and written here and copied to the application properties only by Save Default View.
     */
    private StatsGridProperties copyDefaultStatsGridProperties;
    private RegionGroup regionGroup = new RegionGroup();

    // variables used in copy to clip board
    final Clipboard clipboard = Clipboard.getSystemClipboard();
    final ClipboardContent content = new ClipboardContent();
	/**
	 * Row limit for the current CSV file, rows written so far, and whether the limit is ignored;
	 * csvGetNextLine reads all three.
	 */
	private int linesInThisLile = 0;
	private int fileLineCount = 0;
	private boolean useOneFile = false;
    
    /**
     * Every region passed to addRow, including the hidden default end region, so that clear can
     * unbind and remove them all.
     */
    List<RegionCellData> trackRegionCellData = new ArrayList<>();
	ChangeListener<Number> endRcdLastRecordPropertyListener = null;
    
    private Thread dataReadTask = null;
	/**
	 * Regions waiting for a stats read. A region marked by initTaskTerminate makes the reader
	 * thread exit.
	 */
	private LinkedBlockingQueue<RegionCellData> statsReadRequestQ = new LinkedBlockingQueue<>();
    /**
     * Replies from StatsDataView.requestData; the reader thread takes one reply after each
     * request.
     */
    private LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<> ();
	/**
	 * True until init completes and again after clear; clear does nothing while it is true.
	 */
	private boolean needInitialise = true;
	private static int taskCount = 0;
	private String csvDelim = "";
	/**
	 * Snapshot of the table rows and an iterator over it, used by csvGetNextLine during one export
	 * and dropped by csvTidyUp.
	 */
	private Iterator<Map<String, CellDataBase>> csvIterator;
	private List<Map<String, CellDataBase>> csvCopyItemList;

	/**
	 * Written by the reader thread and read by the timer, hence volatile.
	 */
	private volatile String recentProgressText = "";

	
    /**
     * Builds the table, the column menu and the menu handlers, then starts the display timer. init
     * depends on customTableMenu being created here.
     */
    public void initBasicGUI() {

        initTable();
        customTableMenu = new CustomTableMenu(tvMainGrid, 60.0);
        initProgressIndicator();
        lblRowRegion.setText("");
        
        miRefresh.setOnAction(event -> fullRefresh());
        
        StatsGridController outerRef = this;
        // Save Default View writes current column visibility into the working copy, then copies
        // the whole working copy into the application properties.
        miSaveDefaultView.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// save what we got, the outer class reference is just to make sure we have started from here.
				updateProperties(outerRef, copyDefaultStatsGridProperties);
				/// and copy it over to the main properties file.
				AppProperties.getInstance().getStatsGridProperties().setFrom(copyDefaultStatsGridProperties);
			}
		});
        miExportToCSV.setOnAction(event -> exportToCSV());
        miCopy.setText("Copy\tCtrl+");
        miCopy.setOnAction(event -> copyToClipboard());
        miClose.setOnAction(event -> statsGridWindow.stage.close());
 
        
        // Runs on the FX thread each frame, so column changes made from channel events and table
        // refreshes happen there rather than on the thread that raised them.
        displayUpdateTimer = new AnimationTimer() {
			
			@Override
			public void handle(long now) {
				
				lbProgressText.setText(recentProgressText);
				// start the processing after initialisation completed.
				DisplayCommand dc;
				// suspendUpdates is checked before each poll, so commands stay queued while
				// updates are suspended.
				while(!suspendUpdates.get() && (dc=tableCommandQ.poll()) != null) {
					if(dc.delete) {
						deleteFromGrid(dc.cir);
					} else {
						addToGrid(dc.cir);
					}
				}
				
				if(requestTableRefresh.getAndSet(false)) {
					refreshTable(); 
				}
				
				// The progress bar's visibility follows the flag that the reader thread sets
				// through setShowProgress.
				hbProgressField.visibleProperty().set(showProgressProperty.get());
				if(hbProgressField.visibleProperty().get()) {
					lbProgressText.setText(recentProgressText);
				}
			}
		};
		
		displayUpdateTimer.start();
    }

	/**
	 * For each top-level column that has an entry in the given properties, and whose entry holds
	 * more than one statistic, copies the column's visibility into the record of that column's
	 * statistic. Columns without an entry, or with a single statistic, are left as they are.
	 */
	protected void updateProperties(StatsGridController outerRef, StatsGridProperties statsGridProperties) {
		Map<String, ChannelProperties> channels = statsGridProperties.getChannels();
		for (TableColumn<Map<String, CellDataBase>,?> col : outerRef.tvMainGrid.getColumns()) {
			StatsGridTableColumn <Map<String,CellDataBase>,CellDataBase> colRef = (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) col;
			String key = colRef.getPropertiesKeyStr();
			
			ChannelProperties chanProps = channels.get(key);
			if(chanProps == null) {
				continue;
			}
			ChannelProperties sgChanProps = channels.get(key);
			if(channels.containsKey(key) && sgChanProps.getStatistics().size() > 1) {
				String statsKey = colRef.getStatsKeyStr();
				ChannelPropertyRecord statsInfo = sgChanProps.getStatistics().get(statsKey);
				if(statsInfo != null)statsInfo.setVisible(colRef.isVisible());
			}
		}
	}


	/**
	 * Replaces the system clipboard contents with the text built by getStatsGrid.
	 */
	private void copyToClipboard() {
		StringBuilder sb = new StringBuilder();
		
		clipboard.clear();
		sb.append(getStatsGrid());

		content.clear();
	    content.putString(sb.toString());
	    clipboard.setContent(content);
	}

	/**
	 * Return a String containing the stats grid values. 
	 */
	public String getStatsGrid() {
		// Copies the rows under the table lock, then points csvIterator at the copy and resets the
		// line counters, because csvGetNextLine reads both. Unless forceOneFile is set, the text
		// is cut at linesPerFile rows. The delimiter and line terminator come from the
		// application's CSV options, not from csvOptions.
		StringBuilder sb = new StringBuilder();
		
		csvOptions.createFileIndexFormat();
		synchronized(tvMainGrid) {
			csvCopyItemList =  new ArrayList<>(tvMainGrid.getItems());
		}
		csvIterator = csvCopyItemList.iterator();
		setRequiredLinesInCurrentFile(csvOptions.forceOneFile, csvOptions.linesPerFile);
		csvSaveToStringBuilder(sb, AppProperties.getInstance().getCsvOptions().getDelimiter(), AppProperties.getInstance().getCsvOptions().getLineTerminator());
		csvTidyUp();
		return sb.toString();

	}

	
	/**
	 * After the wait, records the target file in csvOptions, stores those options as the
	 * application's CSV options, and writes the rows through toCSV.
	 */
	public void exportStatsGridToCSV(String fileName) {
		boolean timeout = false;
		// Waits until pending stats reads have been taken by the reader thread. The loop has no
		// timeout; it stops waiting early only if the reader thread has ended.
		while(!statsReadRequestQ.isEmpty() && !timeout) {
			timeout = dataReadTask == null || !dataReadTask.isAlive();
			try {
				Thread.sleep(0, 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Expected row count: the number of annotations plus two, for the default start and end
		// regions that createList adds.
		csvOptions.dataSetLines = annotationList.size() + 2;
		csvOptions.csvFile = new File(fileName);

		AppProperties.getInstance().setCsvOptions(csvOptions);

		
		csvOptions.createFileIndexFormat();
		synchronized(tvMainGrid) {
			csvCopyItemList =  new ArrayList<>(tvMainGrid.getItems());
		}
		csvIterator = csvCopyItemList.iterator();
		toCSV();
		csvTidyUp();
	}
	
	
	/**
	 * CSVSave shows the save dialog and fills csvOptions; nothing is written if it was cancelled.
	 */
	private void exportToCSV() {
		csvOptions.dataSetLines = annotationList.size() + 2;
		new CSVSave(statsGridWindow, csvOptions, false);
		if(csvOptions.canceled) return;
		
		csvOptions.createFileIndexFormat();
		synchronized(tvMainGrid) {
			csvCopyItemList =  new ArrayList<>(tvMainGrid.getItems());
		}
		csvIterator = csvCopyItemList.iterator();
		toCSV();
		csvTidyUp();
	}


	/**
	 * Writes the row snapshot across csvOptions.getNumberOfFiles() files. The path must contain a
	 * '.', since lastIndexOf returns -1 otherwise and substring(0, -1) throws. For "out/stats.csv"
	 * the base is "out/stats" and the extension ".csv".
	 */
	private void toCSV() {

		boolean done = false;
		int thisFileIdx = 1;


		
		String path = csvOptions.csvFile.getPath();
		int pos = path.lastIndexOf(".");
		String fNameBase = path.substring(0, pos);
		String fNameExt = path.substring(pos);
		
		SaveDataStruct saveDataStruct = new SaveDataStruct(
													0L, 
													csvOptions.dataSetLines, 
													new File(path), 
													fNameBase, 
													null);

		saveDataStruct.setNumberOfFiles(csvOptions.getNumberOfFiles());

		// All files share one csvIterator, so each file continues from the row where the previous
		// one stopped. When isTerminate is true, the current file is still written before the loop
		// ends.
		while(!done) {

			if(saveDataStruct.isTerminate()) done = true;

			try {

				saveDataStruct.incrementFileCount();
				saveDataStruct.setFileCopyPercent(0);


				// Resets the per-file row count, so each file gets up to linesPerFile rows.
				setRequiredLinesInCurrentFile(csvOptions.forceOneFile, csvOptions.linesPerFile);
				
				String fileName = csvOptions.createFileName(fNameBase, thisFileIdx);				
				FileWriter fw = new FileWriter(fileName + fNameExt);
				BufferedWriter writer = new BufferedWriter(fw);
				File f = new File(fileName+fNameExt);
				saveDataStruct.setCurrentDestFileName(f.getName());

				csvSaveToFile(writer, csvOptions.getDelimiter(), csvOptions.getLineTerminator());
				writer.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			// With three files the index runs 1, 2, 3; after the third file it becomes 4, which is
			// greater than 3, so the loop ends.
			done = (++thisFileIdx > csvOptions.getNumberOfFiles());
		}

		saveDataStruct.setComplete(true);
	}


	private void setRequiredLinesInCurrentFile(boolean useOneFile, int linesPerFile) {
		linesInThisLile = linesPerFile;
		fileLineCount =0;
		this.useOneFile = useOneFile;
		
	}


	private void fullRefresh() {
		/**
		 * Go through all the data marking each cellData as invalid. 
		 * on a later cycle, the regions will be re-read if needed.
		 */
		invalidateData();
		refresh();
		if(dataRange != null)dataRange.fullRefresh();

	}


	/**
	 * Each region cell is invalidated through its "Region" key. The "Region:..." keys point to the
	 * same object but are skipped because of the class check, and only cells whose class is
	 * exactly ValueCellData are marked notSet.
	 */
	private void invalidateData() {
		synchronized(tvMainGrid) {
			for (Map<String, CellDataBase> row : tvMainGrid.getItems()) {
				for (String key : row.keySet()) {
					if(key.equals(regionString)) {
						RegionCellData rcd = (RegionCellData) row.get(key);
						rcd.invalidate();
					} else {
						CellDataBase cdb = row.get(key);
						if(cdb.getClass() == ValueCellData.class) {
							ValueCellData vcd = (ValueCellData) row.get(key);
							vcd.notSet = true;
						}
					}
				}
			}
		}

	}


	private void initProgressIndicator() {
		// A negative progress value makes the JavaFX ProgressBar indeterminate.
		progressBar.setProgress(-1.0);
		lbProgressText.setText("");
	}


	private void initTable() {
		synchronized(tvMainGrid) {
			tvMainGrid.getColumns().clear();
			tvMainGrid.setEditable(true);		
			tvMainGrid.getSelectionModel().setCellSelectionEnabled(true);
		}

		// The custom column menu is attached again each time the table gets a new skin.
		tvMainGrid.skinProperty().addListener(new ChangeListener<Skin>() {
			
			@Override
			public void changed(ObservableValue<? extends Skin> observable, Skin oldValue, Skin newValue) {
				customTableMenu.attachTableMenu();
				
			}
		});
	}
	

	/**
	 * Both show and hide mark all data stale and ask for a refresh.
	 */
	public void show() {
		statsGridWindow.stage.show();
		fullRefresh();
	}


	public void hide() {
		statsGridWindow.stage.hide();
		fullRefresh();
	}


	public void shutDown() {
		if(displayUpdateTimer != null) displayUpdateTimer.stop();
		
		clear();
		statsGridWindow.stage.close();
	}
	
	
	/**
	 * Turns updates off first, so events raised during teardown queue no reads and no commands.
	 * Then detaches the listeners, posts the stop marker for the reader thread, removes every
	 * tracked region, shuts down the data view and sets needInitialise, which makes a second call
	 * do nothing.
	 */
	public void clear() {
		
		if(needInitialise) return;
		suspendUpdates.set(true);
		tableCommandQ.clear();
		if(annotationListListener != null) {
			annotationList.removeListener(annotationListListener);
			annotationListListener = null;
		}
		
		if(deviceChannelsListener != null) {
			deviceChannels.removeListener(deviceChannelsListener);
			deviceChannelsListener = null;
		}
		
		if(endRcdLastRecordPropertyListener != null) {
			getDataView().lastRecordProperty.removeListener(endRcdLastRecordPropertyListener);
			endRcdLastRecordPropertyListener = null;
		}
		
		customTableMenu.clear();

		/**
		 * Tell the read task we are shutting down.
		 */
		RegionCellData rcd = new RegionCellData();
		rcd.initTaskTerminate();
		
		try {
			statsReadRequestQ.put(rcd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// removeRowFromActives is used instead of removeRow because trackRegionCellData is being
		// iterated here; the list is cleared afterwards.
		for (RegionCellData r : trackRegionCellData) {
			r.unbindProperties();
			removeRowFromActives(r);
		}
		
		trackRegionCellData.clear();
		channelTrackingMap.clear();
		getDataView().shutdown();
		lblRowRegion.setText("");
		
		setNeedInitialise(true);
		
	}
	
	
	public void toFront() {
		statsGridWindow.stage.toFront();
	}
	

	/**
	 * Sets up data, listeners, columns and rows for a stream. If the stream is null or the data
	 * view is invalid, it returns early with needInitialise and suspendUpdates still true, and no
	 * reader thread is started in the null case. Columns must exist before createList, because
	 * newRow builds cells only for the columns present at that time.
	 */
	public synchronized void init(StreamSource streamSource, QuataLio statsGridWindow, boolean show, DeviceChannels deviceChannelsRef, Annotations annotations, LongProperty datasetStartRecNo, LongProperty datasetEndRecNo	) {

		// store a reference to stage which will be required when hiding and showing
		this.statsGridWindow = statsGridWindow;
		
		// The working copy keeps menu edits out of the application properties until Save Default
		// View.
		copyDefaultStatsGridProperties = new StatsGridProperties(AppProperties.getInstance().getStatsGridProperties());
		
		customTableMenu.setChannelPropertiesMap(getChannelPropertiesMap());

		this.statsGridWindow.stage.setOnHiding(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent event) {
				CustomTableMenu.forceClose();
			}
		});

		if(streamSource == null ) { /// There is no data
			return;
		}

		this.streamSource = streamSource;
		
		setDataView(new StatsDataView(streamSource));
		if(!getDataView().isValid()) return;
		
		createDataReadTask();
		dataRange = new DataRange();

		deviceChannels = deviceChannelsRef;
		this.annotations = annotations;
		annotationList = annotations.getObservableAnnotationList();
		// Each added annotation gets a region cell, a row and a type listener. Only rows of type
		// ANNOTATION are added now; the others appear later if their type changes to ANNOTATION.
		annotationList.addListener(annotationListListener = new ListChangeListener<Annotation>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends Annotation> change) {
				
				while (change.next()) {
					boolean added = false;
					Map<String,CellDataBase> row = null;
					RegionCellData rcd = null;
					for (Annotation anno : change.getAddedSubList()	) {
						
						rcd = createRegionCellData (anno);
						row = newRow(rcd, false);
						if(anno.getAnnotationType() == AnnotationTypes.ANNOTATION) {
							added = true;
							addRow(row);
						}
						anno.getAnnotationTypeProperty().addListener(annotationTypeListener(row, rcd));
					}
					if(added) {
						dataRange.fullRefresh();
					}
				}
			}
		} );

		clearTable();
		addTableHandlers();
		createColumns();
		createList(annotations, datasetStartRecNo.get(), datasetEndRecNo);

		tvMainGrid.setItems(gridDataList);
		gridDataList.addListener(new ListChangeListener<Map<String, CellDataBase>>() {
			
			@Override
			public void onChanged(ListChangeListener.Change<? extends Map<String, CellDataBase>> arg0) {
				if(arg0 == null)return;
			}
		});
		
		// Sorting by region start in ascending order keeps the rows in timeline order.
		regionGroup.startColumn.setSortType(TableColumn.SortType.ASCENDING);
		tvMainGrid.getSortOrder().clear();
		tvMainGrid.getSortOrder().add(regionGroup.startColumn);			/// we want it sorted...
		refresh();
		dataRange.setInitialised(true);


		// Channel changes are queued as commands for the timer instead of changing columns inside
		// the listener.
		deviceChannels.addListener(deviceChannelsListener = new ListChangeListener<ChannelInfoRecord> () {

			@Override
			public void onChanged(ListChangeListener.Change<? extends ChannelInfoRecord> change) {
				while (change.next()) {
					for (ChannelInfoRecord cir : change.getRemoved()) {
						tableCommandQ.add(new DisplayCommand(
								true,
								cir));						
					}
					for (ChannelInfoRecord cir : change.getAddedSubList()) {
						tableCommandQ.add(new DisplayCommand(
								false,
								cir));						
					}
				}
			}
		});

		// needInitialise is cleared before updates resume, so clear can tear down whatever updates
		// start from here on.
		setNeedInitialise(false);
		
		suspendUpdates.set(false);		// resume the table updates.
		
		if(show) show();		
	}
	
	/**
	 * When the type changes to ANNOTATION the row is added, and for any other type it is removed;
	 * either way the data range is fully refreshed.
	 */
	protected ChangeListener<? super AnnotationTypes> annotationTypeListener(Map<String, CellDataBase> listenerRow,
			RegionCellData listenerRcd) {
		return new ChangeListener<AnnotationTypes>() {

			@Override
			public void changed(
					ObservableValue<? extends AnnotationTypes> observable,
					AnnotationTypes oldValue, AnnotationTypes newValue) {
				
				
				if(newValue == AnnotationTypes.ANNOTATION) addRow(listenerRow);
				else removeRow(listenerRcd);

				dataRange.fullRefresh();
			}
		};
	}
	
	

	/**
	 * Adds the Min, Max, Mean and RMS columns for the channel. Rows built earlier have no cells
	 * under those keys.
	 */
	protected void addToGrid(ChannelInfoRecord cir) {

		createColumnsFor(cir.getGroup(), cir.name, cir.getScalableUnits());

	}

	protected void deleteFromGrid(ChannelInfoRecord cir) {
		removeColumnsFor(cir.getGroup(), cir.name);

	}

	/**
	 * Always locks tvMainGrid before gridDataList, the same nesting order used elsewhere, then
	 * re-sorts by the sort order and redraws.
	 */
	private void refreshTable() {
		synchronized(tvMainGrid){
			synchronized(gridDataList) {
				tvMainGrid.sort();
				tvMainGrid.refresh();
			}
		}
	}
	

	
	/**
	 * Through runLater, the refresh can be requested from any thread and still runs on the FX
	 * thread.
	 */
	private void guiRefreshTable() {
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
					refreshTable();
			}
		});
	}

	private void refresh () {
		guiRefreshTable();
	}


	private void clearTable() {
		synchronized(tvMainGrid) {
			tvMainGrid.getColumns().clear();
		}
	}



	/**
	 * Besides the start, end and read-complete handlers, a region is removed from the table when
	 * it is deleted, and its text change causes a redraw.
	 */
	private RegionCellData createRegionCellData (Annotation anno ) {
		RegionCellData rcd = new RegionCellData(recordNumberFormat, annotations, anno);
		rcd.getDeletedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
					Boolean newValue) {
				removeRow(rcd);
				
				refresh();
			}
		});
		
		rcd.getTextChangedProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				refresh();
			}
		} );
		setStartRecordNumberHandler(rcd);
		setRangeEndHandler(rcd);
		setDataReadHandler(rcd);

		return rcd;
	}

	

	/**
	 * When the start moves, the row's values are invalidated unless this is the default end
	 * region. A read is queued only for spans over four records: start 100 with end 104 gives 4,
	 * so nothing is read; an end of 105 gives 5, so a read is queued.
	 */
	public void setStartRecordNumberHandler(RegionCellData rcd) {
		rcd.getStartRecordNumberProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if(! rcd.isDefaultEnd()) invalidateRowData(rcd);
				dataRange.fullRefresh();
				/// start the data read.
				if(rcd.getRangeEndRecordNumber()- rcd.getRangeStartRecordNumber() > 4) queueReadRequest(rcd);
			}
		});
	}

	
	/**
	 * When a read completes, the region's row cells are filled and a table refresh is flagged for
	 * the timer.
	 */
	public void setDataReadHandler(RegionCellData rcd) {
		rcd.getDataReadCompleteProperty().addListener(new ChangeListener<Number>()  {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateFromDataRead(rcd);
				requestTableRefresh.set(true);
			}
		});
		
	}

	/**
	 * An end of -1 is ignored. Otherwise the same span rule applies as for the start: the end
	 * minus the start must be more than four records.
	 */
	public void setRangeEndHandler(RegionCellData rcd) {
		rcd.getRangeEndRecordNumberProperty().addListener(new ChangeListener<Number>() {
			
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				long value = newValue.longValue();
				if (value != -1) {
				
					if(value - rcd.getRangeStartRecordNumber() > 4) queueReadRequest(rcd);
				}
			}
		});
	}


	/**
	 * Updates every row whose "Region" cell equals the region whose read has completed.
	 */
	private void updateFromDataRead(RegionCellData rcd) {
		
		synchronized (gridDataList) {
			for (Map<String, CellDataBase> row : gridDataList) {
				if(row.get(regionString).equals(rcd)) {
					updateRow(rcd, row);
				}
			}
		}
	}


	/**
	 * For each channel buffer in the reply, sets the Min, Max, Mean and RMS cells the row has;
	 * keys the row lacks are skipped. Min is normalised before it is read. Keys are built the same
	 * way as in createColumnFor, so a row matches only the columns that existed when it was made.
	 */
	private void updateRow(RegionCellData rcd, Map<String, CellDataBase> row) {
		
		for (SourceDataBuffer_double sdb : rcd.getReadDataBufferList().bufferList) {
			ChannelInfoRecord cir = sdb.getChanelDefinition();
			String name = cir.name;
			String group = cir.getGroup();
			BufferDataStatsFull statsProp = (BufferDataStatsFull) sdb.bufferDataStats;
			
			
			if(row.containsKey(makeKey(group,name,"Min"))) {
				ValueCellData vcd = (ValueCellData) row.get(makeKey(group,name,"Min"));
				statsProp.normaliseMin();
				vcd.setValue(statsProp.min);				
			}

			if(row.containsKey(makeKey(group,name,"Max"))) {
				ValueCellData vcd = (ValueCellData) row.get(makeKey(group,name,"Max"));
				vcd.setValue(statsProp.getMeasuredDataMax());			
			}

			if(row.containsKey(makeKey(group,name,"Mean"))) {
				ValueCellData vcd = (ValueCellData) row.get(makeKey(group,name,"Mean"));
				vcd.setValue(statsProp.getMean());
			}

			if(row.containsKey(makeKey(group,name,"RMS"))) {
				ValueCellData vcd = (ValueCellData) row.get(makeKey(group,name,"RMS"));
				vcd.setValue(statsProp.getRMS());			
			}

		}
		
	}


	/**
	 * The default end region is tracked and given to dataRange but never shown as a row.
	 */
	private void addRow(Map<String, CellDataBase> row) {
		
		RegionCellData rcd = (RegionCellData) row.get(regionString);
		
		synchronized(gridDataList) {
			trackRegionCellData.add(rcd);
			if(!rcd.isDefaultEnd()) {
				gridDataList.add(row);
			}
			dataRange.add(rcd);
		}


	}

	/**
	 * Removes the region from the data range and the table, then stops tracking it.
	 */
	private void removeRow(RegionCellData rcd) {
		removeRowFromActives(rcd);
		trackRegionCellData.remove(rcd);
	}


	private void removeRowFromActives(RegionCellData rcd) {
		
		dataRange.remove(rcd);
		removeFromGrid(rcd);
		
	}


	/**
	 * Invalidates every cell except the "Region" key in the region's rows. The "Region:..." keys
	 * point to the region cell itself, so it is invalidated as well.
	 */
	private void invalidateRowData(RegionCellData rcd) {
		synchronized (gridDataList) {
			for (Map<String, CellDataBase> row : gridDataList) {
				
				if(row.get(regionString).equals(rcd)) {
					for (String key : row.keySet()) {
						if(!key.equals(regionString)) {
							row.get(key).invalidateData();
						}
					}
				}
			}
		}		
	}


	/**
	 * Indices are collected first because removing from the list while iterating it would throw
	 * ConcurrentModificationException.
	 */
	private void removeFromGrid(RegionCellData rcd) {

		List <Integer> deleteList = new ArrayList<>();
		int idx = 0;
		
		synchronized (gridDataList) {
			for (Map<String, CellDataBase> row : gridDataList) {
				if(row.get(regionString).equals(rcd)) deleteList.add(idx);
				idx++;
			}
			for (Integer rowIdx : deleteList) {
				// intValue makes this remove(int), which removes by position, instead of
				// remove(Object) with an Integer.
				gridDataList.remove(rowIdx.intValue());
			}
		}
	}


	/**
	 * Looks up group + ":" + name in the working properties, for example "Region:" for region
	 * columns with an empty name, and creates missing entries as visible with the default units.
	 * Then it builds new units from the defaults, set to the recorded units string, and stores
	 * them on the record it returns.
	 */
	private ChannelPropertyRecord getUnitsFromProperties(String group, String name, String statsKey, ScalableUnits defaultUnits) {
		
		String propertiesKeyStr = group + ":" + name;
		
		// create the channel and statistics entries if they don't exist yet
		if(!getChannelPropertiesMap().containsKey(propertiesKeyStr)) {
			getChannelPropertiesMap().put(propertiesKeyStr, new ChannelProperties());
		}
		
		ChannelProperties channel = getChannelPropertiesMap().get(propertiesKeyStr);
		
		if(!channel.getStatistics().containsKey(statsKey)) {
			ChannelPropertyRecord channelPropertyRecord = new ChannelPropertyRecord(true, defaultUnits);
			channel.getStatistics().put(statsKey,channelPropertyRecord);
		} 
		
		ChannelPropertyRecord propertyRecord = channel.getStatistics().get(statsKey);
		
		ScalableUnits scalableUnits = new ScalableUnits(defaultUnits);
		
		scalableUnits.setUnits(propertyRecord.getDefaultUnitsStr());
		propertyRecord.setScalableUnits(scalableUnits);
				
		return propertyRecord;
	}


	/**
	 * Region is a parent column over Start and End, which default to "uS" with a scale of 1E06,
	 * and Text, which has no units. The channel columns are then added once for each channel that
	 * is not a status channel.
	 */
	private void createColumns() {
		
		regionGroup.regionColumn = createColumnFor("Region", "-fx-alignment: CENTER-LEFT;");
		regionGroup.startColumn = createdNestedRegionColumn(regionString, regionStringStart, getUnitsFromProperties(regionString,"",regionStringStart,  new ScalableUnits("uS", 1E06)),
													"-fx-alignment: CENTER-RIGHT;");
		regionGroup.endColumn = createdNestedRegionColumn(regionString, regionStringEnd,  getUnitsFromProperties(regionString,"",regionStringEnd, new ScalableUnits("uS", 1E06)),
				"-fx-alignment: CENTER-RIGHT;");
		regionGroup.textColumn = createdNestedRegionColumn(regionString, regionStringText, null,
				"-fx-alignment: CENTER-LEFT;");
		
		regionGroup.regionColumn.getColumns().addAll(
				new TableColumn[] 
							{
								regionGroup.startColumn,
								regionGroup.endColumn,
								regionGroup.textColumn
							});
			
		/**
		 * we grab a snapshot of the existing list as the list could change
		 * while we are reading it
		 */
		for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels)) {

			if(cir.getGroup().toLowerCase().startsWith(ignoreGroup)) continue;	/// skip status channels
			
			createColumnsFor(cir.getGroup(), cir.name, cir.getScalableUnits());
		}
		

	}


	/**
	 * The nested column has save key "Region:<name>". It is registered with the column menu but
	 * not added to the table's top-level columns.
	 */
	private StatsGridTableColumn<Map<String,CellDataBase>,CellDataBase> createdNestedRegionColumn(String regionString, String name, ChannelPropertyRecord channelPropertyRecord, String textstyle) {

		StatsGridTableColumn<Map<String,CellDataBase>,CellDataBase> tc;

		tc = new StatsGridTableColumn<>(name);

		String key = regionString + ":" + name;
		tc.setChannelPropertyRecord(channelPropertyRecord);
		
		if(channelPropertyRecord != null) {
			tc.setScalableUnits(channelPropertyRecord.getScalableUnits());
		}
		
		setColumnDefaults(key, textstyle, tc);
		
		synchronized(tvMainGrid){
			tc.setTreeViewNode(customTableMenu.addColumn(tc, key), customTableMenu.getCopyDefaultStatsGridProperties());
		}
		
		return tc;
	}


	/**
	 * Creates Min, Max, Mean and RMS columns, each with its own copy of the channel's units. Mean
	 * and RMS pass true as the second ScalableUnits argument.
	 */
	private void createColumnsFor(String group, String name, ScalableUnits scalableUnits) {
		
		createColumnFor(group, name, "Min", getUnitsFromProperties(group,name,"Min", new ScalableUnits(scalableUnits)), "-fx-alignment: CENTER-RIGHT;");
		createColumnFor(group, name, "Max", getUnitsFromProperties(group,name,"Max", new ScalableUnits(scalableUnits)), "-fx-alignment: CENTER-RIGHT;");
		createColumnFor(group, name, "Mean", getUnitsFromProperties(group,name,"Mean", new ScalableUnits(scalableUnits, true)), "-fx-alignment: CENTER-RIGHT;");
		createColumnFor(group, name, "RMS", getUnitsFromProperties(group,name,"RMS", new ScalableUnits(scalableUnits, true)), "-fx-alignment: CENTER-RIGHT;");
	}

	private void removeColumnsFor(String group, String name) {
		removeColumnFor(group, name, "Min");
		removeColumnFor(group, name, "Max");
		removeColumnFor(group, name, "Mean");
		removeColumnFor(group, name, "RMS");
	}


	/**
	 * For group "Supply" and name "V1" these give "Supply V1", the key "Supply:V1:Min" and the
	 * header "Supply\nV1\nMin".
	 */
	private String makeGNKey(String group, String name) {
		return group + " " + name;
	}
	private String makeKey(String group, String name, String field) {
		return group + ":" + name + ":" + field;
	}
	
	private String makeHeader(String group, String name, String field) {
		return group + "\n" + name + "\n" + field;
	}


	private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumnFor(String header, String cellFormat) {

		return createColumn(header, header, null, cellFormat);

	}
	
	/**
	 * Records the field under the channel's tracking entry; calling this twice for the same field
	 * lists it twice.
	 */
	private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumnFor(String group, String name, String field, ChannelPropertyRecord channelPropertyRecord, String cellFormat) {
		
		String header = makeHeader(group, name, field);
		String gnKey = makeGNKey(group,name);
		String key = makeKey(group,name,field);
		
		/**
		 * see if we are already tracking
		 */
		if(!channelTrackingMap.containsKey(gnKey)) {
			channelTrackingMap.put(gnKey, new ArrayList<>());
		}
		
		List<String> sl = channelTrackingMap.get(gnKey);
		
		sl.add(field);
		
		return createColumn(header, key, channelPropertyRecord, cellFormat);
	}


	/**
	 * The tracking entry is removed for the whole channel on its first field, and later fields
	 * find it already gone.
	 */
	private void removeColumnFor(String group, String name, String field) {
		
		String header = makeHeader(group, name, field);
		String gnKey = makeGNKey(group,name);
		String key = makeKey(group,name,field);
		
		/**
		 * see if we are already tracking
		 */
		if(channelTrackingMap.containsKey(gnKey)) {
			channelTrackingMap.remove(gnKey);
		}
		
		removeColumn(header, key);

	}
	
	
	/**
	 * 
	 * @param header				 - string to appear in column header
	 * @param key					 - key to locate record in row 
	 * @param channelPropertyRecord  - units and visibility record, may be null
	 * @param cellFormat             - css string
	 * @return the new column
	 */
	
	public StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>  createColumn(String header, String key,
			ChannelPropertyRecord channelPropertyRecord, String cellFormat) {
		StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc;
				
		tc = new StatsGridTableColumn<Map<String, CellDataBase>,CellDataBase>(header);
		tc.setChannelPropertyRecord(channelPropertyRecord);
		
		if(channelPropertyRecord != null) {
			tc.setScalableUnits(channelPropertyRecord.getScalableUnits());
		} else {
			tc.setScalableUnits(null);
		}
		
		setColumnDefaults(key, cellFormat, tc);		
		
		synchronized(tvMainGrid) {
			tvMainGrid.getColumns().add(tc);
			tc.setTreeViewNode(customTableMenu.addColumn(tc, key), customTableMenu.getCopyDefaultStatsGridProperties());
		}
		return tc;
	}


	/**
	 * When the column has units, builds a header graphic with one blank label for each newline
	 * after the first character of the title, followed by a blue units label. For
	 * "Supply\nV1\nMin" that is two blank labels, so the units sit below the three title lines.
	 */
	private void setColumnDefaults(String key, String cellFormat, StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc ) {
		
		if(tc.getScalableUnits() != null) {
			VBox vb = new VBox();
			int startIdx = 0;
			while((startIdx=tc.getText().indexOf("\n", startIdx+1)) > 0) {
				Label lb = new Label("");
				vb.getChildren().add(lb);
			}


			Label label = new Label(tc.getScalableUnits().getUnits());
			label.setTextFill(Color.BLUE);
			// Consuming the mouse events on the units label keeps the click from reaching the
			// column header.
			label.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					if(event.isPrimaryButtonDown())event.consume();
				}
			});
			
			label.setOnMouseReleased(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					event.consume();
			}});
			
			vb.getChildren().add(label);
			VBox.setMargin(label, new Insets(0, 5.0, 0, 0));
			tc.setGraphic(vb);
			ArrayList<UnitsFormatRecord> unitsList = tc.getScalableUnits().getUnitsList();
			tc.getScalableUnits().setUnitsList(unitsList);
			
			if(tc.getScalableUnits().isUsePrefixStr()) {
				label.setUnderline(true);

				// A units menu is built only when there is more than one choice. The choice that
				// matches the recorded default units becomes the column's current format, and
				// picking another choice relabels the column and redraws the table.
				if(unitsList.size() > 1) {


					ContextMenu cm = new ContextMenu();

					for (UnitsFormatRecord ufr : unitsList) {
						if(tc.getChannelPropertyRecord().getDefaultUnitsStr().equals(ufr.units))tc.setUnitsFormatRecord(ufr);
						MenuItem mi = new MenuItem(ufr.units);
						mi.setUserData(ufr);

						mi.setOnAction(new EventHandler<ActionEvent>() {

							@Override
							public void handle(ActionEvent event) {
								label.setText(ufr.units);
								tc.setUnitsFormatRecord(ufr);
								tc.getTableView().refresh();
							}
						});

						cm.getItems().add(mi);
					}

					label.setContextMenu(cm);
					tc.setContextMenu(cm);
				}
			}
		}

		tc.setSaveKey(key);

		tc.setMinWidth(20);
		tc.setPrefWidth(100);
		tc.setMaxWidth(200);
		// MapValueFactory takes each row's cell from the row map by this save key.
		tc.setCellValueFactory(new MapValueFactory(key));
		tc.setCellFactory(new CellDataBaseCellFactory());
		tc.setComparator(new CellDataBaseComparator());
		tc.setEditable(false);
		tc.setSortable(true);
		tc.setStyle(cellFormat);

		// Showing or hiding a column flags a refresh for the timer.
		tc.visibleProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				requestTableRefresh.set(true);
			}
		});

	}


	/**
	 * Finds the first top-level column whose save key matches, ignoring case, and removes it from
	 * both the column menu and the table.
	 */
	private void removeColumn(String header, String key) {
		StatsGridTableColumn found = null;
		synchronized(tvMainGrid) {
			for (TableColumn<Map<String, CellDataBase>,?> tc : tvMainGrid.getColumns()) {
				if(((StatsGridTableColumn) tc).getSaveKey().equalsIgnoreCase(key)) {
					found = (StatsGridTableColumn) tc;
					break;
				}
			}
			if(found != null) {
				customTableMenu.removeColumn(found.getTreeViewNode());
				tvMainGrid.getColumns().remove(found);
			}
		}
	}


	/**
	 * Region cells show start time, end time or annotation text, chosen by the column's save key
	 * prefix. Other cells format their value with the column's units. The preferred width only
	 * grows, to the text width plus 10, and the 200 maximum still caps the real width.
	 */
	public class CellDataBaseCellFactory implements
	Callback<TableColumn<
			Map<String,CellDataBase>, 
			CellDataBase>, 
	TableCell <	
			Map<String,CellDataBase>, 
			CellDataBase>
	> 
	{


		@Override
		public TableCell<Map<String,CellDataBase>, CellDataBase >
		call(TableColumn<Map<String, CellDataBase>, CellDataBase> param) {

			TableCell<Map<String,CellDataBase>, CellDataBase> cell = new TableCell<Map<String,CellDataBase>, CellDataBase>() {
				@Override
				public void updateItem(CellDataBase item, boolean empty)	{
					super.updateItem(item, empty);
					if(empty || item == null) {
						setText(null);
					} else {
						String dataString = "";
						StatsGridTableColumn<Map<String,CellDataBase>, CellDataBase> column = (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) getTableColumn();					
						if(item.getClass() == RegionCellData.class) {
							String columnText = column.getSaveKey();
							if(columnText.startsWith(regionString + keySeparator + regionStringStart )) dataString = ((RegionCellData)item).getStartRecNoAsTimeRaw(column.getUnitsFormatRecord());
							else if(columnText.startsWith(regionString + keySeparator + regionStringEnd)) dataString = ((RegionCellData)item).getEndRecNoAsTimeRaw(column.getUnitsFormatRecord());
							else if(columnText.startsWith(regionString + keySeparator + regionStringText)) dataString = ((RegionCellData)item).getAnnotationSummary();
						} else {
							dataString = item.getValueString(column.getUnitsFormatRecord());
						}
						
						setItem(item);
						Text t = new Text(dataString);
						
						double width2 = t.getLayoutBounds().getWidth()+10;
						if(width2 > getTableColumn().getPrefWidth()) {
							getTableColumn().setPrefWidth(width2);
						}
						
						setText(dataString);
					}
				}
			};
			
			/// move the selected channel key to the row label (so you know where you are on the time line). 
			
			cell.setOnMouseEntered(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent arg0) {
					CellDataBase item = cell.getItem();
					if(item != null) {
						lblRowRegion.setText(item.getParentRegionCell().getValueString(" "));
					}
					
				}
			} );
			return cell;
		}		
	}


	private void addTableHandlers() {

		// Double-clicking a row that is not empty sets userSelectedRecordNumber to that region's
		// start record.
		tvMainGrid.setRowFactory(tv -> {
			TableRow<Map<String, CellDataBase>> row = new TableRow();
			row.setOnMouseClicked(event -> {
				if(event.getClickCount() == 2 && ! row.isEmpty()) {
					Map <String,CellDataBase> rowData = row.getItem();
					RegionCellData regionCell = (RegionCellData) rowData.get("Region");
					userSelectedRecordNumber.set(regionCell.getRangeStartRecordNumber());
					System.out.println(rowData);
				}
			});
			return row;
		});


	}


	/**
	 * The start region gets end and read handlers but no start handler. The end region gets only a
	 * start handler, so its stats are never read. Rows are added in this order: start, the
	 * annotations of type ANNOTATION, then the hidden end. Every other annotation keeps a type
	 * listener so that it can be added later.
	 */
	private void createList( Annotations annotations, long datasetStartRecNo, LongProperty datasetEndRecNoProperty) {


		RegionCellData startRcd = new RegionCellData(recordNumberFormat);
		startRcd.initDefaultStart(annotations, datasetStartRecNo);

		// don't bother adding the rowlistener

		setRangeEndHandler(startRcd);
		setDataReadHandler(startRcd);

		RegionCellData endRcd = new RegionCellData(recordNumberFormat);
		endRcd.initDefaultEnd(annotations,datasetEndRecNoProperty);
		setStartRecordNumberHandler(endRcd);


		addRow(newRow(startRcd,false));
		for (Annotation ano : annotations.getObservableAnnotationList()) {

			RegionCellData rcd = createRegionCellData(ano);
			Map <String,CellDataBase>  row = newRow(rcd,false);
			ano.getAnnotationTypeProperty().addListener(annotationTypeListener(row, rcd));

			if(ano.getAnnotationType() == AnnotationTypes.ANNOTATION) {
				addRow(row);
			}

		}
		// true marks the end row's value cells with endCell.
		addRow(newRow(endRcd,true));

		// The end row's start follows one past the data view's last record (as datasetEndRecNo
		// does), so the final region ends at the last record and new data extends it. The
		// listener is stored so that clear() can detach it.
		endRcdLastRecordPropertyListener = new EndRcdLastRecordPropertyListener(endRcd);
		getDataView().lastRecordProperty.addListener(endRcdLastRecordPropertyListener);

	}
	
	
	class EndRcdLastRecordPropertyListener implements ChangeListener<Number> {



		private final RegionCellData endRcd;

		public EndRcdLastRecordPropertyListener(RegionCellData endRcd) {
			this.endRcd = endRcd;
		}

		@Override
		public void changed(
				ObservableValue<? extends Number> observable,
				Number oldValue, Number newValue) {

			// When the last record becomes 4999, the end region starts at 5000.
			endRcd.setRangeStartRecordNumber(newValue.longValue() + 1);
		}
	}


	/**
	 * Builds a row for the current top-level columns: a new ValueCellData under each channel
	 * column's save key, and the region cell under "Region" and under "Region:" plus each
	 * sub-column title, such as "Region:Start".
	 */
	private Map<String,CellDataBase> newRow(RegionCellData rcd, boolean isEndCell) {
		Map<String,CellDataBase> dataRow = new HashMap<>();
		rcd.setParentRow(dataRow);
		rcd.setParentRegionCell(rcd);
		rcd.setRefTitleText("Region");
		dataRow.put("Region", rcd);
		synchronized(tvMainGrid) {
			for (TableColumn<?,?> tc : tvMainGrid.getColumns()) {
				if(!tc.getText().equals("Region")) {
					ValueCellData vcd = new ValueCellData();
					vcd.endCell = isEndCell;
					vcd.setParentRow(dataRow);
					vcd.setParentRegionCell(rcd);
					vcd.setRefTitleText(tc.getText());
					dataRow.put(((StatsGridTableColumn<?,?>) tc).getSaveKey(), vcd);
				} else {
					for (TableColumn<?,?> rc : tc.getColumns()) {
						dataRow.put("Region:"+rc.getText(), rcd);
					}
				}				
			}
			return dataRow;
		}
	}


	/**
	 * The reader thread takes one region at a time, requests 1024 points over its span, blocks
	 * until the reply arrives and stores group 0 on the region. An empty reply ends the thread
	 * unless its error code is NoDataForRange or DummyData. The daemon flag stops the thread from
	 * keeping the JVM running, and the static counter gives each thread a distinct name.
	 */
	private void createDataReadTask() {
		dataReadTask = new Thread(new Runnable() {
			
			@Override
			public void run() {

				boolean terminateThread = false;
				int groupIndex = 0;			// only the first group is used
				while (!terminateThread) {
					try {

						RegionCellData requestingRCD = statsReadRequestQ.take();
						terminateThread = requestingRCD.taskTerminate;
						// continue goes back to the loop test, which is now false, so the thread
						// exits.
						if(terminateThread) continue;
						
						setShowProgress(true, requestingRCD.getValueString(" "));
						
						long startRecNo = requestingRCD.getRangeStartRecordNumber();
						long endRecNo = requestingRCD.getRangeEndRecordNumber();	
						int buffSize = 1024;
						// A zero or negative span cannot be read, so the region is invalidated
						// instead. For a span of 10240 records the zoom is 10240/1024.0 = 10.0, so
						// 1024 points of ten records ask for the whole span.
						if(endRecNo  - startRecNo > 0)  {
							double zoom = (endRecNo  - startRecNo + 1)/ 1024.0;

							getDataView().requestData(readReplyQ, buffSize, zoom, deviceChannels, startRecNo, -1L);
							
							try {
								GroupedSourceDataBufferLists dataBufferList = readReplyQ.take();
								if(dataBufferList.get(0).bufferList.size() == 0) {
									if(dataBufferList.errorCode != SourceDataBufferListErrorCode.NoDataForRange &&
											dataBufferList.errorCode != SourceDataBufferListErrorCode.DummyData) {
										terminateThread = true;
									}

								} else {
									requestingRCD.setReadDataBufferList(dataBufferList.get(groupIndex));
		
								}
									
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							requestingRCD.invalidate();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// The progress display is hidden only once no requests are left waiting.
					if(statsReadRequestQ.isEmpty()) setShowProgress(false, "");
				}
			}
		}, "SGDataRead-" + ++taskCount);

		dataReadTask.setDaemon(true);
		dataReadTask.start();
	}

	
	private StatsDataView getDataView() {
		return dataView;
	}

	private void setDataView(StatsDataView dataView) {
		this.dataView = dataView;
	}


	/**
	 * Dropped while updates are suspended. The contains check stops a region from being queued
	 * twice, but a region the thread has already taken can be queued again.
	 */
	private void queueReadRequest(RegionCellData rcd) {
		if(suspendUpdates.get()) return;
		if(!statsReadRequestQ.contains(rcd)) {
			statsReadRequestQ.add(rcd);
		}
	}
	
	public boolean getNeedInitialise() {
		return needInitialise;
	}


	public void setNeedInitialise(boolean value) {
		needInitialise = value;
	}

	/**
	 * Stores the delimiter for csvGetNextLine. The Region column expands to three quoted headers
	 * with no leading delimiter, and each other column adds a delimiter first, so the line starts
	 * cleanly only when Region is the first column, as createColumns makes it. Newlines in titles
	 * become spaces: "Supply\nV1\nMin" gives "Supply V1 Min".
	 */
	@Override
	public String csvGetHeaderLine(String delim) {
		
		StringBuilder sb = new StringBuilder();

		csvDelim = delim;
		
		for (TableColumn<?,?> tc : tvMainGrid.getColumns()) {
			String txt = tc.getText();
			
			if(txt.equals("Region")) {
				sb.append("\"Start\"");
				sb.append(csvDelim);
				sb.append("\"End\"");
				sb.append(csvDelim);
				sb.append("\"Text\"");

			} else {
				sb.append(csvDelim);
				String s = "\"" + tc.getText().replace("\n", " ") + "\"";
				sb.append(s);
			}
		}
		
		
		return sb.toString();
	}


	@Override
	public String csvGetNextLine() {
		StringBuilder sb = new StringBuilder();

		// Returns "" when there is no snapshot, when it is used up, or when the file's limit is
		// reached. The count increases only when useOneFile is false. With linesPerFile 2, calls
		// at counts 0 and 1 return rows, and the third call returns "".
		if(csvIterator == null || !csvIterator.hasNext() || (!useOneFile && fileLineCount++ >= linesInThisLile)) {
			return "";
		}

		Map<String,CellDataBase> row = csvIterator.next();
		
		for (TableColumn<?,?> tc : tvMainGrid.getColumns()) {
			// For the Region column the save key is "Region", which maps to the region cell; a
			// channel column with no cell in this row writes an empty field.
			CellDataBase cdb = row.get(((StatsGridTableColumn<?,?>) tc).getSaveKey());
				
			if(tc.getText().equals(regionString)) {
				sb.append(((RegionCellData)cdb).getRecNoAsTimeStringRaw());
				sb.append(csvDelim);
				sb.append(((RegionCellData)cdb).getEndRecNoAsTimeRaw());
				sb.append(csvDelim);
				sb.append("\"" + ((RegionCellData)cdb).getAnnotationSummary() + "\"");
			} else {
				sb.append(csvDelim);
				if(cdb != null) {
					sb.append(toCSVString(cdb.getValue()));
				}
			}				
		}
		
		
		return sb.toString();
	}


	@Override
	public void csvTidyUp() {
		csvCopyItemList = null;
		csvIterator = null;
		
	}


	private boolean getShowProgress() {
		return showProgressProperty.get();
	}


	/**
	 * The text is stored before the flag, so the timer shows it together with the progress bar.
	 */
	private void setShowProgress(boolean value, String text) {
		recentProgressText = text;
		showProgressProperty.set(value);
	}
	
	private Map<String, ChannelProperties> getChannelPropertiesMap() {
		return copyDefaultStatsGridProperties.getChannels();
	}

	
	/**
	 * Keeps the Region parent column and its sub-columns so that init can sort by startColumn.
	 */
	private class RegionGroup {

		protected StatsGridTableColumn<Map<String,CellDataBase>,CellDataBase> regionColumn = null;
		protected StatsGridTableColumn<Map<String,CellDataBase>,CellDataBase> startColumn = null;
		protected StatsGridTableColumn<Map<String,CellDataBase>,CellDataBase> endColumn = null;
		protected StatsGridTableColumn<Map<String,CellDataBase>,CellDataBase> textColumn = null;
		
	}
	
	/**
	 * A channel change queued for the timer: delete true removes the channel's columns, and false
	 * adds them.
	 */
	public class DisplayCommand {
		
		public boolean delete;
		public ChannelInfoRecord cir;

		public DisplayCommand(boolean delete, ChannelInfoRecord cir) {
			this.delete = delete;
			this.cir = cir;
		}

	}
}
