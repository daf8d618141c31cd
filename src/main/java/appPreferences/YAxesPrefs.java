package appPreferences;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;

import properties.PreferencesEditItem;

/**
 * <b>YAxesPrefs.java</b> : Preferences page for the Y axes.
 */
public class YAxesPrefs extends PreferencesEditItem 
{
	public YAxesPrefs()
	{
		name = "Y Axes";
		
		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = getClass().getResource("YAxesPrefs.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		
		try
		{
			// On IOException only the trace is printed and pane stays unset.
			pane = (AnchorPane) fxmlLoader.load(url.openStream());	    
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void saveInitialValues()
	{
		//no values to save
	}
	
	public void restoreInitialValues()
	{
		//no values to restore
	}
	
	public void onBeforeShow()
	{
		//dialog is about to be shown
	}

	public void onClose()
	{
		//dialog is about to be closed
	}
}
