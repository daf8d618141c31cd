package pattern;

import lanmeLia.LanmeLia;

import belbeVel.ChFont;
import belbeVel.ResizableCanvas;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.BoundingBox;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * A canvas that displays the pattern (set of data points stored in a ArrayList) saved in each of the two pattern tables.
 * 
 * This canvas is overlaid on top of the pattern editing table's plot.   
 * 
 * Each pattern has its own data store, and draws one color on the canvas.
 * 
 *
 */

public class PatternDisplay extends ResizableCanvas  {

 	private TextField xAxisStart = new TextField();

	private BoundingBox dataArea = null;

	private Pane parentPane;
	private PatternTableNodes nodes;
	
 	private Color backgroundColor = Color.WHITE;
	private Color textColor = Color.BLUEVIOLET;
	private double opacity = 0.;
	
	public PatternDisplayData v12Data = new PatternDisplayData(12000, 14400);
	public PatternDisplayData v5Data = new PatternDisplayData(500, 6000);
    
	ChFont fontDef = new ChFont(8.0, 11.0, "Monospaced", Color.WHITE, Color.WHITE.invert());

	private final static int maxRepeats = 40;
	private final static long minVoltage = 0;

    public PatternDisplay(Pane parentPane, PatternTableNodes nodes) {
    	super(parentPane);
    	
    	this.parentPane = parentPane;
    	this.nodes = nodes;
    	
    	backgroundColor = Color.DARKGRAY;

		xAxisStart.setVisible(false);
		xAxisStart.setPrefWidth(50);
		xAxisStart.setLayoutX(getLayoutX());
		xAxisStart.setLayoutY(getLayoutY());
		parentPane.getChildren().add(xAxisStart);
    	
    }

    
    public void draw() {
    	// Nothing is drawn until an area is set or while the overlay is nearly transparent.
    	clear();
    	if(dataArea != null && opacity > 0.1) {
			GraphicsContext gc = getGraphicsContext2D();		
			gc.setFill(backgroundColor);
			gc.setGlobalAlpha(opacity);
			gc.fillRect(0, 0, getWidth(), getHeight());
			
			long patternMaxX;
			long maxXValue;
			long minXValue;
			String maxXStr;

			int repeatCount = 1;

			if(nodes.chkshowRepeats.isSelected()) {
				if(nodes.cbRepeatMode.getValue().equals("COUNT")) {
					// The spinner count is capped at maxRepeats so drawing stays bounded; CYCLE
					// has no end and is drawn as maxRepeats copies.
					repeatCount = Integer.min((int)nodes.spRepeatCount.getValue(), maxRepeats) ;
				} else if(nodes.cbRepeatMode.getValue().equals("CYCLE")) {
					repeatCount = maxRepeats;
				}
			}
						
			// adjust all the "max" values by the repeat count number of times
			minXValue = 0;
			
			maxXValue = v12Data.getMaxTimeUS();
			patternMaxX = Long.max(maxXValue, v5Data.getMaxTimeUS());
			maxXValue = patternMaxX * repeatCount;
            // Adds ten percent headroom past the last repeat; a 2000 us pattern shown 3 times
            // gives 6000 + 600 = 6600 us across the canvas.
            maxXValue += maxXValue / 10;
           
           
			maxXStr = "0";
			maxXStr = Long.toString(maxXValue);
			
			gc.setStroke(textColor);
			gc.setFont(Font.font(fontDef.fontFamily, FontWeight.NORMAL, FontPosture.REGULAR, fontDef.size));
			gc.setTextBaseline(VPos.CENTER);
			gc.setTextAlign(TextAlignment.RIGHT);
			gc.strokeText(maxXStr, getWidth() - 10, getHeight() - 10);
			
			// Each redraw restarts from the base voltage, since drawPattern leaves workingVoltage
			// at the last level of the previous repeat.
			v12Data.workingVoltage = v12Data.baseVoltage;
			v5Data.workingVoltage = v5Data.baseVoltage;

			// Both patterns share one x range (the longer of the two), so their time axes line up;
			// the y range is fixed at 0 to 15000 mV.
			drawPattern(gc, v12Data, repeatCount, minXValue, maxXValue, minVoltage, 15000);
			drawPattern(gc, v5Data, repeatCount, minXValue, maxXValue, minVoltage, 15000);

			// Keeps this canvas above the table's plot and the event canvas above it, so events
			// stay visible over the pattern.
			this.toFront();
			if(lanmeLia != null) {
				lanmeLia.toFront();
			}
			xAxisStart.setVisible(true);
			xAxisStart.setOpacity(opacity/2);
			xAxisStart.setTranslateX(this.getLayoutX());
			xAxisStart.setTranslateY(this.getHeight());
			// Leaves the field alone while the user is typing in it, so a redraw does not
			// overwrite the entry.
			if(!xAxisStart.isFocused()) {
				xAxisStart.setText(Long.toString(minXValue));				
			}
			xAxisStart.toFront();

		}
    }

	// drawPattern draws a pattern stored in the PatternDisplayData object pdd onto the passed-in GraphicsContext gc.
	//   dataMinX and dataMaxX give the range that the pattern data is squeezed into along the x axis
	//   dataMinY and dataMaxY gives the range that the pattern data is squeezed into along the y axis
	//   repeatCount draws the pattern that many times in the x axis
	private void drawPattern(GraphicsContext gc, PatternDisplayData pdd, int repeatCount, 
			long dataMinX, long dataMaxX,
			long dataMinY, long dataMaxY) {

		long xRange;
		long yRange;
		double xFactor;
		double yFactor;
		double chartHeight;
		long voltage;
		double prevX = 0;
		double x = 0;
		double prevY = 0;
		double y = 0;
		int pddIdx;
		PatternDataPoint pdp;
		double xOffset = 0;
		
		xRange = dataMaxX - dataMinX;
		yRange = dataMaxY - dataMinY;
		
		// A zero x range (empty patterns) gives an infinite factor here; the empty branch below
		// does not use it.
		xFactor = ((double)getWidth()) / ((double)xRange);
		chartHeight = (double)getHeight();
		yFactor = chartHeight / ((double)yRange);
		
		// prime the drawing pump with the level of the first point at the far left of the canvas
		
		voltage = pdd.baseVoltage;
			
		// Starts from the base voltage at time zero, so the first segment runs from the left edge
		// to the first point.
		if(pdd.size() >= 1)  {
			// start at the left edge of the canvas (zero time)
			prevY = chartHeight  - ((((double)voltage * yFactor) - (double)dataMinY));            
			prevX = 0;
			pddIdx = 0;

			pdp = pdd.get(pddIdx);
			if (pdp != null) {
				x = ((double)pdp.uSTime * xFactor) - (double)dataMinX;
				// Point voltages are offsets from workingVoltage, clamped to 0..maxVoltage; 12000
				// + 3000 on the 12 V data clamps to 14400.
				voltage = pdd.workingVoltage + ((long)pdp.mVolts);

				if(voltage > pdd.maxVoltage)
					voltage = pdd.maxVoltage;
				if(voltage < 0)
					voltage = 0;

				y = chartHeight  - (((double)voltage * yFactor) - (double)dataMinY);
				
				
				gc.setStroke(pdd.drawColor);
				pddIdx++;
				while(pdp != null) {
					if (pdp.uSTime > dataMinY) {
						if(pdp.interpolate) {
							gc.strokeLine(prevX, prevY, x, y);
						} else {
							// draw the elbow for this point --  going across, then up or down to the new value
							gc.strokeLine(prevX, prevY, x, prevY);
							gc.strokeLine(x, prevY, x, y);
						}
					}
					pdp = pdd.get(pddIdx);
					pddIdx++;
					
					// At the end of the list a new repeat starts; x offsets continue from the last
					// drawn x and the voltage level carries over.
					if(pdp == null && (--repeatCount > 0)) {
						pddIdx = 0;
						xOffset = x;
						pdp = pdd.get(pddIdx);
						pddIdx++;
						// make sure the working voltage carries over from one repeat to the next
						pdd.workingVoltage = voltage;
					}
					
					
					if(pdp != null) {
						prevX = x;
						prevY = y;
						// xOffset is already in pixels, so it is added after scaling, unlike
						// uSTime.
						x = ((double)pdp.uSTime * xFactor) - (double)dataMinX + xOffset;
						voltage = pdd.workingVoltage + ((long)pdp.mVolts);

						if(voltage > pdd.maxVoltage)
							voltage = pdd.maxVoltage;
						if(voltage < 0)
							voltage = 0;

						y = chartHeight  - (((double)voltage * yFactor) - (double)dataMinY);   						
					}
				}

				
			}
			
			// if the last point is << max, draw a flat line to the right edge
			// of the canvas.
			if (prevX < getWidth() ) {
				// Extends the final level to the right edge; it starts from the last drawn point.
				gc.strokeLine(x, y, getWidth(), y);
			}

			
		} else {
		// if there are no points in the pattern, draw a line from zero to width at 
		// the base voltage
			prevY = chartHeight  - (((double)voltage * yFactor) - (double)dataMinY);
			y = prevY;
			prevX = 0;
			x = getWidth();
			
			gc.setStroke(pdd.drawColor);
			gc.strokeLine(prevX, prevY, x, y);
		}

		
	}
	
	private void clear() {
		if(dataArea != null) {
			GraphicsContext gc = getGraphicsContext2D();		
			gc.setGlobalAlpha(0);
			gc.clearRect (0, 0, getWidth(), getHeight());
			gc.setFill(Color.BLACK);
		}
	}
	
	private void setArea() {
		setLayoutX(dataArea.getMinX());
		setLayoutY(dataArea.getMinY());
		setWidth(dataArea.getWidth());
		setHeight(dataArea.getHeight());
		draw();
	}

	private LanmeLia lanmeLia = null;
	
	/**
	 * Redraws only when a different BoundingBox instance is passed; the same instance again keeps
	 * the current drawing.
	 */
	public void setDrawArea(BoundingBox enclosingArea, BoundingBox dataArea, LanmeLia lanmeLia) {
		this.lanmeLia = lanmeLia;
		if(this.dataArea == null) {
			this.dataArea = dataArea;
			setArea();
		} else if(this.dataArea != dataArea) {
			clear();
			this.dataArea = dataArea;
			setArea();
		}		
	}

	public void setOpacitySlider(Slider opacitySlider) {
		// Every slider move redraws immediately with the new opacity.
		opacitySlider.valueProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
				double tmp;
				tmp = new_val.doubleValue();
				opacity = tmp;
				draw();
			}
		});
	}
	
	public double getOpacitySliderValue() {
		return opacity;
	}

	public void setOpacitySliderValue(double value) {
		opacity = value;
	}

}
