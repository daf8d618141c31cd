/*
 * Drives the main window: when the FXML loads, it wires the menu bar, the loading display and the
 * preferences window, and then shows the connection screen or opens an archive named on the
 * command line. A chosen source reaches the window by one of two paths, from the connection screen
 * through checkCCSData into sourceSelected, or from Globals.selectedArchive into
 * newArchiveSelected. Both paths close the current chart windows first and then place a new
 * ChartWindow in the centre of the border pane. newDeviceList and newArchiveList hold the open
 * entries, and saveDisabledList carries the last window's shutdown result into the next one. Menu
 * enablement is reset each time a view opens.
 */
package application;

import TelroLor.TelroLorWindow;

import appBase.AppAbout;
import appBase.AppVersion;

import solteLor.ColorThemes;

import appPreferences.ChartPrefs;
import appPreferences.DevicePrefs;
import appPreferences.GeneralPrefs;
import appPreferences.RecordingPrefs;

import valdeTor.ValdeTor;

import dataSource.DeviceChannelStringId;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import properties.AppProperties;
import properties.PreferencesWindow;
import properties.PreferencesWindowController;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.FrameRateMeter;

public class qpsMainController{	
	
	@FXML private AnchorPane mainAnchorPane;
	@FXML private Pane splitRightPane;
	@FXML private VBox vbLoadingDisplay;
	@FXML private BorderPane mainBorderPane;
	@FXML private MenuBar tbMenuBar;
	@FXML private MenuItem mnuNew;
	@FXML private MenuItem mnuSave;
	@FXML private MenuItem mnuExportToCSV;
	@FXML private MenuItem mnuIExportCSV_WT;
	@FXML private MenuItem mnuIExportTrace_CS;
	@FXML private MenuItem mnuIExportCSV_CS;
	@FXML private MenuItem mnuOpen;
	@FXML private MenuItem mnuPreferences;
	@FXML private MenuItem mnuClose;
	@FXML private Menu mnuWindows;
	@FXML private MenuItem mnuStatsWin;
	@FXML private MenuItem mnuStatsGridWin;
	@FXML private CheckMenuItem cmiDebug;

	@FXML private ImageView ivLoadingImage;
	
	@FXML private Label ivLoadingLabel;
	
	@FXML private MenuItem menuHelpAbout;
	
	private AppProperties appProperties;
	
	/**
	 * Built in initialize with no owner and reused by the first showCCS; once the screen closes it
	 * is set to null, so the next showCCS builds one owned by the primary stage.
	 */
	TelroLorWindow ccs = null;
	
	/**
	 * Entries whose chart windows are currently open; closeWindows shuts each window down and
	 * empties both lists before another source is opened.
	 */
	private List <TreeDeviceEntry> newDeviceList = new LinkedList <TreeDeviceEntry>( );
	private List <TreeFileEntry> newArchiveList = new LinkedList <TreeFileEntry>( );
	
	/**
	 * Both are set once by initPreferencesWindow and stay null if the FXML fails to load.
	 */
	Stage preferencesWindow = null;
	PreferencesWindowController preferencesWindowController = null;
	
	private GeneralPrefs generalPrefs = new GeneralPrefs( );
	private ChartPrefs chartPrefs = new ChartPrefs( );
	private RecordingPrefs recordingPrefs = new RecordingPrefs( );
	private DevicePrefs devicePrefs = new DevicePrefs( );
	
	/**
	 * Result of the most recent window shutdown, handed to the next ChartWindow constructor; null
	 * until a window has been closed.
	 */
	private ArrayList <DeviceChannelStringId> saveDisabledList = null;
	
	@FXML
	protected void initialize( ) {
		
		// remove debug menu item form production code
		mnuWindows.getItems( ).remove( cmiDebug );
		
		// One listener serves both width and height so the loading display is re-centred on any
		// resize.
		final ChangeListener <Number> resizeListener = new ChangeListener <Number>( ) {

			@Override
			public void changed( final ObservableValue <? extends Number> observable, final Number oldValue, final Number newValue ) {

				window_SizeChanged( );
			}

		};

		// Observe the stage size evolutions
		mainAnchorPane.widthProperty( ).addListener( resizeListener );
		mainAnchorPane.heightProperty( ).addListener( resizeListener );
		
		vbLoadingDisplay.setBackground( new Background( new BackgroundFill( Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY ) ) );
		

		appProperties = AppProperties.getInstance( );
		

		// The returned instance is discarded; only the call is needed here.
		ColorThemes.getInstance( );
		
		// The current value is copied first and then bound both ways, so toggling the item or
		// changing the property updates the other, even though the item is no longer in any menu.
		cmiDebug.setSelected( AppProperties.getInstance( ).getDebugMode( ) );
		cmiDebug.selectedProperty( ).bindBidirectional( AppProperties.getInstance( ).getDebugModeProperty( ) );
		
		buildFPSTimer( );
		initAbout( );
		initPreferencesWindow( );
		
		// The flag is set by qpsMainData on its QIS start thread; only a change to true shows the
		// warning.
		qpsMainData.ccsData.failedToStartQIS.addListener( new ChangeListener <Boolean>( ) {

			@Override
			public void changed( final ObservableValue <? extends Boolean> observable, final Boolean oldValue, final Boolean newValue ) {
				if ( newValue ) {
					showFailToStartQIS( );
				}
			}
		} );
		
		// A right-button press toggles the radial menu and places it at the pointer's scene
		// coordinates.
		splitRightPane.setOnMousePressed( event -> {
            if ( event.isSecondaryButtonDown( ) ) {
                DebugUtil.debugMsgln( "Squeek" );
                Globals.jFXRadialMenu.setLocation( event.getSceneX( ), event.getSceneY( ) );
                Globals.jFXRadialMenu.setVisible( !Globals.jFXRadialMenu.isVisible( ) );
            }
        } );
		
		initMenus( );
		
		// Once an archive is handled, the property is reset to null so that choosing the same
		// archive again still counts as a change; the null write re-enters this listener and fails
		// the check.
		Globals.selectedArchive.addListener( new ChangeListener <String>( ) {

			@Override
			public void changed( final ObservableValue <? extends String> observable, final String oldValue, final String newValue ) {
				final String archive = newValue;
				
				if ( archive != null && !archive.isEmpty( ) ) {
					newArchiveSelected( archive );
					Globals.selectedArchive.set( null );
				}
			}
		} );	
	
		
		ccs = new TelroLorWindow( null, qpsMainData.qisIO, qpsMainData.ccsData );	// Common Connection Screen
		
		// With Globals.hideCCS set, the window starts without the connection screen.
		if ( !Globals.hideCCS ) {
			showCCS( ); 
		}
		
	}

	/**
	 * Adds the four preference groups and then shows the window; this relies on
	 * initPreferencesWindow having succeeded, because preferencesWindowController is otherwise
	 * null.
	 */
	private void showPreferences( ) {
		preferencesWindowController.addPreferenceItem( generalPrefs );
		preferencesWindowController.addPreferenceItem( chartPrefs );
		preferencesWindowController.addPreferenceItem( recordingPrefs );
		preferencesWindowController.addPreferenceItem( devicePrefs );
		preferencesWindowController.show( );
	}

	/**
	 * Loads PreferencesWindow.fxml, found next to the PreferencesWindow class, and wraps its
	 * content in a Stage owned by the primary stage. That stage is then handed to the controller
	 * the loader created. On an IOException the stack trace is printed and both fields stay null.
	 */
	private void initPreferencesWindow( ) {

		final FXMLLoader fxmlLoader = new FXMLLoader( );
		final URL url = new PreferencesWindow( ).getClass( ).getResource( "PreferencesWindow.fxml" );
		fxmlLoader.setLocation( url );
		fxmlLoader.setBuilderFactory( new JavaFXBuilderFactory( ) );

		AnchorPane preferencesContent;
		try {
			preferencesContent = fxmlLoader.<AnchorPane> load( url.openStream( ) );
		} catch ( final IOException e ) {
			e.printStackTrace( );
			return;
		}

		preferencesWindow = new Stage( );
		preferencesWindow.setTitle( "Preferences" );

		preferencesWindow.getIcons( ).addAll( Globals.applicationIcons );

		preferencesWindow.setScene( new Scene( preferencesContent ) );
		preferencesWindow.initOwner( Globals.primaryStage );

		// The controller exists only after load, so this must follow the load call.
		preferencesWindowController = fxmlLoader.<PreferencesWindowController> getController( );
		preferencesWindowController.initialise( preferencesWindow );

	}
	
	/**
	 * Replaces whatever is shown with a recording view of the given archive and puts the archive
	 * name in the window title.
	 */
	private void newArchiveSelected( final String newArchive ) {
		closeWindows( );
		// The recording replaces the device view, so no device is chosen any more.
		Globals.chartWindowGardaNix.setConnectedDevice( "" );
		
		// Waits 100 ms on the calling thread after the old windows are shut down and before the
		// new view is built; an interruption is printed and ignored.
		try {
			Thread.sleep( 100 );
		} catch ( final InterruptedException e1 ) {
			e1.printStackTrace( );
		}
		
		final TreeFileEntry tfe = new TreeFileEntry( newArchive );
		
		newArchiveList.add( tfe );
		
		// The title is the app name, a space, the qualified version, " : " and then the archive
		// string, and it is kept in Globals.windowTitleBase.
		Globals.windowTitleBase = AppVersion.getAppname( ) + " " + AppVersion.getQualifiedAppVersion( ) + " : " + newArchive; 
		Globals.primaryStage.setTitle( Globals.windowTitleBase );
		openRecordingView( tfe );
		
	}
			
	/**
	 * Clears the connection data, then either opens the command-line archive, when an open
	 * argument is present and valid, or shows the connection screen. A task queued on the FX
	 * thread polls every 100 ms until the screen stops showing. It then calls checkCCSData to act
	 * on the choice and drops the screen.
	 */
	private void showCCS( ) {

		qpsMainData.ccsData.clear( );

		if ( ccs == null ) {
			ccs = new TelroLorWindow( Globals.primaryStage, qpsMainData.qisIO, qpsMainData.ccsData );	// Common Connection Screen
			// The device monitor is restarted only when a new screen has to be built.
			qpsMainData.qisIO.restartDeviceMonitor( );
		}
		
		if ( qpsMainData.cmdLineArgs.contains_open( ) && qpsMainData.cmdLineArgs.isValidOpen( ) ) {
			qpsMainData.cmdLineArgs.openArchive( );
		} else {
			ccs.showModal( ); 
		}

		Platform.runLater( new Runnable( ) {

			@Override
			public void run( ) {

				boolean quit = false;
				while ( !quit ) {
					if ( ccs != null ) {
						quit = !ccs.isShowing( );
					}

					try {
						Thread.sleep( 100 );
					} catch ( final InterruptedException e ) {
						e.printStackTrace( );
					}
				}

				checkCCSData( );

				ccs = null;

			}
		} );

	}

	/**
	 * failedToStartQIS changes on the QIS start thread, so the alert is queued onto the FX thread,
	 * and only while Globals.allowGUI is true.
	 */
	private void showFailToStartQIS( ) {

		if ( Globals.allowGUI.get( ) ) {

			Platform.runLater( new Runnable( ) {

				@Override
				public void run( ) {

					final Alert alert = new Alert( Alert.AlertType.WARNING );
					alert.setTitle( "Unable to Start QIS" );
					alert.setHeaderText( "" );
					// The text shows the startup command string, two carriage returns and then the
					// message.
					alert.setContentText( qpsMainData.ccsData.qisStartupCommandString + "\r\r" + "QIS.jar Could Not be Found" );
					alert.showAndWait( );
				}

			} );

		}

	}
	
	/**
	 * If an exit was requested and the primary stage is not showing, it marks the exit and closes
	 * the stage. Otherwise it packages the recording and any chosen device strings into a
	 * SourceInfoBlock for sourceSelected.
	 */
	public void checkCCSData( ) {

		if ( qpsMainData.ccsData.exitRequested || Globals.exitRequested ) {

			if ( !Globals.primaryStage.isShowing( ) ) {
				Globals.exitRequested = true;
				Globals.primaryStage.close( );
			}

		} else {
				// Always called when no exit is requested. The recording may be null, and the device
				// strings are passed only while a device is chosen (opening a recording clears it).
				final boolean device = !Globals.chartWindowGardaNix.isNullDevice( );
				sourceSelected( new SourceInfoBlock( qpsMainData.qisIO, qpsMainData.ccsData.recording, device ? Globals.chartWindowGardaNix.getUserDeviceString( ) : null,
					device ? Globals.chartWindowGardaNix.getRawDeviceString( ) : null ) );
		}

	}

	/**
	 * Shows the primary stage, then opens a view for the recording if it is non-null and for the
	 * device if deviceRaw is non-null, recording first. Each branch closes the existing windows,
	 * records the new entry, sets the title and opens its view. When both are set, the device
	 * branch closes the recording view it has just opened.
	 */
	public void sourceSelected( final SourceInfoBlock sib ) {

		Globals.primaryStage.show( );

		if ( sib.recording != null ) {

			closeWindows( );
			
			try {
				Thread.sleep( 100 );
			} catch ( final InterruptedException e ) {
				e.printStackTrace( );
			}

			final TreeFileEntry tfe = new TreeFileEntry( sib.recording );

			newArchiveList.add( tfe );

			Globals.windowTitleBase = AppVersion.getAppname( ) + " " + AppVersion.getQualifiedAppVersion( ) + " : " + sib.recording;
			Globals.primaryStage.setTitle( Globals.windowTitleBase );

			openRecordingView( tfe );
		}

		if ( sib.deviceRaw != null ) {

			closeWindows( );
			
			try {
				Thread.sleep( 100 );
			} catch ( final InterruptedException e ) {
				e.printStackTrace( );
			}

			final TreeDeviceEntry tde = new TreeDeviceEntry( sib.deviceRaw, sib.deviceUser, true );

			// The device entry keeps the same QISIOServer the block was built with.
			tde.qisIO = sib.qisIO;

			newDeviceList.add( tde );

			// Device views use the user-facing device string in the title, not the raw one.
			Globals.windowTitleBase = AppVersion.getAppname( ) + " " + AppVersion.getQualifiedAppVersion( ) + " : " + sib.deviceUser;
			Globals.primaryStage.setTitle( Globals.windowTitleBase );
			
			openDeviceView( tde );
		}
	}

	
	/**
	 * Centres the loading box in the anchor pane; with an 800×600 pane and a 200×100 box the
	 * layout becomes X 800/2−100 = 300 and Y 600/2−50 = 250.
	 */
	private void window_SizeChanged( ) {

		final double centreX = mainAnchorPane.getWidth( ) / 2;
		final double centreY = mainAnchorPane.getHeight( ) / 2;

		final double halfTotalWidth = vbLoadingDisplay.getBoundsInParent( ).getWidth( ) / 2;
		final double halfTotalHeight = vbLoadingDisplay.getBoundsInParent( ).getHeight( ) / 2; 

		vbLoadingDisplay.setLayoutX( centreX - halfTotalWidth );
		vbLoadingDisplay.setLayoutY( centreY - halfTotalHeight );

	}

	/**
	 * Adds environment lines to the about information; if the javafx.runtime.version property is
	 * absent, the concatenation shows "null".
	 */
	private void initAbout( ) {
		AppAbout.addStatusMessage( "App Dir: " + getClass().getProtectionDomain().getCodeSource().getLocation() );
		AppAbout.addStatusMessage( "User Dir: " + System.getProperty( "user.dir" ) );
		AppAbout.addStatusMessage( "User Home: " + System.getProperty( "user.home" ) );
		AppAbout.addStatusMessage( "Java Home: " + System.getProperty( "java.home" ) );
		
		AppAbout.addStatusMessage( "Java FX: " + System.getProperties( ).get( "javafx.runtime.version" ) );
		
		final String fs = System.getProperty( "file.separator" );
		AppAbout.addStatusMessage( "File Separator: " + fs );
	}

	private void buildFPSTimer( ) {

		FrameRateMeter.startFrameRateMeter( );

	}

	/**
	 * Windows are shut down before the properties are saved; the Close menu calls this before
	 * closing the stage.
	 */
	public void shutdown( ) {

		closeWindows( );

		appProperties.saveAppProperties( );

	}


	/**
	 * Stops the QIS process only when this program started it and auto-run is on. The connection
	 * is closed and qisIO cleared in every case.
	 */
	public void shutdownQIS( ) {

		if ( qpsMainData.weStartedQis && AppProperties.isAutoRunQis( ) && qpsMainData.qisIO != null ) {
			qpsMainData.qisIO.shutdownQIS( );
		}

		qpsMainData.qisIO.close( );
		qpsMainData.qisIO = null;

	}
	
	/**
	 * Shuts down every open chart window and empties both lists. With several windows open, only
	 * the last window's result survives in saveDisabledList. Entries whose window is null are
	 * simply dropped.
	 */
	private void closeWindows( ) {

		for ( final TreeDeviceEntry te : newDeviceList ) {
			if ( te.win != null ) {
				// Do not set the save options until we have the next Window set up
				saveDisabledList = te.win.shutdown( );
			}
		}

		newDeviceList.clear( );

		for ( final TreeFileEntry te : newArchiveList ) {
			if ( te.win != null ) {
				// Do not set the save options until we have the next Window set up
				saveDisabledList = te.win.shutdown( );
			}
		}

		newArchiveList.clear( );

	}

	/**
	 * Each action that uses a Globals helper does nothing while that helper is null. The
	 * statistics items are published to Globals, and the plain statistics item starts hidden.
	 */
	private void initMenus( ) {

		menuHelpAbout.setOnAction( new EventHandler <ActionEvent>( ) {
			@Override
			public void handle( final ActionEvent t ) {
				AppAbout.displayAbout( Globals.primaryStage );
			}
		} );

		mnuNew.setOnAction( new EventHandler <ActionEvent>( ) {
			@Override
			public void handle( final ActionEvent t ) {
				showCCS( );
			}
		} );

		mnuSave.setOnAction( new EventHandler <ActionEvent>( ) {
			@Override
			public void handle( final ActionEvent e ) {
				if ( Globals.saveClass != null ) {
					Globals.saveClass.saveAllData( );
				}
			}
		} );

		mnuIExportCSV_WT.setOnAction( new EventHandler <ActionEvent>( ) {
			@Override
			public void handle( final ActionEvent event ) {

				if ( Globals.exportToCSVClass != null ) {
					Globals.exportToCSVClass.exportAllToCSV( );
				}
			}
		} );

		mnuIExportTrace_CS.setOnAction( new EventHandler <ActionEvent>( ) {
			@Override
			public void handle( final ActionEvent event ) {

				if ( Globals.timelineMenuClass != null ) {
					Globals.timelineMenuClass.saveTimelineRangeAction( );
				}

			}
		} );

		mnuIExportCSV_CS.setOnAction( new EventHandler <ActionEvent>( ) {
			@Override
			public void handle( final ActionEvent event ) {

				if ( Globals.timelineMenuClass != null ) {
					Globals.timelineMenuClass.exportTimelineRangeAction( );
				}

			}
		} );

		mnuOpen.setOnAction( new EventHandler <ActionEvent>( ) {
			@Override
			public void handle( final ActionEvent e ) {
				ValdeTor.selectValdeTor( );
				
			}
		} );

		mnuPreferences.setOnAction( new EventHandler <ActionEvent>( ) {
			@Override
			public void handle( final ActionEvent e ) {
				showPreferences( );
			}
		} );

		mnuClose.setOnAction( new EventHandler <ActionEvent>( ) {
			@Override
			public void handle( final ActionEvent t ) {
				// The stage is captured before shutdown runs, and closing it follows the property
				// save.
				final Stage ourStage = Globals.primaryStage;
				shutdown( );
				ourStage.close( );
			}
		} );

		Globals.mnuStatsWin = mnuStatsWin;
		Globals.mnuStatsWin.setVisible( false );

		Globals.mnuStatsGridWin = mnuStatsGridWin;
	}

	/**
	 * JavaFX throws if setDisable is called on a bound property, so every menu item that the views
	 * bind is unbound here before new values or bindings are applied.
	 */
	private void removeMenuItemBinds( ) {

		mnuSave.disableProperty( ).unbind( );
		mnuExportToCSV.disableProperty( ).unbind( );
		
		mnuIExportCSV_WT.disableProperty( ).unbind( );
		mnuIExportTrace_CS.disableProperty( ).unbind( );
		mnuIExportCSV_CS.disableProperty( ).unbind( );
		
		mnuNew.disableProperty( ).unbind( );
		mnuOpen.disableProperty( ).unbind( );
		
	}

	/**
	 * On first use, builds the device's chart window, places it in the centre and lays out the
	 * pane; later calls only bring the existing window to front. Save follows canSave, and while a
	 * stream runs, New, Open and the three export items are disabled through bindings to
	 * isStreamRunning.
	 */
	private void openDeviceView( final TreeDeviceEntry tde ) {

		if ( tde.win == null ) {
			tde.win = new ChartWindow( tde, saveDisabledList );

			mainBorderPane.setCenter( tde.win.pane );

			mainBorderPane.layout( );

			removeMenuItemBinds( );

			if ( Globals.saveClass != null ) {
				mnuSave.disableProperty( ).bind( Globals.saveClass.canSave( ) );
			}

			// Disabled outright first, so the items stay off when no export helper exists.
			mnuIExportCSV_WT.setDisable( true );
			mnuIExportTrace_CS.setDisable( true );
			mnuIExportCSV_CS.setDisable( true );

			if ( Globals.exportToCSVClass != null ) {
				// bind and disable export to CSV
				Globals.csvExportDisabledProperty.bind( mnuIExportCSV_WT.disableProperty( ) );
				mnuIExportCSV_WT.disableProperty( ).bind( Globals.streamingInterfaceClass.isStreamRunning( ) );
				
				mnuIExportTrace_CS.disableProperty( ).bind( Globals.streamingInterfaceClass.isStreamRunning( ) );
				mnuIExportCSV_CS.disableProperty( ).bind( Globals.streamingInterfaceClass.isStreamRunning( ) );
			}
			
			if ( Globals.streamingInterfaceClass != null ) {
				mnuNew.disableProperty( ).bind( Globals.streamingInterfaceClass.isStreamRunning( ) );
				mnuOpen.disableProperty( ).bind( Globals.streamingInterfaceClass.isStreamRunning( ) );
			}


		} else {
			tde.win.toFront( );
		}

	}

	/**
	 * On first use, builds the recording's chart window in the centre; later calls bring it to
	 * front. Recording views use fixed states instead of bindings: the exports, New and Open are
	 * enabled and Save is disabled.
	 */
	private void openRecordingView( final TreeFileEntry tfe ) {

		if ( tfe.win == null ) {
			tfe.win = new ChartWindow( tfe, saveDisabledList );

			mainBorderPane.setCenter( tfe.win.pane );

			mainBorderPane.layout( );

			// rebind to new window
			
			removeMenuItemBinds( );
			
			mnuIExportCSV_WT.setDisable( false );
			
			mnuIExportTrace_CS.setDisable( false );
			mnuIExportCSV_CS.setDisable( false );
			
			mnuSave.setDisable( true );
			mnuNew.setDisable( false );
			mnuOpen.setDisable( false );

		} else {
			tfe.win.toFront( );
		}

	}
	 
}
