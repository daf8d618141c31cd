package appBase;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AppAbout {

	// this list is added to as the application runs, so that details of the port, firmware version etc
	// can be inserted when known.
	static List<String> aboutTextList = new ArrayList<String>();
	
	/**
	 * Builds the About dialog: the first line of the header info becomes the header, and every
	 * later non-empty line, including status messages added at runtime, goes into the content.
	 */
	public static void displayAbout(Stage primaryStage) {
		List<String> aboutText = new ArrayList<String>();
		AppVersion.getAppHeaderInfo(aboutText);
		aboutText.add("");
		
		if (!aboutTextList.isEmpty()) aboutText.addAll(aboutTextList);
		
		// extract text to use as Header and content
		String title = "";
		String aboutStr = "";
		for (String line : aboutText) {
			// The first line taken becomes the title, even if it is empty; after that, empty lines
			// are dropped, so the blank separators never reach the content.
			if (title.isEmpty()) title = line;
			else if (!line.isEmpty()) {
				aboutStr += (line + "\r\n");
			}
		}
		
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		// Non-modal and only shown, not waited on, so the main window stays usable while About is
		// open.
		alert.initModality(Modality.NONE);
		
		alert.initOwner(primaryStage);
		alert.setTitle("About");
		alert.setHeaderText(title);
		alert.setContentText(aboutStr);		
		
		alert.show();
	}
	
	/**
	 * Messages pile up for the life of the process and are never removed, so a message added twice
	 * shows twice.
	 */
	public static void addStatusMessage(String message) {
		aboutTextList.add(message);		
	}
	
}
