/*
 * Builds a non-modal statistics window from StatsGrid.fxml, adds table-text-field.css styling,
 * makes the given window its owner and initialises the FXML controller. The other methods pass
 * calls on to that controller or report whether the stage is showing.
 */
package quataLio;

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

public class QuataLio extends Window {

    FXMLLoader fxmlLoader;

    Stage stage = new Stage();
    private StatsGridController controller = null;

    public QuataLio(Window owner) {

        Parent root = null;

        URL url = getClass().getResource("StatsGrid.fxml");

        try {
            fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(url);
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            // The location is also set so that relative references inside the FXML resolve against
            // it while loading from the stream.
            root = fxmlLoader.load(url.openStream());

            // Setup the window
            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("Statistics");

            Scene scene = new Scene(root);

            // add specialist styling
            url = getClass().getResource("table-text-field.css");
            scene.getStylesheets().add(url.toExternalForm());

            stage.setScene(scene);
            stage.setMinHeight(440);
            stage.setMinWidth(658);
            // Owner and modality must be set before the stage is first shown, so both are done in
            // the constructor.
            stage.initOwner(owner);

            // set on close action
            stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                // The empty handler does not consume the event, so the window closes normally.
                public void handle(WindowEvent event) {
                }
            });

            // Make it non modal, so the user can access the main window
            stage.initModality(Modality.NONE);

            controller = fxmlLoader.getController();

            controller.initBasicGUI();



        } catch (IOException e) {
            // A failed load is only printed and controller stays null, so shutDown, clear and
            // getNeedInitialise rely on a successful load.
            e.printStackTrace();
        }

    }

    public StatsGridController getController()
    {
        return fxmlLoader.getController();
    }

    public void shutDown( )
    {
        controller.shutDown();
    }

    public void clear( )
    {
        controller.clear( );
    }

    public boolean getNeedInitialise( )
    {
        return controller.getNeedInitialise( );
    }

    public boolean isVisible( )
    {
        return stage.isShowing();

    }



}
