/*
 * Holds application settings as a JAXB-bound bean: plain values, the colour theme name, auto-start
 * lists flattened to space-separated strings, CSV options and a nested StatsGridProperties.
 * Several x-axis settings live in JavaFX properties the UI can bind to; the properties are marked
 * transient and plain-valued accessors read and write their contents. The chart colour map and
 * stats grid start null and are created by initColorMap and initStatsGridProperties. Image format
 * and the two auto-run flags are static, so every instance reads and writes the same values.
 */
package properties;

import ElraVio.ChartColorMap;

import telvaLio.XAxisModes;

import csvUtils.CSVOptions;

import belbeVel.ChLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import src.com.quarch.utils.TimeUnits;

/**
 * Application preferences, serialised with JAXB.
 */
public class qpsProperties {
	private String archiveRoot;
	private String archiveDirecory;
	private String fileDirectory;
	private String winQisCmdLine_1 = "";
	private String winQisCmdLine_2 = "javaw -jar P:\\Software\\Java\\PPMUtils\\qis\\release\\qis.jar";
	private static String imageFormatStr = "jpg";
	private static boolean autoRunQis = true;
	private static boolean autoCloseQis = true;
	private boolean autoStartStream = false;
	private EndRecordingAction endRecordingAction = EndRecordingAction.DELETE;
	private boolean fullScreenMain = false;
	private boolean fullScreenChart = false;
	private double timelineArchiveStartZoom = -1;
	private double timelineLiveStartZoom = -1;
	/**
	 * Starts holding null, so getxAxisMode returns null until a mode is set.
	 */
	@XmlTransient
	private ObjectProperty<XAxisModes> xAxisModeProperty = new SimpleObjectProperty<>();
	/**
	 * Null until initStatsGridProperties or setStatsGridProperties runs.
	 */
	private StatsGridProperties StatsGridProperties;
	@XmlTransient
	private ObjectProperty<TimeUnits> xAxisTimeUnitsProperty = new SimpleObjectProperty<>(TimeUnits.MICROSECONDS);
	private int xAxisTimePrecision = 0;
	/**
	 * Starts false; getxAxisDisplayAsHHMMSS and its setter go through this property, so a replaced
	 * property takes over both.
	 */
	private BooleanProperty xAxisDisplayAsHHMMSSProperty = new SimpleBooleanProperty();

	/**
	 * Averages are stored lowercased and triggers uppercased by their string setters; an empty
	 * list serialises to an empty string.
	 */
	private List<String> autoStartValidAverages = new ArrayList<String>();
	private List<String> autoStartValidTriggers = new ArrayList<String>();
	
	private long minimumFreeSpace = 268435456;

	@XmlElement(name = "statisticsGrid")
	public StatsGridProperties getStatsGridProperties() {
		return StatsGridProperties;
	}

	public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
		this.StatsGridProperties = statsGridProperties;
	}

	/**
	 * Only the theme name is kept here; the colours themselves are held in chartColorMap, which
	 * starts null.
	 */
	private String colorTheme = "DefaultDark";
	@XmlTransient
	private ChartColorMap chartColorMap;

	public void setColorTheme(String newColorTheme) {
		colorTheme = newColorTheme;
	}

	public String getColorTheme() {
		return colorTheme;
	}

	/**
	 * Delegates to chartColorMap, so initColorMap must run before this or setColorMap.
	 */
	@XmlTransient
	public Map<String, ChLine> getColorMap() {
		return chartColorMap.getColorMap();
	}

	public void setColorMap(Map<String, ChLine> colorMap) {
		chartColorMap.setColorMap(colorMap);
	}

	/**
	 * Replaces any existing map with a new one holding default colours, discarding changes made
	 * earlier through setColorMap.
	 */
	public void initColorMap() {
		chartColorMap = new ChartColorMap();
		chartColorMap.setDefaultColors();
	}

	public ChartColorMap getChartColorMap() {
		return chartColorMap;
	}

	public String getArchiveRoot() {
		return archiveRoot;
	}

	public void setArchiveRoot(String archiveRoot) {
		this.archiveRoot = archiveRoot;
	}

	public String getArchiveDirecory() {
		return archiveDirecory;
	}

	public void setArchiveDirecory(String archiveDirecory) {
		this.archiveDirecory = archiveDirecory;
	}

	public String getFileDirectory() {
		return fileDirectory;
	}

	public void setFileDirectory(String fileDirectory) {
		this.fileDirectory = fileDirectory;
	}

	@XmlElement(name = "autoStartValidAverages")
	public String getAutoStartValidAveragesStr() {
		String str = "";
		for (String s : autoStartValidAverages) {
			str += s + " ";
		}
		return str;
	}

	public void setAutoStartValidAveragesStr(String str) {
		// str must not be null. Trailing empty strings are dropped, so "x y " reads back as two
		// entries and a string of only spaces gives zero parts, leaving the list unchanged; an
		// empty string gives one empty part, and doubled spaces give empty entries.
		String[] parts = str.split(" ");
		if (parts.length >= 1) {
			getAutoStartValidAverages().clear();
			for (String s : parts) {
				// The getter returns the same list, so entries land in it directly; e.g. "Avg1
				// AVG2" becomes [avg1, avg2].
				getAutoStartValidAverages().add(s.trim().toLowerCase());
			}
		}
	}

	public List<String> getAutoStartValidAverages() {
		return autoStartValidAverages;
	}

	@XmlElement(name = "autoStartValidTriggers")
	public String getAutoStartValidTriggersStr() {
		String str = "";
		for (String s : autoStartValidTriggers) {
			str += s + " ";
		}
		return str;
	}

	/**
	 * Same parsing as the averages setter but entries are uppercased, e.g. "rise fall" becomes
	 * [RISE, FALL].
	 */
	public void setAutoStartValidTriggersStr(String str) {
		String[] parts = str.split(" ");
		if (parts.length >= 1) {
			autoStartValidTriggers.clear();
			for (String s : parts) {
				autoStartValidTriggers.add(s.trim().toUpperCase());
			}
		}
	}

	public List<String> getAutoStartValidTriggers() {
		return autoStartValidTriggers;
	}

	@XmlElement(name = "imageFormat")
	public String getImageFormatStr() {
		return imageFormatStr;
	}

	public void setImageFormatStr(String imageFormatStr) {
		qpsProperties.imageFormatStr = imageFormatStr;
	}

	public boolean isAutoRunQis() {
		return autoRunQis;
	}

	public void setAutoRunQis(boolean autoRunQis) {
		qpsProperties.autoRunQis = autoRunQis;
	}

	public boolean isAutoCloseQis() {
		return autoCloseQis;
	}

	public void setAutoCloseQis(boolean autoCloseQis) {
		qpsProperties.autoCloseQis = autoCloseQis;
	}

	public String getWinQisCmdLine_1() {
		return winQisCmdLine_1;
	}

	public void setWinQisCmdLine_1(String winQisCmdLine_1) {
		this.winQisCmdLine_1 = winQisCmdLine_1;
	}

	public String getWinQisCmdLine_2() {
		return winQisCmdLine_2;
	}

	public void setWinQisCmdLine_2(String winQisCmdLine_2) {
		this.winQisCmdLine_2 = winQisCmdLine_2;
	}

	public boolean isAutoStartStream() {
		return autoStartStream;
	}

	public void setAutoStartStream(boolean autoStartStream) {
		this.autoStartStream = autoStartStream;
	}

	public boolean isFullScreenMain() {
		return fullScreenMain;
	}

	public void setFullScreenMain(boolean fullscreenMain) {
		this.fullScreenMain = fullscreenMain;
	}

	public boolean isFullScreenChart() {
		return fullScreenChart;
	}

	public void setFullScreenChart(boolean fullscreenChart) {
		this.fullScreenChart = fullscreenChart;
	}

	public double getTimelineArchiveStartZoom() {
		return timelineArchiveStartZoom;
	}

	public void setTimelineArchiveStartZoom(double timelineArchiveStartZoom) {
		this.timelineArchiveStartZoom = timelineArchiveStartZoom;
	}

	public double getTimelineLiveStartZoom() {
		return timelineLiveStartZoom;
	}

	public void setTimelineLiveStartZoom(double timelineLiveStartZoom) {
		this.timelineLiveStartZoom = timelineLiveStartZoom;
	}

	@XmlTransient
	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return xAxisModeProperty;
	}

	public void setxAxisModeProperty(ObjectProperty<XAxisModes> xAxisModeProperty) {
		this.xAxisModeProperty = xAxisModeProperty;
	}

	public XAxisModes getxAxisMode() {
		return getxAxisModeProperty().get();
	}

	public void setxAxisMode(XAxisModes xAxisMode) {
		this.getxAxisModeProperty().set(xAxisMode);
	}

	public TimeUnits getxAxisTimeUnits() {
		return xAxisTimeUnitsProperty.get();
	}

	public void setxAxisTimeUnits(TimeUnits xAxisTimeUnits) {
		this.xAxisTimeUnitsProperty.set(xAxisTimeUnits);
	}

	@XmlTransient
	public ObjectProperty<TimeUnits> getxAxisTimeUnitsProperty() {
		return xAxisTimeUnitsProperty;
	}

	public void setxAxisTimeUnitsProperty(ObjectProperty<TimeUnits> xAxisTimeUnitsProperty) {
		this.xAxisTimeUnitsProperty = xAxisTimeUnitsProperty;
	}

	public int getxAxisTimePrecision() {
		return xAxisTimePrecision;
	}

	public void setxAxisTimePrecision(int xAxisTimePrecision) {
		this.xAxisTimePrecision = xAxisTimePrecision;
	}

	public void setxAxisDisplayAsHHMMSS(boolean xAxisDisplayAsHHMMSS) {
		this.getxAxisDisplayAsHHMMSSProperty().set(xAxisDisplayAsHHMMSS);
	}

	public boolean getxAxisDisplayAsHHMMSS() {
		return this.getxAxisDisplayAsHHMMSSProperty().get();
	}

	@XmlTransient
	public BooleanProperty getxAxisDisplayAsHHMMSSProperty() {
		return xAxisDisplayAsHHMMSSProperty;
	}

	public void setxAxisDisplayAsHHMMSSProperty(BooleanProperty xAxisDisplayAsHHMMSSProperty) {
		this.xAxisDisplayAsHHMMSSProperty = xAxisDisplayAsHHMMSSProperty;
	}

	public EndRecordingAction getEndRecordingAction() {
		return endRecordingAction;
	}

	public void setEndRecordingAction(EndRecordingAction endRecordingAction) {
		this.endRecordingAction = endRecordingAction;
	}

	public long getMinimumFreeSpace() {
		return minimumFreeSpace;
	}

	public void setMinimumFreeSpace(long minimumFreeSpace) {
		this.minimumFreeSpace = minimumFreeSpace;
	}
	
	/**
	 * Created eagerly, unlike the stats grid and colour map, so getCsvOptions is non-null unless
	 * set to null.
	 */
	private CSVOptions csvOptions = new CSVOptions();
	
	@XmlElement(name = "csvSaveOptions")
	public CSVOptions getCsvOptions() {
		return csvOptions;
	}

	public void setCsvOptions(CSVOptions csvOptions) {
		this.csvOptions = csvOptions;
	}

	/**
	 * Replaces any existing stats grid with a new one whose channel map is empty and whose
	 * statistics map is null.
	 */
	public void initStatsGridProperties() {
		this.setStatsGridProperties(new StatsGridProperties());
	}

}
