/*
 * Keeps seven recording-option checkboxes consistent with one another and with the device:
 * voltage, current and power for the 12V and 5V rails, plus total power. When the source is live,
 * construction selects every box, attaches listeners, then overwrites the four voltage and current
 * boxes from the device. Each power box depends on its rail's voltage and current, total power
 * depends on all four, and the two power boxes mirror each other. All boxes stay disabled while
 * the stream runs or if the device read failed, and getHDPPMRecordChannelOptions takes a snapshot
 * of the current selection.
 */
package application;

import dataSource.StreamSource;

import devices.HDPPMRecordChannelOptions;

import java.io.IOException;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

public class PPMChannelRecordControls {
	
	private final StreamSource streamSource;
	private final ReadOnlyBooleanProperty isLiveProperty;
	private final ReadOnlyBooleanProperty isStreamRunningProperty;
	
	
	private final CheckBox cbRecord12VVoltage;
	private final CheckBox cbRecord5VVoltage;
	 
	
	private final CheckBox cbRecord12VCurrent;
	private final CheckBox cbRecord5VCurrent;
	
	
	private final CheckBox cbRecord12VPower;
	private final CheckBox cbRecord5VPower;
	
	
	private final CheckBox cbRecordTotalPower;
	
	/**
	 * Set once in the constructor and read by the stream-state listener; it stays false when not
	 * live, and in that case no listeners exist.
	 */
	private boolean deviceReadOk;
	
	
	public PPMChannelRecordControls(StreamSource streamSource,
									ReadOnlyBooleanProperty isLiveProperty,
									ReadOnlyBooleanProperty isStreamRunningProperty,
									CheckBox cbRecord12VVoltage,
									CheckBox cbRecord5VVoltage,
									CheckBox cbRecord12VCurrent,
									CheckBox cbRecord5VCurrent,
									CheckBox cbRecord12VPower,
									CheckBox cbRecord5VPower,
									CheckBox cbRecordTotalPower) {
		this.streamSource=streamSource;
		this.isLiveProperty=isLiveProperty;
		this.isStreamRunningProperty=isStreamRunningProperty;
		this.cbRecord12VVoltage=cbRecord12VVoltage;
		this.cbRecord5VVoltage=cbRecord5VVoltage;
		this.cbRecord12VCurrent=cbRecord12VCurrent;
		this.cbRecord5VCurrent=cbRecord5VCurrent;
		this.cbRecord12VPower=cbRecord12VPower;
		this.cbRecord5VPower=cbRecord5VPower;
		this.cbRecordTotalPower=cbRecordTotalPower;
		
		// Liveness is read only here, and nothing listens to isLiveProperty, so a non-live
		// instance keeps every box disabled and never attaches the dependency listeners.
		if (!isLive()) {
			setDisableAll(true);
		} else {
			setDisableAll(false);
			
			// Set these values for now; we'll read the real values from the device later!
			cbRecord12VVoltage.setSelected(true);
			cbRecord5VVoltage.setSelected(true);
			cbRecord12VCurrent.setSelected(true);
			cbRecord5VCurrent.setSelected(true);
			cbRecord12VPower.setSelected(true);
			cbRecord5VPower.setSelected(true);
			cbRecordTotalPower.setSelected(true);
			
			// Selections made before initGUI attaches its listeners fire nothing, so the
			// dependency rules first run when getValuesFromDevice changes a box, or otherwise
			// through applyDependencyRules.
			initGUI();
			
			// see if we can read the values from the device, otherwise disable the GUI
			boolean ok=getValuesFromDevice();
			deviceReadOk=ok;
			// Enables the boxes allowed by the dependency rules if the read succeeded, otherwise disables all.
			if (ok) {
				// setDisableAll(false) undoes any disabling the listeners did during the device
				// read, so applyDependencyRules must run after it. Example: the device reports 12v
				// current off, so 12V power was deselected and disabled; the blanket enable turns
				// it back on and the rules disable it again.
				setDisableAll(false);
				applyDependencyRules();
			} else {
				setDisableAll(true);
			}
		}
	}
	
	private void setDisableAll(boolean setDisabledValue) {
		cbRecord12VVoltage.setDisable(setDisabledValue);
		cbRecord5VVoltage.setDisable(setDisabledValue);
		cbRecord12VCurrent.setDisable(setDisabledValue);
		cbRecord5VCurrent.setDisable(setDisabledValue);
		cbRecord12VPower.setDisable(setDisabledValue);
		cbRecord5VPower.setDisable(setDisabledValue);
		cbRecordTotalPower.setDisable(setDisabledValue);
	}
	
	private void initGUI() {
		cbRecord12VVoltage.setSelected(true);
		cbRecord5VVoltage.setSelected(true);
		cbRecord12VCurrent.setSelected(true);
		cbRecord5VCurrent.setSelected(true);
		cbRecord12VPower.setSelected(true);
		cbRecord5VPower.setSelected(true);
		cbRecordTotalPower.setSelected(true);
		
		cbRecord12VVoltage.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
				handleDeviceChannelChange(cbRecord12VVoltage, cbRecord12VCurrent, cbRecord12VPower);
			}
		});
		cbRecord5VVoltage.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
				handleDeviceChannelChange(cbRecord5VVoltage, cbRecord5VCurrent, cbRecord5VPower);
			}
		});
		cbRecord12VCurrent.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
				handleDeviceChannelChange(cbRecord12VVoltage, cbRecord12VCurrent, cbRecord12VPower);
			}
		});
		cbRecord5VCurrent.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
				handleDeviceChannelChange(cbRecord5VVoltage, cbRecord5VCurrent, cbRecord5VPower);
			}
		});
		
		
		
		
		
		// The mirroring bounces only once: setting 5V power fires its listener, which sets 12V
		// power to the value it already has, so no further change event fires. As a result, when
		// one rail's rule deselects its power box, the other rail's power box is deselected too.
		cbRecord12VPower.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
				handlePowerCalcChange();
				
				// keep both the 12vpower and 5vpower checkboxes in the same state
				cbRecord5VPower.setSelected(newValue);
			}
		});
		cbRecord5VPower.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
				handlePowerCalcChange();
				
				// keep both the 12vpower and 5vpower checkboxes in the same state
				cbRecord12VPower.setSelected(newValue);
			}
		});
		// Only selecting total power does anything here; deselecting it leaves both power boxes as
		// they are.
		cbRecordTotalPower.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
				if (newValue) {
					cbRecord12VPower.setSelected(true);
					cbRecord5VPower.setSelected(true);
				}
			}
		});
		
		
		isStreamRunningProperty.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> source, Boolean previous, Boolean current) {
				// The boxes are disabled while the stream runs. When it stops, they are enabled
				// again per the dependency rules, unless the device read failed.
				if (current || !deviceReadOk) {
					setDisableAll(true);
				} else {
					setDisableAll(false);
					applyDependencyRules();
				}
			}
		});
	}
		
	/**
	 * Called by the voltage and current listeners of one rail. Deselecting power here fires the
	 * power listener, which rechecks total power and copies the deselection onto the other rail's
	 * power box.
	 */
	private void handleDeviceChannelChange(CheckBox voltage, CheckBox current, CheckBox power) {
		if (voltage.isSelected() && current.isSelected()) { 
			// if both voltage and current are selected, then the power checkbox is enabled
			power.setDisable(false);
		} else {
			power.setSelected(false);
			power.setDisable(true);
		}
	}
		
	/**
	 * Rebuilds every power and total-power box from the four voltage and current boxes; it is used
	 * after setDisableAll(false) has enabled everything.
	 */
	private void applyDependencyRules() {
		handleDeviceChannelChange(cbRecord12VVoltage, cbRecord12VCurrent, cbRecord12VPower);
		handleDeviceChannelChange(cbRecord5VVoltage, cbRecord5VCurrent, cbRecord5VPower);
		handlePowerCalcChange();
	}
		
	private void handlePowerCalcChange() {
		if (totalPowerValid()) {
			cbRecordTotalPower.setDisable(false);
		} else {
			cbRecordTotalPower.setSelected(false);
			cbRecordTotalPower.setDisable(true);
		}
	}
	
	private boolean totalPowerValid() {
		// total power should be disabled unless all four of 12v and 5v voltage and current are set
		
		if (cbRecord12VVoltage.isSelected() &&
			cbRecord5VVoltage.isSelected() &&
			cbRecord12VCurrent.isSelected() &&
			cbRecord5VCurrent.isSelected()) {
			return true;
		} else {
			return false;
		}
	}
		
	/**
	 * Only the four voltage and current channels are queried. A null or FAIL:-prefixed reply
	 * leaves that box at its current selection and still counts as success.
	 */
	private boolean getValuesFromDevice() {
		String response="";
		try {
			// Set the rows from the values on the device
			response = streamSource.cmdGetChannelRecordEnable("12v voltage");
			if (response!=null && !response.startsWith("FAIL:")) {
				cbRecord12VVoltage.setSelected(isEnabled(response));
			}

			response = streamSource.cmdGetChannelRecordEnable("5v voltage");
			if (response!=null && !response.startsWith("FAIL:")) {
				cbRecord5VVoltage.setSelected(isEnabled(response));
			}
	
			response = streamSource.cmdGetChannelRecordEnable("12v current");
			if (response!=null && !response.startsWith("FAIL:")) {
				cbRecord12VCurrent.setSelected(isEnabled(response));
			}
	
			response = streamSource.cmdGetChannelRecordEnable("5v current");
			if (response!=null && !response.startsWith("FAIL:")) {
				cbRecord5VCurrent.setSelected(isEnabled(response));
			}
		} catch (IOException e) {
			return false;
		}
		return true;		// yes, get from device worked
	}
		
	
	/**
	 * The match ignores case, so ON and Off are accepted; any other text counts as a failed read.
	 */
	private boolean isEnabled(String value) throws IOException {
		if (value.equalsIgnoreCase("on")) {
			return true;
		}
		if (value.equalsIgnoreCase("off")) {
			return false;
		}
		throw new IOException();
	}
	
	private boolean isLive() {
		return isLiveProperty.get();
	}
	
	/**
	 * Reads the selection at call time. The constructor takes the 5V options before the 12V ones,
	 * so argument order matters when editing this call.
	 */
	public HDPPMRecordChannelOptions getHDPPMRecordChannelOptions() {
		HDPPMRecordChannelOptions retVal=new HDPPMRecordChannelOptions(
		        cbRecord5VVoltage.isSelected(), 
		        cbRecord5VCurrent.isSelected(), 
		        cbRecord5VPower.isSelected(), 
		        cbRecord12VVoltage.isSelected(),
		        cbRecord12VCurrent.isSelected(), 
		        cbRecord12VPower.isSelected(),
		        cbRecordTotalPower.isSelected()
		        );
		return retVal;
	}
}
