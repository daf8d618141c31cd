package telvaLio;

import Channels.ChannelInfoRecord;

import BrireBex.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import belbeVel.ChFont;
import belbeVel.ChLine;
import belbeVel.NiceScale;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.BoundingBox;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class ChAxis {
	private double scaleDataMin;			//min and max scale values displayed to the user
	private double scaleDataMax;
	int widthPadding = 10;
	private BoundingBox boundingBox;		//Bounds and position of the Y-axis.
	static double defaultZ = 0;				//Z position of the Y axis on the canvas
	static double defaultDepth = 1;			//Depth or width of the Y axis on the canvas	
	private static String[] unitOrders = {"", "m", "u", "n", "p"};
	private int baseUnitOrdersIdx = 0;			//Index into unitOrders for the base units.
	private String groupName;
	private String baseUnits;
	private String baseUnitSI;
	private String baseUnitOrder;
	private String scaledUnits;
	private double scaleFactor = 1;				//Scale factor used to convert to displayed units

	protected boolean highlight = false;		//True if the pointer is hovering over the axis.
	private ChLine lineDef = new ChLine(Color.WHITESMOKE,  Color.WHITESMOKE.invert());			//Line definition
	ChFont prefFontDef = new ChFont(8, 10, "Monospaced", Color.WHITE, Color.WHITE.invert());
	ChFont largeFontDef = new ChFont(8, 12, "Monospaced", Color.WHITE, Color.WHITE.invert());
	ChFont xLargeFontDef = new ChFont(8, 14, "Monospaced", Color.WHITE, Color.WHITE.invert());
	protected boolean noLabels;					//True if no labels are needed i.e. multiple axes use one set of labels
	protected boolean isRHS;
	private boolean autoScale = true;			//Turn off autoScaling when axes scaling is user fixed
	protected double finalXPointDrawn;			//The last X-position drawn from the data source
	public AtomicBoolean redrawLabelsNeeded = new AtomicBoolean(true);	//True if labels need to be redrawn
	protected boolean neverShowAxis = false;
	private boolean isLocked;
	protected NiceScale niceScale = new NiceScale();	//Used to compute the scale and locations of labels
	private NiceScale savedNiceScale = niceScale;			//Restored when the lock is released
	protected List<Chart2dSeries> seriesList = new CopyOnWriteArrayList<Chart2dSeries>();
	public double[] recordNumberMap = new double[1024];
	public boolean hasAnySeriesToShow() {
		for(Chart2dSeries sl : seriesList) {
			// Only enabled channels count; an empty list gives false.
			if(sl.getChanelInfoRecord().isEnabled())
				return true;
		}
		return false;
	}
	
	public void setBoundsLeft(double x,  double y, double w, double h) {
		// Axes without labels get zero width but keep their height.
		if(noLabels || neverShowAxis)
			setBoundingBox(new BoundingBox(x, y, defaultZ, 0, h, defaultDepth));
		else
			setBoundingBox(new BoundingBox(x, y, defaultZ, w+widthPadding, h, defaultDepth));
	}
	public void setBoundsRight(double x,  double y, double w, double h) {
		// x is the right edge; the box is moved left by the label width plus padding so it ends at
		// x.
		x -= (w+widthPadding);
		if(noLabels || neverShowAxis)
			setBoundingBox(new BoundingBox(x, y, defaultZ, 0, h, defaultDepth));
		else
			setBoundingBox(new BoundingBox(x, y, defaultZ, w+widthPadding, h, defaultDepth));
	}

	public void setBoundsBottom(double x,  double y, double w, double h) {
		if(noLabels || neverShowAxis)
			setBoundingBox(new BoundingBox(x, y, defaultZ, 0, h, defaultDepth));
		else
			setBoundingBox(new BoundingBox(x, y, defaultZ, w+widthPadding, h, defaultDepth));
	}
	
	public void drawLabels(GraphicsContext gc) {}	
	public void drawData(GraphicsContext gc, double xDataOffset, double yDataOffset) {}	
	public void draw(GraphicsContext gcLabes, GraphicsContext gcData, double xDataOffset, double yDataOffset) {}
	public void calcMinMax() {}

	public boolean isHighlight() {
		return highlight;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public String getBaseUnits() {
		return baseUnits;
	}

	public void setBaseUnits(String baseUnits) {
		// A two-character unit is read as prefix plus SI unit, e.g. "mV" gives order "m" and unit
		// "V"; a two-letter unit with no prefix is split the same way.
		if(baseUnits.length() == 2) {
			this.baseUnitOrder = baseUnits.substring(0, 1).toLowerCase();
			this.baseUnitSI = baseUnits.substring(1).toUpperCase();
		}
		else {
			this.baseUnitOrder = "";
			this.baseUnitSI = baseUnits;
		}
		this.baseUnits = baseUnits;
		// Called before baseUnitOrdersIdx is recomputed, so the factor is reset to 1 but the
		// scaled units set here come from the previous index and are overwritten below.
		setScaleOrder(0);
		// Stays -1 when the prefix is not in unitOrders, which makes later setScaleOrder calls
		// yield "NA" for most orders.
		this.baseUnitOrdersIdx = -1;
		for(int i = 0; i < unitOrders.length; i++) {
			if(this.baseUnitOrder.equals(unitOrders[i])) {
				this.baseUnitOrdersIdx = i;
				break;
			}
		}
		scaledUnits = baseUnitOrder + baseUnitSI;
		
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleOrder(int order) {
		// Each order step is a factor of 1000, e.g. order 1 gives 0.001 and order -1 gives 1000.
		scaleFactor = Math.pow(1000, order*-1);
		// Moving up one order moves one place left in unitOrders, e.g. base "mV" (index 1) with
		// order 1 gives "V"; leaving the table gives "NA".
		int unitOrderIdx = this.baseUnitOrdersIdx - order;
		if(unitOrderIdx < 0 || unitOrderIdx>=unitOrders.length) {
			scaledUnits = "NA";
		}
		else {
			scaledUnits = unitOrders[unitOrderIdx] + baseUnitSI;
		}
	}

	public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets) {
		
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public ChLine getLineDef() {
		return lineDef;
	}
	public void setLineDef(ChLine lineDef) {
		this.lineDef = lineDef;
	}
	public BoundingBox getBoundingBox() {
		return boundingBox;
	}
	public void setBoundingBox(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
		if(boundingBox == null)
			return;
	}

	public boolean isRHS() {
		return isRHS;
	}

	public void setRHS(boolean isRHS) {
		this.isRHS = isRHS;
	}

	protected boolean isAutoScale() {
		return autoScale;
	}

	protected void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
	}

	//Locks the axis scale after zooming the current range by relativeZoom around topAxisOffset.
	public void lockAxesScaleFromRelative(double topAxisOffset, double relativeZoom) {
		double minv = getScaleDataMin();
		double maxv = getScaleDataMax();
		double range = maxv - minv;
		double newRange = range * relativeZoom;
		
		//Compute the scaled range
		double dTopAdjust = (newRange - range) * topAxisOffset;
		double dBottomAdjust = (newRange - range) - dTopAdjust;
		setScaleDataMin(minv - dBottomAdjust);
		setScaleDataMax(maxv + dTopAdjust);
		lockScale();
	}
	
	public void lockAxesScaleFromChartPos(double axisMin, double axisMax) {
		//Compute the scaled range
		setScaleDataMin(getScaleValueAtY(axisMin));
		setScaleDataMax(getScaleValueAtY(axisMax));
		lockScale();
	}

	public void lockAxesScaleFromLimits(double axisMin, double axisMax) {
		setScaleDataMin(axisMin);
		setScaleDataMax(axisMax);
		lockScale();
	}

	private void lockScale() {
		setAutoScale(false);			//Make sure auto scaling does not mess up the locked position
		isLocked = true;
		// A copy is locked so savedNiceScale keeps the auto-scaling settings for releaseAxesScale.
		niceScale = new NiceScale(niceScale);						//Make a copy of the current nice scale
		niceScale.setUseRawValues(true);			//Use raw scaled values
		niceScale.setEnableNice(false);								//Turn off nice scaling
		// The copy follows the locked limits exactly, with nice rounding off.
		niceScale.setMinMaxPoints(getScaleDataMin(), getScaleDataMax());
		redrawLabelsNeeded.set(true);
	}
	
	public void releaseAxesScale() {
		setAutoScale(true);
		isLocked = false;
		// Restores the scale held before the first lock; any change made while locked is dropped.
		niceScale = savedNiceScale;
		redrawLabelsNeeded.set(true);				//Return the charts to normal
	}

	public int getSeriesCount() {
		return 0;
	}
	
	public int getEnabledSeriesCount() {
		return 0;
	}

	public void setMaxHold(boolean b) {
	}

	public void setForceMinZero(boolean b) {
	}

	public List<Chart2dSeries> getSeriesList() {
		return null;
	}
	
	/** Get a Y-axis value corresponding to a chart Y position.
	 */
	protected double getScaleValueAtY(double yValue) { 
		return 0;
	}
	
	public void getScaleValuePairAt(double[] results, double minYChartPos, double maxYChartPos) {
	}
	
	public void setUseRawValues(boolean b) {
		
	}

	public void removed() {
		
	}
	public int getFinalXPointDrawn() {
		return (int) finalXPointDrawn;
	}

	public void setFinalXPointDrawn(double finalXPointDrawn) {
		this.finalXPointDrawn = finalXPointDrawn;
	}

	public boolean contains(ChannelInfoRecord cir) {
		return false;
	}

	public void addSeries(Chart2dSeries_double ser) {
		
	}

	public int getValueStrings(int xPos, ArrayList<String> valueStrings, int serIdx) {
		
		return 0;
	}
	public boolean handleMouseOverYAxes(double xPos, double chartY) {
		boolean mHighLight = false;
		if(getBoundingBox() == null)
			return false;
		// The right edge is excluded so adjacent axes do not both highlight at a shared border.
		if(chartY >= getBoundingBox().getMinY() && chartY <= getBoundingBox().getMaxY() && 
				xPos >=getBoundingBox().getMinX() && xPos < getBoundingBox().getMaxX() )
			mHighLight = true;
		// Returns true only when the highlight state changes, so callers redraw only on a change.
		if(highlight != mHighLight) {
			highlight = mHighLight;
			return true;
		}
		return false;
	}

	public synchronized DataToChart getDataToChart() {
		return null;
	}

	public double getYAsRatioAt(double minY) {
		return 0;
	}	
	public boolean isLocked() {
		return isLocked;
	}
	public double getScaleDataMin() {
		return scaleDataMin;
	}
	public void setScaleDataMin(double scaleDataMin) {
		this.scaleDataMin = scaleDataMin;
	}
	public double getScaleDataMax() {
		return scaleDataMax;
	}
	public void setScaleDataMax(double scaleDataMax) {
		this.scaleDataMax = scaleDataMax;
	}
}
