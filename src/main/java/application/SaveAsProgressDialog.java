/*
 * Presents a modal, non-closable progress window for a save-as operation. The constructor loads
 * the FXML layout into its own Stage, owned by the given window, and keeps the FXML controller.
 * Callers then call show, feed file names and progress through the update methods, and finally
 * call close; each of these delegates to the stage or the controller.
 */
package application;

import java.io.IOException;
import java.net.URL;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class SaveAsProgressDialog extends Window {
	
	FXMLLoader fxmlLoader;
	Stage stage = new Stage();
	
	SaveAsProgressDialogController ourController;
	public SaveAsProgressDialog(Window owner) {
		Parent root = null;
		
	    final URL url = this.getClass().getResource("SaveAsProgressDialog.fxml");

	    // If loading throws IOException, the trace is printed and ourController stays null.
	    try {
		    fxmlLoader = new FXMLLoader();

	    	fxmlLoader.setLocation(url);
	    	fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			root = (Parent) fxmlLoader.load(url.openStream());
	    	stage = new Stage();
	    	stage.getIcons().addAll(Globals.applicationIcons);
	    	stage.setTitle("Save As");

	    	Scene scene = new Scene(root);
	    	stage.setScene(scene);
	    	stage.initOwner(owner);
	    	// the dialog cannot be closed by the user
	    	stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

				@Override
				public void handle(WindowEvent event) {
					event.consume();
					
				}});
	    	/* Recover our controller to pass our data to it */
	    	ourController = (SaveAsProgressDialogController) fxmlLoader.getController();

					ourController.initialize();
					
				// JavaFX requires modality to be set before a stage is first shown, so this runs
				// inside the constructor rather than in show().
				stage.initModality(Modality.WINDOW_MODAL);
				stage.setResizable(false);

	    } catch(IOException ex) {
	    	ex.printStackTrace();
	    }
	}
	
	public void show() {
		stage.show();
	}
	
	public void close() {
		stage.close();
	}
	
	public void updateLastFileName(String lastFileName) {
		ourController.setCurrentFileName(lastFileName);
	}

	public void setCurrentFilePercentage(int perc) {
		ourController.setCurrentFilePercentage(perc);
	}

	public void setFileProgress(int count, int total) {
		ourController.setFileProgress(count, total);
	}
	
	

}
