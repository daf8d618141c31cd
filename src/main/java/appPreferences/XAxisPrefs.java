/*
 * Builds the "X Axis" preferences page and writes each edit straight into AppProperties through
 * two listeners. The time-unit choice holds three unit texts plus an "hms" entry: choosing "hms"
 * only sets the display-as-HH:MM:SS flag, while any other entry clears the flag and stores the
 * unit found by TimeUnits.getByCode. The precision spinner stores its value directly.
 * saveInitialValues snapshots units, flag and precision when the page is shown, and
 * restoreInitialValues writes them back to AppProperties.
 */
package appPreferences;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;

import properties.AppProperties;
import properties.PreferencesEditItem;

import src.com.quarch.utils.TimeUnits;

/**
 * <b>XAxisPrefs.java</b> : Manage user editable X Axis Prefs.
 */
public class XAxisPrefs extends PreferencesEditItem 
{
	private XAxisPrefsController controller;
	
	TimeUnits save_xAxisTimeUnits;
	int save_xAxisTimePrecision;
	boolean save_DisplayAsHHMMSS;
	
	public XAxisPrefs()
	{
		name = "X Axis";

		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = getClass().getResource("XAxisPrefs.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try
		{
			pane = (AnchorPane) fxmlLoader.load(url.openStream());	    
			controller  = (XAxisPrefsController)fxmlLoader.getController();
			// Must run before the listeners are added, since the precision listener is attached to
			// the value factory created here.
			controller.initalise();
			controller.cbTimeUnits.getSelectionModel().selectedItemProperty().addListener
			(
					(obs, oldSelection, newSelection) -> {
						//special case - deal with h:m:s as a selection
						if("hms".equals(newSelection))
						{
							AppProperties.getInstance().setxAxisDisplayAsHHMMSS(true);
						}
						else
						{
							AppProperties.getInstance().setxAxisDisplayAsHHMMSS(false);
							AppProperties.getInstance().setxAxisTimeUnits(TimeUnits.getByCode(newSelection));
						}
					}
			);
				

			// The listener is attached to the factory's value property, not the spinner's, so it
			// is tied to the factory set in initalise.
			controller.spinPrecision.getValueFactory().valueProperty().addListener
			(
					(obs, oldSelection, newSelection)-> {
							AppProperties.getInstance().setxAxisTimePrecision(newSelection);
					}
				);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void saveInitialValues()
	{
		//save current values for restore on cancel
		save_xAxisTimeUnits = AppProperties.getInstance().getxAxisTimeUnits();
		save_DisplayAsHHMMSS = AppProperties.getInstance().getxAxisDisplayAsHHMMSS();
		// The choice shows "hms" when the flag is stored, and the saved time units are kept for
		// restore. Setting the value fires the listener, which writes the same setting back.
		if(save_DisplayAsHHMMSS)
		{
			AppProperties.getInstance().setxAxisDisplayAsHHMMSS(true);
			controller.cbTimeUnits.setValue("hms");
		}
		else
		{
			controller.cbTimeUnits.setValue(save_xAxisTimeUnits.toString());
		}

		save_xAxisTimePrecision = AppProperties.getInstance().getxAxisTimePrecision();
		controller.spinPrecision.getValueFactory().setValue(save_xAxisTimePrecision);
	}
	
	public void restoreInitialValues()
	{
		// Only AppProperties is updated here; the controls are refreshed by saveInitialValues the
		// next time the page is shown.
		AppProperties.getInstance().setxAxisTimeUnits(save_xAxisTimeUnits);
		AppProperties.getInstance().setxAxisDisplayAsHHMMSS(save_DisplayAsHHMMSS);
		AppProperties.getInstance().setxAxisTimePrecision(save_xAxisTimePrecision);
	}
	
	public void onBeforeShow()
	{
		saveInitialValues();
	}

	public void onClose()
	{
	}
	
}
