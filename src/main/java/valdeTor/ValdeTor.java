package valdeTor;

import application.Globals;

import java.io.File;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.Alert;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import properties.AppProperties;

public class ValdeTor {
	/** Select a recording file.
	 * @return true if a recording was selected.
	 * */
	public static boolean selectValdeTor() {
		return selectRecordingDirectory();
	}

	private static boolean selectRecordingDirectory() {
		FileChooser fileChooser = new FileChooser();
		AppProperties.getInstance();
		// The start directory is set only when a previous one was remembered.
		if (!AppProperties.previousUserDirectory.equals("")) {
			ObjectProperty property = fileChooser.initialDirectoryProperty();
			AppProperties.getInstance();
			property.set(new File(AppProperties.previousUserDirectory));
		}

        //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("QPS Recording", "*.qps");
        fileChooser.getExtensionFilters().addAll(extFilter);

        File selectedFile = fileChooser.showOpenDialog(Globals.primaryStage);
        if (selectedFile != null) {
        	// The parent directory of the chosen file is what gets parsed, so any .qps file inside
        	// a recording directory selects that directory.
        	File selectedPath = selectedFile.getParentFile();
        	AppProperties.getInstance();
			// Stored before parsing, so the next dialog opens here even if no valid recording was
			// found.
			AppProperties.previousUserDirectory = selectedPath.getPath();

			String selected = parseDirectoryPath(selectedPath);
			// A null result covers both a bare archive and an invalid directory, so the alert also
			// appears after a bare archive was set up.
			if(selected != null) {
				Globals.selectedArchive.set(selected);
				return true;
			}
        	Alert alert = new Alert(Alert.AlertType.INFORMATION);
        	alert.setHeaderText("Recording Not Found");
        	alert.setContentText("The selected directory did not contain a valid recording");
        	alert.showAndWait();
        }
        return false;
    }

	private static boolean selectArchiveDirectory() {
		 boolean retVal = false;
        DirectoryChooser directoryChooser = new DirectoryChooser();
		AppProperties.getInstance();
		if (!AppProperties.previousUserDirectory.equals("")) {
			ObjectProperty property = directoryChooser.initialDirectoryProperty();
			AppProperties.getInstance();
			property.set(new File(AppProperties.previousUserDirectory));
		}
		File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);
        if (selectedDirectory != null) {
			AppProperties.getInstance();
			AppProperties.previousUserDirectory = selectedDirectory.getPath();

			String selected = parseDirectoryPath(selectedDirectory);
			if(selected != null) {
				Globals.selectedArchive.set(selected);
				return true;
			}
        	Alert alert = new Alert(Alert.AlertType.INFORMATION);
        	alert.setHeaderText("Recording Not Found");
        	alert.setContentText("The selected directory did not contain a valid recording");
        	alert.showAndWait();
        }
        return retVal;
	}

	/** Parse the directory to test if it is a bare qps archive or a recorded archive.
	 * A bare archive sets the archive directory and root and returns null.
	 * A recorded archive returns the directory path. Otherwise return null.
	 * */
	private static String parseDirectoryPath(File selectedDirectory) {
		AppProperties ap = AppProperties.getInstance();
		String retVal = null;
		if(selectedDirectory.exists()) {
		     	// The magic file marks a bare archive; its presence makes this return null even
		     	// when data files exist too.
		     	String path = selectedDirectory.getPath()+AppProperties.fileSeparator+AppProperties.magicFileName;
			File magicFile = new File(path);
			if(magicFile.exists()) {
				//Set the selected directory as the archive name and pick the parent directory as the archive root
				int pos = selectedDirectory.getPath().lastIndexOf(AppProperties.fileSeparator);
				if(pos >= 0) {
					String archDirName = selectedDirectory.getPath().substring(pos+AppProperties.fileSeparator.length());
					String archPathName = selectedDirectory.getPath().substring(0, pos);
					ap.setArchiveDirecory(archDirName);
					AppProperties.setArchiveRoot(archPathName);
				}
			}
			else {
				//A recording directory holds the data files directly.
				String dataFileName="data000.idx";				//First data recording file name
				path = selectedDirectory.getPath()+AppProperties.fileSeparator+dataFileName;
				if(new File(path).exists()) {
					retVal = selectedDirectory.getPath();
				}
			}
		}
		return retVal;
	}

}
