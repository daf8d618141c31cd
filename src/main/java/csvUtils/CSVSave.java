/*
 * Builds the CSV export dialog from csvSave.fxml, which is loaded from beside this class, and
 * shows it as an application-modal window owned by the given window. The constructor passes
 * itself, the options and the multi-file flag to the controller. It then blocks in showAndWait, so
 * the caller resumes only after the dialog closes. Load failures only print a stack trace.
 */
package csvUtils;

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

public class CSVSave {
	FXMLLoader fxmlLoader;
	Stage stage = new Stage();
	private CSVSaveController controller = null;

	public CSVSave(Window owner, CSVOptions csvOptions, boolean allowMultiFile) {

		Parent root = null;

		URL url = this.getClass().getResource("csvSave.fxml");

		try {
			fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(url);
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			root = (Parent) fxmlLoader.load(url.openStream());

			stage = new Stage();

			stage.getIcons().addAll(Globals.applicationIcons);

			stage.setTitle("Export to CSV");
			Scene scene = new Scene(root);
			stage.setScene(scene);
			stage.setMinHeight(460);
			stage.setMinWidth(300);

			stage.initOwner(owner);
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override public void handle(WindowEvent event) {
				}
			});	

			stage.initModality(Modality.APPLICATION_MODAL);

			// The cast requires that the FXML file declares a CSVSaveController as its controller.
			controller = (CSVSaveController) fxmlLoader.getController();
			controller.mainInit(this, csvOptions, allowMultiFile);

			stage.showAndWait();

		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	public void show() {

	}

}
