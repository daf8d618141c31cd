/*
 * Holds the application's settings as a lazily built singleton and stores them as XML.
 * Construction first fills static defaults, then picks a writable per-user, per-version directory,
 * falling back to the working directory. It then copies any old property file from the working
 * directory into that directory, creates a Themes folder, and finally loads and checks the XML
 * file. After construction, the loaded or default settings object is the shared static defaults
 * object. The delegating getters and setters, static or not, therefore edit the same object that
 * saveAppProperties later writes. Only debug mode is held directly on the JAXB root object.
 */
package properties;

import TelroLor.ConnectionOptions;

import ElraVio.ChartColorMap;

import appBase.AppVersion;

import telvaLio.XAxisModes;

import csvUtils.CSVOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.text.Font;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import src.com.quarch.utils.TimeUnits;

public final class AppProperties {
	
	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully
	 * constructed object.
	 */
	private static volatile AppProperties instance;

	/**
	 * Base name of the settings file; propertyXMLFileFullPathFor appends ".properties.xml" to it.
	 */
	static final String propsFileName = AppVersion.getAppnameAsFileName("");
	
	/**
	 * 8192 * 1024 * 16 = 134,217,728 records, which still fits in an int, whose limit is
	 * 2,147,483,647.
	 */
	public static final int maxDataRecordsPerFile = 8192 * 1024 * 16;
	
	public static String magicFileName = "qpsArchive.txt";
	
	public static final String filesSetIDNameString = "QPS Recording";
	
	public static final String filesSetIDExtension = "qps";

	final public static String fileSeparator = File.separator;
	
	public static Font icnoFont2;
	
    /**
     * setDefaults fills this in the order USB, TCP, REST. The list is static and is not part of
     * AppPropertiesData, so saving the XML does not write it.
     */
    public static ObservableList<ConnectionOptions> connectionPriority = FXCollections.observableArrayList();
	
	public static String previousUserDirectory = "";
	
	private AppPropertiesData appPropertiesData;
	
	/**
	 * Shared defaults object that every settings accessor below delegates to. It is null until
	 * setDefaults runs inside construction, so the static accessors throw NullPointerException if
	 * called before getInstance.
	 */
	private static qpsProperties defaultPropertiesStatic;
	
	private static String themesDirEnd = "Themes";
	
	/**
	 * createThemesDir sets this to the RW directory plus "Themes"; it stays empty until the
	 * singleton is built.
	 */
	public static String themesDir = "";

	
	private AppProperties() {
		// Order matters: loading reads the XML from the directory chosen in setup, and validation
		// builds on the defaults that setup created.
		setup();
		loadAppProperties();
	}


	private static void setup() {
		
		setDefaults();
		// Must run before createThemesDir, which builds its path from applicationRWFilesPath.
		setDirectoriesAndFiles(true);
		createThemesDir();
	}


	private static String applicationPath = null;
	private static String userRWDirectoryPath = null;
	private static String applicationRWFilesPath = null;
	private static String applicationLOGFilesPath = null;

	/**
	 * Sets applicationRWFilesPath to a folder under the user home if that home exists and the
	 * folder exists or can be created; otherwise it uses the working directory. A failure while
	 * copying the old property file also falls back to the working directory.
	 */
	private static void setDirectoriesAndFiles(boolean movePropertyFile) {
		boolean weHaveaRWProblem = false;
		
		applicationPath = Paths.get(".").toAbsolutePath().normalize().toString();
		userRWDirectoryPath = System.getProperty("user.home");
		try {
			File testItDir = new File(userRWDirectoryPath);
			if (testItDir.exists() == false) {
				weHaveaRWProblem = true;
			}
			else {
				
				if (System.getProperty("os.name").contains("Windows")) {
					// Each app version gets its own folder: under AppData\Local on Windows, and
					// under a hidden folder in the home directory elsewhere.
					applicationRWFilesPath = Paths.get(userRWDirectoryPath, "AppData", "Local", "Quarch", AppVersion.getAppnameAsFileName("_"), AppVersion.getAppVersion()).toString();
				} else {
					applicationRWFilesPath = Paths.get(userRWDirectoryPath, ".quarch", AppVersion.getAppnameAsFileName("_"), AppVersion.getAppVersion()).toString();
				}
				testItDir = new File(applicationRWFilesPath);
				if (testItDir.exists() == false) {
					// mkdirs also creates missing parent folders; false means the folder could not
					// be made.
					if(testItDir.mkdirs() == false)
						weHaveaRWProblem = true;
				}
			}
		} catch (Exception e1) {
			weHaveaRWProblem = true;
		}
		// Fall back to the working directory when the user directory is not usable
		if(weHaveaRWProblem)
			applicationRWFilesPath = applicationPath;
		

		if (movePropertyFile) {
			try {
				movePropertyFiles();
			} catch (Exception e) {
				// Any copy failure sends settings to the working directory as well, so the old
				// file is read in place.
				applicationRWFilesPath = applicationPath;
			}
		}

		// Only the first call sets the log path, and it follows whatever RW path was chosen just
		// above, including a fallback.
		if (applicationLOGFilesPath == null) {
			applicationLOGFilesPath = applicationRWFilesPath;
		}

	}

	// Copies a property file left in the application directory to the user directory
	private static void movePropertyFiles() throws Exception {
		// Reference comparison: true only when the fallback assigned the very same String object,
		// meaning source and destination are the same folder.
		if (applicationRWFilesPath == applicationPath) {
			return;
		}
		String srcFile = propertyXMLFileFullPathFor(applicationPath);
		String dstFile = propertyXMLFileFullPath();
		File testSrc = new File(srcFile);
		File testDst = new File(dstFile);

		// Copies only when the destination is absent, so an existing per-user file is never
		// overwritten.
		if (testSrc.exists() && (!testDst.exists())) {
			Path srcPath = Paths.get(srcFile, "");
			Path dstPath = Paths.get(dstFile, "");
			Files.copy(srcPath, dstPath);
		}
	}


	public static String getApplicationLOGFilesPath() {
		return applicationLOGFilesPath;
	}


	/**
	 * Example: path /opt/app gives /opt/app, the platform separator, propsFileName, then
	 * ".properties.xml".
	 */
	private static String propertyXMLFileFullPathFor(String path) {
		return path + fileSeparator + propsFileName + ".properties.xml";
	}


	private static String propertyXMLFileFullPath() {
		String s = propertyXMLFileFullPathFor(applicationRWFilesPath);
		return s;
	}


	private static void setDefaults() {
		// The null check guards only the construction. Every following line runs on each call,
		// resetting the archive settings and appending again to connectionPriority and the
		// autostart lists.
		if (defaultPropertiesStatic == null)
			defaultPropertiesStatic = new qpsProperties();
        
            // validateProperties replaces this root with the user home directory when it does not
            // exist or is not writable.
            defaultPropertiesStatic.setArchiveRoot("f:\\");
            defaultPropertiesStatic.setArchiveDirecory("qpsArchive");
            defaultPropertiesStatic.setFileDirectory(defaultPropertiesStatic.getArchiveRoot());
            //Set the default connection priority.
            connectionPriority.add(ConnectionOptions.USB);
            
            connectionPriority.add(ConnectionOptions.TCP);
            
            connectionPriority.add(ConnectionOptions.REST);
            defaultPropertiesStatic.setxAxisMode(XAxisModes.ABSOLUTE);
            // Listed from largest to smallest as plain strings; nothing here parses them.
            defaultPropertiesStatic.getAutoStartValidAverages().add("32k");
            defaultPropertiesStatic.getAutoStartValidAverages().add("16k");
            defaultPropertiesStatic.getAutoStartValidAverages().add("8k");
            defaultPropertiesStatic.getAutoStartValidAverages().add("4k");
            defaultPropertiesStatic.getAutoStartValidAverages().add("2k");
            defaultPropertiesStatic.getAutoStartValidAverages().add("1k");
            defaultPropertiesStatic.getAutoStartValidAverages().add("512");
            defaultPropertiesStatic.getAutoStartValidTriggers().add("MANUAL");
	}


	/**
	 * Double-checked locking: the unsynchronized test keeps later calls lock-free. The second test
	 * inside the lock stops two threads that both saw null from constructing twice.
	 */
	public static AppProperties getInstance() {

		if (instance == null) {
			synchronized (AppProperties.class) {
				if (instance == null) {
					instance = new AppProperties();
				}
			}
		}
		return instance;
	}


	/**
	 * Repairs state after loading. It creates an empty data object when no file was read or
	 * parsing failed, and attaches the static defaults when the file had none. It also moves an
	 * unusable archive root to the user home and fills a missing color map or stats grid.
	 * Afterwards appPropertiesData.defaultProperties and defaultPropertiesStatic are the same
	 * object.
	 */
	private void validateProperties() {
		if (appPropertiesData == null) {
			appPropertiesData = new AppPropertiesData();
		}
	    if(appPropertiesData.defaultProperties == null) {
	    	setDefaults();
	    	appPropertiesData.defaultProperties = defaultPropertiesStatic;
	    }
		File dir = new File(getArchiveRoot());
		if (!dir.exists() || !isPathRW(dir)) {
			setArchiveRoot(System.getProperty("user.home"));
		}
		
		if (appPropertiesData.defaultProperties.getChartColorMap () == null)
			appPropertiesData.defaultProperties.initColorMap ();
			
		if (appPropertiesData.defaultProperties.getStatsGridProperties () == null)
		    appPropertiesData.defaultProperties.initStatsGridProperties ();
	    }
        

	// Checks writability by creating and deleting a uniquely named file
	public boolean isPathRW(File path) {
		boolean retVal = false;
		// A random UUID name avoids clashing with a real file. If one did exist, createNewFile
		// returns false rather than throwing, and that also counts as not writable.
		UUID uuid = UUID.randomUUID();
		String randomUUIDString = uuid.toString();
		File testIt = new File(path, randomUUIDString);
		try {
			if (testIt.createNewFile()) {
				// The delete result is not checked; true is returned once the create succeeded.
				testIt.delete();
				retVal = true;
			} else {
				retVal = false;
			}
		} catch (IOException e) {
			retVal = false;
		}

		return retVal;
	}


	private void loadAppProperties() {
		// Load the property setter from the xml file.
		loadFromXMLPropFile();
		// Validation must follow loading, since it fills in whatever the file lacked.
		validateProperties();
	}


	private static void createThemesDir() {
		// Uses mkdir, not mkdirs, so the RW directory must already exist; themesDir is assigned
		// even if creation fails.
		File themesFile = new File(applicationRWFilesPath + File.separator + themesDirEnd);
		if (!themesFile.exists() || !themesFile.isDirectory()) {
			themesFile.mkdir();
		}
		themesDir = themesFile.toString();
	}


	/**
	 * Writes to the same RW-directory path that loading reads.
	 */
	public void saveAppProperties() {
		saveToXMLPropFile();
	}
	
    
    /**
     * Reads the XML only if the file exists. On success the loaded defaults replace
     * defaultPropertiesStatic, discarding what setDefaults built, and initColorMap runs on every
     * load. On a JAXB error the stack trace is printed and appPropertiesData keeps its old value,
     * null on first construction, which validateProperties then replaces.
     */
    public void loadFromXMLPropFile() {

		try {
			File file = new File(propertyXMLFileFullPath());
			if (file.exists()) {
				JAXBContext jaxbContext = JAXBContext.newInstance(AppPropertiesData.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

				appPropertiesData = (AppPropertiesData) jaxbUnmarshaller.unmarshal(file);
				defaultPropertiesStatic = appPropertiesData.defaultProperties;
		    	defaultPropertiesStatic.initColorMap ();

			} else {
				// on first load it is ok if file does not exist
				System.out.println("File [" + file.getAbsolutePath() + "] not found");
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Needs appPropertiesData to be non-null, which construction ensures. Stamps lastModified with
	 * local time as yyyy-MM-dd HH:mm:ss, then writes indented XML over any existing file. JAXB
	 * errors are only printed.
	 */
	private void saveToXMLPropFile() {
		
		try {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			appPropertiesData.lastModified = sdf.format(date);

			if(appPropertiesData.defaultProperties == null) {
				appPropertiesData.defaultProperties = defaultPropertiesStatic;
			}
			JAXBContext jaxbContext = JAXBContext.newInstance(AppPropertiesData.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(appPropertiesData, new File(propertyXMLFileFullPath()));

		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------
	// VVV Methods to interact with data of the
	// JAXB appPropertiesData instance. VVVVVVVVV
	// ------------------------------------------

	public BooleanProperty getDebugModeProperty() {
		// Debug mode lives on the JAXB root and is saved as debugMode, while the accessors further
		// down go through the shared defaults object.
		return appPropertiesData.getDebugModeProperty();
	}


	@XmlElement(name = "debugMode")
	public boolean getDebugMode() {
		return appPropertiesData.getDebugMode();
	}


	public void setDebugMode(boolean debugMode) {
		appPropertiesData.setDebugMode(debugMode);
	}


	//--- use the defaultProperties instance.
	
	@XmlTransient
	public static String getArchiveRoot() {
		// These delegates change the object that saveToXMLPropFile writes, but nothing reaches
		// disk until saveAppProperties is called.
		return defaultPropertiesStatic.getArchiveRoot();
	}


	public static void setArchiveRoot(String archiveRoot) {
		defaultPropertiesStatic.setArchiveRoot(archiveRoot);
	}


	@XmlTransient
	public String getArchiveDirecory() {
		return defaultPropertiesStatic.getArchiveDirecory();
	}


	public void setArchiveDirecory(String archiveDirecory) {
		defaultPropertiesStatic.setArchiveDirecory(archiveDirecory);
	}

	// --------------------------------------------------------------
	//
	// Code for User preference updating.
	//
	// --------------------------------------------------------------

	@XmlTransient
	public static String getFileDirectory() {
		return defaultPropertiesStatic.getFileDirectory();
	}


	public static void setFileDirectory(String fileDirectory) {
		
		defaultPropertiesStatic.setFileDirectory(fileDirectory);

	}
	
	@XmlTransient
	public String getImageFormatStr() {
		return defaultPropertiesStatic.getImageFormatStr();
	}


	public void setImageFormatStr(String imageFormatStr) {
		defaultPropertiesStatic.setImageFormatStr(imageFormatStr);
	}
	
	@XmlTransient
	public static boolean isAutoRunQis() {
		return defaultPropertiesStatic.isAutoRunQis();
	}
	
	public void setAutoRunQis(boolean autoRunQis) {
		defaultPropertiesStatic.setAutoRunQis(autoRunQis);
	}
	
	@XmlTransient
	public static String getWinQisCmdLine_1() {
		return defaultPropertiesStatic.getWinQisCmdLine_1();
	}


	public void setWinQisCmdLine_1(String winQisCmdLine_1) {
		defaultPropertiesStatic.setWinQisCmdLine_1(winQisCmdLine_1);
	}
	@XmlTransient
	public static String getWinQisCmdLine_2() {
		return defaultPropertiesStatic.getWinQisCmdLine_2();
	}


	public void setWinQisCmdLine_2(String winQisCmdLine_2) {
		defaultPropertiesStatic.setWinQisCmdLine_2(winQisCmdLine_2);
	}

	@XmlTransient
	public boolean isAutoStartStream() {
		return defaultPropertiesStatic.isAutoStartStream();
	}

	public void setAutoStartStream(boolean autoStartStream) {
		defaultPropertiesStatic.setAutoStartStream(autoStartStream);
	}

	@XmlTransient
	public boolean isFullScreenMain() {
		return defaultPropertiesStatic.isFullScreenMain();
	}

	public void setFullScreenMain(boolean fullScreenMain) {
		defaultPropertiesStatic.setFullScreenMain(fullScreenMain);
	}
	
	@XmlTransient
	public boolean isFullScreenChart() {
		return defaultPropertiesStatic.isFullScreenChart();
	}

	public void setFullScreenChart(boolean fullScreenChart) {
		defaultPropertiesStatic.setFullScreenChart(fullScreenChart);
	}
	
	@XmlTransient
	public double getTimelineArchiveStartZoom() {
		return defaultPropertiesStatic.getTimelineArchiveStartZoom();
	}

	public void setTimelineArchiveStartZoom(double timelineArchiveStartZoom) {
		defaultPropertiesStatic.setTimelineArchiveStartZoom(timelineArchiveStartZoom);
	}
	
	@XmlTransient
	public double getTimelineLiveStartZoom() {
		return defaultPropertiesStatic.getTimelineLiveStartZoom();
	}

	public void setTimelineLiveStartZoom(double timelineLiveStartZoom) {
		defaultPropertiesStatic.setTimelineLiveStartZoom(timelineLiveStartZoom);
	}
	
	@XmlTransient
	public int getxAxisTimePrecision() {
		return defaultPropertiesStatic.getxAxisTimePrecision();
	}

	public void setxAxisTimePrecision(int xAxisTimePrecision) {
		defaultPropertiesStatic.setxAxisTimePrecision(xAxisTimePrecision);
	}
	
	@XmlTransient
	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return defaultPropertiesStatic.getxAxisModeProperty();
	}
	
	@XmlTransient
	public XAxisModes getxAxisMode() {
		return defaultPropertiesStatic.getxAxisMode();
	}


	public void setxAxisMode(XAxisModes xAxisMode) {
		defaultPropertiesStatic.setxAxisMode(xAxisMode);
	}
	
	@XmlTransient
	public TimeUnits getxAxisTimeUnits() {
		return defaultPropertiesStatic.getxAxisTimeUnits();
	}
	public void setxAxisTimeUnits(TimeUnits xAxisTimeUnits) {
		defaultPropertiesStatic.setxAxisTimeUnits(xAxisTimeUnits);
	}
	@XmlTransient
	public ObjectProperty<TimeUnits> getxAxisTimeUnitsProperty() {
		return defaultPropertiesStatic.getxAxisTimeUnitsProperty();
	}

	public void setxAxisTimeUnitsProperty(ObjectProperty<TimeUnits> xAxisTimeUnitsProperty) {
		defaultPropertiesStatic.setxAxisTimeUnitsProperty(xAxisTimeUnitsProperty);
	}
	
	@XmlTransient
	public void setxAxisDisplayAsHHMMSS (boolean booleanValue) {
		defaultPropertiesStatic.setxAxisDisplayAsHHMMSS (booleanValue);
	}
	
    public boolean getxAxisDisplayAsHHMMSS () {
        return defaultPropertiesStatic.getxAxisDisplayAsHHMMSS ();
    }
    
    @XmlTransient
    public BooleanProperty getxAxisDisplayAsHHMMSSProperty() {
        return defaultPropertiesStatic.getxAxisDisplayAsHHMMSSProperty();
    }
    
    public void setxAxisDisplayAsHHMMSSProperty(BooleanProperty xAxisDisplayAsHHMMSSProperty) {
        defaultPropertiesStatic.setxAxisDisplayAsHHMMSSProperty(xAxisDisplayAsHHMMSSProperty);
    }
	
	@XmlTransient
	public EndRecordingAction getEndRecordingAction() {
		return defaultPropertiesStatic.getEndRecordingAction();
	}
	
	public void setEndRecordingAction(EndRecordingAction endRecordingAction) {
		defaultPropertiesStatic.setEndRecordingAction(endRecordingAction);
	}
	
	public long getMinimumFreeSpace() {
		return defaultPropertiesStatic.getMinimumFreeSpace();
	}

	public void setMinimumFreeSpace(long minimumFreeSpace) {
		defaultPropertiesStatic.setMinimumFreeSpace(minimumFreeSpace);
	}
    
    public ChartColorMap getColorMap () {
        // Reads through appPropertiesData rather than the static field; after construction both
        // refer to the same defaults object.
        return appPropertiesData.defaultProperties.getChartColorMap ();
    }
    
    public void setColorTheme (String _themeName) {
        defaultPropertiesStatic.setColorTheme (_themeName);
    }
    
    public String getColortheme () {
        return defaultPropertiesStatic.getColorTheme ();
    }
    
    public void setCsvOptions (CSVOptions csvOptions) {
        defaultPropertiesStatic.setCsvOptions (csvOptions);
    }
    
    public CSVOptions getCsvOptions () {
        return defaultPropertiesStatic.getCsvOptions ();
    }
    
    public StatsGridProperties getStatsGridProperties () {
        return defaultPropertiesStatic.getStatsGridProperties ();
    }
}
