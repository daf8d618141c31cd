/*
 * Provides the "General" preferences page by loading GeneralPrefs.fxml into pane; createUI and all
 * lifecycle hooks are empty, so no values are tracked.
 */
package appPreferences;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;

import properties.PreferencesEditItem;

public class GeneralPrefs extends PreferencesEditItem {
	
	public GeneralPrefs() {
		name = "General";
		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = this.getClass().getResource("GeneralPrefs.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		
		try {
			pane = (AnchorPane) fxmlLoader.load(url.openStream());
		}
		catch (IOException e) {
			// On a load failure the trace is printed and pane stays unset.
			e.printStackTrace();
			return;
		}
	}
	
	public void createUI()    {
		
	
	}

	@Override
	public void saveInitialValues() {
	}

	@Override
	public void restoreInitialValues() {
	}

	@Override
	public void onBeforeShow() {
	}

	@Override
	public void onClose() {
		
	}
	
}
