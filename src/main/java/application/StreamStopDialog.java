/*
 * Builds and shows the stream stop dialog from FXML. The constructor blocks in showAndWait until
 * the dialog hides, and the controller writes the user's choice into the StreamStopDialogData
 * passed in, so the caller reads that object once the constructor returns.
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

public class StreamStopDialog extends Window {

	FXMLLoader fxmlLoader;
	Stage stage = new Stage();

	public StreamStopDialog(Window owner, StreamStopDialogData streamStopDialogData) {
		Parent root = null;

		final URL url = this.getClass().getResource("StreamStopDialog.fxml");

		try {
			fxmlLoader = new FXMLLoader();

			fxmlLoader.setLocation(url);
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			root = (Parent) fxmlLoader.load(url.openStream());
			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Stream Stop");

			Scene scene = new Scene(root);
			stage.setScene(scene);
			stage.initOwner(owner);
			// The handler consumes nothing, so the window closes normally when the user closes it.
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

				@Override
				public void handle(WindowEvent event) {
				}
			});
			/* Recover our controller to pass our data to it */
			((StreamStopDialogController) fxmlLoader.getController()).initialise(streamStopDialogData);

			stage.initModality(Modality.WINDOW_MODAL);
			stage.setResizable(false);
			// Blocks the caller until the OK button or the window close hides the stage.
			stage.showAndWait();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
