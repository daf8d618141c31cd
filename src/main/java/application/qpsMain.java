/*
 * Starts the JavaFX application. main parses the arguments, loads properties and colour themes,
 * repairs stored directories, initialises shared data, forces AWT headless mode and starts the
 * telnet control server before calling launch. JavaFX then runs init, which installs the default
 * stylesheet, and start, which builds the window from FXML and stores the stage, root and
 * controller in Globals. Both closing the window and stop hand shutdown to the controller.
 */
package application;

import appBase.IconsFX;

import solteLor.ColorThemes;

import externalInterface.TelnetServer;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.AppProperties;

import src.com.quarch.utils.DebugUtil;

public class qpsMain extends Application {

    private FXMLLoader fxmlLoader ;

    @Override
    public void init() throws Exception {

        // Runs before start, so every control built from the FXML picks up this stylesheet as its
        // default.
        Globals.applicationStyleSheet = this.getClass().getResource( "/appBase/AppStyleSheet.css" ) ;
        setUserAgentStylesheet( Globals.applicationStyleSheet.toString() ) ;

    }

    @Override
    public void start( Stage primaryStage ) {
        try {

            // An open request on the command line that fails validation prints its error and exits
            // before any window is built.
            if( qpsMainData.cmdLineArgs.contains_open() && !qpsMainData.cmdLineArgs.isValidOpen() ) {
                System.err.println( qpsMainData.cmdLineArgs.getErrMsg() ) ;
                System.exit( 0 ) ;
            }

            Globals.applicationIcons = IconsFX.getAppIcons() ;
            Globals.primaryStage = primaryStage ;

            primaryStage.getIcons().addAll( Globals.applicationIcons ) ;
            URL url = this.getClass().getResource( "qpsMain.fxml" ) ;
            fxmlLoader = new FXMLLoader() ;
            fxmlLoader.setLocation( url ) ;
            fxmlLoader.setBuilderFactory( new JavaFXBuilderFactory() ) ;

            System.out.println( "load(url.openStream())" );
            // The loader's location is set first so that relative references inside the FXML
            // resolve against it.
            AnchorPane root = (AnchorPane)fxmlLoader.load( url.openStream() ) ;
            Globals.root = root ;
            // Adds itself to root; a right-click in the main pane shows it.
            Globals.jFXRadialMenu = new JFXRadialMenu() ;
            // getController returns the controller only after load has run.
            Globals.qpsMainController = (qpsMainController)fxmlLoader.getController() ;

            primaryStage.setOnCloseRequest( new EventHandler<WindowEvent>() {
                @Override
                public void handle( WindowEvent we ) {
                    DebugUtil.debugMsgln( "Stage is closing" ) ;
                    ( (qpsMainController)fxmlLoader.getController() ).shutdown() ;
                }
            } ) ;

            Scene scene = new Scene( root ) ;

            url = this.getClass().getResource( "application.css" ) ;
            scene.getStylesheets().add( url.toExternalForm() ) ;
            primaryStage.setScene( scene ) ;

            primaryStage.setMaximized( true ) ;

            if( !Globals.exitRequested ) {
                primaryStage.getIcons() ;
            }
        }
        catch( Exception e ) {
            e.printStackTrace() ;
        }
    }

    /**
     * JavaFX calls this when the application ends. The telnet server thread is not a daemon, so
     * System.exit is needed for the JVM to end once QIS is shut down.
     */
    @Override
    public void stop() {

        DebugUtil.debugMsgln( "Stage is closing" ) ;
        ( (qpsMainController)fxmlLoader.getController() ).shutdownQIS() ;
        // Always make sure we don't leave any straggler processes sitting
        // around.
        System.exit( 0 ) ;
    }

    public static void main( String[] args ) {

        qpsMainData.cmdLineArgs = new CommandLineArgs( args ) ;

        /**
         * Set up properties instance and listen for change to any
         * values.
         */
        AppProperties.getInstance() ;
        ColorThemes.getInstance() ;

        // A change listener fires only when the value changes, so this passes later edits of the
        // debug setting on to DebugUtil.
        AppProperties.getInstance().getDebugModeProperty().addListener( new ChangeListener<Boolean>() {
            @Override
            public void changed( ObservableValue<? extends Boolean> observable,
                    Boolean oldValue, Boolean newValue ) {
                DebugUtil.setEnableDebug( newValue ) ;
            }
        } ) ;

        verifyArchiveRoot() ;

        qpsMainData.initialise() ;

        dealWithHeadless() ;

        startControlServer() ;
        DebugUtil.debugMsgln( "Calling Launch()" ) ;

        launch( args ) ;

    }

    private static TelnetServer telnetServer = null ;

    private static void verifyArchiveRoot() {

        // Falls back to the user's home folder when the stored archive root no longer exists. The
        // file directory is checked afterwards, so its fallback uses the already corrected root.
        File f = new File( AppProperties.getArchiveRoot() ) ;
        if( !f.exists() ) {
            AppProperties.setArchiveRoot( System.getProperty( "user.home" ) ) ;
        }
        f = new File( AppProperties.getFileDirectory() ) ;
        if( !f.exists() ) {
            AppProperties.setFileDirectory( AppProperties.getArchiveRoot() ) ;
        }
    }

    private static void dealWithHeadless() {

        // The headless property must be set before the AWT toolkit and graphics environment are
        // first touched, because they read it when they initialise.
        System.setProperty( "java.awt.headless", "true" ) ;
        Toolkit.getDefaultToolkit() ;
        GraphicsEnvironment.getLocalGraphicsEnvironment() ;
        DebugUtil.debugMsgln( "Headless mode: " + GraphicsEnvironment.isHeadless() ) ;
        Globals.allowGUI.set( true ) ;

    }

    /**
     * Start the Control (Telnet) Server
     */
    private static void startControlServer() {

        Logger.getLogger( "io.netty" ).setLevel( Level.OFF ) ;
        telnetServer = new TelnetServer( qpsMainData.qisIO ) ;
        // Runs on a separate thread because launch, called next in main, blocks until the
        // application exits.
        Thread errorCatch = new Thread( telnetServer ) ;
        errorCatch.start() ;
    }

}
