/*
 * Connects two output buttons to a StreamSource, where the zero button sends a "0" value for both
 * the 5v and 12v signal voltages. The constructor sets the starting state. With no live source it
 * disables both buttons and installs nothing. With a live source it installs the button handlers
 * and a listener on the 5V nominal property. After that, whether the 5V nominal value is zero
 * decides whether both buttons are enabled.
 */
package application;

import dataSource.StreamSource;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

public class PPMOutputControls {

	private final StreamSource streamSource;
	private final ReadOnlyBooleanProperty isLiveProperty;
	private final Button btnNominalOutputs;
	private final Button btnZeroOutputs;
	IntegerProperty nominal5vVoltageProperty;
	IntegerProperty nominal12vVoltageProperty;

	public PPMOutputControls(
	        StreamSource streamSource,
	        ReadOnlyBooleanProperty isLiveProperty,
	        Button btnNominalOutputs,
	        Button btnZeroOutputs,
	        IntegerProperty nominal5vVoltageProperty,
	        IntegerProperty nominal12vVoltageProperty) {

		this.streamSource = streamSource;
		this.isLiveProperty = isLiveProperty;
		this.btnNominalOutputs = btnNominalOutputs;
		this.btnZeroOutputs = btnZeroOutputs;
		this.nominal5vVoltageProperty = nominal5vVoltageProperty;
		this.nominal12vVoltageProperty = nominal12vVoltageProperty;

		// When the source is not live, no handlers or listeners are attached, so later changes to
		// the nominal properties have no effect here.
		if (!isLive()) {
			setDisableAll(true);
		} else {
			setDisableAll(false);
			initGUI();
			boolean ok = getValuesFromDevice();
			if(ok){
				// Only the 5V value is checked, and the 12V property plays no part in this
				// decision; for example, 0 disables both buttons and 5000 enables them.
				setDisableAll(nominal5vVoltageProperty.get()==0);
			} else {
				setDisableAll(true);
			}
		}
	}

	private boolean getValuesFromDevice() {
		return true;
	}

	private void initGUI() {
		
		btnNominalOutputs.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

			}
		});
		
		btnZeroOutputs.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Zeroes the 5v rail first and then the 12v rail, as two separate commands.
				streamSource.cmdSetSignalVoltage("5v", "0");
				streamSource.cmdSetSignalVoltage("12v", "0");
			}
		});
		
		nominal5vVoltageProperty.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Applies the same zero test as the constructor on every later change, so the
				// buttons are enabled again once the value leaves 0.
				setDisableAll(newValue.intValue()== 0);
			};
		});
		
	}
	
	private void setDisableAll(boolean b) {
		btnNominalOutputs.setDisable(b);
		btnZeroOutputs.setDisable(b);
	}

	private boolean isLive() {
		return isLiveProperty.get();
	}
}
