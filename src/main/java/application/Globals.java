/*
 * Holds application-wide state as public static fields shared by controllers and windows: the main
 * and secondary stages, the root pane, menu items, and handles through which saving, CSV export,
 * timeline and streaming features are reached once registered. Observable properties such as the
 * selected archive and the CSV-export disabled flag let the interface react to changes. Apart from
 * allowGUI, an AtomicBoolean, and the final chart window, nothing guards these fields against
 * concurrent access.
 */
package application;

import annotations.Annotations;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Globals {
	
	public static Stage primaryStage;
	public static List<Image> applicationIcons = new ArrayList<Image>();
	public static AnchorPane root;
	public static JFXRadialMenu jFXRadialMenu;
	public static boolean exitRequested=false;
	public static URL applicationStyleSheet;
	public static MenuItem mnuStatsWin;
	/**
	 * Starts with a null value, meaning no archive is selected until one is set.
	 */
	public static StringProperty selectedArchive = new SimpleStringProperty(null);
	public static SaveAsInterface saveClass=null;
	public static ExportToCSVInterface exportToCSVClass=null;
	public static TimelineMenuInterface timelineMenuClass=null;
	public static StreamingInterface streamingInterfaceClass=null;
	public static AtomicBoolean allowGUI = new AtomicBoolean(true);
	public static final ChartWindowGardaNix chartWindowGardaNix = new ChartWindowGardaNix();
	public static Annotations annotations = null;
	public static Stage ccsStage;
	public static MenuItem mnuStatsGridWin;
	public static BooleanProperty csvExportDisabledProperty = new SimpleBooleanProperty(false);
	public static String windowTitleBase;
	public static boolean hideCCS=false;
	public static qpsMainController qpsMainController;

}
