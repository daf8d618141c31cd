/*
 * Keeps two choice boxes in step with the device's record trigger settings: a trigger mode and a
 * trigger type. Any value change in either box is sent to the StreamSource, and choosing the
 * EXTERNAL mode enables the type box while any other mode disables it. With a live source, initGUI
 * fills the boxes and selects MANUAL and EDGE, which already sends those values through the
 * listeners. getValuesFromDevice then replaces them with the device's reported settings. After
 * that, the stream-running property disables both boxes while a stream runs.
 */
package application;

import dataSource.StreamSource;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;

public class PPMRecordControls {
	
	/**
	 * Upper-case forms of the trigger types and modes that getTypeString and getModeString return.
	 */
	private final static String ttStrLEVEL = "LEVEL";
	private final static String ttStrEDGE = "EDGE";

	private final static String tsStrTHRESHOLD = "THRESHOLD";
	private final static String tsStrEXTERNAL = "EXTERNAL";
	private final static String tsStrMANUAL = "MANUAL";
	private final static String tsStrPOWER = "POWER";
	private final static String tsStrPATTERN = "PATTERN";

	private final StreamSource streamSource;
	private final ReadOnlyBooleanProperty isLiveProperty;
	private final ReadOnlyBooleanProperty isStreamRunningProperty;
	private final ChoiceBox<String> cbRecordTriggerSelector;
	private final ChoiceBox<String> cbRecordTriggerType;

	public PPMRecordControls(
	        StreamSource streamSource,
	        ReadOnlyBooleanProperty isLiveProperty,
	        ReadOnlyBooleanProperty isStreamRunningProperty,
	        ChoiceBox<String> cbRecordTriggerSelector,
	        ChoiceBox<String> cbRecordTriggerType) {

		this.streamSource = streamSource;
		this.isLiveProperty = isLiveProperty;
		this.isStreamRunningProperty = isStreamRunningProperty;
		this.cbRecordTriggerSelector = cbRecordTriggerSelector;
		this.cbRecordTriggerType = cbRecordTriggerType;

		if (!isLive()) {
			setDisableAll(true);
		} else {
			setDisableAll(false);
			initGUI();
			boolean ok = getValuesFromDevice();
			if(ok){
				setDisableAll(false);
			} else {
				setDisableAll(true);
			}
		}
	}

	private boolean getValuesFromDevice() {

		try {
			
			String response = streamSource.cmdGetRecTriggerMode();
			// A non-failing reply is put into the box even if it is not one of the listed items.
			// This fires the mode listener, which sends the reply back to the device.
			if (response != null && !response.startsWith("FAIL:")) {
				cbRecordTriggerSelector.setValue(response);
			}		
			
			response = streamSource.cmdGetRecTriggerType();
			if (response != null && !response.startsWith("FAIL:")) {
				cbRecordTriggerType.setValue(response);
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Matches text to a mode without regard to case, so "manual" gives "MANUAL". Text that matches
	 * no mode gives null, and null text throws a NullPointerException.
	 */
	private String getModeString(String text) {
		
		if (text.equalsIgnoreCase(tsStrPATTERN)) {
			return tsStrPATTERN;
		}
		else if (text.equalsIgnoreCase(tsStrPOWER)) {
			return tsStrPOWER;
		}
		else if (text.equalsIgnoreCase(tsStrMANUAL)) {
			return tsStrMANUAL;
		}
		else if (text.equalsIgnoreCase(tsStrEXTERNAL)) {
			return tsStrEXTERNAL;
		}
		else if (text.equalsIgnoreCase(tsStrTHRESHOLD)) {
			return tsStrTHRESHOLD;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Works the same way as getModeString for the two trigger types: "edge" gives "EDGE", and text
	 * that matches neither type gives null.
	 */
	private String getTypeString(String text) {
		
		if (text.equalsIgnoreCase(ttStrEDGE)) {
			return ttStrEDGE;
		}
		else if (text.equalsIgnoreCase(ttStrLEVEL)) {
			return ttStrLEVEL;
		}
		else {
			return null;
		}
	}
	

	private void initGUI() {
		
		cbRecordTriggerSelector.setItems(FXCollections.observableArrayList(
				"PATTERN",
				"POWER",
				"MANUAL",
				"EXTERNAL",
				"THRESHOLD"
		));

		cbRecordTriggerSelector.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			@SuppressWarnings("rawtypes")
			public void changed(ObservableValue ov, String oldValue, String newValue) {
				// The type box is enabled only for the exact upper-case text "EXTERNAL".
				if (newValue.equals("EXTERNAL")) {
					cbRecordTriggerType.setDisable(false);
				}
				else {
					cbRecordTriggerType.setDisable(true);
				}
				streamSource.cmdSetRecTriggerMode(newValue);
			}
		});

		// The box starts with no value, so this first selection fires the listener. That disables
		// the type box and sends MANUAL to the device.
		cbRecordTriggerSelector.setValue("MANUAL");

		cbRecordTriggerType.setItems(FXCollections.observableArrayList(
				"EDGE",
				"LEVEL"
		));

		cbRecordTriggerType.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			@SuppressWarnings("rawtypes")
			public void changed(ObservableValue ov, String oldValue, String newValue) {
				streamSource.cmdSetRecTriggerType(newValue);
			}
		});
		
		// Selects the first item, EDGE, which is also sent to the device through the listener
		// above.
		cbRecordTriggerType.setValue(cbRecordTriggerType.getItems().get(0));
		isStreamRunningProperty.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// A running stream disables both boxes, and stopping the stream enables both
				// again.
				setDisableAll(newValue);
			};
		});
		
	}
	
	private void setDisableAll(boolean b) {
		cbRecordTriggerSelector.setDisable(b);
		cbRecordTriggerType.setDisable(b);
	}
	

	private boolean isLive() {
		return isLiveProperty.get();
	}
}
