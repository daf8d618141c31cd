/*
 * Provides the "Device" preferences page: the constructor loads DevicePrefs.fxml into pane, and
 * every lifecycle hook is empty, so no values are saved or restored.
 */
package appPreferences;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;

import properties.PreferencesEditItem;

public class DevicePrefs extends PreferencesEditItem {

	public DevicePrefs() {
		name = "Device";
		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = this.getClass().getResource("DevicePrefs.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		try {
			pane = (AnchorPane) fxmlLoader.load(url.openStream());
		} catch (IOException e) {
			// On a load failure the trace is printed and pane stays unset.
			e.printStackTrace();
		}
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
