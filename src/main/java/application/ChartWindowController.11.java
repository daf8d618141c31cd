package application;
import ElraVio.FXChart2d;

import Quarch.QChangeListener;
import dataSource.DeviceDetails;
import dataSource.StreamRecordModes;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import properties.AppProperties;
import properties.EndRecordingAction;

public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData>
	{
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	
	@FXML
	private ToolBar toolBarBottomControls;	
	
	@FXML
	private Button btnSaveAs;
	
	@FXML
	private HBox hboxOutputControls;

	@FXML
	private Button btnOutputOnOff;

	@FXML
	private HBox hboxStreamingControls;
	
	@FXML
	private Button btnStreamStartStop;

	@FXML
	private HBox hboxAveraging;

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
	
	
	//UI Encapsulations - tbc
	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;
	ChartWindowGardaNix			chartWindowGardaNix;

	private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);
	
	private InitialDataValues initialDataValues = new InitialDataValues();
	
	private IntegerProperty ip12VVoltage;
	private IntegerProperty ip5VVoltage;
	private ObjectProperty<Integer> op12VVoltage;
	private ObjectProperty<Integer> op5VVoltage;
	
	/**
	 * Runs on the FX thread via runLater, so it can be called from any thread; navigation goes
	 * live with pan disabled and saving is blocked while streaming.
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
				mainNavigation.setZoomLevel(1.0);
				
				timelineNavigation.setLiveSource(true);
				timelineNavigation.setRunTimeControlsDisabled(false);
				timelineNavigation.setPaused(false);
				timelineNavigation.setPanDisabled(true);
				timelineNavigation.setZoomLevel(-1.0);
				
				resetCursors();
				
				mainNavigation.setLiveSource(true);
				timelineNavigation.setLiveSource(true);
				btnSaveAs.setDisable(true);

				Globals.mnuStatsGridWin.disableProperty().set(false);
				}
			});
		}	
	
	/**
	 * Assumes each chart has at least two x cursors; record numbers are reset only on the timeline
	 * cursors.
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
	 * Runs on the FX thread; re-enables pan and saving, then settles whether the recording is kept
	 * or deleted on close.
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
				
				// An externally started stream skips the prompt and settings entirely; the flag is
				// reset so the next internal stop goes through them again.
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
						// The flag starts true and is read back once the dialog is built, so
						// unless the dialog clears it the recording stays in preview mode.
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
						// An end action other than DELETE or PRESERVE leaves the record mode
						// unchanged, and the next step derives deleteOnClose from it.
						if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.DELETE)
							getStreamSource().setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);				
						if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.PRESERVE)
							getStreamSource().setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);								
						}

					// deleteOnClose is derived from the final record mode, so it is true only for
					// PREVIEWSTREAM.
					getStreamSource().setDeleteOnClose((getStreamSource().getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM));	
					}
				}
			});
		}	

	/**
	 * State 1 is shown as on. The tooltip must already be set on btnStreamStartStop, because
	 * getTooltip is used without a check.
	 */
	private void setStartStopToRunningState()
		{
		chartWindowGardaNix.getBtnStartStop().setState(1);//On
		
		btnStreamStartStop.getTooltip().setText("Stop Streaming");
		}	
	
	/**
	 * State 0 is shown as off; the same tooltip precondition applies.
	 */
	private void setStartStopToStoppedState()
		{
		chartWindowGardaNix.getBtnStartStop().setState(0);//Off
		
		
		btnStreamStartStop.getTooltip().setText("Start Streaming");
		}	
	

	
	/**
	 * Sets up the window for a live device: stream controls enabled, Save As disabled until the
	 * stream stops, and the timeline starts at the live zoom from the properties.
	 */
	private void configureUI(TreeDeviceEntry treeDeviceEntry, DeviceDetails deviceDetails)
		{
		ToggleGroup tgAveragingGroup = new ToggleGroup();

		String fixtureString = deviceDetails.getIDNValue("Fixture");
		// With an empty Fixture value the title is the bare base title, with no empty brackets.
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

		setIsPaused(false);
		
		enableControl(this.hboxStreamingControls);
		enableControl(this.btnSaveAs);
		
		this.btnSaveAs.setDisable(true);
		
		this.hboxAveraging.setDisable(false);
		//Timeline handles its own management

		this.mainNavigation.setLiveSource(true);
		this.mainNavigation.setRunTimeControlsDisabled(false);
		
		this.timelineNavigation.setLiveSource(true);
		this.timelineNavigation.setRunTimeControlsDisabled(false);
		
		this.timelineNavigation.setZoomLevel(AppProperties.getInstance().getTimelineLiveStartZoom());
		
		configureOutputControls(true);

		Globals.mnuStatsGridWin.disableProperty().set(false);
		
		setDeviceDependentUI(deviceDetails);
		}	
	
	private void setDeviceDependentUI(DeviceDetails deviceDetails)
		{
		//Do initial check
		configureVoltageConfigurableUI(deviceDetails.isVoltageConfigurable());
		configureVoltageSwitchPropertyUI(deviceDetails.isVoltageSwitch());
		configureVoltageSourceUI(deviceDetails.isVoltageSource());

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
	
	protected void configureVoltageSourceUI(boolean value)
		{
		if (value)
			{
			// The contains check keeps the area from being added twice to the toolbar items.
			// configureVoltageSourceUI and configureVoltageConfigurableUI share this area, so
			// whichever runs last decides if it is shown.
			if (this.toolBarBottomControls.getItems().contains(this.fxCustomDeviceArea) == false)
				this.toolBarBottomControls.getItems().add(this.fxCustomDeviceArea);
			}
		else
			{
			this.toolBarBottomControls.getItems().remove(this.fxCustomDeviceArea);
			}
		}	
	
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
	
	
	protected void configureVoltageSwitchPropertyUI(boolean value)
		{
		if (value)
			{
			// Same duplicate guard for the output controls box.
			if (this.toolBarBottomControls.getItems().contains(this.hboxOutputControls) == false)
				this.toolBarBottomControls.getItems().add(this.hboxOutputControls);
			}
		else
			{
			this.toolBarBottomControls.getItems().remove(this.hboxOutputControls);
			}
		}	
	
	
	
	
	/**
	 * Sets up the window for a recorded file: paused, streaming and averaging disabled, pan
	 * allowed, and the timeline starts at the archive zoom.
	 */
	private void configureUI(TreeFileEntry treeFileEntry)
		{
		this.setIsPaused(true);

		this.disableControl(this.hboxStreamingControls);
		this.disableControl(this.btnSaveAs);
		this.hboxAveraging.setDisable(true);

		
		this.mainNavigation.setRunTimeControlsDisabled(true);
		this.mainNavigation.setLiveSource(false);
		this.mainNavigation.setPanDisabled(false);
		
		this.timelineNavigation.setRunTimeControlsDisabled(true);
		this.timelineNavigation.setLiveSource(false);
		this.timelineNavigation.setPanDisabled(false);

		this.timelineNavigation.setZoomLevel(AppProperties.getInstance().getTimelineArchiveStartZoom());
		
		configureOutputControls(false);

		Globals.mnuStatsGridWin.disableProperty().set(false);//Allow viewing past recording
		}	
	
	
	/**
	 * Live mode builds new voltage properties and spinner factories on every call and queries the
	 * device in the background; archive mode only disables the output and voltage boxes.
	 */
	private void configureOutputControls(boolean liveMode)
		{
		if (liveMode)
			{
			this.op12VVoltage = new SimpleObjectProperty<Integer>(0);
			// The IntegerProperty is bidirectionally bound to the ObjectProperty, so setting
			// ip5VVoltage/ip12VVoltage also updates the object property and fires listeners on
			// both.
			this.ip12VVoltage = IntegerProperty.integerProperty(op12VVoltage);//Simple binder!
			this.op5VVoltage = new SimpleObjectProperty<Integer>(0);
			this.ip5VVoltage = IntegerProperty.integerProperty(op5VVoltage);//Simple binder!

			this.btnOutputOnOff.setTooltip(new Tooltip(""));
			this.btnOutputOnOff.setOnAction(e -> _lambda$0(e));
			
			//Use defaults but wait for a change!!
			int max5Volts = 6000;
			// Range 0 to 6000, default 3300, step 100; the same millivolt units as the device
			// replies. The maximum is replaced once the device limit is read.
			SpinnerValueFactory<Integer> value5VFactory =
				new SpinnerValueFactory.IntegerSpinnerValueFactory(0, max5Volts, 3300);
			{
			this.spOC5VVoltage.setValueFactory(value5VFactory);
			((SpinnerValueFactory.IntegerSpinnerValueFactory)this.spOC5VVoltage.getValueFactory()).amountToStepByProperty().set(100);
			this.spOC5VVoltage.setEditable(true);
			// force the field to be numeric only
			TextFormatter<Integer> value5VFormatter = new TextFormatter<Integer>(
				value5VFactory.getConverter(), value5VFactory.getValue());
			this.spOC5VVoltage.getEditor().setTextFormatter(value5VFormatter);
			// Keeps the typed text and the spinner value in step through the factory's converter,
			// in both directions.
			value5VFactory.valueProperty().bindBidirectional(
			    value5VFormatter.valueProperty());
			
			value5VFactory.valueProperty().addListener((observable, oldValue, newValue) -> _lambda$1(observable, oldValue, newValue));
			
			
			this.ip5VVoltage.addListener(new ChangeListener<Object>()
				{
				@Override
				public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue)
					{
					spOC5VVoltage.getValue();
	
					// Only writes into the spinner when the new value differs from what it already
					// shows; the factory clamps the value to its current min and max.
					if (((Integer)newValue).intValue() != spOC5VVoltage.getValue().intValue())
						((SpinnerValueFactory.IntegerSpinnerValueFactory)ChartWindowController.this.spOC5VVoltage.getValueFactory()).valueProperty().set((Integer)newValue);
					}
				});
			
			
			
			}

			//Use defaults but wait for a change!!
			int max12Volts = 14400;
			// Range 0 to 14400, default 12000, step 100, replaced by the device limit when one is
			// read.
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
			
			value12VFactory.valueProperty().addListener((observable, oldValue, newValue) -> _lambda$2(observable, oldValue, newValue));
			
			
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
			
			
			// Device queries run off the FX thread, and results are only stored in
			// initialDataValues here; nothing touches the UI until the task succeeds.
			Task<Void> getInitialValues = new Task<Void>() {
				
			   	@Override
			    protected Void call() throws Exception {
			   		String response;
			   		
			   		//Enable Trigger
			   		response = getStreamSource().cmdGetConfRunTrigMode().trim();
			   		if ((response != null) && (ChartWindowController.this.initialDataValues.enableTriggerMode.isStringValid(response)))
			   				ChartWindowController.this.initialDataValues.enableTriggerMode.setValue(response);
			   		
			   		//Output
			   		response = getStreamSource().cmdGetConfOutMode().trim();
			   		if (response != null)
			   			{
			   			// A "FAIL:" reply is stored as "NA", which doesn't start with "disabled",
			   			// so run power alone then decides on or off.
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
			   		
			   		response = getStreamSource().cmdGetRunPower().trim();
			   		if ((response != null) && (ChartWindowController.this.initialDataValues.runPowerState.isStringValid(response)))
			   				ChartWindowController.this.initialDataValues.runPowerState.setValue(response);
			   		
			   		//The following are not conditional on having a valid output mode
			   		response = getStreamSource().cmdGetConfOutLimit("12v").trim();
			   		if ((response != null) && (response.toLowerCase().endsWith("mv")))
			   			{
			   			// Drops the two-character unit suffix, so "12000mV" parses to 12000; a
			   			// reply that doesn't parse leaves the value invalid and the spinner keeps
			   			// its default.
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
			   		
			   		response = getStreamSource().cmdGetConfOutLimit("5v").trim();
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
			   			
			   		response = getStreamSource().cmdGetSignalVoltage("12v").trim();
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
			   		
			   		response = getStreamSource().cmdGetSignalVoltage("5v").trim();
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
				
				getInitialValues.stateProperty().addListener(new ChangeListener<Worker.State>() 
				{
					@Override
					public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) 
						{
						// Any state other than SUCCEEDED, including FAILED or CANCELLED, transfers
						// nothing, so the spinners keep 3300 and 12000 and the output state is
						// left as it was.
						if (newValue == Worker.State.SUCCEEDED)
							{
							//Transfer to UI
							Platform.runLater(new Runnable()
								{
			 				   	@Override
			 				    public void run()
			 				    	{	
			 					boolean enableTrig = ChartWindowController.this.initialDataValues.enableTriggerMode.isValid;
			 					// Output state is only updated when the run power reply was valid;
			 					// a disabled output mode overrides on or off.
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
			 					

			 					// Limits are applied before the measured values are posted, so
			 					// those values are clamped against the device limit and not
			 					// against the built-in maxima of 14400 and 6000.
			 					if (ChartWindowController.this.initialDataValues.v12VoltageLimit.isValid)
				 					{
									((SpinnerValueFactory.IntegerSpinnerValueFactory)ChartWindowController.this.spOC12VVoltage.getValueFactory()).maxProperty().set(ChartWindowController.this.initialDataValues.v12VoltageLimit.value.intValue());
									setNominal12VVoltage(11998);
				 					}

			 					if (ChartWindowController.this.initialDataValues.v5VoltageLimit.isValid)
				 					{
									
									((SpinnerValueFactory.IntegerSpinnerValueFactory)ChartWindowController.this.spOC5VVoltage.getValueFactory()).maxProperty().set(ChartWindowController.this.initialDataValues.v5VoltageLimit.value.intValue());

									// A 5V limit above 4500 mV is treated as a 5V rail, otherwise
									// as 3V3; for example a limit of 6000 gives nominal 5000 and
									// label "5V".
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

			 					if (ChartWindowController.this.initialDataValues.v5Voltage.isValid)
			 						ip5VVoltage.set(ChartWindowController.this.initialDataValues.v5Voltage.value.intValue());

								}
			 				    });
							}
						}
					});

			// The task is run on its own thread so the FX thread isn't blocked while the device
			// answers.
			new Thread(getInitialValues).start();
			}
		else
			{
			//Fully disable
			this.disableControl(this.hboxOutputControls);
			this.disableControl(this.hboxOutputVoltage);
			}
		}
	
	
	
	/**
	 * Output states that outputStateChanged is called with; outputDisabled comes from an output
	 * mode reply starting with "disabled".
	 */
	enum OutputState
		{
		outputOff,
		outputOn,
		outputDisabled		
		}

	
	}
