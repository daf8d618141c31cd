/*
 * Runs a device-selection window whose table lists devices built from the I/O server's list of raw
 * device strings, merging strings that match the same entry into one row with several connection
 * options. The list listener registered in initialise adds or removes rows as strings come and go.
 * The refresh button sends a scan command and starts an eight-second status timer. Double-clicking
 * a streaming row sets the shared connected-device property, whose listener pauses polling and
 * closes the window; the menu items also close it after updating the shared data object.
 * initialise must follow FXML injection, since qisIO and ccsData stay null until then.
 */
package TelroLor;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import appBase.AppAbout;

import application.Globals;

import valdeTor.ValdeTor;

import java.util.LinkedList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;

import src.com.quarch.utils.DebugUtil;

public class TelroLorController {

	/**
	 * Backing list for the table; rows are changed through tvEntryListObv, because edits made
	 * straight to this list are not reported to the table.
	 */
	List<CommonConnectionTVEntry> tvEntryList = new LinkedList<CommonConnectionTVEntry>();
	ObservableList<CommonConnectionTVEntry> tvEntryListObv = FXCollections.observableList(tvEntryList);

	/**
	 * Choices offered by the connection column's combo cells: all ConnectionOptions values at
	 * first, then replaced by the selected row's own options on each selection.
	 */
	ObservableList<ConnectionOptions> conOptsList;


	@FXML
	private ToolBar toolBarTop;
	@FXML
	private Button btnRefresh;
	@FXML
	private ImageView imgRefresh;
	@FXML
	private Text textStatusBar;
	@FXML
	private TableView<CommonConnectionTVEntry> tvDeviceView;
	@FXML
	private TableColumn<CommonConnectionTVEntry,String> tcSerial;
	@FXML
	private TableColumn<CommonConnectionTVEntry,String> tcDescription;
	@FXML
	private TableColumn<CommonConnectionTVEntry,ConnectionOptions> tcConnection;

	@FXML
	private MenuItem miOpenRecording;
	@FXML
	private MenuItem miExit;
	@FXML
	private MenuItem miAbout;
	/**
	 * Set from the table's window by the Open Recording handler before closing it.
	 */
	Stage ourStage;

	/**
	 * Stage passed to initialise, used as the owner of the About dialog.
	 */
	Stage stage;

	private AnimationTimer displayUpdateTimer;
	private StringProperty statusBarScanningText = new SimpleStringProperty("");
	/**
	 * Gates the timer's work; startTime holds System.currentTimeMillis() when the last scan began.
	 */
	private boolean timerIsRunning = false;
	private long startTime = 0;

	/**
	 * Server-owned list of raw device strings; each string is parsed into a table entry.
	 */
	private ObservableList<String> oDeviceList;
	private TelroLorData ccsData;
	private QISIOServer qisIO;

	@FXML
    protected void initialize() {

		toolBarTop.setStyle("-fx-background-color: rgb( 22, 149, 195 )");
		initButtons();
		initBoundsListeners();
		initMenus();
		initTableView();
		// Any non-empty device pauses polling and closes this window; the empty value the
		// double-click sets first is ignored.
		Globals.chartWindowGardaNix.getConnectedDeviceProperty().addListener(new ChangeListener<String>() {
			        @Override
			        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
			        	if(!newValue.isEmpty()) {
			        		qisIO.setPauseDevicePoll(true);
			        		// Queues the close on the JavaFX application thread, whichever thread
			        		// changed the property.
			        		Platform.runLater(new Runnable() {
								@Override
								public void run() {
									Stage ourStage = (Stage) tvDeviceView.getScene().getWindow();
									ourStage.close();
								}});
			        	}
			        }
		});
		// Mirrors the status text into the status bar; text starting with "Scanning for Devices"
		// (as the refresh click sets) restarts the clock. The timer it starts is created below,
		// which is enough because this fires only after a later status change.
		statusBarScanningText.addListener(new ChangeListener<String>() {
			        @Override
			        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
			        	textStatusBar.setText(newValue);
			        	if(newValue.startsWith("Scanning for Devices")) {
			        		startTime = System.currentTimeMillis();
			        		timerIsRunning = true;
			        		displayUpdateTimer.start();
			        	}
			        }
		});

		// Reports the scan as finished once 8 seconds have passed since it started
		displayUpdateTimer = new AnimationTimer() {
	        // Called every frame; e.g. a scan started at 1000 ms reports finished on the first
	        // frame at 9001 ms or later. The "Finished Scanning" text reaches the status bar
	        // through the listener above.
	        public void handle(long now) {
	        	if(timerIsRunning) {
	        		if(System.currentTimeMillis() - startTime > 8000) {
	        			statusBarScanningText.set("Finished Scanning");
	        			timerIsRunning = false;
	        		}
	        	}
        }};
	}

	private void initButtons() {
		btnRefresh.setStyle("-fx-background-color: rgb( 22, 149, 195 )");

		btnRefresh.setTooltip(new Tooltip("Refresh the List of Attached Modules"));

		// Hover lightens the button and leaving restores the toolbar colour.
		btnRefresh.setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				btnRefresh.setStyle("-fx-background-color: rgb( 52, 179, 225 )");
			}
		});
		btnRefresh.setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				btnRefresh.setStyle("-fx-background-color: rgb( 22, 149, 195 )");
			}
		});
		btnRefresh.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Clicks are ignored until a server is attached and connected. The cached device
				// list is invalidated before "$scan" is sent, and the status text then starts the
				// eight-second timer.
				if((qisIO != null) && qisIO.connectionBlock.isConnected){
					qisIO.connectionBlock.connection.invalidateDeviceList();
					CmdStruct cmd = new CmdStruct();
					cmd.command = "$scan";
					qisIO.connectionBlock.connection.executeCommand(cmd);
					statusBarScanningText.set("Scanning for Devices...");
				}
			}
		});
	}
	private void initBoundsListeners() {
		tvDeviceView.widthProperty().addListener(new ChangeListener<Number>() {
		    @Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		    	// Description column takes the remaining width, e.g. table 600, serial 150,
		    	// connection 120 gives 600 - 150 - 120 - 2 = 328.
		    	double descWidth = newValue.doubleValue() -
		    			tcSerial.getWidth() -
		    			tcConnection.getWidth() -2.0;
		    	tcDescription.setPrefWidth(descWidth);
		    }
		});
		tvDeviceView.heightProperty().addListener(new ChangeListener<Number>() {
		    @Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		    }
		});

	}
	private void initMenus() {
		miOpenRecording.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The recording is cleared first; the window closes only when selectValdeTor
				// returns true, otherwise it stays open.
				ccsData.recording = null;
				if( ValdeTor.selectValdeTor()) {
					ourStage = (Stage) tvDeviceView.getScene().getWindow();
					ourStage.close();
				}
			}
		});
		miAbout.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				AppAbout.displayAbout(stage);
			}
		});
		miExit.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Marks the exit for the caller before closing, since a programmatic close does
				// not fire the stage's close-request handler.
				ccsData.exitRequested = true;
				Stage ourStage = (Stage) tvDeviceView.getScene().getWindow();
				ourStage.close();
			}
		});
	}

	private void initTableView() {
		tvDeviceView.setPlaceholder(new Label("Scanning for devices"));
        tvDeviceView.setRowFactory( tableView -> {
            TableRow<CommonConnectionTVEntry> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Only a double-click on a row holding an entry acts.
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    CommonConnectionTVEntry rowData = row.getItem();
                    String deviceRaw = rowData.getDeviceSpecifier(null);
                    if( rowData.isHasStream() ) {
                    	// Setting the empty string first makes the value differ from the previous
                    	// one even when the same device is chosen again.
                    	Globals.chartWindowGardaNix.setConnectedDevice("");
                    	Globals.chartWindowGardaNix.setConnectedDevice(deviceRaw);
                    }
                	else{
                	    // Non-streaming devices get a blocking information dialog and the window
                	    // stays open.
                	    final Alert alert = new Alert(AlertType.INFORMATION);
                	    alert.setTitle("Information");
                	    alert.setHeaderText(null);
                	    alert.setContentText("Device " + deviceRaw + " Does Not Support Streaming");
                	    alert.showAndWait();
                	}
                }
            });
            return row ;
        });
		tcSerial.setCellValueFactory(
	            new Callback<CellDataFeatures<CommonConnectionTVEntry, String>,
	            	ObservableValue<String>>() {
	                 @Override
	                 public ObservableValue<String> call(CellDataFeatures<CommonConnectionTVEntry, String> cellData) {
	                	 // Each call builds a fresh property from the entry's current value, not
	                	 // bound to the entry, so later entry changes show only when cells are
	                	 // refreshed.
	                	 SimpleStringProperty obvStr = new SimpleStringProperty(cellData.getValue().getSerialNo());
	                     return obvStr;
	                 }
	         });
		tcDescription.setCellValueFactory(new Callback<CellDataFeatures<CommonConnectionTVEntry, String>,
        	ObservableValue<String>>() {
	                 @Override
	                 public ObservableValue<String> call(CellDataFeatures<CommonConnectionTVEntry, String> cellData) {
	                	 SimpleStringProperty obvStr = new SimpleStringProperty(cellData.getValue().getDescription());
	                     return obvStr;
	                 }
	         });
		tcConnection.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry,
				ConnectionOptions>,ObservableValue<ConnectionOptions>>() {
			@Override
			public ObservableValue<ConnectionOptions> call(CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions> param) {
				CommonConnectionTVEntry entry = param.getValue();
				String cellStr = entry.getConnection();
				// The entry stores its connection as a code string, mapped to an option here and
				// back through getCode on commit.
				ConnectionOptions cellValue = ConnectionOptions.getByCode(cellStr);
				return new SimpleObjectProperty<ConnectionOptions>(cellValue);
			}
		});
	    conOptsList = FXCollections.observableArrayList(ConnectionOptions.values());
	    tcConnection.setCellFactory(ComboBoxTableCell.forTableColumn(conOptsList));
	    // Rebuilding the cell factory makes the drop-downs offer only the selected device's
	    // options; a cleared (null) selection keeps the previous list.
	    tvDeviceView.getSelectionModel().selectedItemProperty().addListener(
	    	    (observable, oldSelection, newSelection) -> {
	    	        if (newSelection != null) {
	    	            // update combo box items
	    	        	setConOptionsList(FXCollections.observableArrayList(newSelection.getConOptsList()));
	    	            tcConnection.setCellFactory(ComboBoxTableCell.forTableColumn(getConOptionsList()));
	    	    }});
	    // Writes the chosen option's code back to the entry at the edited row of the table's
	    // items.
	    tcConnection.setOnEditCommit(event -> {
	        TablePosition<CommonConnectionTVEntry, ConnectionOptions> pos = event.getTablePosition();
	        ConnectionOptions newValue = event.getNewValue();
	        int row = pos.getRow();
	        CommonConnectionTVEntry entry = event.getTableView().getItems().get(row);
	        entry.setConnection(newValue.getCode());
	    });
	    tvDeviceView.setItems(tvEntryListObv);
	}

	private ObservableList<ConnectionOptions> getConOptionsList(){
		return conOptsList;
	}
	private void setConOptionsList(ObservableList<ConnectionOptions> conOps) {
        conOptsList = conOps;
	}

	/**
	 * Stores the stage, shared data and server, and unpauses polling that the connected-device
	 * listener pauses. Each call registers another listener on the server list.
	 */
	public void initialise( Stage stage, QISIOServer qisIO, TelroLorData ccsData) {
		this.stage = stage;
		this.ccsData = ccsData;
		this.qisIO = qisIO;
		this.qisIO.setPauseDevicePoll(false);
		oDeviceList = qisIO.oDeviceList;

		// Permutations and updates are ignored. For other changes, removed strings are handled
		// before added ones, so a string replaced within one change first drops its old option and
		// then adds the new one. Strings that parse to invalid entries are skipped.
		oDeviceList.addListener( new ListChangeListener<String>() {

		    public void onChanged(javafx.collections.ListChangeListener.Change<? extends String> c) {
		    	DebugUtil.debugMsgln("deviceRaw list change " + c.toString());
		        while(c.next()) {
		            if (c.wasPermutated()) {
	                    for (int i = c.getFrom(); i < c.getTo(); ++i) {
	                    }
	                } else if (c.wasUpdated()) {
	                } else {
		            	for (String remitem : c.getRemoved()) {
		            		CommonConnectionTVEntry cctve = new CommonConnectionTVEntry(remitem);
		            		if ( ! cctve.isValid() ) continue;
		            		int idx = 0;
		            		boolean found = false;
		            		// Linear search for the row whose entry equals the parsed one; idx
		            		// ends at its position when found.
		            		for(CommonConnectionTVEntry fromList : tvEntryListObv) {
		            			if( cctve.equals(fromList) ) {
		            				found = true;
		            				break;
		            			}
		            			++idx;
		            		}
		            		if(found) {
		            			// The row is dropped only when removeConOption returns true;
		            			// otherwise it keeps its remaining options.
		            			boolean finalDeviceEntry = tvEntryListObv.get(idx).removeConOption(cctve.getConnection());
		            			if( finalDeviceEntry ) {
		            				tvEntryListObv.remove(idx);
		            			}
		            		}
		            	}
		                for (String additem : c.getAddedSubList()) {
		            		CommonConnectionTVEntry cctve = new CommonConnectionTVEntry(additem);
		            		if ( ! cctve.isValid() ) continue;
		            		if( cctve.getConnection().equals("usb") ) {
		            		}
		            		int idx = 0;
		            		boolean found = false;
		            		for(CommonConnectionTVEntry fromList : tvEntryListObv) {
		            			if( cctve.equals(fromList) ) {
		            				found = true;
		            				break;
		            			}
		            			++idx;
		            		}
		            		// An unmatched string becomes a new row; a matched one adds its
		            		// connection as another option on the existing row.
		            		if( ! found ) {
		            			tvEntryListObv.add(cctve);
		            		}
		            		else
		            			tvEntryListObv.get(idx).addConOption(cctve);
		                }
		            }
		        }
		    }
		});
	}
}
