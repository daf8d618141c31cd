/*
 * Shows a sample time as a button plus a value label inside a caller-supplied HBox, and lets the
 * user edit it in a PopOver that holds a mode combo box followed by mode-specific controls: a
 * hardware setting, a software value field with a unit, or both. Pressing the button rebuilds the
 * popup through configureForEdit and setUI, and hidePopup restores the display layout. Whenever
 * the popup hides, setlbSampleTime refreshes the label and snapshots the controls into a
 * SampleTimeData. Listeners added with setOnChange hear about a snapshot only when it differs from
 * the previous one. Device values arrive through setResampling and the setByHWAverage methods.
 */
package application;

import Quarch.QChangeHandler;
import Quarch.QChangeListener;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.TimeUnits;

public class SampleTimeUI {
	
	/**
	 * Auto-hide is turned off in init, so the popup closes only through the button or the window
	 * click filter set up in initMouseHandlers.
	 */
	private PopOver popOver;
	private Label lbTitleText;
	private Label lbSampleTime = new Label();
	private HBox container;
	private Button btnSampleTime = new Button();
	private ComboBox<String> cbMode= new ComboBox<String>();
	private ChoiceBox<String> cbHWSetting = new ChoiceBox<String>();
	private ComboBox<String> cbSWUnitBase = new ComboBox<String>();
	private TextField tfSWTimeValue = new TextField();
	private Label tfAdvancedSeperater = new Label("@");
	/**
	 * Notifies the listeners added through setOnChange; it is fired only from setlbSampleTime.
	 */
	private QChangeHandler<SampleTimeData> changeHandler = new QChangeHandler<SampleTimeData>();
	private Pane pane;
	/**
	 * Content of the popup: after configureForEdit its first child is always cbMode, which
	 * clearContainer keeps at index 0.
	 */
	HBox popHBox = new HBox();
	/**
	 * Last snapshot passed through setlbSampleTime; it is null until the constructor's first
	 * refresh.
	 */
	private SampleTimeData prevSampleTimeData = null;
	
	/**
	 * The combo boxes are filled in init before their values are set. The constructor's
	 * configureForDisply performs the first refresh, which may fire a change before any listener
	 * can have been added through setOnChange.
	 */
	public SampleTimeUI(Pane pane, HBox hbox, Label lbl, SampleTimeModes defaultMode){
		setContainer(hbox);
		lbTitleText = lbl;
		this.pane = pane;
		init();
		cbMode.setValue(defaultMode.getText());
		cbSWUnitBase.setValue("ms");
		cbHWSetting.setValue("4ms");
		this.setForHW();
		configureForDisply();
	}

	private void init() {
		// Equal min, max and preferred widths pin the field to this size.
		int tfSWTimeValueWidth = 81;
		
		Pane root = new Pane();
		 root.getChildren().add(popHBox);
		 popHBox.setPadding(new Insets(5,5,5,5));
		 popOver = new PopOver(root);
		 popOver.setAnimated(false);
		 popOver.setArrowSize(0);
		 popOver.setAutoHide(false);
		 popOver.setDetachable(false);
		 popOver.headerAlwaysVisibleProperty().set(true);
		 popOver.setTitle("Select Sample Time");
		 popOver.setCloseButtonEnabled(false);
		 
		tfSWTimeValue.setMinWidth(tfSWTimeValueWidth);
		tfSWTimeValue.setMaxWidth(tfSWTimeValueWidth);
		tfSWTimeValue.setPrefWidth(tfSWTimeValueWidth);
		tfSWTimeValue.setAlignment(Pos.CENTER_RIGHT);
		
		// only accept positive whole values that fit in an int once scaled to uS
		TextFormatter<String> textFormatter = new TextFormatter<String>( change -> {
			
			// Caret and selection moves carry no new text and pass through unchecked.
			if (change.isContentChange() == false)
				return change;
			
			String text = change.getControlNewText();
			try {
				// The product is computed as a double, so it cannot wrap around. For a unit whose
				// order were 1000, typing 3000000 gives 3e9, which exceeds Integer.MAX_VALUE and
				// is rejected. Typing 0 is rejected by the lower bound.
				double value = Integer.parseInt(text);
				value = value * this.getUnits().getUsOrder();
				if (value <= Integer.MAX_VALUE && value > 0) {
					return change;
				} else {
					return null;
				}
			}
			catch (Exception e) {
				// Non-numeric text, a minus sign alone and an empty field all fail parseInt, so
				// the edit is dropped and the field cannot be cleared by typing.
				return null;
			}
		});
		
		tfSWTimeValue.setTextFormatter(textFormatter);
		
		lbSampleTime.setPadding(new Insets(0, 0, 0, 5));
		btnSampleTime.setTooltip(new Tooltip("Select Sample Time"));
		
		btnSampleTime.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Before showing, the popup contents are rebuilt from the current mode. The
				// position adds the button's scene point to the scene and window offsets to get
				// screen coordinates.
				if (popOver.isShowing() == false) {
					configureForEdit();
					Point2D p = btnSampleTime .localToScene(btnSampleTime.getLayoutX(), btnSampleTime.getLayoutY());
					Scene s = btnSampleTime.sceneProperty().get();
					Window w = s.windowProperty().get();
					popOver.show(btnSampleTime, p.getX() + s.getX() + w.getX() ,
							p.getY() + s.getY() + w.getY() + 53);

				} else {
					hidePopup();
				}
			}
		});
			
			popOver.showingProperty().addListener(new ChangeListener<Boolean>() {

				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// Any hiding, whatever closed the popup, refreshes the label and may fire a
					// change.
					if (newValue == false)
						setlbSampleTime();
				}
			});
		initHW();
		initSW();
		
		cbMode.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				setUI(cbMode.getValue());
			}
		});
		// Advanced is left out of the list, so the user cannot pick it here; setMode or lockTo can
		// still select it.
		for (SampleTimeModes mo : SampleTimeModes.values()) {
			if (mo == SampleTimeModes.Advanced) continue;
				cbMode.getItems().add(mo.getText());
		}
	}
	
	/**
	 * This must run after the pane has a scene and window, which runLater defers to. Any click on
	 * a target outside the container HBox closes an open popup.
	 */
	public void initMouseHandlers() {
		Platform.runLater(new Runnable() {
			@Override public void run() {
				final Scene s = pane.sceneProperty().get();
				Window w = s.windowProperty().get();
		        w.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
		        	
		            public void handle(MouseEvent mouseEvent) {
		            	boolean itIsUs = false;

		            	EventTarget t = mouseEvent.getTarget();
		            	
		            	if (t instanceof Node) {
		            		Node n = (Node) t;
		            		// Climbs from the clicked node through its parents. A non-null result
		            		// means the click landed inside the container, so the popup stays
		            		// open.
		            		while (n != null && !n.equals(SampleTimeUI.this.container))
		            			n = n.getParent();
		            		if (n != null)
		            			itIsUs = true;
		            	}
		            	
		            	if (popOver.isShowing() && itIsUs == false)
		            		hidePopup();
		            }
		          });
			}
		});
	}
	
	private TimeUnits getUnits() {
		return TimeUnits.getByText(cbSWUnitBase.getValue());
	}
	
	/**
	 * Leaves the button at index 0 and the label at index 1, which clearContainer relies on to
	 * keep them.
	 */
	protected void configureForDisply() {
		getContainer().getChildren().clear();
		btnSampleTime.setText(lbTitleText.getText());
		getContainer().getChildren().add(btnSampleTime);
		getContainer().getChildren().add(lbSampleTime);
		setlbSampleTime();
	}
	
	/**
	 * popHBox is reset to cbMode alone before setUI appends the controls for the current mode.
	 */
	protected void configureForEdit() {
		getContainer().getChildren().clear();
		btnSampleTime.setText(lbTitleText.getText());
		getContainer().getChildren().add(btnSampleTime);
		getContainer().getChildren().add(lbSampleTime);
		popHBox.getChildren().clear();
		popHBox.getChildren().add(cbMode);
		setUI(cbMode.getValue());
	}
	
	/**
	 * An unknown mode leaves std null. Advanced mode takes a snapshot but leaves the label text
	 * unchanged.
	 */
	private void setlbSampleTime() {
		SampleTimeData std = null;
		SampleTimeModes sm = SampleTimeModes.getByText(cbMode.getValue());
		if (sm != null) {
			switch (sm) {
			case HW:
				lbSampleTime.setText(cbHWSetting.getValue());
				std = getSampleTimeData();
				break;
			case SW:
				lbSampleTime.setText(tfSWTimeValue.getText() + cbSWUnitBase.getValue());
				std = getSampleTimeData();
				break;
			case Advanced:
				std = getSampleTimeData();
				break;
			default:
				break;
			}
		}
		
		// For example, reopening and closing the popup without edits produces a matching snapshot,
		// so no listener is called.
		if (std.matches(prevSampleTimeData) == false) {
			changeHandler.fire(std);
		}
		prevSampleTimeData = std;
	}

	private void setUI(String strValue) {
		SampleTimeModes m = SampleTimeModes.getByText(strValue);
		setUI(m);
	}
	
	/**
	 * A null mode changes nothing. Otherwise, the controls of the previous mode are removed before
	 * the new ones are added.
	 */
	private void setUI(SampleTimeModes sm) {
		if (sm != null) {
		clearContainer();
			switch (sm) {
			case HW:
				setForHW();
				break;
			case SW:
				setForSW();
				break;
			case Advanced:
				setForAdvanced();
				break;
			default:
				break;
			}
		}
	}
	
	private void setForAdvanced() {
		setForSW();
		// The "@" label goes into the container beside the button and label, not into the popup.
		// Being at index 2 or later, it is removed by the next clearContainer.
		getContainer().getChildren().add(tfAdvancedSeperater);
		setForHW();
	}
	
	private void setForSW() {
		if (tfSWTimeValue.getText().isEmpty()) //set something in the new field for cases where we have no value
			tfSWTimeValue.setText("1");
		popHBox.getChildren().add(tfSWTimeValue);
		popHBox.getChildren().add(cbSWUnitBase);
		HBox.setMargin(tfSWTimeValue, new Insets(0, 0, 0, 10));
		HBox.setMargin(cbSWUnitBase, new Insets(0, 0, 0, 10));
	}
	
	private void setForHW() {
		popHBox.getChildren().add(cbHWSetting);
		HBox.setMargin(cbHWSetting, new Insets(0, 0, 0, 10));
	}
	
	private void initHW() {
		for (PPMSampleTimes st : PPMSampleTimes.values()) {
			cbHWSetting.getItems().add(st.getText());
		}
	}
	
	private void initSW() {
		for (TimeUnits tu : TimeUnits.values()) {
			cbSWUnitBase.getItems().add(tu.getText());
		}
	}

	
	private void clearContainer() {
		// Removal by index keeps the first two container children and the first popup child, so it
		// depends on the order set by configureForDisply and configureForEdit.
		while (getContainer().getChildren().size() > 2) {
			getContainer().getChildren().remove(2);
				
		}
		while (popHBox.getChildren().size() > 1) {
			popHBox.getChildren().remove(1);

		}
		
	}	
	
	/**
	 * In HW mode this returns null. Otherwise it joins the value and unit text, for example "10"
	 * and "ms" give "10ms".
	 */
	public String getSWTime() {
		if (cbMode.getValue().equals(SampleTimeModes.HW.getText())) {
			return null;
		}
		return tfSWTimeValue.getText() + cbSWUnitBase.getValue();
	}
	
	public TimeUnits getSelectedSWUnits() {
		return TimeUnits.getByText(cbSWUnitBase.getValue());
	}
	
	public void setUnits(TimeUnits tu) {
		cbSWUnitBase.setValue(tu.getText());
	}

	public void setSWTime(String value) {
		
	}
	
	public void setSWTime(long value) {
		tfSWTimeValue.setText(Long.toString(value));
	}
	
	public String getHWTimeAsString() {
		return cbHWSetting.getValue();
	}
	
	public void setHTime(String value) {
		for (PPMSampleTimes avg : PPMSampleTimes.values()) {
			if (avg.getText().equalsIgnoreCase(value) == true) {
				break;
			}
		}
	}
	
	public SampleTimeModes getMode() {
		return SampleTimeModes.getByText(getModeAsString());
	}
	
	public String getModeAsString() {
		return cbMode.getValue();
	}

	public void setMode(String value) {
		setMode(SampleTimeModes.getByText(value));
	}
	
	public void setMode(SampleTimeModes mode) {
		if (mode != null)
			cbMode.setValue(mode.getText());
	}
	
	public SampleTimeData getSampleTimeData() {
		return new SampleTimeData(getMode(), PPMSampleTimes.getByText(cbHWSetting.getValue()), tfSWTimeValue.getText(), TimeUnits.getByText(cbSWUnitBase.getValue()));
	}
	
	/**
	 * Deferred with runLater, so it may be called off the FX thread. It always returns the
	 * container to its display layout, disables only the button and keeps the label enabled.
	 */
	public void setDisable(boolean value) {
		Platform.runLater(new Runnable() {
			@Override public void run() {
				configureForDisply();
				btnSampleTime.setDisable(value);
				lbSampleTime.setDisable(false);
			}
		});
	}

	public void setValues(SampleTimeData sampleTimeData) {
		
	}

	/**
	 * A code that matches no PPMSampleTimes entry is ignored. A match selects that setting and
	 * refreshes the label, which may notify listeners.
	 */
	public void setByHWAverageCode(String averagingDeviceValue) {
		PPMSampleTimes st = PPMSampleTimes.getByCmdField(averagingDeviceValue);
		if (st != null) {
			cbHWSetting.setValue(st.getText());
			setlbSampleTime(); //we need to update the display
		}
	}

	public void setByHWAverage(int average) {
		PPMSampleTimes st = PPMSampleTimes.getByAverage(average);
		if (st != null) {
			cbHWSetting.setValue(st.getText());
			setlbSampleTime(); //we need to update the display
		}		
	}	
	
    /**
     * "off" in any letter case selects HW mode. Any other value is split into a value and a
     * multiplier. If the split throws NumberFormatException, the mode and fields stay as they
     * were.
     */
    public void setResampling(String resamplingDeviceValue) {
    	if (resamplingDeviceValue.equalsIgnoreCase("off")) {
    		setMode(SampleTimeModes.HW);
    	} else {
    		long[] val = null;
    		try {
    		  	val = TimeUnits.splitString(resamplingDeviceValue); 
    		  	setMode(SampleTimeModes.SW);
    			setResampleTime(val[0], val[1]);
    		} catch (NumberFormatException e) {}
    	}
		
	}

	/**
	 * A multiplier of -1 is treated as 1. With a current unit order of 1000, a value of 5000
	 * leaves a remainder of 0 and shows 5 in that unit. A value of 1500 leaves 500, so the unit
	 * switches to the one matching the multiplier and 1500 is shown as is.
	 */
	private void setResampleTime(long value, long multiplier) {
		if (multiplier == -1) {
			multiplier = 1; //uS
		}
		TimeUnits tu = this.getSelectedSWUnits();
		
		double r = value % tu.getUsOrder();

		if (r == 0) {
			setSWTime(value/tu.getUsOrder());
		} else {
			setUnits(TimeUnits.getByUSOrder(multiplier));
			setSWTime(value);
		}
	}

	public void setOnChange(QChangeListener<SampleTimeData> listener) {
		changeHandler.addListener(listener);	
	}
	
	private HBox getContainer() {
		return container;
	}
	
	private void setContainer(HBox container) {
		this.container = container;
	}
	

	private void hidePopup() {
		configureForDisply();
		popOver.hide();
	}

	/**
	 * Besides selecting the mode, this disables the mode combo so the user can no longer change
	 * it.
	 */
	public void lockTo(SampleTimeModes mode) {
		this.setMode(mode);
		cbMode.setDisable(true);
	}

	/**
	 * Integer division truncates, so 2500 shown with modifier 1 reads "2mS". Any modifier other
	 * than 1 or 2 shows the raw microseconds.
	 */
	public void setTextBy_uS(int sTime_uS) {
		int unitsMod = ScalableUnits.getUnitModifier(sTime_uS);
		switch (unitsMod) {
			case 1: lbSampleTime.setText(((sTime_uS/1000) + "mS")); break;
			case 2: lbSampleTime.setText(((sTime_uS/1000000) + "S")); break;
			default: lbSampleTime.setText(sTime_uS + "uS");
		}
	}

}
