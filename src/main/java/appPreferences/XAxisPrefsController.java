/*
 * Fills the X-axis controls: three time-unit texts plus the "hms" entry, and a precision spinner
 * limited to 0–6. XAxisPrefs calls initalise once after loading the FXML and before attaching its
 * listeners.
 */
package appPreferences;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import src.com.quarch.utils.TimeUnits;

public class XAxisPrefsController 
{
	@FXML public ChoiceBox<String> cbTimeUnits;
	@FXML public Spinner<Integer> spinPrecision;

	public void initalise() 
	{
	 	cbTimeUnits.setItems(FXCollections.observableArrayList
	 			(TimeUnits.MICROSECONDS.getText(), 
	 			TimeUnits.MILLISECONDS.getText(), 
	 			TimeUnits.SECONDS.getText(),
	 			"hms"));		
		spinPrecision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 6));
	}
}
