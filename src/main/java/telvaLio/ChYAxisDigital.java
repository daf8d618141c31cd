/*
 * Draws digital (on/off) channels as stacked square-wave traces on a JavaFX canvas. Each enabled
 * series gets one horizontal lane, starting at the canvas bottom and moving up. drawData walks the
 * series list, turns each sample into one of two lane heights through getDigitalYValue and strokes
 * the steps with drawDigital. The first series it draws also fills recordNumberMap with the record
 * number at each pixel column. The scale ignores the data: calcMinMax sets it from the series
 * count, and niceScale, refreshed in drawLabels, maps chart positions back to scale values.
 */
package telvaLio;

import Channels.ChannelInfoRecord;

import ElraVio.ChartColorMap;

import BrireBex.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import belbeVel.NiceScale;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

public class ChYAxisDigital extends ChAxis {

	/**
	 * Rounded scale used by getScaleValueAtY; drawLabels feeds it the current min and max and asks
	 * it whether they changed.
	 */
	private NiceScale niceScale = new NiceScale();

	private double gridDevisionHeight;

	private boolean dbgDrawOutlines = false;

	private Pane pane;

	/**
	 * Pixel length of the short ticks drawYAxisLines draws at the top and bottom of the bounding
	 * box's right edge.
	 */
	private final int rightPadAxesTest = 5;

	private double minimumMaxValue = 500;

	private boolean forceMinZero1 = true;
	
	private boolean maxHold1 = true;

	private boolean calcStatistics = false;
	
	private ChartColorMap chartColorMap;
	
	/**
	 * Side length in pixels of the square button setBScaleMinMaxBtn lays out.
	 */
	private final static  int buttonHeight = 13;
	private final static  int buttonWidth = 13;
	/**
	 * Scale units reserved per series by calcMinMax; with 4 series the scale runs 0 to 13.
	 */
	private final static  int digitalChannelHeight = 3;

	/**
	 * Setting neverShowAxis here makes drawLabels return before drawing anything. With noLabels
	 * the inherited widthPadding becomes 0, and drawData writes channel names only when noLabels
	 * is false.
	 */
	public ChYAxisDigital(Pane pane, boolean noLabels, ChartColorMap cMap) {
		super();
		neverShowAxis = true;
		this.pane = pane;
		this.noLabels = noLabels;
		this.chartColorMap = cMap;
		if (!noLabels) {
			decorations();
		}
		else {
			widthPadding = 0;
		}
	}

	@Override
	public void setGroupName(String groupName) {
		super.setGroupName(groupName);
	}

	/**
	 * Reads the first series, which is the latest added; it must be a Chart2dSeries_double or the
	 * cast throws.
	 */
	public long getFirstX() {
		long retVal = Long.MIN_VALUE;
		if (getSeriesList().size() > 0) {
			//Long.MIN_VALUE are denotes invalid value
			retVal = ((Chart2dSeries_double) getSeriesList().get(0)).yData.getStartRecNumber();
		}
		return retVal;
	}
	public long getLastX() {
		long retVal = Long.MIN_VALUE;
		if (getSeriesList().size() > 0) {
			//Long.MIN_VALUE are denotes invalid value
			retVal = ((Chart2dSeries_double) getSeriesList().get(0)).yData.getEndRecNumber();
		}
		return retVal;
	}
	public long getTimePerCountuS() {
		//Long.MIN_VALUE are denotes invalid value
		long retVal = Long.MIN_VALUE;
		if (getSeriesList().size() > 0) {
			retVal = ((Chart2dSeries_double) getSeriesList().get(0)).yData.getTimePerCountuS();
		}
		return retVal;
	}
	/**
	 * Any index other than 0 or -1 is interpolated between the first and last record numbers using
	 * the first series' valid sample count; fewer than two samples or a missing end gives
	 * Long.MIN_VALUE.
	 */
	public long getXValueAt(int xIndex) {
		long retVal = Long.MIN_VALUE;
		if (xIndex == 0) {
			retVal = getFirstX();
		}
		else if (xIndex == -1) {
			retVal = getLastX();
		}
		else {
			long first = getFirstX();
			long last = getLastX();
			// With no series nPoints is 0, so Long.MIN_VALUE is returned.
			int nPoints = getSeriesList().size() > 0
					? ((Chart2dSeries_double) getSeriesList().get(0)).yData.getValidDataElementLen() : 0;
			if (first > Long.MIN_VALUE && last > Long.MIN_VALUE && nPoints > 1) {
				// The span is divided as longs before the cast: first 1000, last 2000 and 300
				// points give a step of 3, so xIndex 10 yields 1030.
				double calc = (double)((last - first)/nPoints);
				calc = (calc * (double)xIndex) + first;
				retVal = (long)calc;
			}
		}
		return retVal;
	}
	
	private void decorations() {
	}
	
	/**
	 * Pins the button at the pane origin as a 13 by 13 square with transparent borders and focus
	 * rings on a pale green base, then adds it to the pane.
	 */
	private void setBScaleMinMaxBtn(Button btn) {
		btn.setLayoutX(0);
		btn.setLayoutY(0);
		btn.setMinHeight(buttonHeight);
		btn.setMinWidth(buttonWidth);
		btn.setMaxHeight(buttonHeight);
		btn.setMaxWidth(buttonWidth);
		btn.setStyle("-fx-shadow-highlight-color : transparent;"+
				"-fx-outer-border : transparent;"+
				"-fx-inner-border : transparent;"+
				"-fx-focus-color: transparent;"+
				"-fx-faint-focus-color : transparent;"+
				"-fx-base : palegreen;"+
				"-fx-font-size: 80px;"
				);
		pane.getChildren().add(btn);
	}
	
	/**
	 * Inserting at index 0 keeps the newest series first, so it supplies getFirstX and getLastX
	 * and, if enabled, takes the bottom lane in drawData.
	 */
	private void addSeriesToList(Chart2dSeries series) {
		getSeriesList().add(0, series);
	}

	public void addSeries(Chart2dSeries series) {
		addSeriesToList(series);
		createSeriesUnderlyingTypeDependencies(series.getChanelInfoRecord());
	}
	
	@Override
	public void addSeries(Chart2dSeries_double series) {
		addSeriesToList(series);
		createSeriesUnderlyingTypeDependencies(series.getChanelInfoRecord());
	}
	
	private void createSeriesUnderlyingTypeDependencies(ChannelInfoRecord chanelInfoRecord) {
		
	}
	
	@Override
	public void removed() {
		
	}
	
	private final boolean enableAxisChannelNames = false;
	
	/**
	 * Refreshes niceScale and consumes the redraw flag; nothing is drawn past the guards, and
	 * while neverShowAxis stays true the last guard returns.
	 */
	@Override
	public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets) {
		int charHeight = 11;
		int charGroupHeight = 13;
		boolean enabled = false;

		if (isAutoScale()) {
			calcMinMax();
		}
		niceScale.setNiceScaleFactorFromMax(getScaleDataMax());
		// Equal min and max would give niceScale a zero range, so max is nudged up by the smallest
		// positive float.
		if (getScaleDataMin() == getScaleDataMax()) {
			setScaleDataMax(getScaleDataMin() + Float.MIN_VALUE);
		}

		niceScale.setMinMaxPoints(getScaleDataMin(), getScaleDataMax());
		if (Double.isNaN(niceScale.getNiceMax())) {
			niceScale.setTickSpacing(1.0);
		}
		if (Double.isNaN(niceScale.getNiceMin())) {
			niceScale.setNiceMin(0);
		}

		boolean localRedrawNeeded = niceScale.isDataChanged(); //if data has change min,max,step between previous call we need to re-draw.
		// getAndSet runs first on every call, so the flag is cleared even when a scale change
		// alone forces the redraw.
		if (!redrawLabelsNeeded.getAndSet(false) && !localRedrawNeeded) {
			return;
		}

		if (getSeriesList().size() > 0) {
			for (Chart2dSeries cs : getSeriesList()) {
				enabled = enabled || cs.getChanelInfoRecord().isEnabled();
			}
		}

		if (!enabled || neverShowAxis || getBoundingBox() == null) {
			return;
		}
	}

	/**
	 * Draws the box's right edge as a vertical line capped by rightPadAxesTest-pixel ticks at its
	 * top and bottom.
	 */
	private void drawYAxisLines(GraphicsContext gc) {
		double bbMaxY = getBoundingBox().getMaxY();
		gc.strokeLine(getBoundingBox().getMaxX() - rightPadAxesTest, getBoundingBox().getMinY(), getBoundingBox().getMaxX(), getBoundingBox().getMinY());
		gc.strokeLine(getBoundingBox().getMaxX() - rightPadAxesTest, bbMaxY, getBoundingBox().getMaxX(), bbMaxY);
		gc.strokeLine(getBoundingBox().getMaxX(), bbMaxY, getBoundingBox().getMaxX(), getBoundingBox().getMinY());
		
}


	private DataToChart dataToChart = null;
	
	@Override
	public synchronized DataToChart getDataToChart() {
		return dataToChart;
	}


	private synchronized void setDataToChart(DataToChart value) {
		this.dataToChart = value;
	}
	ExecutorService es = Executors.newCachedThreadPool();
	AtomicInteger mapDataThreadCount = new AtomicInteger(0);
	private final DataToChart workingDataToChart =  new DataToChart();
	@Override
	public void drawData(GraphicsContext gc, double xOffset, double yOffset) {
		if (!(xOffset == 0 && yOffset == 0)) {
			return;
		}

		double areaWidth = gc.getCanvas().getWidth();
		double areaHeight = gc.getCanvas().getHeight();
		int nSeries = getEnabledSeriesCount();
		int baseYIncrement = (int)(areaHeight / (double) nSeries);
		int baseYOffset = (int)(areaHeight - baseYIncrement * .01);
		int baseYONStep = (int)(baseYIncrement * .8);
		
		if (recordNumberMap.length != (int)Math.ceil(areaWidth)) {
			recordNumberMap = new double[(int)Math.ceil(areaWidth)];
		}

		boolean firstSeries = true;
		for (Chart2dSeries ser : getSeriesList()){
			Chart2dSeries_double series =  (Chart2dSeries_double) ser;
			//check zoom level and start index, should match if we are ready for data
			double zoomLevel = series.getyData().getZoomLevel();
			long startRecNumber =  series.getyData().getStartRecNumber();
			// A skipped series takes no lane and leaves recordNumberMap untouched.
			if (zoomLevel == 0) {
				continue; //not yet ready for normal data
			}
			// firstSeries stays true until a series with more than one valid sample is drawn, so
			// the map is cleared for each series up to that one.
			if (firstSeries) {
				//Mark every x position as having no record number.
				for (int i = 0; i < recordNumberMap.length; i++ ) {
					recordNumberMap[i] = -1;
				}
			}
			if (ser.getChanelInfoRecord().isEnabled()) {

				if (series.isCalcStatistics() && !series.getChanelInfoRecord().isAssigned()) {
					series.getChanelInfoRecord().assignSeries(series.seriesStatistics);
				}

				if (series.getyData().getValidDataElementLen() > 1) {
					gc.setStroke(series.getLineDef().getColor(highlight));
					gc.setLineWidth(series.getLineDef().getWidth());
					gc.setLineDashes(series.getLineDef().getDashes());
					// Above zoom 1 the cap is scaled by the zoom, e.g. 800 columns at zoom 3 allow
					// 2400 samples.
					int pointsToDraw = Integer.min(series.getyData().getValidDataElementLen(), (int) areaWidth);
					if (series.getyData().getZoomLevel() > 1) {
						pointsToDraw = (int) ((double) pointsToDraw* series.getyData().getZoomLevel());
					}
					double pIdx = 0;
					double idxIncrement = 0;
					double yPrev;
					double y;
					double calcZoomLevel= zoomLevel;

					// Up to zoom 4 every sample gets its own x step of idxIncrement pixels; above
					// that the data comes in stripes of pixelStripeLength samples per pixel
					// column.
					if (series.getyData().getZoomLevel() <= 4) {
						if (series.getyData().isAllowStretchTofill()) {
							// Stretch spreads the valid samples over the full width, e.g. 400
							// samples on 800 pixels gives 2 pixels each, and calcZoomLevel becomes
							// records per pixel for the map.
							idxIncrement = (double)areaWidth / (double)(series.getyData().getValidDataElementLen());
							pIdx = series.getyData().getStartRecNumber() %series.getyData().getZoomLevel()  * idxIncrement;
							calcZoomLevel = (double)(series.getyData().getEndRecNumber() - series.getyData().getStartRecNumber()) / areaWidth;
						}
						else {
							if (series.getyData().getZoomLevel() < 1) {
								idxIncrement = (double)1 / series.getyData().getZoomLevel();
							}
							else
							if (series.getyData().getZoomLevel() == 1) {
								idxIncrement = 1;
							}
							else {
								// Zoom 2 and start 1001 give a step of 0.5 pixels and a starting
								// offset of 1001 % 2 × 0.5 = 0.5.
								idxIncrement = (double)1 / series.getyData().getZoomLevel();
								//the following takes the remainder of startRecNumber - (wholeNumber * zoomLevel)
								pIdx = series.getyData().getStartRecNumber() %(int) series.getyData().getZoomLevel()  * idxIncrement;
							}
						}
						
						yPrev = getDigitalYValue(series, 0, baseYOffset, baseYONStep);
						int dataLimit = series.getyData().getValidDataElementLen();
						int pointX = 0;
						//Round down to nearest zoom level
						double recNo = (long)(startRecNumber / calcZoomLevel) * calcZoomLevel;
						for (int dataIdx = 1; dataIdx < pointsToDraw && dataIdx < dataLimit ; ++dataIdx){
							// x is truncated to whole pixels, so with steps below 1 several
							// samples share a column and the last one's record number stays in the
							// map.
							pointX = (int) pIdx;
							y = getDigitalYValue(series, dataIdx, baseYOffset, baseYONStep);
							if (Double.isFinite(yPrev) && Double.isFinite(y)) {
								y = drawDigital(gc, baseYOffset, idxIncrement, y, yPrev,
										pointX - idxIncrement,
										pointX);
							}
							yPrev = y;
							if (firstSeries) {
								if (pointX < recordNumberMap.length) {
									recordNumberMap[pointX] = (long)recNo;
									// Each sample advances the record number by idxIncrement ×
									// calcZoomLevel, e.g. 0.5 pixel × zoom 2 = 1 record.
									recNo+= (idxIncrement * calcZoomLevel);
								}
								else {
									yPrev = y;
								}
							}
							else {
								//record number should already be in recordNumberMap
							}
							pIdx+= idxIncrement;
						}
						setFinalXPointDrawn(pointX);
						
					}
					else { // zoom Level > 4
						// The first stripe is drawn entirely at x 0.5. Each later column reads one
						// sample for the run from the previous column, pixelStripeLength - 2
						// samples as edges at that column, and one sample that only becomes the
						// next yPrev. With a stripe length of 4 every column consumes exactly 4
						// samples.
						int pixelStripeLength = series.getyData().pixelStripeLength;
						if (series.getyData().isAllowStretchTofill()) {
							// 2000 valid samples in stripes of 4 give 500 columns, spread over 800
							// pixels at 1.6 pixels each.
							int dataPointsAvailable = (series.getyData().getValidDataElementLen() /pixelStripeLength);
							idxIncrement = ((double)(areaWidth) / (double)dataPointsAvailable);
							pIdx = series.getyData().getStartRecNumber() % (int)series.getyData().getZoomLevel()  * idxIncrement;
						}
						else {
							idxIncrement = (double)1;
							pIdx = series.getyData().getStartRecNumber() % (int)series.getyData().getZoomLevel()  * idxIncrement;
						}
						
						int count = 0;
						yPrev = 0;
						int dataLimit = series.getyData().getValidDataElementLen();
						int dataIdx = 0;
						yPrev = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
						double recNo = (long)(startRecNumber / zoomLevel) * zoomLevel;
						for (int i = 1; i < pixelStripeLength && dataIdx < dataLimit; ++i){
							y = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
							if (Double.isFinite(yPrev) && Double.isFinite(y)) {
								y = drawDigital(gc, baseYOffset, idxIncrement, y, yPrev,
										0.5,
										0.5);
							}
							yPrev = y;
							if (firstSeries && i == 1) {
									// column 0 holds the first stripe's first record
									recordNumberMap[0] = (long)recNo;
									recNo+= (long)(zoomLevel);
							}
							else {
								//record number should already be in recordNumberMap
							}
						}
						double pointX = 1.5;
						for (;pointX < pointsToDraw && dataIdx < dataLimit; pointX+=idxIncrement ) {
									y = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
									if (Double.isFinite(yPrev) && Double.isFinite(y)) {
										y = drawDigital(gc, baseYOffset, idxIncrement, y, yPrev,
												pointX - 1,
												pointX);
									}
									yPrev = y;
									//pixelStripeLength - 1 loop below because first stripe is done outside the loop.
									for (int i = 1; i < pixelStripeLength -1 && dataIdx < series.getyData().getValidDataElementLen(); ++i){
										y = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
										if (Double.isFinite(yPrev) && Double.isFinite(y)) {
											y = drawDigital(gc, baseYOffset, idxIncrement, y, yPrev,
													pointX,
													pointX);
										}
										yPrev = y;
									}
									if (dataIdx < series.getyData().getValidDataElementLen()) {
										yPrev = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
									}
									// For the first series each column stores its record number at
									// the truncated x and advances it by one zoom level of
									// records.
									if (firstSeries) {
										if (pointX < recordNumberMap.length) {
											recordNumberMap[(int)pointX] = (long)recNo;
											recNo+= (long)(zoomLevel);
										}
										else {
											yPrev = y;
										}
									}
									else {
										//record number should already be in recordNumberMap
									}
								}
								setFinalXPointDrawn(pointX);
					}
		
		firstSeries = false;
						
					}
			// Name is stroked at x 10, midway between the lane's two levels, squeezed into at most
			// 100 pixels.
			if (!noLabels) {
			String chanName = ser.getChanelInfoRecord().name;
			gc.strokeText(chanName, 10, 
						baseYOffset-baseYONStep/2, 100);
			}
			baseYOffset -= (baseYIncrement);
			
			}
		
		}
		
	}
		/**
		 * A sample at or below 0, or an index past the data array, gives the off level at the lane
		 * base; anything else gives the on level baseYONStep pixels higher, as canvas y grows
		 * downward.
		 */
		private double getDigitalYValue(Chart2dSeries_double series, int dataIdx, int baseYOffset, int baseYONStep) {
			if (dataIdx >= series.getyData().getData().length) {
				//Probably a gap in the data;
				return baseYOffset;
			}
			double value = series.getyData().getData()[dataIdx];
			if (value <= 0) {
					return baseYOffset;
			}
			else {
						return (baseYOffset - baseYONStep);
			}
		}
		
		/**
		 * Draws yPrev as a flat line from firstPointX to secondPointX, then an edge at
		 * secondPointX if the level changed; yPrev 299 and y 219 over x 4 to 5 give a flat line at
		 * 299 and a rise at 5. The returned y becomes the caller's next yPrev.
		 */
		private double drawDigital(GraphicsContext gc, int baseYOffset, double idxIncrement, double y, double yPrev,
				double firstPointX,
				double secondPointX) {
				gc.strokeLine( 
						firstPointX,
						yPrev,
						secondPointX,
						yPrev );
				if (y != yPrev) {
					gc.strokeLine(
							secondPointX,
							yPrev,
							secondPointX,
							y);
				}
				return y;
		}


	@Override
	public void calcMinMax() {

		int nSeries = getSeriesList().size();
		if (getSeriesList().size() == 0) {
			//default scale
			setScaleDataMin(0d);
			setScaleDataMax(1d);
			return;
		}
		setScaleDataMin(0);
		setScaleDataMax((nSeries * ChYAxisDigital.digitalChannelHeight) + 1);
	}
	
	@Override
	protected double getScaleValueAtY(double yChartPos) {
		double yRange = getBoundingBox().getMaxY() - getBoundingBox().getMinY();
		double scaleRange = niceScale.getNiceRange();
		double adjustedYPos = yRange - yChartPos;
		double retVal =  ((scaleRange/yRange)*adjustedYPos) + niceScale.getNiceMin();
		
		retVal *= niceScale.getScaleFactor();
		return retVal;
	}
	@Override
	public void getScaleValuePairAt(double[] retPair, double minYChartPos, double maxYChartPos) {
		retPair[0] =  getScaleValueAtY(minYChartPos); 
		retPair[1] =  getScaleValueAtY(maxYChartPos);
		
	}
	/**
	 * @return the calcStatistics
	 */
	public boolean isCalcStatistics() {
		return calcStatistics;
	}
	/**
	 * @param calcStatistics
	 */
	public void setCalcStatistics(boolean calcStatistics) {
		this.calcStatistics = calcStatistics;
		for (Chart2dSeries series : getSeriesList()) {
			series.setCalcStatistics(calcStatistics);
		}
	}

	@Override
	public double getYAsRatioAt(double value) {
		
		double range = getScaleDataMax() - getScaleDataMin();
		double y;
		
		//limit value to min, max range
		if (value > getScaleDataMax()) {
			value = getScaleDataMax();
		}
		if (value < getScaleDataMin()) {
			value = getScaleDataMin();
		}
		
		y = value - getScaleDataMin();
		
		if (y == 0) {//prevent / by 0
			y = 1;
		}
		
		return (range / y);	
	}
	
	/**
	 * Setting redrawLabelsNeeded gets the next drawLabels past its early return even with an
	 * unchanged scale.
	 */
	public void toggleAxisMode() {
		niceScale.setUseRawValues(!niceScale.isUseRawValues());
		redrawLabelsNeeded.set(true);
	}

	@Override
	public void setUseRawValues(boolean value) {
		niceScale.setUseRawValues(value);
		redrawLabelsNeeded.set(true);
	}

	
	@Override
	public int getSeriesCount() {
		return getSeriesList().size();
	}
	@Override
	public int getEnabledSeriesCount() {
		int enabledCount = 0;
		for (Chart2dSeries ser : getSeriesList()){
			if (ser.getChanelInfoRecord().isEnabled()){
				++enabledCount;
			}
		}
		return enabledCount;
	}

	/**
	 * @return the seriesList
	 */
	@Override
	public List<Chart2dSeries> getSeriesList() {
		return seriesList;
	}
	/**
	 * @param seriesList the seriesList to set
	 */
	public void setSeriesList(List<Chart2dSeries> seriesList) {
		this.seriesList = seriesList;
	}
	/**
	 * @return the minimumMaxValue
	 */
	public double getMinimumMaxValue() {
		return minimumMaxValue;
	}
	/**
	 * @param minimumMaxValue the minimumMaxValue to set
	 */
	public void setMinimumMaxValue(double minimumMaxValue) {
		this.minimumMaxValue = minimumMaxValue;
	}
	
	public boolean isForceMinZero() {
		return forceMinZero1;
	}

	@Override
	public void setForceMinZero(boolean forceMinZero) {
		this.forceMinZero1 = forceMinZero;

	}

	
	public boolean isMaxHold() {
		return maxHold1;
	}

	@Override
	public void setMaxHold(boolean maxHold) {
		this.maxHold1 = maxHold;

	}

	@Override
	public boolean contains( ChannelInfoRecord cir) {
		for (Chart2dSeries cSer: getSeriesList()) {
			if (cSer.getChanelInfoRecord().name.equals(cir.name)
					&&cSer.getChanelInfoRecord().getUnits().equals(cir.getUnits())) {
				return true;
			}
		}
		return false;
	}
	@Override
	public int getValueStrings(int xPos, ArrayList<String> valueStrings, int idx) {
		int added = 0;
		// Returns the number of strings added.
		for (Chart2dSeries ser : getSeriesList()) {
			Chart2dSeries_double series = (Chart2dSeries_double) ser;
			int arrayX = (int) (xPos * series.getyData().dataPerPixelStripe);
			
			if (arrayX < series.getyData().getData().length){
				double value = series.getyData().getData()[arrayX];
				valueStrings.add(this.getGroupName() + ":" +
								 series.getChanelInfoRecord().name +":"+ 
								 				(double)value);
			}
			else {
				valueStrings.add(this.getGroupName() + ":" +
						 series.getChanelInfoRecord().name +":"+ 
						 				"?");
							
			}
			added++;
		}
		return added;
	}


	
}
