package telvaLio;

import Channels.ChannelInfoRecord;

import ElraVio.ChartColorMap;

import BrireBex.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import belbeVel.QFontMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

public class ChYAxis extends ChAxis {

	private double gridDevisionHeight;

	private boolean dbgDrawOutlines = false;
	private Pane pane;
	private final int rightPadAxesTest = 5;

	private double minimumMaxValue = 500;
	private boolean forceMinZero = true;

	private boolean maxHold = true;

	private boolean calcStatistics = false;
	private boolean neverShowAxis = false;

	private ChartColorMap chartColorMap;

	private static final int buttonHeight = 13;
	private static final int buttonWidth = 13;

	public ChYAxis(Pane pane, boolean noLabels, ChartColorMap colorMap) {
		super();
		this.pane = pane;
		this.noLabels = noLabels;
		this.chartColorMap = colorMap;

		if (!noLabels) {
			decorations();
		} else {
			widthPadding = 0;
		}
	}

	@Override
	public void setGroupName(String groupName) {
		super.setGroupName(groupName);
	}

	// -------------------------------------------------------------------------

	/**
	 * use the data in the first time series to fetch this
	 */

	public long getFirstX() {
		long retVal = Long.MIN_VALUE;
		if (getSeriesList().size() > 0) {
			retVal = ((Chart2dSeries_double) getSeriesList().get(0)).yData.getStartRecNumber();
		}
		return retVal;
	}

	public long getLastX() {
		long retVal = Long.MIN_VALUE;
		if (getSeriesList().size() > 0) {
			retVal = ((Chart2dSeries_double) getSeriesList().get(0)).yData.getEndRecNumber();
		}
		return retVal;
	}

	public long getTimePerCountuS() {
		long retVal = Long.MIN_VALUE;
		if (getSeriesList().size() > 0) {
			retVal = ((Chart2dSeries_double) getSeriesList().get(0)).yData.getTimePerCountuS();
		}
		return retVal;
	}

	public long getXValueAt(int xIndex) {
		long retVal = Long.MIN_VALUE;
		// An index of 0 means the first record and -1 means the last record. Any other index is
		// interpolated from the first series.
		if (xIndex == 0) {
			retVal = getFirstX();
		} else {
			if (xIndex == -1) {
				retVal = getLastX();
			} else {
				long first = getFirstX();
				long last = getLastX();
				int nPoints = getSeriesList().size() > 0 ? ((Chart2dSeries_double) getSeriesList().get(0)).yData.getValidDataElementLen() : 0;
				// Long.MIN_VALUE is used as a "no data" marker. It is returned unchanged when
				// there is no data or fewer than two points.
				if (first > Long.MIN_VALUE && last > Long.MIN_VALUE && nPoints > 1) {
					// Integer division happens before the conversion to double, so the step per
					// point is truncated. For example, (1000 − 0) / 3 gives 333.
					double calc = ((last - first) / nPoints);
					calc = calc * xIndex + first;
					retVal = (long) calc;
				}
			}
		}
		return retVal;
	}

	private void decorations() {
	}

	// -------------------------------------------------------------------------

	private void setBScaleMinMaxBtn(Button btn) {
		btn.setLayoutX(0);
		btn.setLayoutY(0);
		btn.setMinHeight(buttonHeight);
		btn.setMinWidth(buttonWidth);
		btn.setMaxHeight(buttonHeight);
		btn.setMaxWidth(buttonWidth);
		btn.setStyle("-fx-shadow-highlight-color : transparent;"
				+ "-fx-outer-border : transparent;" + "-fx-inner-border : transparent;"
				+ "-fx-focus-color: transparent;" + "-fx-faint-focus-color : transparent;" + "-fx-base : palegreen;"
				+ "-fx-font-size: 80px;");
		pane.getChildren().add(btn);
	}

	public void addSeries(Chart2dSeries series) {
		getSeriesList().add(series);
		createSeriesUnderlyingTypeDependencies(series.getChanelInfoRecord());
	}

	@Override
	public void addSeries(Chart2dSeries_double series) {
		getSeriesList().add(series);
		createSeriesUnderlyingTypeDependencies(series.getChanelInfoRecord());
	}

	private void createSeriesUnderlyingTypeDependencies(ChannelInfoRecord chanelInfoRecord) {
	}

	@Override
	public void removed() {

	}

	private final boolean enableAxisChannelNames = false;

	@Override
	public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets) {

		int charHeight = 11;
		int charGroupHeight = 13;

		boolean enabled = false;

		if (isAutoScale()) {
			calcMinMax();
		}

		this.niceScale.setNiceScaleFactorFromMax(getScaleDataMax());

		// avoid a zero range
		if (getScaleDataMin() == getScaleDataMax()) {
			// Makes the scale range non-zero so the nice-scale calculation has something to
			// divide. Float.MIN_VALUE is the smallest positive float.
			setScaleDataMax(getScaleDataMin() + Float.MIN_VALUE);
		}

		niceScale.setMinMaxPoints(getScaleDataMin(), getScaleDataMax());
		if (Double.isNaN(niceScale.getNiceMax())) {
			niceScale.setTickSpacing(1);
		}
		if (Double.isNaN(niceScale.getNiceMin())) {
			niceScale.setNiceMin(0);
		}

		boolean localRedrawNeeded = niceScale.isDataChanged();

		// The redraw flag is cleared here even when a later check returns early. A pending label
		// redraw can therefore be consumed without anything being drawn.
		if (!redrawLabelsNeeded.getAndSet(false) && !localRedrawNeeded) {
			return;
		}

		if (getSeriesList().size() > 0) {
			for (Chart2dSeries cs : getSeriesList()) {
				enabled = enabled || cs.getChanelInfoRecord().isEnabled();
			}
		}

		// The axis is drawn only if at least one series channel is enabled. An axis with no series
		// never draws.
		if (!enabled || neverShowAxis) {
			return;
		}

		if (getBoundingBox() == null) {
			return;
		}
		/////////////////////////////////////////////////////////////////////////////////
		// redraw labels

		niceScale.setDataChanged(false);

		gc.setFont(Font.font(prefFontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR, prefFontDef.size));
		gc.setStroke(this.getLineDef().getColor(highlight));

		gc.setTextAlign(TextAlignment.RIGHT);
		gc.setTextBaseline(VPos.CENTER);

		double bbheight = getBoundingBox().getHeight();
		double bbMaxX = getBoundingBox().getMaxX();
		double bbMaxY = getBoundingBox().getMaxY();

		double areaTop = getBoundingBox().getMinY() - charGroupHeight - charHeight;
		double areaLeft = getBoundingBox().getMinX();
		double areaBottom = bbMaxY + charHeight + charHeight * getSeriesList().size();
		double areaRight = bbMaxX;

		if (dbgDrawOutlines) {
			gc.strokeLine(getBoundingBox().getMinX(), getBoundingBox().getMinY(), getBoundingBox().getMinX(), bbMaxY);
			gc.strokeLine(getBoundingBox().getMinX(), bbMaxY, bbMaxX, bbMaxY);
			gc.strokeLine(bbMaxX, getBoundingBox().getMinY(), getBoundingBox().getMinX(), getBoundingBox().getMinY());
		}

		// background fill
		gc.setFill(this.chartColorMap.get("background").getNormalColor());
		gc.fillRect(areaLeft, 0, areaRight - areaLeft + 1, gc.getCanvas().getHeight());

		if (noLabels != true) {
			drawYAxisLines(gc);
		}

		gridDevisionHeight = (bbheight ) / niceScale.getMaxTicks();

		double yCoord = getBoundingBox().getMinY();
		double yScaleValue = niceScale.getNiceMin();

		int decimals = niceScale.decimals();

		// Labels always show at least three decimal places.
		if (decimals < 3) {
			decimals = 3;
		}
		String labelFormat = "%." + Integer.toString(decimals) + "f";

		if (noLabels != true) {

			// tick value labels, bottom up
			for (int i = niceScale.getMaxTicks(); i >= 0; i--) {
				yCoord = getBoundingBox().getMinY() + i * gridDevisionHeight;

				try {
					String format = String.format(labelFormat, yScaleValue);

					String str = String.format("%7s", format);
					gc.strokeText(str, bbMaxX - rightPadAxesTest, yCoord,
							getBoundingBox().getWidth() - widthPadding);
				} catch (Exception e) {
					return;
				}

				yScaleValue = yScaleValue + niceScale.getTickSpacing();
			}

			// group name label above the largest Y axis value label
			yCoord = getBoundingBox().getMinY() - charGroupHeight;

			// This requires a non-empty group name. An empty name throws on substring(0, 1).
			String outName = this.getGroupName().substring(0, 1).toUpperCase() + this.getGroupName().substring(1);

			gc.strokeText(outName, bbMaxX - rightPadAxesTest, yCoord,
					getBoundingBox().getWidth() - widthPadding);

			if (getSeriesList().size() > 0) {

				double widthPerSeriesText = getBoundingBox().getWidth();

				double seriesTextOffset = 0;

				String axisUnits = getSeriesList().get(0).getChanelInfoRecord()
						.getUnitsStringFor(niceScale.getScaleFactor());

				// units text in the middle of the axis
				yCoord = (getBoundingBox().getMinY() + ((niceScale.getMaxTicks() / 2) * gridDevisionHeight))
						+ (gridDevisionHeight / 2);

				gc.setFont(Font.font(largeFontDef.fontFamily, FontWeight.SEMI_BOLD, FontPosture.REGULAR,
						xLargeFontDef.getMaxSize()));
				gc.setStroke(this.getLineDef().getColor(highlight));

				gc.setTextAlign(TextAlignment.CENTER);
				gc.setTextBaseline(VPos.CENTER);

				gc.strokeText(axisUnits, bbMaxX - widthPerSeriesText / 2, yCoord,
						widthPerSeriesText);

			}

			gc.setFont(Font.font(prefFontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR,
					prefFontDef.size));
			gc.setTextAlign(TextAlignment.RIGHT);
			gc.setTextBaseline(VPos.CENTER);

			Font gcFont = gc.getFont();
			gc.setStroke(Color.WHITESMOKE);

			double txtHeight = QFontMetrics.getLineHeight(gcFont)-1;

			gc.setFill(Color.DARKGRAY.darker().darker());

			double widthAdjust = 6;
			// Two Y widgets are assumed to be present. A translateY of 0 means that widget is
			// inactive and gets no label.
			double w1Translate = yWidgets.get(0).getTranslateY();
			double w2Translate = yWidgets.get(1).getTranslateY();
			double w1Value = niceScale.getNiceMax();
			double w2Value = niceScale.getNiceMax();
			boolean yWidgetActive = false;

			// value labels at the Y widget positions

			if (w1Translate != 0) {
				// The value is derived from the widget's offset from the top of the box. For
				// example, at 50 px in a 200 px box with a 0–100 range, the value is 100 − 100/4 =
				// 75.
				double widgetRatio = bbheight / w1Translate;
				double range = niceScale.getNiceMax() - niceScale.getNiceMin();
				w1Value = niceScale.getNiceMax() - (range / widgetRatio);
				yWidgetActive = true;
				String str = String.format("%7s", String.format(labelFormat, w1Value));
				double txtWidth = QFontMetrics.computeStringWidth(gcFont, str) + widthAdjust;
				double wYPos = getBoundingBox().getMinY() + w1Translate;
				gc.fillRoundRect(bbMaxX - txtWidth, wYPos - txtHeight / 2, txtWidth, txtHeight, txtHeight, txtHeight);
				gc.strokeText(str, bbMaxX - rightPadAxesTest, wYPos, getBoundingBox().getWidth() - widthPadding);
			}

			if (w2Translate != 0) {
				double widgetRatio = bbheight / w2Translate;
				double range = niceScale.getNiceMax() - niceScale.getNiceMin();
				w2Value = niceScale.getNiceMax() - (range / widgetRatio);
				yWidgetActive = true;
				String str = String.format("%7s", String.format(labelFormat, w2Value));
				double txtWidth = QFontMetrics.computeStringWidth(gcFont, str) + widthAdjust;
				double wYPos = getBoundingBox().getMinY() + w2Translate;
				gc.fillRoundRect(bbMaxX - txtWidth, wYPos - txtHeight / 2, txtWidth, txtHeight, txtHeight, txtHeight);
				gc.strokeText(str, bbMaxX - rightPadAxesTest, wYPos, getBoundingBox().getWidth() - widthPadding);
			}

			if (yWidgetActive) {
				double diff = 0;
				double wYPos = 0;

				// The delta label sits one character above the lower-valued widget. Its text is
				// the absolute difference between the two widget values.
				if (w1Value < w2Value) {
					diff = w2Value - w1Value;
					wYPos = getBoundingBox().getMinY() + w1Translate - charHeight;
				} else {
					diff = w1Value - w2Value;
					wYPos = getBoundingBox().getMinY() + w2Translate - charHeight;
				}
				String str = "\u0394" + String.format("%7s", String.format(labelFormat, diff));
				double txtWidth = QFontMetrics.computeStringWidth(gcFont, str) + widthAdjust;
				gc.fillRoundRect(bbMaxX - txtWidth, wYPos - txtHeight / 2, txtWidth, txtHeight, txtHeight, txtHeight);
				gc.strokeText(str, bbMaxX - rightPadAxesTest, wYPos, getBoundingBox().getWidth() - widthPadding);
			}

		}
	}

	private void drawYAxisLines(GraphicsContext gc) {
		double bbMaxY = getBoundingBox().getMaxY();

		// lines at top and bottom and right of axis
		gc.strokeLine(getBoundingBox().getMaxX() - rightPadAxesTest,
				getBoundingBox().getMinY(), getBoundingBox().getMaxX(),
				getBoundingBox().getMinY());

		gc.strokeLine(getBoundingBox().getMaxX() - rightPadAxesTest,
				bbMaxY, getBoundingBox().getMaxX(),
				bbMaxY);

		gc.strokeLine(getBoundingBox().getMaxX(),
				bbMaxY, getBoundingBox().getMaxX(),
				getBoundingBox().getMinY());

	}

	/**
	 * The data to draw is mapped using the axis information at a point in time.
	 * If the axis is changing due to realtime updating then the cached or
	 * mapped point will be out of date and need updating.
	 */

	private DataToChart dataToChart = null;

	@Override
	public synchronized DataToChart getDataToChart() {
		return dataToChart;
	}

	private synchronized void setDataToChart(DataToChart value) {
		dataToChart = value;
	}

	ExecutorService es = Executors.newCachedThreadPool();
	AtomicInteger mapDataThreadCount = new AtomicInteger(0);
	private final DataToChart workingDataToChart = new DataToChart();
	final boolean useThreading = false;

	/**
	 * Draws only when called without an x or y offset. Also populates
	 * recordNumberMap for later use in record popup/annotation.
	 */
	@Override
	public void drawData(GraphicsContext gc, double xOffset, double yOffset) {
		// Any non-zero offset makes this a no-op, so only an unshifted draw paints series and
		// fills recordNumberMap.
		if (xOffset != 0 || yOffset != 0) {
			return;
		}

		// get canvas dimensions. The map will need to fit the data to this size
		// area.
		double areaWidth = gc.getCanvas().getWidth();
		double areaHeight = gc.getCanvas().getHeight();

		workingDataToChart.initialise(niceScale, areaWidth, areaHeight);
		setDataToChart(workingDataToChart);

		// ------ map the data ------------------------

		mapDataThreadCount.set(0);
		for (Chart2dSeries ser : getSeriesList()) {

			if (!ser.getChanelInfoRecord().isEnabled()) {
				// do not draw this series
				continue;
			}

			if (((Chart2dSeries_double) ser).yData.dataToChart != null) {
				((Chart2dSeries_double) ser).mappedData = ((Chart2dSeries_double) ser).yData.dataToChart
						.getMappedData();
			} else {
				((Chart2dSeries_double) ser).createMappedData(dataToChart);
			}

		}

		// wait until mapping completed on all series
		while (mapDataThreadCount.get() > 0) {
		}
		// --------------------------------------------

		if (recordNumberMap.length != (int) Math.ceil(areaWidth)) {
			recordNumberMap = new double[(int) Math.ceil(areaWidth)];
		}

		boolean firstSeries = true;
		long lastRecNoDrawn = 0;
		for (Chart2dSeries ser : getSeriesList()) {

			Chart2dSeries_double series = (Chart2dSeries_double) ser;

			double zoomLevel = series.getyData().getZoomLevel();
			long startRecNumber = series.getyData().getStartRecNumber();

			// A zoom level of 0 skips the series entirely, and this happens before the
			// first-series reset of recordNumberMap.
			if (zoomLevel == 0) {
				continue;
			}

			// Only the first series that passes the zoom check resets and fills recordNumberMap. A
			// slot left at -1 has no record behind it.
			if (firstSeries) {
				for (int i = 0; i < recordNumberMap.length; i++) {
					recordNumberMap[i] = -1;
				}
			}

			if (!ser.getChanelInfoRecord().isEnabled()) {
				// do not draw this series
				continue;
			}

			// assign series/chanelInfoRecord to stats allowing retrival without
			// another search

			if (
					series.isCalcStatistics() &&
					!series.getChanelInfoRecord().isAssigned()) {
				series.getChanelInfoRecord().assignSeries(series.seriesStatistics);
			}

			if (series.getyData().getValidDataElementLen() <= 1) {
				continue; // nothing to draw
			}

			gc.setStroke(series.getLineDef().getColor(highlight));
			gc.setLineWidth(series.getLineDef().getWidth());
			gc.setLineDashes(series.getLineDef().getDashes());

			// Never draw more points than there are pixels. Above 1 the zoom level multiplies the
			// count, so 800 points at zoom 2 allows 1600 steps.
			int pointsToDraw = Integer.min(series.getyData().getValidDataElementLen(), (int) areaWidth);
			if (zoomLevel > 1f) {
				// zoom in so need to draw less
				pointsToDraw = (int) (pointsToDraw * zoomLevel);
			}

			// Above zoom 4 the mapped data is striped, with pixelStripeLength values per pixel
			// column. Each stripe becomes a vertical run at one x, joined to the next column.
			if(zoomLevel >4){
				// view is zoomed out so each pixel spans more than one data value
				double pIdx = 0;
				double idxIncrement = 0;
	
				int pixelStripeLength =series.getyData().pixelStripeLength;
				
				if (series.getyData().isAllowStretchTofill()) {
					// In stretch mode the stripes are spread across the full width. For example,
					// 1000 values in stripes of 4 gives 250 stripes, and an 800 px area gives a
					// step of 3.2 px.
					int dataPointsAvailable = series.getyData().getValidDataElementLen()/pixelStripeLength;
					idxIncrement = areaWidth / dataPointsAvailable;
					pIdx = (startRecNumber % (int) zoomLevel) * idxIncrement;
				} else {
					// a stripe holds (long) zoom records (a streamed read's about zoom), as the record
					// map below steps, so each is drawn at its first record's time
					idxIncrement = (long) zoomLevel / zoomLevel;
					pIdx = (startRecNumber % (int) zoomLevel) * idxIncrement;
				}
				
				int count = 0;
				double yPrev = 0 ;
				
					// the mapped data is striped: pixelStripeLength values for each pixel
					int dataLimit = series.getyData().getValidDataElementLen();
					int dataIdx = 0;
					
					// Each pixel stripe is drawn as a vertical line at its x position,
					// then joined across to the start of the next stripe.
					
					double currentSeriesX = 0.5;
					double currentSeriesStartX = 0.5;
					
					yPrev =series.getMappedData(dataIdx++);
				
					// Rounds the start record down to a whole multiple of the zoom level. For a
					// start of 1003 and zoom 8 this gives 1000.
					double recNo = ((long)(startRecNumber / zoomLevel)) * zoomLevel;
					
					// The first stripe is drawn at x 0.5. Its record number is always written to
					// slot 0 of recordNumberMap.
					for (int p = 1; p <pixelStripeLength && dataIdx<  dataLimit; p++) {
							// pixelStripe x
							double y =series.getMappedData(dataIdx++);
							if (Double.isFinite(yPrev) && Double.isFinite(y)) {
								gc.strokeLine(currentSeriesStartX , yPrev, currentSeriesX, y);
							}
							yPrev = y;
							
							if ( firstSeries && p == 1) {
								recordNumberMap[0] = (long) recNo;
								recNo =  recNo + (double) (long)zoomLevel;
							}
						}// next p
					
					// Later stripes follow a step apart. The half-pixel offset places a one-pixel line
					// on pixel centres.
					double pointX = 0.5 + idxIncrement;
						while (pointX < pointsToDraw && dataIdx <  dataLimit) {
							
							// draw across from the previous stripe to this point
							double y =series.getMappedData(dataIdx++);
							if (Double.isFinite(yPrev) && Double.isFinite(y)) {
								gc.strokeLine(pointX - idxIncrement, yPrev, pointX, y);
							}
							yPrev = y;

							// pixelStripe x at same pos
							for (int p = 1; p < pixelStripeLength - 1 && dataIdx <  series.getyData().getValidDataElementLen(); p++) {
								// pixelStripe x
								y =series.getMappedData(dataIdx++);
								if (Double.isFinite(yPrev) && Double.isFinite(y)) {
									gc.strokeLine(pointX, yPrev, pointX, y);
								}
								
								yPrev = y;
							}
							
							// The value after the inner run is read as the start of the next
							// stripe. The join line at the top of the next pass starts from this
							// value.
							if (dataIdx < series.getyData().getValidDataElementLen()) {
								yPrev = series.getMappedData(dataIdx++);// y of pixelStripe start point
							}
								
								if (firstSeries) {
									if (pointX < recordNumberMap.length) {
										recordNumberMap[(int) pointX] = (long) recNo;
										recNo =  recNo + (double) (long)zoomLevel;
									} else {
										yPrev = y;
									}
								}
							
							pointX +=idxIncrement;
							lastRecNoDrawn = (long) recNo;

						}
						setFinalXPointDrawn(pointX);
	
				} else {
				
				// one mapped value per data point; draw a line from each point to the next
	
				double pIdx = 0;
				double idxIncrement = 0;
				double calcZoomLevel = zoomLevel;
				
				// In stretch mode calcZoomLevel becomes records per pixel, so the record numbers
				// written to the map follow the stretched spacing instead of the nominal zoom.
				if (series.getyData().isAllowStretchTofill()) {
					idxIncrement = areaWidth / (series.getyData().getValidDataElementLen() - 1);
					pIdx = (startRecNumber % zoomLevel) * idxIncrement;
					calcZoomLevel = (series.getyData().getEndRecNumber() - series.getyData().getStartRecNumber())
							/ areaWidth;
				} else if (zoomLevel < 1) {
					// Below zoom 1 each point spans more than one pixel, and the points are spread
					// so that the last is drawn at the axis end, where its time is labelled. For
					// example, 251 points across 1000 px are 4 px apart.
					idxIncrement = areaWidth / (series.getyData().getValidDataElementLen() - 1);
					calcZoomLevel = 1 / idxIncrement;
				} else if (zoomLevel == 1) {
					idxIncrement = 1;
				} else {
					idxIncrement = 1 / zoomLevel;
					pIdx = (startRecNumber % (int) zoomLevel) * idxIncrement;
				}
	
				double y = series.getMappedData(1);
				double yPrev = series.getMappedData(0);
				int dataIdx = 1;
				int dataLimit = series.getyData().getValidDataElementLen();
				int pointX = 0;
				// The record number starts at the buffer's first record. It then advances by
				// idxIncrement × calcZoomLevel for each point written.
				double recNo = startRecNumber;
				// Drawing starts at index 1 because every segment joins the previous value, at
				// pIdx, to the current one a step on. Non-finite values on either end leave a gap.
				while (dataIdx < pointsToDraw && dataIdx < dataLimit) {
					pointX = (int) pIdx;
					y = series.getMappedData(dataIdx);
					if (Double.isFinite(yPrev) && Double.isFinite(y)) {
						gc.strokeLine(pIdx, yPrev, pIdx + idxIncrement, y);
					}
					yPrev = y;

					if (firstSeries) {
						if (pointX < recordNumberMap.length) {
							recordNumberMap[pointX] = (long) recNo;
							recNo = recNo + idxIncrement * calcZoomLevel;
						} else {
							yPrev = y;
						}
					}

					pIdx += idxIncrement;
					dataIdx++;
					lastRecNoDrawn = (long) recNo;
				}
				setFinalXPointDrawn(pIdx);
				}

			firstSeries = false;
		}
	}

	@Override
	public void calcMinMax() {
		if (getSeriesList().size() == 0) {
			setScaleDataMin(0);
			setScaleDataMax(1);
			return;
		}
		double seriesMin = getScaleDataMin();
		double seriesMax = getScaleDataMax();

		Chart2dSeries series = getSeriesList().get(0);
		series.calcYMinMax();
		setScaleDataMin(series.getMinMax().min);
		seriesMin = series.getMinMax().min;
		
		// Seeds the minimum from the first series, and the first series is included even when its
		// channel is disabled. Later series count only when enabled.
		if(isForceMinZero() && seriesMin >0) {
			seriesMin =0;
		}
		
		seriesMax = series.getMinMax().max;

		for (int i = 1; i < getSeriesList().size(); i++) {
			series = getSeriesList().get(i);

			// exclude all disabled channels
			if (series.getChanelInfoRecord().isEnabled()) {
				series.calcYMinMax();
				seriesMin = Math.min(seriesMin, series.getMinMax().min);
				seriesMax = Math.max(seriesMax, series.getMinMax().max);
			}
		}

		if(isForceMinZero()) {
			seriesMin =0;
		}
		
		setScaleDataMin(seriesMin);

		// With max hold on, the scale maximum only ever grows as new data arrives. Otherwise it
		// follows the current data maximum.
		if (isMaxHold()) {
			if (getScaleDataMax() < seriesMax) {
				setScaleDataMax(seriesMax);
			}
		} else {
			setScaleDataMax(seriesMax);
		}
	}

	@Override
	protected double getScaleValueAtY(double yChartPos) {

		// axis value at y position of 0 is minimum of the axis.

		double yRange = getBoundingBox().getMaxY() - getBoundingBox().getMinY();
		double scaleRange = niceScale.getTickSpacing() * niceScale.getMaxTicks();

		// The y position is measured from the top of the box, so it is flipped before scaling. The
		// result is multiplied by the display scale factor.
		double adjustedYPos = yRange - yChartPos;

		double retVal = ((scaleRange / yRange) * adjustedYPos) + niceScale.getNiceMin();

		retVal = retVal * this.niceScale.getScaleFactor();

		return retVal;
	}
	
	
	@Override
	public void getScaleValuePairAt(double[] retPair, double minYChartPos, double maxYChartPos) {
		retPair[0] = getScaleValueAtY(minYChartPos);
		retPair[1] = getScaleValueAtY(maxYChartPos);

	}

	public boolean isCalcStatistics() {
		return calcStatistics;
	}

	public void setCalcStatistics(boolean calcStatistics) {
		this.calcStatistics = calcStatistics;
		// The setting is pushed to every current series.
		for (Chart2dSeries series : getSeriesList()) {
			series.setCalcStatistics(calcStatistics);
		}
	}

	/**
	 * used for setting widget ranges and ratios. Returns the axis range divided
	 * by the value's offset from the y min.
	 */
	@Override
	public double getYAsRatioAt(double value) {

		// The value is clamped to the scale range. The return is range/(value − min), so the top
		// of the range gives 1.
		if (value > getScaleDataMax()) {
			value = getScaleDataMax();
		}

		if (value < getScaleDataMin()) {
			value = getScaleDataMin();
		}
		double range = getScaleDataMax() - getScaleDataMin();

		double y = value - getScaleDataMin();

		// At the minimum the offset is zero, so 1 is used in its place. The ratio there is then
		// equal to the range.
		if (y == 0) {
			y = 1;// avoid division by zero at the bottom of the range
		}

		return (range / y);
	}

	public void toggleAxisMode() {
		this.niceScale.setUseRawValues(!this.niceScale.isUseRawValues());
		redrawLabelsNeeded.set(true);
	}

	@Override
	public void setUseRawValues(boolean value) {

		this.niceScale.setUseRawValues(value);
		redrawLabelsNeeded.set(true);

	}

	@Override
	public int getSeriesCount() {
		return getSeriesList().size();
	}

	@Override
	public List<Chart2dSeries> getSeriesList() {
		return seriesList;
	}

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
	 * @param minimumMaxValue
	 *            the minimumMaxValue to set
	 */
	public void setMinimumMaxValue(double minimumMaxValue) {
		this.minimumMaxValue = minimumMaxValue;
	}

	/**
	 * @return the forceMinZero
	 */
	public boolean isForceMinZero() {
		return forceMinZero;
	}

	/**
	 * @param forceMinZero
	 *            the forceMinZero to set
	 */
	@Override
	public void setForceMinZero(boolean forceMinZero) {
		this.forceMinZero = forceMinZero;
	}

	/**
	 * @return the maxHold
	 */
	public boolean isMaxHold() {
		return maxHold;
	}

	/**
	 * @param maxHold
	 *            the maxHold to set
	 */
	@Override
	public void setMaxHold(boolean maxHold) {
		this.maxHold = maxHold;
	}

	@Override
	public boolean contains(ChannelInfoRecord cir) {

		for (Chart2dSeries cSer : getSeriesList()) {

			// A series matches only if both the channel name and the units are equal.
			if (cSer.getChanelInfoRecord().name.equals(cir.name)) {
				if (cSer.getChanelInfoRecord().getUnits().equals(cir.getUnits())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds one value string per series for the given x position and returns the
	 * number of strings added.
	 */
	@Override
	public int getValueStrings(int xPos, ArrayList<String> valueStrings, int idx) {
		Chart2dSeries_double series;
		int added = 0;
		for (Chart2dSeries ser : getSeriesList()) {
			series = (Chart2dSeries_double) ser;
			// The mapped data is striped, so pixel xPos starts at xPos × pixelStripeLength. A
			// position past the end of the data is reported as "?".
			int arrayX = xPos * series.getyData().pixelStripeLength;
			if (arrayX < series.getyData().getData().length) {
				double value = series.getyData().getData()[arrayX];
				valueStrings.add(getGroupName() + ":" + series.getChanelInfoRecord().name + ":" + value);
			} else {
				valueStrings.add(getGroupName() + ":" + series.getChanelInfoRecord().name + ":" + "?");
			}
			added++;
		}

		return added;
	}

}
