/*
 * Binds two editable integer spinners to the device's output voltage limits for the 12v and 5v
 * rails. With a live source, the constructor attaches the value listeners before it reads the
 * device. Because of that order, loading a device value into a spinner also fires its listener,
 * which sends the value back through cmdSetConfOutLimit. A failed read leaves both spinners
 * disabled, and with no live source they are disabled without any setup.
 */
package application;

import dataSource.StreamSource;

import java.io.IOException;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.TextFormatter;

public class PPMOutputLimits {

	private final StreamSource streamSource;
	private final ReadOnlyBooleanProperty isLiveProperty;
	private final Spinner<Integer> sp12vVoltageLimit;
	private final Spinner<Integer> sp5vVoltageLimit;


	public PPMOutputLimits(
	        StreamSource streamSource,
	        ReadOnlyBooleanProperty isLiveProperty,
	        Spinner<Integer> sp12vVoltageLimit,
	        Spinner<Integer> sp5vVoltageLimit) {

		this.streamSource = streamSource;
		this.isLiveProperty = isLiveProperty;
		this.sp12vVoltageLimit = sp12vVoltageLimit;
		this.sp5vVoltageLimit = sp5vVoltageLimit;

		// Without a live source no value factory is installed, so the spinners stay disabled and
		// keep whatever factory they already had.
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
		String response = "";
		
		try {
			response = streamSource.cmdGetConfOutLimit("12v");
			// A null reply or one starting with "FAIL:" is skipped, and the spinner keeps its
			// current value. A reply with no digits makes getValue throw, which also skips the 5v
			// read.
			if (response != null && !response.startsWith("FAIL:")) {
				sp12vVoltageLimit.getValueFactory().setValue(getValue(response));
			}

			response = streamSource.cmdGetConfOutLimit("5v");
			if (response != null && !response.startsWith("FAIL:")) {
				sp5vVoltageLimit.getValueFactory().setValue(getValue(response));
			}

		}
		catch (IOException e) {
			return false;
		}
		
		return true;
	}

	private void initGUI() {
		
		// The 12v limit may go up to 14400 and the 5v limit up to 6000. Any non-null value the
		// user commits is sent to the device at once as a decimal string.
		initSpinner(sp12vVoltageLimit, 14400, 100, (observable, oldValue, newValue) -> {
			if (newValue != null) {
				streamSource.cmdSetConfOutLimit("12v", Integer.toString(newValue));
			}
		});
		
		initSpinner(sp5vVoltageLimit, 6000, 100, (observable, oldValue, newValue) -> {
			if (newValue != null) {
				streamSource.cmdSetConfOutLimit("5v", Integer.toString(newValue));
			}
		});

	}
	
	private void initSpinner(Spinner<Integer> spinner, int max, int increment, ChangeListener<? super Integer> listener) {
		
		SpinnerValueFactory<Integer> valueFactory =
				new IntegerSpinnerValueFactory(1, max, 0);
		spinner.setValueFactory(valueFactory);
		
		((IntegerSpinnerValueFactory) spinner.getValueFactory()).amountToStepByProperty().set(100);
		
		spinner.setEditable(true);
		
		// The formatter is bound in both directions to the factory value, so text typed and
		// committed in the editor updates the factory value and reaches the listener. In the other
		// direction, stepping the spinner or loading a device value updates the editor text.
		TextFormatter<Integer> formatter = new TextFormatter<Integer>(valueFactory.getConverter(),valueFactory.getValue());
		spinner.getEditor().setTextFormatter(formatter);
		valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());

		// The listener is added last, so the setup steps above do not send anything to the device.
		valueFactory.valueProperty().addListener(listener);
	}
	
	private void setDisableAll(boolean disable) {
		sp12vVoltageLimit.setDisable(disable);
		sp5vVoltageLimit.setDisable(disable);
	}
	
	private int getValue(String response) throws IOException {
		int retVal = 0;
		try {
			// Every character that is not a digit is removed, so "12000mV" becomes 12000, "1.5"
			// becomes 15 and "-5" becomes 5. Text with no digits leaves an empty string, parseInt
			// fails on it, and that failure is turned into an IOException.
			String numberOnly = response.replaceAll("[^0-9]", "");
			retVal = Integer.parseInt(numberOnly);
		}
		catch (Exception e) {
			throw new IOException();
		}
		return retVal;
	}

	private boolean isLive() {
		return isLiveProperty.get();
	}
}
