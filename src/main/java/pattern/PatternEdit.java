/*
 * Connects two pattern tables, one per output channel (v12 and v5), to a device StreamSource and
 * to a PatternDisplay chart. Each table edit or button action is sent to the device as a pattern
 * command, and the chart is then rebuilt from the current table rows. setStreamSource reloads both
 * tables from the device's pattern dump, redraws the chart and enables or disables the controls.
 * The repeat and trigger combo boxes choose the argument for the run command and switch which run
 * and stop buttons are usable. The constructor must create patternDisplay before calling
 * setStreamSource, because updateDisplay does nothing while the display is null.
 */
package pattern;

import dataSource.StreamSource;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Slider;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.TimeUnits;

public class PatternEdit
{
	/**
	 * Field ids passed to entryUpdated; only timeField and timeUnitsField select the delete, add
	 * and re-read path there, and any other id only re-adds the entry.
	 */
	private static int indexField          = 0;
	private static int timeField           = 1;
	private static int timeUnitsField      = 2;
	private static int voltageField        = 3;
	private static int interpolateField    = 4;

	/**
	 * Starting levels in millivolts; the constructor copies them into each display series as its
	 * baseVoltage.
	 */
	private IntegerProperty v12OutputmV;
	private IntegerProperty v5OutputmV;

	PatternDisplay patternDisplay;

	TableView<PatternEntry> v12Table;
	PatternTableColumns v12Columns;
	List<PatternEntry> v12EntryList = new LinkedList<PatternEntry>();
	/**
	 * The observable wrapper writes through to the LinkedList above, so rows the tables add or
	 * remove also change v12EntryList.
	 */
	ObservableList<PatternEntry> v12EntryListObv = FXCollections.observableList(v12EntryList);

	TableView<PatternEntry> v5Table;
	PatternTableColumns v5Columns;
	List<PatternEntry> v5EntryList  = new LinkedList<PatternEntry>();
	ObservableList<PatternEntry> v5EntryListObv  = FXCollections.observableList(v5EntryList);

	PatternTableNodes   nodes;
	StreamSource streamSource;

	/**
	 * Inside the lambdas below, the name streamSource refers to this constructor parameter, not to
	 * the field.
	 */
	public PatternEdit(Pane pane, PatternTableNodes nodes, StreamSource streamSource)
	{
		this.nodes = nodes;

		// need to establish values for voltages from somewhere.
		v12OutputmV = new SimpleIntegerProperty(12000);
		v5OutputmV = new SimpleIntegerProperty(5000);

		v12Table = nodes.v12Nodes.tableView;
		v12Columns = nodes.v12Nodes.tableColumns;
		createCellFactories(v12Table, this.nodes.v12Nodes.channelID, v12Columns);
		createChanelButtonHandlers(this.nodes.v12Nodes);

		v5Table = nodes.v5Nodes.tableView;
		v5Columns = nodes.v5Nodes.tableColumns;
		createCellFactories(v5Table, this.nodes.v5Nodes.channelID, v5Columns);
		createChanelButtonHandlers(this.nodes.v5Nodes);

		final PatternFileIO patternFileIO = new PatternFileIO(this.nodes);
		// The loaded pattern is pushed to the device and redrawn only when loadFromFile reports
		// success.
		this.nodes.btnLoadPattern.setOnAction((ae) -> { if(patternFileIO.loadFromFile()) { updateDevice(); updateDisplay(); } });
		this.nodes.btnSavePattern.setOnAction((ae) -> { patternFileIO.saveToFile(); } );

		nodes.cbRepeatMode.setItems(FXCollections.observableArrayList("ONCE", "COUNT", "CYCLE"));
		// The default is set before the listener is attached, so this starting choice does not run
		// the listener; the spinner is disabled separately further down.
		nodes.cbRepeatMode.setValue("ONCE");
		nodes.cbRepeatMode.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() 
		{
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
			{
				// The count spinner only matters for COUNT, so CYCLE and ONCE both disable it.
				if(newValue.equals("CYCLE")) {
					nodes.spRepeatCount.setDisable(true);
				} else if(newValue.equals("ONCE")) {
					nodes.spRepeatCount.setDisable(true);
				} else {
					nodes.spRepeatCount.setDisable(false);
				}
				DebugUtil.debugMsgln((new StringBuilder()).append("RepeatMode Set: ").append(newValue).toString());
			}    
		});

		// Repeat count is limited to 1 through 65535 and starts at 1.
		SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 65535, 1);
		nodes.spRepeatCount.setValueFactory(valueFactory);
		nodes.spRepeatCount.setEditable(true);
		nodes.spRepeatCount.setDisable(true);
		nodes.spRepeatCount.focusedProperty().addListener((obv, oldValue, newValue) ->
		{
			if (!newValue) { 
				// This causes the repeat count value to get 
				// entered and the spinner to activate.
				nodes.spRepeatCount.increment(0);
				DebugUtil.debugMsgln("RepeatCount focused event");
			}
		});

		nodes.cbTriggerMode.setItems(FXCollections.observableArrayList("EXTERNAL", "MANUAL"));
		nodes.cbTriggerMode.setValue("MANUAL");
		nodes.cbTriggerMode.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
			{
				// In EXTERNAL mode a trigger input starts the pattern, so Run is disabled and the
				// device is told to arm the external trigger at once.
				if(newValue.equals("EXTERNAL")) {
					nodes.cbTriggerType.setDisable(false);
					nodes.btnRunPattern.setDisable(true);
					nodes.btnStopNow.setDisable(false);
					// Goes through the getter, so the field's value at event time is used rather
					// than the captured constructor parameter.
					getLocalStreamSource().cmdSetPatTriggerExt(true);
				} else {
					nodes.cbTriggerType.setDisable(true);
					nodes.btnRunPattern.setDisable(false);
					nodes.btnStopNow.setDisable(true);
					nodes.btnStopAtCycleEnd.setDisable(true);
					getLocalStreamSource().cmdSetPatTriggerExt(false);
				}
			}    
		});

		nodes.cbTriggerType.setItems(FXCollections.observableArrayList("EDGE", "LEVEL"));
		nodes.cbTriggerType.setValue("EDGE");

		nodes.btnRunPattern.setDisable(false);
		nodes.btnRunPattern.setOnAction((ae) -> 
		{ 
			nodes.btnStopNow.setDisable(false);
			nodes.btnStopAtCycleEnd.setDisable(false);
			nodes.btnRunPattern.setDisable(true);

			runPattern(nodes);
		});

		nodes.btnStopNow.setDisable(true);
		nodes.btnStopNow.setOnAction((ae) -> 
		{ 
			boolean extMode = false;
			// In EXTERNAL mode the buttons are left as they are and the trigger is re-armed after
			// the stop, so the next trigger can start the pattern again; in MANUAL mode Run is
			// re-enabled and both stop buttons are disabled.
			if(((String)nodes.cbTriggerMode.getValue()).equals("EXTERNAL")) {
				extMode = true;
			}

			if(extMode) {
				stopPatternNow(nodes);
				// This is the constructor's streamSource parameter, so a later setStreamSource
				// call does not change the source this handler uses.
				streamSource.cmdSetPatTriggerExt(true); 
			}
			else {
				nodes.btnStopNow.setDisable(true);
				nodes.btnStopAtCycleEnd.setDisable(true);
				nodes.btnRunPattern.setDisable(false);

				stopPatternNow(nodes);
			}
		});

		nodes.btnStopAtCycleEnd.setDisable(true);
		nodes.btnStopAtCycleEnd.setOnAction((ae) -> 
		{
			nodes.btnStopNow.setDisable(true);
			nodes.btnStopAtCycleEnd.setDisable(true);
			nodes.btnRunPattern.setDisable(false);

			stopPatternAtCycleEnd(nodes); 
			// The external trigger is re-armed after the stop request only when EXTERNAL trigger
			// mode is selected.
			if(((String)nodes.cbTriggerMode.getValue()).equals("EXTERNAL")) {
				streamSource.cmdSetPatTriggerExt(true);
			}
		});

		v12Table.setItems(v12EntryListObv);
		v5Table.setItems(v5EntryListObv);

		patternDisplay = new PatternDisplay(pane, this.nodes);
		patternDisplay.getOpacitySliderValue();
		patternDisplay.v12Data.baseVoltage = v12OutputmV.get();
		patternDisplay.v12Data.drawColor = Color.BLUE;
		patternDisplay.v5Data.baseVoltage = v5OutputmV.get();
		patternDisplay.v5Data.drawColor = Color.RED;

		// This runs after patternDisplay is created, so the chart is filled from the device
		// contents.
		setStreamSource(streamSource);
	}

	/**
	 * Reads the field; inside the constructor's anonymous classes the bare name streamSource would
	 * mean the constructor parameter.
	 */
	private StreamSource getLocalStreamSource() { return streamSource; }

	// Note, normal btnRunPattern starts pattern as "ONCE"
	private void runPattern(PatternTableNodes nodes)
	{
		if(((String)nodes.cbRepeatMode.getValue()).equals("CYCLE"))	{
			streamSource.cmdRunPattern("cycle");
		}
		else if(((String)nodes.cbRepeatMode.getValue()).equals("COUNT")) {
			String strCount = Integer.toString((Integer)nodes.spRepeatCount.getValue());
			streamSource.cmdRunPattern(strCount);
		}
		else if(((String)nodes.cbRepeatMode.getValue()).equals("ONCE"))	{
			streamSource.cmdRunPattern("1");
		}
	}

	private void stopPatternNow(PatternTableNodes nodes)
	{
		// Sends "stop" through the same run command that starts the pattern.
		streamSource.cmdRunPattern("stop");
	}

	private void stopPatternAtCycleEnd(PatternTableNodes nodes)
	{
		// Sends "end", the argument behind the Stop At Cycle End button.
		streamSource.cmdRunPattern("end");

	}


	/**
	 * Rebuilds both chart series from the table rows in table order, turning each row into a point
	 * from its time in microseconds, its voltage and its interpolate flag. Each series is cleared
	 * first so that deleted rows leave no stale points.
	 */
	private void updateDisplay()
	{
		if(patternDisplay == null)
		{
			return;
		}

		patternDisplay.v12Data.clear();
		for(PatternEntry pe : nodes.v12Nodes.tableView.getItems())
		{  
			PatternDataPoint pdp = new PatternDataPoint(pe.getTimeUS(), pe.getVoltage().get(), pe.isInterpolate().get());
			patternDisplay.v12Data.add(pdp);
		}

		patternDisplay.v5Data.clear();
		for(PatternEntry pe : nodes.v5Nodes.tableView.getItems())
		{  
			PatternDataPoint pdp = new PatternDataPoint(pe.getTimeUS(), pe.getVoltage().get(), pe.isInterpolate().get());
			patternDisplay.v5Data.add(pdp);
		}
	}

	/**
	 * Replaces the device's pattern for each channel with the table contents; without a stream
	 * source nothing is sent.
	 */
	private void updateDevice() {

		if(streamSource != null)
		{
			updateChannel(nodes.v12Nodes.channelID, nodes.v12Nodes.tableView);
			updateChannel(nodes.v5Nodes.channelID, nodes.v5Nodes.tableView);
		}
	}

	private void updateChannel(String channelID, TableView<PatternEntry> tableView)
	{
		// The channel is cleared before adding, so rows already on the device are not kept next to
		// the new ones.
		streamSource.cmdPatternClear(channelID);
		for(PatternEntry pe : tableView.getItems())
		{
			streamSource.cmdPatternAdd(channelID, pe.asCmdString());
		}
	}


	/**
	 * Reads the device state into both tables. It does nothing without a stream source.
	 */
	private void queryDevice()
	{
		if(streamSource != null)
		{
			streamSource.cmdGetRunPattern();

			queryChannel(nodes.v12Nodes.channelID, nodes.v12Nodes.tableView);
			queryChannel(nodes.v5Nodes.channelID, nodes.v5Nodes.tableView);
		}
	}

	private void queryChannel(String channelID, TableView<PatternEntry> tableView)
	{
		// The table is cleared even when the dump is null, so a failed dump leaves the table
		// empty.
		String[] pats = streamSource.cmdPatternDump(channelID);
		tableView.getItems().clear();

		if(pats != null)
		{
			// The first and last lines of the dump are not pattern entries,
			// so at least three lines are needed.
			if(pats.length > 2) {

				for (int i = 1; i < pats.length - 1; i++) 
				{
					// Skip blank lines...
					if(pats[i].isEmpty() == false)
					{
						PatternEntry pe = new PatternEntry(pats[i]);
						pe.setIndex(i-1);
						tableView.getItems().add(pe);
					}
				}
			}
		}
	}

	/**
	 * A non-null source reloads the tables from the device, redraws and enables the controls; null
	 * only disables them, and the tables keep their rows.
	 */
	public void setStreamSource(StreamSource streamSource)
	{
		this.streamSource = streamSource;
		if(streamSource != null)
		{
			queryDevice();
			updateDisplay();
			setUIActive();
		}
		else
		{
			setUIInactive();
		}
	}

	private void setUIActive() 
	{
		setUI(true);
	}
	private void setUIInactive()
	{
		setUI(false);
	}
	/**
	 * Covers save, repeat mode, trigger mode, trigger type and run, plus each table's editing and
	 * buttons. Load, the stop buttons and the repeat spinner are not changed here.
	 */
	private void setUI(boolean active)
	{
		nodes.btnSavePattern.setDisable(!active);
		nodes.cbRepeatMode.setDisable(!active);
		nodes.cbTriggerMode.setDisable(!active);
		nodes.cbTriggerType.setDisable(!active);
		nodes.btnRunPattern.setDisable(!active);

		setTableUI(nodes.v12Nodes, active);
		setTableUI(nodes.v5Nodes, active);
	}

	private void setTableUI(PatternTableChannelNodes cN, boolean active)
	{
		cN.tableView.setEditable(active);
		cN.btnAdd.setDisable(!active);
		cN.btnClear.setDisable(!active);
		cN.btnDelete.setDisable(!active);
	}

	/**
	 * The Add, Delete and Clear handlers read the streamSource field at click time. Each one
	 * changes the device first or together with the table, then redraws the chart.
	 */
	private void createChanelButtonHandlers(PatternTableChannelNodes cN)
	{
		cN.btnAdd.setOnAction((ae) ->
		{
			// The new row is appended locally and sent as a single add, with no re-read from the
			// device.
			PatternEntry pe = generateNextEntry(cN.tableView);
			cN.tableView.getItems().add(pe);
			streamSource.cmdPatternAdd(cN.channelID, pe.asCmdString());
			updateDisplay();
		});

		cN.btnDelete.setOnAction((ae) ->
		{
			int selected = cN.tableView.getSelectionModel().getSelectedIndex();
			// Nothing selected
			if(selected < 0)
			{
				return;
			}
			PatternEntry pe = cN.tableView.getItems().get(selected);
			// The device is addressed by the entry's stored index, not by its row position. After
			// the row is removed, the remaining rows keep their old index values until the next
			// re-read.
			streamSource.cmdPatternDelete(cN.channelID, Integer.toString(pe.getIndex()));
			cN.tableView.getItems().remove(selected);
			updateDisplay();
		});

		cN.btnClear.setOnAction((ae) ->
		{
			streamSource.cmdPatternClear(cN.channelID);
			cN.tableView.getItems().clear();
			updateDisplay();
		});
	}

	/**
	 * An empty table gets a fixed first entry in mS with interpolate off. Otherwise the last entry
	 * is copied and given time and index one higher and voltage 0. For example, a last entry with
	 * time 20 and index 3 yields time 21 and index 4.
	 */
	private PatternEntry generateNextEntry(TableView<PatternEntry> tableView)
	{
		if(tableView.getItems().size() == 0)
		{
			PatternEntry pe = new PatternEntry(1, 1, "mS", 0, false);
			return pe;
		}
		
		PatternEntry lastPe = tableView.getItems().get(tableView.getItems().size() - 1);
		PatternEntry pe = new PatternEntry(lastPe);
		pe.setTime(pe.getTime().get() + 1);
		pe.setIndex(pe.getIndex()+1);
		pe.setVoltage(0);
		return pe;
	}


	/**
	 * The time, voltage and interpolate cells show new property snapshots of the entry's values.
	 * Edits therefore reach the PatternEntry only through the commit handlers or the checkbox
	 * listener below. Each handler copies the entry before changing it, so entryUpdated still has
	 * the old index.
	 */
	private void createCellFactories(TableView<PatternEntry> table, String chanId, PatternTableColumns columns)
	{
		// Setup cell factories...
		columns.idx.setCellValueFactory(new PropertyValueFactory<>("index"));
		columns.idx.setEditable(false);
		columns.idx.setStyle( "-fx-alignment: CENTER-RIGHT;");

		columns.time.setCellValueFactory(new Callback<CellDataFeatures<PatternEntry, Integer>, ObservableValue<Integer>>() {
			@Override
			public ObservableValue<Integer> call(CellDataFeatures<PatternEntry, Integer> param) {
				PatternEntry pat = param.getValue();
				SimpleIntegerProperty integerProp = new SimpleIntegerProperty(pat.getTime().get());
				return integerProp.asObject();
			}
		});
		columns.time.setOnEditCommit(
				(CellEditEvent<PatternEntry, Integer> event) -> {
					TablePosition<PatternEntry, Integer> pos = event.getTablePosition();
					Integer time = event.getNewValue();
					int row = pos.getRow();
					PatternEntry pat = event.getTableView().getItems().get(row);
					PatternEntry old = new PatternEntry(pat);
					pat.setTime(time);
					entryUpdated(table, chanId, old, pat, timeField);
				});

		columns.time.setEditable(true);
		columns.time.setStyle( "-fx-alignment: CENTER-RIGHT;");
		columns.time.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
		
		columns.timeUnits.setCellValueFactory(new PropertyValueFactory<>("timeUnits"));
		columns.timeUnits.setEditable(true);
		columns.timeUnits.setStyle( "-fx-alignment: CENTER-RIGHT;");

		ObservableList<TimeUnits> timeUnitsList = FXCollections.observableArrayList(TimeUnits.values());
		
		// Map the entry's time units string onto the matching TimeUnits value
		columns.timeUnits.setCellValueFactory(new Callback<CellDataFeatures<PatternEntry, TimeUnits>, ObservableValue<TimeUnits>>() {
			@Override
			public ObservableValue<TimeUnits> call(CellDataFeatures<PatternEntry, TimeUnits> param) {
				PatternEntry patternEntry = param.getValue();
				// The stored units text is lowercased before the lookup; for example, "mS" is
				// looked up as "ms".
				String timeUnitsStr = patternEntry.getTimeUnits().get().toLowerCase();
				TimeUnits code = TimeUnits.getByCode(timeUnitsStr);
				return new SimpleObjectProperty<TimeUnits>(code);
			}
		});
		
		columns.timeUnits.setCellFactory(ComboBoxTableCell.forTableColumn(timeUnitsList));

		columns.timeUnits.setOnEditCommit(
				(CellEditEvent<PatternEntry, TimeUnits> event) -> {
					TablePosition<PatternEntry, TimeUnits> pos = event.getTablePosition();
					TimeUnits newTimeUnits = event.getNewValue();
					int row = pos.getRow();
					PatternEntry pat = event.getTableView().getItems().get(row);
					PatternEntry old = new PatternEntry(pat);
					// The entry stores the enum's code string, not the enum value itself.
					pat.setTimeUnits(newTimeUnits.getCode());
					entryUpdated(table, chanId, old, pat, timeUnitsField);
				}
				);

		columns.voltage.setCellValueFactory(new Callback<CellDataFeatures<PatternEntry, Integer>, ObservableValue<Integer>>() {
			@Override
			public ObservableValue<Integer> call(CellDataFeatures<PatternEntry, Integer> param) {
				PatternEntry pat = param.getValue();
				SimpleIntegerProperty integerProp = new SimpleIntegerProperty(pat.getVoltage().get());
				return integerProp.asObject();
			}
		});
		columns.voltage.setOnEditCommit(
				(CellEditEvent<PatternEntry, Integer> event) -> {
					TablePosition<PatternEntry, Integer> pos = event.getTablePosition();
					Integer voltage = event.getNewValue();
					int row = pos.getRow();
					PatternEntry pat = event.getTableView().getItems().get(row);
					PatternEntry old = new PatternEntry(pat);
					pat.setVoltage(voltage);
					entryUpdated(table, chanId, old, pat, voltageField);
				});

		columns.voltage.setEditable(true);
		columns.voltage.setStyle( "-fx-alignment: CENTER-RIGHT;");
		columns.voltage.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
		
		columns.interpolate.setEditable(true);
		
		columns.interpolate.setCellValueFactory(new Callback<CellDataFeatures<PatternEntry, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<PatternEntry, Boolean> param) {
				PatternEntry pat = param.getValue();
				// A new property is built for each cell value request. The listener on it copies a
				// checkbox toggle into the entry and sends it to the device before passing it to
				// entryUpdated.
				SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(pat.isInterpolate().get());
				booleanProp.addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) 
					{
						PatternEntry old = new PatternEntry(pat);
						pat.setInterpolate(newValue);
						streamSource.cmdPatternAdd(chanId, pat.asCmdString());
						entryUpdated(table, chanId, old, pat, interpolateField);						
					}    
				});
				return booleanProp;
			}
		});
		
		columns.interpolate.setCellFactory(new Callback<TableColumn<PatternEntry, Boolean>, TableCell<PatternEntry, Boolean>>() {
			@Override
			public TableCell<PatternEntry, Boolean> call(TableColumn<PatternEntry, Boolean> column) {
				
				// Given no selected-state callback, CheckBoxTableCell binds to the column's cell
				// value, which is the property built above, so clicks reach its listener.
				CheckBoxTableCell<PatternEntry, Boolean> cell = new CheckBoxTableCell<PatternEntry, Boolean>();

				cell.setAlignment(Pos.CENTER);

				return cell;
			}
		});

	}

	/**
	 * A change to time or time units may move the entry in the device's ordering. In that case the
	 * old entry is deleted by its old index, the new one is added, and the whole channel is
	 * re-read so that table order and indexes match the device. Other fields only re-add the
	 * entry. The chart is redrawn every time.
	 */
	private void entryUpdated(TableView<PatternEntry> table, String chanId, PatternEntry oldPat, PatternEntry newPat, int fieldId)
	{
		boolean resortNeeded = false;
		// Time changes may reorder entries, so the channel is re-read afterwards
		if(fieldId == timeField || fieldId == timeUnitsField)
		{
			resortNeeded = true;  
			streamSource.cmdPatternDelete(chanId, Integer.toString(oldPat.getIndex()));
		}
		
		streamSource.cmdPatternAdd(chanId, newPat.asCmdString());
		
		if(resortNeeded)
		{
			queryChannel(chanId, table);
		}
		
		updateDisplay();
	}
	
	public PatternDisplay getPatternDisplay()
	{
		return patternDisplay;
	}
	
	public void setOpacitySlider(Slider opacitySlider)
	{
		// Delegates to the display, which the constructor always creates, so this is valid after
		// construction.
		patternDisplay.setOpacitySlider(opacitySlider);
	}

}
