/*
 * Builds the modal device window: it loads the FXML layout, creates a stage owned by the given
 * window, and hands stage, server and shared data to the controller's initialise. Closing through
 * the window's own close button sets exitRequested, while programmatic closes do not. showModal
 * blocks until the stage closes. If loading throws, the error is printed and stage stays the empty
 * one created with the field.
 */
package TelroLor;

import IO.QISIOServer;

import appBase.AppVersion;

import application.Globals;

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

public class TelroLorWindow extends Window {

	FXMLLoader fxmlLoader;
	Stage stage = new Stage();

	public TelroLorWindow(Window owner, QISIOServer qisIO, TelroLorData ccsData) {
		super();

		Parent root = null;
		URL url = this.getClass().getResource( "TelroLor_css.fxml" );
		try {
			fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(url);
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			root = fxmlLoader.load(url.openStream());
			stage = new Stage();
			// Published globally so other code can reach this stage.
			Globals.ccsStage = stage;
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle( AppVersion.getAppname() + " " + AppVersion.getQualifiedAppVersion() );
			Scene scene = new Scene(root);
			stage.setScene(scene);
			stage.setMinHeight(440);
			stage.setMinWidth(658);
			stage.initOwner(owner);
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					ccsData.exitRequested = true;
				}
			});
		    TelroLorController controller = fxmlLoader.getController();
			controller.initialise(stage, qisIO, ccsData);
			// Modality must be set before the stage is first shown.
			stage.initModality(Modality.WINDOW_MODAL);
		} catch ( IOException e1 ) {
			e1.printStackTrace();
		}
	}

	public void showModal() {
		stage.showAndWait();
	}
	public void closeModal() {
		stage.close();
	}
}
