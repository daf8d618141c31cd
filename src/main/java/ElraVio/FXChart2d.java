/*
 * Renders a JavaFX 2D chart of device channel data on several stacked canvases. This canvas holds
 * the grid, the axis labels and the cursor lines. Two alternating data canvases hold the series,
 * and a LanmeLia overlay takes the data-area mouse events and carries the drag highlight and the
 * annotation nodes. Each mainDraw call runs draw, which pulls the grouped buffer list from
 * mainView through processBufferList and lets configureChart set the zoom level and record range
 * from the first buffer. It then binds series to buffers and repaints the layout, grid, data
 * canvas and overlays. Listeners for resizing, colour map changes, channel enabling and cursor
 * moves only set the redrawNeededGrid, redrawFullRedrawNeeded and hasResizedProperty flags, which
 * the next draw consumes, while y axes and series are built as records are added to the
 * DeviceChannels list.
 */
package ElraVio;

import Channels.ChannelInfoRecord;

import BrireBex.ChartChannelsDetailView;
import BrireBex.XWidget;
import BrireBex.YWidget;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import telvaLio.ChAxis;
import telvaLio.ChAxisNamedDoublePair;
import telvaLio.ChYAxisFactory;
import telvaLio.XAxisModes;
import telvaLio.YAxisList;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBuffer;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSourceView;

import lanmeLia.EcnAnnotation;
import lanmeLia.EcnDragGesture;
import lanmeLia.EcnDragNavigation;
import lanmeLia.LanmeLia;
import lanmeLia.LanmeLiaNode;

import belbeVel.ChFont;
import belbeVel.ChLine;
import belbeVel.Chart2dInnerRect;
import belbeVel.NiceScale;
import belbeVel.QFontMetrics;
import belbeVel.Quadrents;
import belbeVel.ResizableCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import properties.AppProperties;

import src.com.quarch.utils.DebugUtil;

/**
 * The chart's own surface is the background layer; the overridden draw method is the full render
 * path and is reached through mainDraw.
 */
public class FXChart2d extends ResizableCanvas {

	/**
	 * Exactly two canvases are kept here. drawDataCanvas removes the one at dataAreaIdx from the
	 * pane, flips the index and draws into the other, so only one of them is ever a child of the
	 * pane.
	 */
	private List<DataCanvas> dataArea = new ArrayList<DataCanvas>();
	/**
	 * This overlay is stacked above the data canvas and resized to the inner rectangle on every
	 * data draw. All data-area mouse handlers, the drag highlights and the annotation nodes live
	 * on it, so its pixel coordinates are the x values passed to xToRecNumber.
	 */
	private LanmeLia mouseEventArea = new LanmeLia();
	private Pane pane;
	public YAxisList yAxisList;
	private double popupX;
	public double popupY;
	/**
	 * Stays -1 until setPopupRecNo is called; within this class it is only stored and returned.
	 */
	private long popupRecNo = -1;
	/**
	 * Set true by createMappedData and never set back to false in this class.
	 */
	public boolean firstDataRead = false;
	/**
	 * Set true at the end of drawDataCanvas, that is after the first draw that had data ready.
	 */
	public boolean firstDataDrawn = false;
	
	/**
	 * Only touched by shutdown, which cancels it.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Rolling mean of the last 256 draw durations in nanoseconds.
	 */
	private Average frameAvg = new Average(256);
	/**
	 * Holds the mean from the previous mainDraw, so the published draw time always lags one frame
	 * behind.
	 */
	private long lastAvg = 0;
	
	/**
	 * Times one full draw and feeds the duration into frameAvg. The published avgChartDrawTime is
	 * lastAvg divided by 1000, in microseconds, and it is set before the new duration is added.
	 * Example: a stored mean of 2,500,000 ns is shown as "2500". The xAxisMode field is refreshed
	 * here on every call.
	 */
	public void mainDraw(XAxisModes xAxisMode) {
		final long startTime = System.nanoTime();
		
		this.xAxisMode = xAxisMode;
		draw();
		
		avgChartDrawTime.set(Long.toString((long)lastAvg / 1000));
		
		clearNeedRedraw();
		
		final long endTime = System.nanoTime();
	    long duration = endTime - startTime ;
	    
	    lastAvg = frameAvg.addAndCalc(duration);
	}
    
	/**
	 * Construction order matters. The size listeners dereference irect, so irect must exist before
	 * the pane's width and height are copied in; the cursors take irect in their constructors, so
	 * they are built after it. The overlay must be added to the pane after the first data canvas
	 * so that it sits on top.
	 */
	public FXChart2d(
			DeviceChannels deviceChannels, 
    		Pane pane, 
    		HBox keyBar,
    		ChartColorMap colorMap, 
    		FXChart2dOptions fxChart2dOptions
    		) {
    	    // ResizableCanvas is given the pane so the canvas can follow it in size.
    	    super(pane); // setup for canvas resizing
    	deviceChannelsRef = deviceChannels;
    	
    	chartColorMap = colorMap;
    	// A colour map change only marks a full redraw; the new colours are picked up on the next
    	// draw.
    	colorMap.colorMapChangedProperty.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				fullRedrawNeeded();
			}
		});
    	
        this.pane = pane;
        this.fxChart2dOptions = fxChart2dOptions;
        keyHBar = keyBar;
        
        yAxisList = new YAxisList(colorMap);
        
        // The toggle is a plain boolean used as an event: any flip rebuilds the annotation nodes
        // through setAnnotationChangeEvent.
        fxChart2dOptions.annotationsChangeToggle.addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				setAnnotationChangeEvent();
			}});
        // Flipping the toggle right after adding the listener fires it once, so annotations that
        // already exist are loaded at construction.
        fxChart2dOptions.annotationsChangeToggle.set(!fxChart2dOptions.annotationsChangeToggle.getValue());

        // These lookups require the colour map to hold the keys "background", "grid", "dataarea"
        // and "axis".
        backgroundColor = colorMap.get("background");
        pane.setBackground(new Background(new BackgroundFill(backgroundColor.getNormalColor(), CornerRadii.EMPTY, Insets.EMPTY)));

        gridColor = colorMap.get("grid");
        
        dataAreaColor = colorMap.get("dataarea");
        axisColor = colorMap.get("axis");
        
        // Both data canvases are created now but only the first is put in the pane; the first
        // drawDataCanvas swaps in the second.
        dataArea.add(new DataCanvas(new ResizableCanvas(null)));
        dataArea.add(new DataCanvas(new ResizableCanvas(null)));
        pane.getChildren().add(dataArea.get(0).canvas);
        // The overlay's graphics context starts at global alpha 0, and the overlay is added after
        // the data canvas so it is stacked above it.
        GraphicsContext gc = getMouseEventArea().getGraphicsContext2D();
        gc.setGlobalAlpha(0);
        pane.getChildren().add(getMouseEventArea());
        

        // A width change flags a resize (so the next draw does a full redraw), updates irect's
        // outer width and lays out the axes and cursors again.
        widthProperty().addListener(new ChangeListener<Number>() {
        	@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				hasResizedProperty.set(true);
	            irect.setOuterWidth(newValue.doubleValue());
	            boundsChange();
			}});
        // Same handling as the width listener, for the height.
        heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				hasResizedProperty.set(true);
	            irect.setOuterHeight(newValue.doubleValue());                
	            boundsChange();
			}});
        
        // With labels on, room for the key rows is taken off the height. The series count is
        // clamped to at least 2, and the height passed is height minus 10 per series plus 15.
        // Example: height 400 with 3 series gives 385, and with 0 or 1 series gives 395.
        if (fxChart2dOptions.labels) {
        	int textHeight = 10;
        	int maxSeriesCount = yAxisList.getMaxSeriesCount();
        	if (maxSeriesCount < 2) {
        		maxSeriesCount = 2;
        	}
            // The last argument is true when labels are off, which matches the noLabelArea
            // parameter of updateIRect.
            irect = new Chart2dInnerRect(getWidth(), getHeight() - (maxSeriesCount * (double)textHeight) + 15, 10, !fxChart2dOptions.labels);
            setYAxisScaleDimensions(5, irect.getOuterWidth()-5, irect.getTop(), 40, irect.getHeight());
        } else {
            irect = new Chart2dInnerRect(getWidth(), getHeight(), 10, !fxChart2dOptions.labels);
            setYAxisScaleDimensions(5, irect.getOuterWidth()-5, irect.getTop(), 40, irect.getHeight());
        }
        // Copying the pane size first fires the size listeners once with real values, now that
        // irect exists; the binds below then keep the canvas in step with the pane.
        widthProperty().set(pane.widthProperty().get());
        heightProperty().set(pane.heightProperty().get());
        
        widthProperty().bind(pane.widthProperty());
        heightProperty().bind(pane.heightProperty());
        
        // The cursors need irect, and the ignore rule for "status" must be set before any channel
        // record is added.
        createXCursors();
        createYAxes();
        createYCursors();
        
        // The indicator starts shown; promoteIndicators sizes and centres it on each data draw, or
        // hides it if the data area is too small.
        pane.getChildren().add(progressIndicator);
        progressIndicator.showProgressIndicator();
        
        // Hovering over an axis only sets the grid flag; whether an axis reacts is decided by each
        // axis's handleMouseOverYAxes.
        setOnMouseMoved(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
            	double y = t.getY();
            	double x = t.getX();
            	if (mouseOverYAxes(x, y)) {
            		setNeedRedraw();
            	}
            }
        });
        
		// Only one of the two highlights is created, and the drag gesture wins when both options
		// are set. The highlightArea_* methods that use dragNavigationHighlight without a null
		// check need navigation mode.
		if (fxChart2dOptions.dragGesture) {
			initDragGesture();
		} else if (fxChart2dOptions.dragNavigation) {
			initDragNavigationHighlight();
		}
        
        
        // The integer property works as an event counter: incrementing it, here or by the axes it
        // is handed to in addToYaxis, triggers a full redraw.
        fullRedrawNeededProperty.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				fullRedrawNeeded();
			}
        });

        setYAxes(fxChart2dOptions.chartChannelsDetailViewProperty.get(), !fxChart2dOptions.labels);
        
        // Enabling or disabling a channel bumps the counter, which leads to a full redraw.
        fxChart2dOptions.chartChannelsDetailViewProperty.get().getChannelEnableStateChangedProperty().addListener(new ChangeListener<Number>(){
			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
				fullRedrawNeededProperty.set(fullRedrawNeededProperty.get()+1);
			}});
        
        initDeviceChannelsMonitor();
        
        // redrawNeededGrid starts true, so this first call paints the grid and border as well as
        // the labels.
        drawGrid(getGraphicsContext2D(), irect);
    }  
	
	private DeviceChannels deviceChannelsRef;
	private DeviceChannels getDeviceChannelsRef() {
		return deviceChannelsRef;
	}
	EcnDragGesture dragGestureHighlight = null;
	EcnDragNavigation dragNavigationHighlight = null;
    private EventHandler<MouseEvent> dataCanvasMouseHandler = null;
    /**
     * Font family and size used for the x-axis labels in drawXAxis.
     */
    ChFont fontDef = new ChFont(8,10,"Monospaced", Color.WHITE, Color.WHITE.invert());
    
	/**
	 * The gesture highlight starts as a hidden unit rectangle at the origin;
	 * highlightArea_RegionDraw gives it real bounds and shows it.
	 */
	private void initDragGesture() {
		dragGestureHighlight = new EcnDragGesture(getMouseEventArea(), new Point2D(0.0, 0.0), new Point2D(1.0, 1.0));
		dragGestureHighlight.setVisible(false);
		dragGestureHighlight.setAlpha(0.5);
		dragGestureHighlight.setColor(chartColorMap.get("axis").getNormalColorProperty());
		getMouseEventArea().addNode(dragGestureHighlight);
	}
	
	/**
	 * The navigation highlight is visible from the start and spans the full height. That height is
	 * the overlay's height at this moment, because drawDataCanvas is what later sizes the overlay
	 * to the data area.
	 */
	private void initDragNavigationHighlight() {
		dragNavigationHighlight = new EcnDragNavigation(getMouseEventArea(), new Point2D(0.0, 0.0), null);
		dragNavigationHighlight.setVisible(true);
		dragNavigationHighlight.setAlpha(0.5);
		dragNavigationHighlight.setColor(chartColorMap.get("axis").getNormalColorProperty());
		getMouseEventArea().addNode(dragNavigationHighlight);
		highlightArea_maximiseYHeight();
	}
	
	/**
	 * Each set method replaces the single on-property handler of the overlay. The matching remove
	 * method drops an addEventHandler registration and clears the property only if it still holds
	 * that same handler, so removing one that was since replaced leaves the newer handler in
	 * place.
	 */
	public void setDataCanvasOnMouseOver(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseMoved(handler);
	}
	
	public void removeDataCanvasOnMouseOver(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_MOVED, handler);
		if (getMouseEventArea().getOnMouseMoved() == handler) getMouseEventArea().setOnMouseMoved(null);
	}
	
	public void setDataCanvasOnMouseExited(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseExited(handler);
	}

	public void removeDataCanvasOnMouseExited(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_EXITED, handler);
		if (getMouseEventArea().getOnMouseExited() == handler) getMouseEventArea().setOnMouseExited(null);
	}
	
	/**
	 * The handler is also kept in dataCanvasMouseHandler besides being set as the overlay's click
	 * handler.
	 */
	public void setDataCanvasMouseHandler(EventHandler<MouseEvent> handler) {
		dataCanvasMouseHandler = handler;
		getMouseEventArea().setOnMouseClicked(dataCanvasMouseHandler);
	}
	
	public void removeDataCanvasMouseHandler(EventHandler<MouseEvent> handler) {
		dataCanvasMouseHandler = handler;
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_CLICKED, dataCanvasMouseHandler);
		if (getMouseEventArea().getOnMouseClicked() == handler) getMouseEventArea().setOnMouseClicked(null);
	}

	public boolean handledByLanmeLia(MouseEvent t) {
		boolean retVal = false;
		return retVal;
	}

	public void setDataCanvasContextMenu(ContextMenu contextMenu) {
	}
	
	public void setDataAreaOnMouseDragged(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseDragged(handler);
	}
	
	public void removeDataAreaOnMouseDragged(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_DRAGGED, handler);
		if (getMouseEventArea().getOnMouseDragged() == handler) getMouseEventArea().setOnMouseDragged(null);
	}
	
	public void setDataAreaOnMousePressed(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMousePressed(handler);
	}
	
	public void removeDataAreaOnMousePressed(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_PRESSED, handler);
		if (getMouseEventArea().getOnMousePressed() == handler) getMouseEventArea().setOnMousePressed(null);
	}

	public void setDataAreaOnMouseReleased(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseReleased(handler);
	}
	
	public void removeDataAreaOnMouseReleased(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_RELEASED, handler);
		if (getMouseEventArea().getOnMouseReleased() == handler) getMouseEventArea().setOnMouseReleased(null);
	}
	
	public void setDataAreaOnScroll(EventHandler<ScrollEvent> handler) {
		getMouseEventArea().setOnScroll(handler);
	}
	
	public void removeDataAreaOnScroll(EventHandler<ScrollEvent> handler) {
		getMouseEventArea().removeEventHandler(ScrollEvent.SCROLL, handler);
		if (getMouseEventArea().getOnScroll() == handler) getMouseEventArea().setOnScroll(null);
	}
	
	public void setDataAreaOnMouseDragReleased(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseDragReleased(handler);
	}
	
	/**
	 * Both x values are overlay pixel columns. Each goes through xToRecNumber, so each entry is -1
	 * when there is no axis or no record map.
	 */
	public long[] getRecordRangeForXRange(double startX, double endX) {
		long[] retVal = new long[2];
		retVal[0] = xToRecNumber(startX);
		retVal[1] = xToRecNumber(endX);
		return retVal;		
	}
	
	/**
	 * Uses the highlight's VX and VWidth values, not getX and getWidth, as the left and right
	 * edges.
	 */
	public long[] highlightArea_getRecordRange() {
		return getRecordRangeForXRange(dragNavigationHighlight.getVX(), dragNavigationHighlight.getVX()+dragNavigationHighlight.getVWidth());
	}
	
	/**
	 * Pixel y grows downwards, so the bottom edge gives the lower ratio in slot 0 and the top edge
	 * the upper ratio in slot 1, both over the inner height. Example: inner height 200, y 50 and
	 * height 100 give [0.75, 0.25].
	 */
	public double[] highlightArea_getYScaleRatios() {
		double[] retVal = new double[2];
		double maxPos = dragNavigationHighlight.getY();
		double minPos = dragNavigationHighlight.getY() + dragNavigationHighlight.getHeight();
		retVal[0] = minPos / irect.getInnerHeight();
		retVal[1] = maxPos / irect.getInnerHeight();
		return retVal;
	}
	
	/**
	 * Slot 0 is the top-left corner and slot 1 the bottom-right corner, in overlay pixels.
	 */
	public Point2D[] highlightArea_getStartEndPoints() {
		Point2D[] retVal = new Point2D[2];
		retVal[0] = new Point2D(dragNavigationHighlight.getX(), dragNavigationHighlight.getY());
		retVal[1] = new Point2D(dragNavigationHighlight.getX()+dragNavigationHighlight.getWidth(), dragNavigationHighlight.getY()+dragNavigationHighlight.getHeight());
		return retVal;
	}
	
	/**
	 * The axis list is asked for scale values at the bottom edge first and the top edge second,
	 * matching the min/max order of the ratios above.
	 */
	public ArrayList<ChAxisNamedDoublePair> highlightArea_getYScaleData() {
		ArrayList<ChAxisNamedDoublePair> retVal = null;
		double navY = dragNavigationHighlight.getY();
		retVal = yAxisList.getScaleValuePairsAt(navY+dragNavigationHighlight.getHeight(), navY);
		return retVal;
	}
	
	/**
	 * The new scale only shows after the full redraw flagged here.
	 */
	public void setYScaleMinMax(ArrayList<ChAxisNamedDoublePair> scaleData) {
		yAxisList.setYScaleMinMax(scaleData);
		fullRedrawNeeded();
	}
	
	/**
	 * These four methods let callers follow live changes of the highlight's position and size.
	 */
	public void highlightArea_addXPosOnChange(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.xPosProperty.addListener(changeListener);
	}

	public void highlightArea_addYPosOnChange(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.yPosProperty.addListener(changeListener);
	}

	public void highlightArea_addWidthOnChange(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.widthProperty.addListener(changeListener);
	}

	public void highlightArea_addHeightOnChange(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.heightProperty.addListener(changeListener);
	}

	public Cursor setCursorForRegion(MouseEvent t) {
		return dragNavigationHighlight.setCursorForRegion(t);
	}

	public boolean highlightArea_isPointIn(double x, double y) {
		return dragNavigationHighlight.isPointInArea(x, y);
	}

	public Quadrents highlightArea_isPointInActiveArea(double x, double y) {
		return dragNavigationHighlight.isPointInActiveQuadrent(x, y);
	}

	public boolean highlightArea_isVisible() {
		return dragNavigationHighlight.isVisible();

	}

	public void highlightArea_setDragging(boolean dragging) {
		dragNavigationHighlight.setDragging(dragging);
	}

	public boolean highlightArea__isDragging() {
		return dragNavigationHighlight.isDragging();
	}

	/**
	 * Only the left edge moves; the width is kept, and the pixel comes from the floor lookup in
	 * xFromRecNumber.
	 */
	public void highlightArea_moveToRecNo(long recNo) {
		double xPos = xFromRecNumber(recNo);
		dragNavigationHighlight.setX(xPos);
	}
	
	/**
	 * Movements smaller than this in pixels count as no movement in highlightArea_pan.
	 */
	final double epsilon = 1e-7;
	
	/**
	 * The deltas are percentages of the highlight's own size and are then pulled back so the box
	 * stays within [0, data width] and [0, overlay height]. Example: width 200, x 10 and
	 * percentageX -10 give deltaX -20 and newX -10; the left fix adds 10, so the box moves by -10
	 * to x 0. The result is true only when a move was made, and false when there is no navigation
	 * highlight.
	 */
	public boolean highlightArea_pan(double percentageX, double percentageY) {
		//pan the highlight by the percentage given
		boolean retVal = false;
		if (dragNavigationHighlight==null) return retVal;
		double deltaX = dragNavigationHighlight.getWidth() * (percentageX / 100.0);
		double deltaY = dragNavigationHighlight.getHeight() * (percentageY / 100.0);
		double newX = dragNavigationHighlight.getX() + deltaX;
		double newY = dragNavigationHighlight.getY() + deltaY;
		if (newX < 0 ) {
			deltaX += 0 - newX;
		}
		if (newY < 0 ) {
			deltaY += 0 - newY;
		}
		// The right limit is the last drawn x of the first axis, not the overlay width, so the box
		// cannot pan past the plotted data.
		double dataWidth = getDataWidth();
		if (newX + dragNavigationHighlight.getWidth() > dataWidth) {
			deltaX += dataWidth - (newX + dragNavigationHighlight.getWidth());
		}
		if (newY + dragNavigationHighlight.getHeight() > getMouseEventArea().getHeight()) {
			deltaY += getMouseEventArea().getHeight() - (newY + dragNavigationHighlight.getHeight());
		}
		//treat negligible movement as no movement
		if (Math.abs(deltaX) < epsilon) {
			deltaX = 0;
		}
		if (Math.abs(deltaY) < epsilon) {
			deltaY = 0;
		}
		if (deltaX != 0 || deltaY != 0) {
			dragNavigationHighlight.moveBy(deltaX, deltaY);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Only x is clamped, to the data width; deltaY is applied as given. The right-edge check runs
	 * first and the left check last, so when both fire the box ends at x 0. Example: x 20 and
	 * deltaX -50 give deltaX -20.
	 */
	public void highlightArea_move(double deltaX, double deltaY) {
		if (dragNavigationHighlight.getX() + deltaX + dragNavigationHighlight.getWidth() > getDataWidth()) {
			deltaX = getDataWidth() - (dragNavigationHighlight.getX()+dragNavigationHighlight.getWidth());
		}
		if (dragNavigationHighlight.getX() + deltaX <= 0) {
			deltaX = -dragNavigationHighlight.getX();
		}
		dragNavigationHighlight.moveBy(deltaX, deltaY);
	}

	public Cursor highlightArea_getCursor() {
		return dragNavigationHighlight.getCursor();
	}

	/**
	 * The start point is the top-left corner; width and height are taken as end minus start.
	 */
	public void highlightArea_setPosition(Point2D start, Point2D end) {
		dragNavigationHighlight.setX(start.getX());
		dragNavigationHighlight.setY(start.getY());
		dragNavigationHighlight.setHeight(end.getY() - start.getY());
		dragNavigationHighlight.setWidth(end.getX() - start.getX());
	}
	
	/**
	 * Width is set before x, and the same order is used for y and height in
	 * highlightArea_adjustYHeight.
	 */
	public void highlightArea_adjustXandWidth(double newX, double newWidth) {
		dragNavigationHighlight.setWidth(newWidth);
		dragNavigationHighlight.setX(newX);
	}
	
	/**
	 * The change is applied to both sides. Example: adjust 10 moves x right by 10 and shrinks the
	 * width by 20; a negative adjust grows the box by twice its size.
	 */
	public void highlightArea_adjustXWidth(double adjust) {
		double x = dragNavigationHighlight.getX() + adjust;
		double w = dragNavigationHighlight.getWidth() - (adjust * 2.0);
		highlightArea_adjustXandWidth(x, w);
	}
	
	public void highlightArea_adjustYHeight(double newY, double newHeight) {
		dragNavigationHighlight.setHeight(newHeight);
		dragNavigationHighlight.setY(newY);
	}
	
	/**
	 * Vertical form of highlightArea_adjustXWidth: adjust 10 lowers the top edge by 10 and cuts
	 * the height by 20.
	 */
	public void highlightArea__adjustYHeight(double adjust) {
		double x = dragNavigationHighlight.getY() + adjust;
		double w = dragNavigationHighlight.getHeight() - (adjust * 2.0);
		highlightArea_adjustYHeight(x, w);
	}
	
	//set the vertical extent of the highlight from ratios of the graph height
	public void highlightArea_adjustYHeightByRatio(double minRatio, double maxRatio) {
		dragNavigationHighlight.setHeight((getMouseEventArea().getHeight()/maxRatio)-(getMouseEventArea().getHeight()/minRatio));
		dragNavigationHighlight.setY(getMouseEventArea().getHeight()-(getMouseEventArea().getHeight()/maxRatio));
	}
	
	/**
	 * Resets the box to cover the overlay's whole current height.
	 */
	public void highlightArea_maximiseYHeight() {
		dragNavigationHighlight.setY(0);
		dragNavigationHighlight.setHeight(getMouseEventArea().getHeight());
	}
	
	/**
	 * The quadrant names the corner being dragged: qI top-right, qII top-left, qIII bottom-left,
	 * qIV bottom-right. That corner follows the delta and the opposite corner stays fixed. Both
	 * corners are clamped to the overlay before setDimensions is called.
	 */
	public void highlightArea_actionQuad(double deltaX, double deltaY, Quadrents quad) {
		double w = 0.0;
		double h = 0.0;
		double x = 0.0;
		double y = 0.0;
		switch (quad) {
			case qI:
				w = dragNavigationHighlight.getWidth()+deltaX;
				h = dragNavigationHighlight.getHeight()-deltaY;
				x = dragNavigationHighlight.getX();
				y = dragNavigationHighlight.getY()+deltaY;
				break;
			case qII:
				w = dragNavigationHighlight.getWidth()-deltaX;
				h = dragNavigationHighlight.getHeight()-deltaY;
				x = dragNavigationHighlight.getX()+deltaX;
				y = dragNavigationHighlight.getY()+deltaY;
				break;			
			case qIII:
				w = dragNavigationHighlight.getWidth()-deltaX;
				h = dragNavigationHighlight.getHeight()+deltaY;
				x = dragNavigationHighlight.getX()+deltaX;
				y = dragNavigationHighlight.getY();
				break;			
			case qIV:
				w = dragNavigationHighlight.getWidth()+deltaX;
				h = dragNavigationHighlight.getHeight()+deltaY;
				x = dragNavigationHighlight.getX();
				y = dragNavigationHighlight.getY();
				break;
			default:
				break;
		}
		dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)), constrainToCanvas(getMouseEventArea(), new Point2D(x+w, y+h)));
	}
	
	/**
	 * A ratio above 1 widens the box and one below 1 narrows it. The left edge goes through the
	 * W_RESIZE path, which skips the move unless the new width stays above 30, and the right edge
	 * is then applied to the width after that step.
	 */
	public void highlightArea_resizeAbout(double xPosRatio, double yPosRatio, double resizeRatio) {
		double w = dragNavigationHighlight.getWidth();
		double adjust = (w * resizeRatio) - w;
		// The width change is split by the anchor ratio; example: w 100, ratio 1.5 and xPosRatio
		// 0.25 give adjust 50, lhs 12.5 and rhs 37.5.
		double lhsAdjust = adjust * xPosRatio;
		// The right edge takes the remainder, so the two edges together move by adjust.
		double rhsAdjust = adjust - lhsAdjust;
		highlightArea_actionCur(-lhsAdjust, 0, Cursor.W_RESIZE);
		highlightArea_actionCur(rhsAdjust, 0, Cursor.E_RESIZE);
	}

	/**
	 * E_RESIZE is tested on its own before the else-chain, so an east drag grows the width with no
	 * minimum. The other cursors go through the chain: W_RESIZE moves the left edge only while the
	 * resulting width stays above 30, N and S move the top or bottom edge, and corner cursors are
	 * passed to highlightArea_actionQuad. Other cursors do nothing.
	 */
	public void highlightArea_actionCur(double deltaX, double deltaY, Cursor cur) {
		double w = 0.0;
		double h = 0.0;
		double x = 0.0;
		double y = 0.0;

		if (cur.equals(Cursor.E_RESIZE)) {
			w = dragNavigationHighlight.getWidth()+deltaX;
			h = dragNavigationHighlight.getHeight();
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY();
			dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)), constrainToCanvas(getMouseEventArea(), new Point2D(x+w, y+h)));
		}		

		if (cur.equals(Cursor.W_RESIZE)) {
			w = dragNavigationHighlight.getWidth()-deltaX;
			h = dragNavigationHighlight.getHeight();

			x = dragNavigationHighlight.getX();
			if (w>30) {
				x = x + deltaX;
				y = dragNavigationHighlight.getY();
				dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)), constrainToCanvas(getMouseEventArea(), new Point2D(x+w, y+h)));
			}
		}  else
		
		if (cur.equals(Cursor.N_RESIZE)) {
			w = dragNavigationHighlight.getWidth();
			h = dragNavigationHighlight.getHeight()-deltaY;
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY() + deltaY;
			dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)), constrainToCanvas(getMouseEventArea(), new Point2D(x+w, y+h)));
		}  else
		
		if (cur.equals(Cursor.S_RESIZE)) {
			w = dragNavigationHighlight.getWidth();
			h = dragNavigationHighlight.getHeight()+deltaY;
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY();
			dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)), constrainToCanvas(getMouseEventArea(), new Point2D(x+w, y+h)));
		}
		
		else
		
			if (
				cur.equals(Cursor.NE_RESIZE) ||
				cur.equals(Cursor.NW_RESIZE) ||
				cur.equals(Cursor.SE_RESIZE) ||
				cur.equals(Cursor.SW_RESIZE)
				) {
					// NE maps to qI, NW to qII, SE to qIV and SW to qIII, matching the corner
					// meaning used in highlightArea_actionQuad.
					if (cur.equals(Cursor.NE_RESIZE)) {
						highlightArea_actionQuad(deltaX, deltaY, Quadrents.qI);
					} else if (cur.equals(Cursor.NW_RESIZE)) {
						highlightArea_actionQuad(deltaX, deltaY, Quadrents.qII);
					} else if (cur.equals(Cursor.SE_RESIZE)) {
						highlightArea_actionQuad(deltaX, deltaY, Quadrents.qIV);
					} else if (cur.equals(Cursor.SW_RESIZE)) {
						highlightArea_actionQuad(deltaX, deltaY, Quadrents.qIII);
					} 
		}
	}
	
	/**
	 * Clamps a point into [translateX, width] by [translateY, height] of the given canvas. The
	 * upper bound is the plain size, not translate plus size. Example: a 300 by 200 canvas with no
	 * translate turns (-5, 400) into (0, 200).
	 */
	private Point2D constrainToCanvas(Canvas c, Point2D p) {
		double px = p.getX();
		double py = p.getY();
		if (px < c.getTranslateX()) {
			px = c.getTranslateX();
		}
		if (px > c.getWidth()) {
			px = c.getWidth();
		}
		if (py < c.getTranslateY()) {
			py = c.getTranslateY();
		}
		if (py > c.getHeight()) {
			py = c.getHeight();
		}
		return new Point2D(px, py);
	}
	
	/**
	 * The same clamped rectangle is applied to whichever highlights exist, and each is made
	 * visible.
	 */
	public void highlightArea_RegionDraw(Point2D p1, Point2D p2, boolean decorate) {
		if (dragGestureHighlight != null) {
			dragGestureHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), p1), constrainToCanvas(getMouseEventArea(), p2));
			dragGestureHighlight.setVisible(true);
		}
		if (dragNavigationHighlight != null) {
			dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), p1), constrainToCanvas(getMouseEventArea(), p2));
			dragNavigationHighlight.setVisible(true);
		}
	}
	
	/**
	 * Hides the highlights without changing their bounds.
	 */
	public void highlightArea__RegionClear() {
		if (dragGestureHighlight != null) {
			dragGestureHighlight.setVisible(false);
		}
		if (dragNavigationHighlight != null) {
			dragNavigationHighlight.setVisible(false);
		}
	}
	
	/**
	 * Returns the smaller of the first axis's last drawn x and the overlay width, or 1.0 when
	 * there are no axes. It is the right limit used by pan and move.
	 */
	private double getDataWidth() {
		double retVal = 1.0;
		// the final drawn x point of the first axis
		if (yAxisList.getyAxisList().size() > 0) {
			retVal = Math.min(yAxisList.getyAxisList().get(0).getFinalXPointDrawn(), getMouseEventArea().getWidth());
		} 
		return retVal;
	}
	
	/**
	 * The record map has one entry per pixel column, holding a record number or -1. Example: map
	 * [0, -1, -1, 8, 12] and x 1.4 read column 1, find -1, then scan columns 2 and 3 and return 8.
	 * With no axes or no map the result is -1.
	 */
	public long xToRecNumber(double x) {
		long retVal = -1;
		if (yAxisList.getyAxisList().size() > 0) {
			double recMap[] = yAxisList.getRecordNumberMap();
			if (recMap == null) {return retVal;}
			// x at or left of 0 maps straight to the first record of the view, without reading the map.
			if (x <= 0) {
				return getMinXRecNo();
			}
			// Columns past the map's end map to the view's last record number.
			if (x >= recMap.length) {
				retVal = getMaxXRecNo();
				return retVal;
			}
			retVal = (long)recMap[(int)x];
			
			// unmapped positions hold -1, so search forward for the next mapped record
			if (retVal == -1) {
				x = x + 1;
				while (retVal == -1 && x < recMap.length) {
					retVal = (long)recMap[(int)x];
					x = x + 1;
				}
				// When the scan runs off the end, the last map entry is used, or the max record
				// number if that entry is also unmapped.
				if (x >= recMap.length) {
					retVal = (long)recMap[recMap.length-1];
					if (retVal < 0) {
						retVal = getMaxXRecNo();
					}
				}
			}
		} 
		return retVal;
	}
	
	/**
	 * Currently the same as xToRecNumber.
	 */
	public long xToRecNumberNormalised(double x) {
		long retval = xToRecNumber(x);
		return retval;
	}

	/**
	 * Linear scan for the first column whose record number is at least r. Example: map [0, 4, 8,
	 * 12] and r 5 give column 2. If no column qualifies the result is the map length plus 1, past
	 * the data area. It is 0 when there are no axes, no map, or the record range is empty.
	 */
	public double xFromRecNumberFloor(long r) {
		double retVal = 0;
		long maxRecNo = getMaxXRecNo();
		long minRecNo = getMinXRecNo();
		if (yAxisList.getyAxisList().size() > 0 && maxRecNo > minRecNo) {
			double recMap[] = yAxisList.getRecordNumberMap();
			if (recMap == null) return retVal;
			for (int i=0; i<recMap.length; i++) {
				if (r <= recMap[i]) {
					return i;
				} 
			}
			retVal = recMap.length + 1;
		}
		return retVal;
	}
	
	/**
	 * Both public converters resolve to the floor lookup.
	 */
	public double xFromRecNumber(long r) {
		return xFromRecNumberFloor(r);
	}

	public double xFromRecNumberAdaptive(long r) {
		return xFromRecNumber(r);
	}	
	
	/**
	 * True when xPos lies between the two x cursors, inclusive, whichever cursor is on the left.
	 */
	public boolean boundedByCursors(double xPos) {
		boolean retVal = false;
		if (
			(
			(	xPos >= xCursorWidget_1.getTranslateX() && 
				xPos <= xCursorWidget_2.getTranslateX()
			)
			) || (
				(
				xPos <= xCursorWidget_1.getTranslateX() && 
				xPos >= xCursorWidget_2.getTranslateX()
				)
				)
			) {
		
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Stays [0, 0] when no navigation highlight exists; otherwise both edges go through
	 * xToRecNumber.
	 */
	public long[] getEnclosedRecordRange() {
		long[] retVal = new long[2];
		if (dragNavigationHighlight != null) {
			retVal[0] = xToRecNumber(dragNavigationHighlight.getLeft());
			retVal[1] = xToRecNumber(dragNavigationHighlight.getRight());
		}
		return retVal;
	}
	
	/**
	 * Returns [-1, -1] when no view is attached, for example after clear().
	 */
	public long[] getFullRecordRange() {
		long[] retVal = new long[2];
		if (mainView != null) {
			retVal[0] = mainView.getFirstRecordNumber();
			retVal[1] = mainView.getLastRecordNumber();
		} else {
			retVal[0] = -1;
			retVal[1] = -1;
		}
		return retVal;
	}
	
	public void lockAxesScaleFromChartPos(double minYChartPos, double maxYChartPos) {
		yAxisList.lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
	}
	
	/**
	 * Ratios multiply irect.getHeight(). Example: ratios [0.75, 0.25] with height 200 give min 150
	 * and max 50.
	 */
	public void lockAxesScaleFromRatios(double[] yScaleRatios) {
		double minYChartPos = irect.getHeight() * yScaleRatios[0];
		double maxYChartPos = irect.getHeight() * yScaleRatios[1];
		lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
	}

	public void releaseAxesScale() {
		yAxisList.releaseAxesScale();
	}

	public void setAxisUseRawValues(boolean rawValues) {
		yAxisList.setUseRawValues(rawValues);
	}
	
	/**
	 * Cancels the timer, detaches the annotation list listener if one was attached, and removes
	 * the annotation nodes under the annotation semaphore.
	 */
	public void shutdown() {
		timer.cancel();
		if (annotationChangeEventListener!=null) {
			fxChart2dOptions.getAnnotations().getObservableAnnotationList().removeListener(annotationChangeEventListener);
		}
		clearEncAnnotations();
	}

	/**
	 * Only the grid flag is set here; drawGrid clears it with getAndSet, so each request repaints
	 * the grid once.
	 */
	private synchronized void setNeedRedraw() {
		redrawNeededGrid.set(true);
	}
	
	private synchronized void clearNeedRedraw() {
	}
	
    /**
     * Channels in the "status" group never get an axis, because addToYaxis checks isIgnore.
     */
    private void createYAxes() {
	    yAxisList.addIgnoreGroup("status");
    }
    
    /**
     * Only added records are handled; each one goes through addToYaxis. Nothing is registered when
     * there is no DeviceChannels reference.
     */
    private void initDeviceChannelsMonitor() {
    	if (getDeviceChannelsRef() != null) {
    		getDeviceChannelsRef().addListener(new ListChangeListener<ChannelInfoRecord>() {
				@Override
				public void onChanged(javafx.collections.ListChangeListener.Change<? extends ChannelInfoRecord> change) {
					while (change.next()) {
						if (change.wasAdded()) {
							List<? extends ChannelInfoRecord> addedList = change.getAddedSubList();
							for (ChannelInfoRecord cir : addedList) {
								addToYaxis(cir);
							}
						}
					}
					
				}});
    	}
    }
    
    /**
     * First pass: a new axis is made only for the incoming record's group, and only if no axis has
     * that group name and the group is not ignored, with "power" placed on the right. Second pass:
     * a series is added when the group's axis exists and does not already hold the record. Third
     * pass: when a series was added and statistics are on, every series is assigned to the stats
     * controller again.
     */
    private void addToYaxis(ChannelInfoRecord cir) {
    	final ChartChannelsDetailView chartChannelsDetailView = fxChart2dOptions.chartChannelsDetailViewProperty.get();
	    final DeviceChannels deviceChannels = getDeviceChannelsRef();
	    final boolean noLabels = !fxChart2dOptions.labels;
	    ArrayList<String> groupNames = deviceChannels.getGroupNames();
	    Collections.sort(groupNames);
	    
	    for (String groupName: groupNames) {
	    	boolean found = false;
	    	for (ChAxis yAxis: yAxisList.getyAxisList()) {
	    		// An ignored group counts as already found, so it never gets an axis.
	    		if (groupName.equals(yAxis.getGroupName()) || yAxisList.isIgnore(groupName)) {
	    			found = true;
	    			break;
	    		}
	    	}
	    	if (!found) {
	    		if (groupName.equals(cir.getGroup())) {
			    	ChAxis yAxisNew = ChYAxisFactory.newChYAxis(cir, pane, noLabels, chartColorMap);
			    	yAxisNew.setGroupName(groupName);
				    String key = "axis";
			    	if (chartColorMap.containsKey(key)) {
			    		yAxisNew.setLineDef(chartColorMap.get(key));
			    	}
			    	// The match is case-insensitive, so "Power" and "POWER" also get a right-hand
			    	// axis.
			    	if (groupName.toLowerCase().equals("power")) {
			    		yAxisNew.setRHS(true);
			    	}
			    	
					yAxisList.addAxis(yAxisNew, noLabels, fullRedrawNeededProperty);
	    		}
	    	}
	    }
	    
	    boolean statsAssigned = false;
	    
	    ChAxis groupAxis = yAxisList.getAxisForGroup(cir.getGroup());
	    
	    if (groupAxis != null && !groupAxis.contains(cir)) {
	    	if (!yAxisList.isIgnore(cir.getGroup())) {
	    		statsAssigned = true;
	    		Chart2dSeries_double ser ;
			    
			    // Colour keys join the lower-case channel name and group. Example: "Voltage" in
			    // "Power" gives "voltagepower"; an unknown key gets a generated colour indexed by
			    // the map's current size.
			    String key = cir.name.toLowerCase()+cir.getGroup().toLowerCase();
			    ChLine lineDef;
			    if (chartColorMap.containsKey(key)) {
			    	lineDef = chartColorMap.get(key);
			    } else {
			    	lineDef = chartColorMap.generateColorFor(key, chartColorMap.keySet().size());
			    }
	    		ser = new Chart2dSeries_double(1024, lineDef);
	    		ser.setCalcStatistics(fxChart2dOptions.calcStatistics);
			    ser.setChanelInfoRecord(cir);
			    
			    groupAxis.addSeries(ser);
	    		// The detail view is given the series colour so the channel list matches the plot.
	    		chartChannelsDetailView.setColors(cir, ser.getLineDef());
			    
			    // The relayout is queued on the JavaFX application thread, since this listener may
			    // run on another thread and the axis bounds touch scene nodes.
			    Platform.runLater(new Runnable(){
					@Override
					public void run() {
				    	hasResizedProperty.set(true);
					    setYAxisScaleDimensions();
					    boundsChange();
						setNeedRedraw();
					}});
	    	}
	    }
	    if (fxChart2dOptions.calcStatistics && fxChart2dOptions.statsController != null) {
	    	if (statsAssigned) {
		    	statsInitialised = true;
		    	// Assignments are cleared and rebuilt from every series on every axis, not only
		    	// the new one.
		    	fxChart2dOptions.statsController.clearAssignments();
			    for (ChAxis yAxis: yAxisList.getyAxisList()) {
			    	for (Chart2dSeries cSer : yAxis.getSeriesList()) {
			    		fxChart2dOptions.statsController.assign(cSer);
			    	}
			    }
	    	}
	    }
    }
    
	public void setYAxes(ChartChannelsDetailView chartChannelsDetailView, boolean noLabels) {
	}
	
	/**
	 * Lays out the axes of enabled channels from the outer edges inwards: left axes from leftX
	 * rightwards, right axes from rightX leftwards. yAxisScaleDimensions ends up as [total left
	 * width, total right width, 11 px per row of the largest series count]. An axis counts as
	 * enabled if any of its series' channels is enabled; disabled axes still count towards the
	 * series total.
	 */
	private void setYAxisScaleDimensions(double leftX, double rightX, double startY, double width, double height) {
		double retVal[] = yAxisScaleDimensions;
		retVal[2] = 0;
		retVal[1] = 0;
		retVal[0] = 0;
		
		int maxSeriesCount = 1;
	    
		for (ChAxis yAxis: yAxisList.getyAxisList()) {
			boolean enabled = false;
			maxSeriesCount = Math.max(maxSeriesCount, yAxis.getSeriesCount());
			if (yAxis.getSeriesList().size() > 0) {
				for (Chart2dSeries cs: yAxis.getSeriesList()) {
					enabled = enabled || cs.getChanelInfoRecord().isEnabled();
				}
			}
			if (enabled) {
				if (yAxis.isRHS()) {
					yAxis.setBoundsRight(rightX, startY, width, height);
					double wd = yAxis.getBoundingBox().getWidth();
					rightX -= wd;
					retVal[1] += wd;
				} else {
					yAxis.setBoundsLeft(leftX, startY, width, height);
					double wd = yAxis.getBoundingBox().getWidth();
					leftX += wd;
					retVal[0] += wd;
				}
			}
		}
		
		// Example: a largest axis with 3 series gives 33; with no axes the count stays 1, giving
		// 11.
		retVal[2] = maxSeriesCount * (10+1);
	}

	/**
	 * lay out all y axes within the current chart rectangle
	 */
	private void setYAxisScaleDimensions() {
		setYAxisScaleDimensions(5, irect.getOuterWidth()-5, irect.getTop(), 40, irect.getHeight());
	}
	
	/**
	 * Axes with nothing to show get no labels; the y cursor widgets are passed so the labels can
	 * take them into account.
	 */
	private void drawYAxes(GraphicsContext gc) {
			for (ChAxis yAxis: yAxisList.getyAxisList()) {
				if (yAxis.hasAnySeriesToShow()) {
					yAxis.drawLabels(gc, yCursors);
				}
			}
	}
	
	/**
	 * The record range of the current view, set from the first buffer in configureChart. Atomics
	 * are used because the range is read from event handlers as well as during drawing.
	 */
	public long getMaxXRecNo() {
		return maxXRecNo.get();
	}
	
	private void setMaxXRecNo(long maxXRecNo) {
		this.maxXRecNo.set(maxXRecNo);
	}
	
	public long getMinXRecNo() {
		return minXRecNo.get();
	}
	
	private void setMinXRecNo(long minXRecNo) {
		this.minXRecNo.set(minXRecNo);
	}
	
	private AtomicLong minXRecNo = new AtomicLong();
	private AtomicLong maxXRecNo = new AtomicLong();
	/**
	 * Unit suffix appended to the x cursor labels in xWidgetDetails.
	 */
	private String minMaxXValueBaseUnits = " us";
	/**
	 * The axis end labels come from timeFormatRecord with the precision from AppProperties; they
	 * are empty strings when no formatted values exist. The labels go below the data area when
	 * xAxisBottom is set, otherwise above it. This method also places the navigation toolbars.
	 */
	private void drawXAxis(GraphicsContext gc, Chart2dInnerRect irect) {
		int timePrecision = AppProperties.getInstance().getxAxisTimePrecision();
		fxChart2dOptions.timeFormatRecord.setFractionDigits(timePrecision);
		if (fxChart2dOptions.timeFormatRecord.getMinRecNo() != 0 || fxChart2dOptions.timeFormatRecord.getMinRecNo() != 0) {
		}
		String[] minMaxStrs = fxChart2dOptions.timeFormatRecord.getFormattedStrings();
		String minXStr = "";
		String maxXStr = "";
		String unitsString = " "+fxChart2dOptions.timeFormatRecord.getUnitsString();
		if (minMaxStrs != null) {
			minXStr = minMaxStrs[0] + unitsString;
			maxXStr = minMaxStrs[1] + unitsString;
		}
		gc.setStroke(axisColor.getNormalColor());
    	gc.setFont(Font.font(fontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR, fontDef.size));
	    gc.setTextBaseline(VPos.CENTER);
	    gc.setFill(backgroundColor.getNormalColor());
	    // The strip under the data area is painted over first so old labels do not show through.
	    gc.fillRect(irect.getLeft(), irect.getBottom()+2, irect.getWidth()+1, irect.getBottom()+20);
		if (fxChart2dOptions.xAxisBottom) {
			gc.setTextAlign(TextAlignment.LEFT);
		    gc.strokeText(minXStr,  irect.getLeft(), irect.getBottom()+20);
		    gc.setTextAlign(TextAlignment.RIGHT);
		    gc.strokeText(maxXStr,  irect.getRight(), irect.getBottom()+20);
		    xWidgetDetails(gc, irect);
		} else {
	    	gc.setFill(backgroundColor.getNormalColor());
	    	gc.fillRect(irect.getLeft(), 0, irect.getWidth(), irect.getTop());
		    gc.setTextAlign(TextAlignment.LEFT);
		    gc.strokeText(minXStr,  irect.getLeft(), irect.getTop()-5);
		    gc.setTextAlign(TextAlignment.RIGHT);
		    gc.strokeText(maxXStr,  irect.getRight(), irect.getTop()-5);
		}
	    
		if (fxChart2dOptions.midXAxisLabel) {
			String midXStr = "";
			if (minMaxStrs != null) {
				midXStr = fxChart2dOptions.timeFormatRecord.getMidpointString() + unitsString;
			}
		    gc.setTextAlign(TextAlignment.CENTER);
		    gc.strokeText(midXStr, irect.getLeft() + irect.getWidth() / 2, irect.getTop()-5);
		}
		
		// The new navigation bar sits just under the data area and matches its width, unless some
		// other code has bound its translateX.
		if (getNewTbNavigation() != null) {
			getNewTbNavigation().setVisible(true);
			if (!getNewTbNavigation().translateXProperty().isBound()) {
				getNewTbNavigation().setTranslateX(irect.getLeft());
				getNewTbNavigation().setPrefWidth(irect.getWidth());
			}
			getNewTbNavigation().setTranslateY(irect.getBottom()+2);
			getNewTbNavigation().toFront();
		}

		// The older toolbar is only shown when the data area is wider than 500 px, centred under
		// it.
		if (irect.getWidth() > 500 && getTbNavigation() != null) {
			getTbNavigation().setVisible(true);
			if (!getTbNavigation().translateXProperty().isBound()) {
				getTbNavigation().setTranslateX(irect.getLeft()+irect.getWidth()/2 - (getTbNavigation().getWidth()/2));
			}
			getTbNavigation().setTranslateY(irect.getBottom()+3);
			getTbNavigation().toFront();
		}
		
	}
	
	private boolean isXWidgetDebug() {
        if (DebugUtil.isEnableDevDebug()) return true;
        return false;   	
	}
	
	/**
	 * Draws a rounded label under each x cursor that is not parked. Times are record number times
	 * timePerCountuS, or raw record numbers in COUNT mode. Example: records 1000 and 1500 at 4 us
	 * per count give 4000 and 6000, and the second label gets the "(Δ2000)" prefix. In dev-debug
	 * mode the mode is forced to COUNT until the next mainDraw sets it again.
	 */
	private void xWidgetDetails(GraphicsContext gc, Chart2dInnerRect irect) {
	    String x1Str = "";
	    String x2Str = "";
	    
	    double widthAdjust = 6.0;
	    // Both cursors are needed, because the label of one shows the difference to the other.
	    if (xCursors.size() < 2) return;
	    XWidget xCur1 = xCursors.get(0);
	    XWidget xCur2 = xCursors.get(1);
	    long timePerCountuS = yAxisList.getTimePerCountuS();
	    boolean xWidgetDebug = isXWidgetDebug();
	    if (xWidgetDebug) {
	    	xAxisMode = XAxisModes.COUNT;
	    }
	    long x1RecordTime;
	    long x2RecordTime;
		if (xAxisMode == XAxisModes.COUNT) {
		    x1RecordTime = xCur1.getCalculatedRecNumber();
		    x2RecordTime = xCur2.getCalculatedRecNumber();
		} else {
		    x1RecordTime = xCur1.getCalculatedRecNumber() * timePerCountuS;
		    x2RecordTime = xCur2.getCalculatedRecNumber() * timePerCountuS;
			
		}
		boolean xWidgetActive = false;
		fxChart2dOptions.xAxisTimeFormat.setMinimumFractionDigits(0);
		
		if (!xCur1.isParked()) {
			if (xWidgetDebug) {
				x1Str = "R: "+x1RecordTime+" X: "+xCur1.getTranslateX();
			} else {
				x1Str = fxChart2dOptions.xAxisTimeFormat.format(x1RecordTime)+minMaxXValueBaseUnits;
			}
			if (xWidgetDebug) {
				yAxisList.getValueList((int)xCur1.getTranslateX(),xCur1.valueStrings);
			}
			xWidgetActive = true;
		}
		if (!xCur2.isParked()) {
			if (xWidgetDebug) {
				x2Str = "R: "+x2RecordTime+" X: "+xCur2.getTranslateX();
			} else {
				x2Str = fxChart2dOptions.xAxisTimeFormat.format(x2RecordTime)+minMaxXValueBaseUnits;
			}
			if (xWidgetDebug) {
				yAxisList.getValueList((int)xCur2.getTranslateX(),xCur2.valueStrings);
			}
			xWidgetActive = true;
		}
		double x1Offset = 10;
		double x2Offset = 10;
		
		if (xWidgetActive) {
		    // Each label is one font size high and centred on the cursor's position, offset by the
		    // data area's left edge.
		    double txtHeight = gc.getFont().getSize();
		    gc.setStroke(Color.WHITESMOKE);
		    gc.setFill(Color.DARKGRAY.darker().darker());
		    // the later cursor shows the delta and its label is drawn lower
		    if (x1RecordTime > x2RecordTime) {
		    	x1Str = "(\u0394"+fxChart2dOptions.xAxisTimeFormat.format((x1RecordTime - x2RecordTime))+") "+x1Str;
		    	x2Offset = x2Offset + 10;
		    } else {
		    	x2Str = "(\u0394"+fxChart2dOptions.xAxisTimeFormat.format((x2RecordTime - x1RecordTime))+") "+x2Str;
		    	x1Offset = x1Offset + 10;
		    }

		    if (!x1Str.isEmpty()) {
		    	double txtWidth = QFontMetrics.computeStringWidth(gc.getFont(), x1Str)+widthAdjust;
			    double wXPos = xCur1.getPosition();
			    gc.fillRoundRect(irect.getLeft() + wXPos - txtWidth/2, irect.getBottom()+x1Offset-txtHeight/2, txtWidth, txtHeight, txtHeight, txtHeight);
			    gc.setTextAlign(TextAlignment.CENTER);
			    gc.strokeText(x1Str, irect.getLeft() + wXPos, irect.getBottom()+x1Offset);
		    
				// Debug mode also lists the axis values at the cursor column in a box from the top
				// of the data area.
				if (xWidgetDebug) {
					gc.setTextAlign(TextAlignment.LEFT);
					gc.fillRoundRect(irect.getLeft() + wXPos + widthAdjust/3, irect.getTop()+5, txtWidth, txtHeight*(xCur1.valueStrings.size()+1), txtHeight, txtHeight);
					double yOffset = txtHeight;
					for (String str: xCur1.valueStrings) {
						gc.strokeText(str, irect.getLeft() + wXPos + (widthAdjust/3)*2, irect.getTop()+5+yOffset);
						yOffset += txtHeight;
					}
				}
		    }
		    
		    if (!x2Str.isEmpty()) {
			    double txtWidth = QFontMetrics.computeStringWidth(gc.getFont(), x2Str)+widthAdjust;
			    double wXPos = xCur2.getPosition();
			    gc.fillRoundRect(irect.getLeft() + wXPos - txtWidth/2, irect.getBottom()+x2Offset-txtHeight/2, txtWidth, txtHeight, txtHeight, txtHeight);

			    gc.setTextAlign(TextAlignment.CENTER);
			    gc.strokeText(x2Str, irect.getLeft() + wXPos, irect.getBottom()+x2Offset);
				if (xWidgetDebug) {
					gc.setTextAlign(TextAlignment.LEFT);
					gc.fillRoundRect(irect.getLeft() + wXPos + widthAdjust/3, irect.getTop()+5, txtWidth, txtHeight*(xCur2.valueStrings.size()+1), txtHeight, txtHeight);
					double yOffset = txtHeight;
					for (String str: xCur2.valueStrings) {
						gc.strokeText(str, irect.getLeft() + wXPos + (widthAdjust/3)*2, irect.getTop()+5+yOffset);
						yOffset += txtHeight;
					}
				}
		    }
		}
	}
	
	/**
	 * The short-circuit OR means that once one axis reports the pointer, the axes after it are not
	 * asked.
	 */
	private boolean mouseOverYAxes(double x, double y) {
	    boolean retVal = false;
	    for (ChAxis yAxis: yAxisList.getyAxisList()) {
	    	retVal = retVal || yAxis.handleMouseOverYAxes(x, y);
	    }
	    return retVal;
	}

	private void drawData(GraphicsContext gc, double xOffset, double yOffset) {
		for (ChAxis yAxis: yAxisList.getyAxisList()) {
			if (yAxis.hasAnySeriesToShow()) {
				yAxis.drawData(gc, xOffset, yOffset);
			}
		}
	}
	
    /**
     * Both y cursors start at x -10, with their centre on the data area's top edge; each gets drag
     * handlers and is added to the pane.
     */
    private void createYCursors() {
    	yCursorWidget_1 = new YWidget(irect, -10, irect.getTop()-YWidget.getHalfHeight());
    	yCursorWidget_1.setColor(chartColorMap.get("axis").getNormalColorProperty());
    	yCursors.add(yCursorWidget_1);
    	yCursorWidget_2 = new YWidget(irect, -10, irect.getTop()-YWidget.getHalfHeight());
    	yCursorWidget_2.setColor(chartColorMap.get("axis").getNormalColorProperty());
    	yCursors.add(yCursorWidget_2);

    	for (YWidget yw: yCursors) {
    		setYCursorEvents(yw);
    		pane.getChildren().add(yw);
    	}
    }

    /**
     * A secondary-button press does not start a drag. Dragging marks the grid for redraw, and any
     * translateY change forces a full redraw.
     */
    private void setYCursorEvents(YWidget yCursor) {
    	yCursor.setOnMousePressed(new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent t) {
		    	if (!t.isSecondaryButtonDown()) {
		    		yCursor.beginDrag(t);
		    	}
		    }
		});
		yCursor.setOnMouseDragged(new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent t) {
				yCursor.doDrag(t, irect);
		    	setNeedRedraw();
		    }
		});
		
		yCursor.translateYProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				fullRedrawNeeded();
			}
		});
		
    }
	
    private void createXCursors() {
	    xCursorWidget_1 = new XWidget(irect, -5, 4);
	    xCursorWidget_1.setColor(chartColorMap.get("axis").getNormalColorProperty());
	    xCursors.add(xCursorWidget_1);
	    
	    xCursorWidget_2 = new XWidget(irect, -5, -1);
	    xCursorWidget_2.setColor(chartColorMap.get("axis").getNormalColorProperty());
	    xCursors.add(xCursorWidget_2);
	
	    xCursorWidgetMenu();  
	
	    for (XWidget xw: xCursors) {
	    	setXCursorEvents(xw);
	    	pane.getChildren().add(xw);
	    }
	  }
  
  /**
   * Aligns the highlight with a record range from another view. Nothing happens while the
   * highlight is being dragged or when it does not exist. Records are snapped to the source zoom
   * and turned into pixels as (record - min) / zoom. Example: zoom 4, min 1000, records 1010 and
   * 1100 give x 2 and width 23.
   */
  public void highlightArea_bracketZone(double srcZoom, long srcStartRecNo, long srcEndRecNo) {
	if (dragNavigationHighlight == null || dragNavigationHighlight.isDragging() || irect == null) {
		return;
	}
	srcStartRecNo = normaliseRecNumber(srcStartRecNo, srcZoom);
	srcEndRecNo =  normaliseRecNumber(srcEndRecNo, srcZoom);

	double recPP = srcZoom;
	double startPos = (srcStartRecNo - getMinXRecNo()) / recPP;
	double endPos = (srcEndRecNo - getMinXRecNo()) / recPP;
	highlightArea_adjustXandWidth(startPos, endPos - startPos);
  }
  
  public void setXCursorIsDragging(boolean dragging) {
	  xCursorWidget_1.setDragging(dragging);
	  xCursorWidget_2.setDragging(dragging);
  }
  
  public void setXCursorOnDragPositionChange(ChangeListener<? super Number> onDragPositionChange) {
  	xCursorWidget_1.draggedLinkedPositionProperty.addListener(onDragPositionChange);
  	xCursorWidget_2.draggedLinkedPositionProperty.addListener(onDragPositionChange);
  }
  
  /**
   * A drag moves the cursor by scene x and stores the record number under its new position, so
   * later redraws in promoteAxisOverlays can place it by record rather than by pixel. Release
   * clears the dragging state, and any translateX change forces a full redraw.
   */
  private void setXCursorEvents(XWidget xCursor) {
	    xCursor.setOnMousePressed(new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent t) {
		    	if (!t.isSecondaryButtonDown()) {
		    		xCursor.beginDrag(t);
		    	}
		    }
		});
	    xCursor.setOnMouseDragged(new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent t) {
		    	double xPos = t.getSceneX();
		    	xCursor.setDragging(true);
		    	xCursor.doDrag(xPos, irect);
				long calculatedRecNumber = xToRecNumber(xCursor.getPosition());
				xCursor.setCalculatedRecNumber(calculatedRecNumber);
				setNeedRedraw();
		    }
		});
	    
	    xCursor.setOnMouseReleased(new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent t) {
		    	xCursor.setDragging(false);
		    }
		});
	    
    	xCursor.translateXProperty().addListener(new ChangeListener<Number>() {
    		@Override
    		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    			fullRedrawNeeded();
    		}
    	});
  }

  private void xCursorWidgetMenu() {
  }
  
  /**
   * The cursors are linked both ways with opposite offsets, so each knows where the other should
   * sit.
   */
  public void setXWidgetLink(double offset) {
	    xCursorWidget_1.setLinkedWidget(xCursorWidget_2);
	    xCursorWidget_1.setLinkedOffset(offset);
	    xCursorWidget_2.setLinkedWidget(xCursorWidget_1);
	    xCursorWidget_2.setLinkedOffset(-offset);
  }
  
  public void clearXWidgetLink() {
	    xCursorWidget_1.setLinkedWidget(null);
	    xCursorWidget_2.setLinkedWidget(null);
	  }

  /**
   * Lays out the axes again for the current irect, then lets every cursor widget adjust to the new
   * bounds.
   */
  private void boundsChange() {
	  setYAxisScaleDimensions(5, irect.getOuterWidth()-5, irect.getTop(), 40, irect.getHeight());
	  for (XWidget xw: xCursors) {
		  xw.boundsChange(irect);
    }
	  for (YWidget yw: yCursors) {
		  yw.boundsChange(irect);
	  }
  }

    /**
     * Inner data rectangle shared by layout, drawing and the cursors; built in the constructor and
     * recalculated on every full redraw.
     */
    private Chart2dInnerRect irect = null;

	/**
	 * Source of buffers and ready/empty status. It is null before a view is attached and after
	 * clear(), and draw handles that case.
	 */
	public StreamSourceView mainView = null;

    private NiceScale yNScale = new NiceScale();

    /**
     * The y-axis labels and x-axis labels are drawn on every call. The background, border, key bar
     * and grid are only repainted when redrawNeededGrid was set, and the flag is cleared in the
     * same step.
     */
    private void drawGrid(GraphicsContext gcBackground, Chart2dInnerRect irect) {
 	    yNScale.getNiceMax();
		drawYAxes(gcBackground);
		drawXAxis(gcBackground, irect);
	    if (!redrawNeededGrid.getAndSet(false)) {
	    	return;
	    }
	    gcBackground.setFill(backgroundColor.getNormalColor());
	    gcBackground.fillRect(irect.getLeft(), irect.getTop(), irect.getWidth(), irect.getHeight());
	    gcBackground.setStroke(gridColor.getNormalColor());
	    gcBackground.setLineWidth(1.0);
	    gcBackground.strokeRect(irect.getLeft(), irect.getTop(), irect.getWidth(), irect.getHeight());
		if (fxChart2dOptions.labels) {
				gcBackground.setFill(backgroundColor.getNormalColor());
			gcBackground.fillRect(irect.getLeft(), 0, irect.getWidth(), irect.getTop());
			// centre the key bar above the data area
			double xPos = (irect.getWidth()-irect.getLeftPadding()-irect.getRightPadding()) / 2.0;
			xPos = xPos - (keyHBar.getWidth() / 2.0);
			if (xPos < irect.getLeftPadding()) {
				xPos = irect.getLeftPadding();
			}
			keyHBar.setTranslateX(irect.getLeft() + xPos);
			keyHBar.setTranslateY(3);
			keyHBar.setMaxWidth(irect.getWidth()-irect.getLeftPadding()-irect.getRightPadding());
			keyHBar.toFront();
		}
	    if (fxChart2dOptions.fullXAxisLabels) {
	    	// Full labels divide the data area into a 10 by 10 grid, drawing the nine inner lines
	    	// each way.
	    	final double gridDevisionHeight = irect.getHeight() / 10.0;
	    	gcBackground.setStroke(gridColor.getNormalColor());
	    	for (int i = 1; i<10; i++) {
	    		double yValue = irect.getTop()+i*gridDevisionHeight;
	    		gcBackground.strokeLine(irect.getLeft(), yValue, irect.getRight(), yValue);
	    		yNScale.getTickSpacing();
	    	}
	    	final double gridDevisionWidth = irect.getWidth() / 10.0;
	    	for (int i= 1; i<10; i++) {
	    		gcBackground.strokeLine(irect.getLeft()+i*gridDevisionWidth, irect.getTop(), irect.getLeft()+i*gridDevisionWidth, irect.getBottom());
	    	}
	    }
	    
	    if (fxChart2dOptions.midXAxisLabel) {
	    	final double midPoint = irect.getLeft() + (irect.getWidth() / 2.0);
			gcBackground.strokeLine(midPoint, irect.getTop(), midPoint, irect.getBottom());
	    }
    }
    
    /**
     * Both sizes are 0 before irect exists.
     */
    public double getDataAreaWidth() {
    	if (irect == null) return 0.0;
    	return irect.getInnerWidth();
    }

    public double getDataAreaHeight() {
    	if (irect == null) return 0.0;
    	return irect.getInnerHeight();
    }
    
	/**
	 * The retiring canvas leaves the pane before the other one is drawn and added back. The new
	 * canvas sits 1 px inside irect, clear of the border stroke, and the overlay gets the same
	 * place and size and is brought to the front so it stays above the newly added canvas.
	 */
	private void drawDataCanvas(Chart2dInnerRect irect) {
		// swap to the other data canvas and draw into it
		Canvas retireCanvas =  dataArea.get(dataAreaIdx).canvas;
		
		pane.getChildren().remove(retireCanvas);
		// The AND with 1 flips the index between 0 and 1.
		dataAreaIdx = (dataAreaIdx + 1) & 1;
		Canvas drawCanvas = dataArea.get(dataAreaIdx).canvas;
		drawCanvas.relocate(irect.getLeft()+1, irect.getTop()+1);
		drawCanvas.setWidth(irect.getInnerWidth());
		drawCanvas.setHeight(irect.getInnerHeight());
		GraphicsContext gcDataArea = drawCanvas.getGraphicsContext2D();
		clearDataArea(drawCanvas, gcDataArea);
		drawData(gcDataArea, 0, 0);
		pane.getChildren().add(drawCanvas);
		getMouseEventArea().relocate(irect.getLeft()+1, irect.getTop()+1);
		getMouseEventArea().setWidth(drawCanvas.getWidth());
		getMouseEventArea().setHeight(drawCanvas.getHeight());
		getMouseEventArea().toFront();
	    firstDataDrawn = true;
	}
	
	private void promoteDataCanvas() {
		Canvas promoteCanvas = dataArea.get(dataAreaIdx).canvas;
	}
	
	/**
	 * The transform is reset so the clear covers the whole canvas. The fill uses the data-area
	 * colour's own alpha, then alpha is put back to 1 for the series drawing.
	 */
	private void clearDataArea(Canvas dataArea, GraphicsContext gcDataArea) {
		gcDataArea.setTransform(1, 0, 0, 1, 0, 0);
		gcDataArea.clearRect(0, 0, dataArea.getWidth(), dataArea.getHeight());
		gcDataArea.setGlobalAlpha(dataAreaColor.getAlpha());
		gcDataArea.setFill(dataAreaColor.getNormalColor());
		gcDataArea.fillRect(0, 0, dataArea.getWidth(), dataArea.getHeight());
		gcDataArea.setGlobalAlpha(1);
	}
	
    /**
     * Shown at construction; promoteIndicators sizes, centres or hides it.
     */
    public final ChartProgressIndicator progressIndicator = new ChartProgressIndicator();
    /**
     * Average draw time in microseconds as text, published by mainDraw.
     */
    public StringProperty avgChartDrawTime = new SimpleStringProperty();
    
    private XAxisModes xAxisMode;
    private ChartColorMap chartColorMap;
    private ChLine backgroundColor;
    private final ChLine gridColor;
    private ChLine dataAreaColor;
    private ChLine axisColor;
    private HBox keyHBar;
    private FXChart2dOptions fxChart2dOptions;
    private GroupedSourceDataBufferLists prevBufferList = null;
    /**
     * Starts true so the first drawGrid paints the background and grid.
     */
    public AtomicBoolean redrawNeededGrid = new AtomicBoolean(true);
    /**
     * Zoom level set by configureChart; annotation nodes bind to it, and highlightArea_bracketZone
     * uses a zoom as records per pixel.
     */
    private DoubleProperty chartZoomLevelProperty = new SimpleDoubleProperty(1.0);
    private boolean allowStretchTofill;
    
    static final int axesPadding = 10;
    
    /**
     * Starts true so the first draw is a full redraw; draw clears it after painting.
     */
    public BooleanProperty hasResizedProperty = new SimpleBooleanProperty(true);
    private int dataAreaIdx = 0;
	private double yWidgetAreaLeft = 0;
	/**
	 * Width of the strip left of the data area, where the y cursors sit; it is repainted on each
	 * full redraw.
	 */
	private final double yWidgetAreaWidth = 10;
	private double spaceRHSAreaLeft = 0;
	private final double spaceRHSAreaWidth = 10;
	/**
	 * Set by fullRedrawNeeded and cleared at the start of the full-redraw block in draw. It is
	 * also the boundsChanged argument to processBufferList.
	 */
	private boolean redrawFullRedrawNeeded = true;

    /**
     * Copy of yAxisScaleDimensions with 10 px padding added before it is given to irect.
     */
    private double[] localYAxisScaleDimensions = new double[3];
    /**
     * Null until annotations are loaded; createAnnotationAtRecord and createCommentAtRecord use
     * null as the sign to initialise them.
     */
    private CopyOnWriteArrayList<EcnAnnotation> encAnnotations = null;
	/**
	 * One fair permit guards the annotation node list against concurrent creation, clearing and
	 * positioning.
	 */
	private Semaphore annotationSemaphore = new Semaphore(1, true);
	private AnnotationChangeEventListener annotationChangeEventListener;
	private volatile boolean annotationsEnabled = true;

	final boolean remSetYAxes = true;
	private double[] yAxisScaleDimensions = new double[3];
	private final double yAxesLHSLeft = 5.0;
	private final boolean isXWidgetDebug = true;
	private YWidget yCursorWidget_1;
	private YWidget yCursorWidget_2;
	private List<YWidget> yCursors = new ArrayList<YWidget>();
	private XWidget xCursorWidget_1;
	private XWidget xCursorWidget_2;
	public List<XWidget> xCursors = new ArrayList<XWidget>();

	/**
	 * Sets the grid flag, the full-layout flag and every axis's label flag, so the next draw
	 * repaints everything.
	 */
	private void fullRedrawNeeded() {
		redrawNeededGrid.set(true);
		redrawFullRedrawNeeded = true;
		for (ChAxis yAxis: yAxisList.getyAxisList()) {
			yAxis.redrawLabelsNeeded.set(true);
		}
	}
	
	/**
	 * True if any axis asked for its labels to be redrawn.
	 */
	private boolean axisRedrawRequested() {
	    boolean retVal = false;
	    for (ChAxis yAxis: yAxisList.getyAxisList()) {
	    	retVal = retVal || yAxis.redrawLabelsNeeded.get();
	    }
	    return retVal;
	}
	private ToolBar tbNavigation = null;
	private boolean statsInitialised = false;

    /**
     * Counter whose increments trigger fullRedrawNeeded; it is shared with the axes added in
     * addToYaxis.
     */
    private IntegerProperty fullRedrawNeededProperty = new SimpleIntegerProperty();
    
    public ToolBar getTbNavigation() {
		return tbNavigation;
	}

	/**
	 * Any previous toolbar is removed from the pane before the new one is added, so there is at
	 * most one of them.
	 */
	public void setTbNavigation(ToolBar tbNavigation) {
		if (this.tbNavigation != null) {
			pane.getChildren().remove(this.tbNavigation);
		}
		this.tbNavigation = tbNavigation;
		if (this.tbNavigation != null) {
			if (!pane.getChildren().contains(this.tbNavigation)) {
				pane.getChildren().add(this.tbNavigation);
			}
		}
	}

	private HBox newTbNavigation;
	
    public HBox getNewTbNavigation() {
		return newTbNavigation;
	}

	/**
	 * Same replace-in-pane rule as setTbNavigation.
	 */
	public void setNewTbNavigation(HBox newToolBarHBox) {
		if (newTbNavigation != null) {
			pane.getChildren().remove(newTbNavigation);
		}
		this.newTbNavigation = newToolBarHBox;
		if (newTbNavigation != null) {
			if (!pane.getChildren().contains(newTbNavigation)) {
				pane.getChildren().add(newTbNavigation);
			}
		}
	}
	
	public Pane getContent() {
		return pane;
	}

	public LanmeLia getMouseEventArea() {
		return mouseEventArea;
	}

	public void setMouseEventArea(LanmeLia mouseEventArea) {
		this.mouseEventArea = mouseEventArea;
	}

	
	public void setUserInteractionEnabled(boolean enabled) {
		getMouseEventArea().setUserInteractionEnabled(enabled);
	}
	
	public void enableAnnotations(boolean enabled) {
    	annotationsEnabled = enabled;
	}

	/**
	 * Only added annotations produce overlay nodes; each added item goes through linkAnnotation.
	 */
	class AnnotationChangeEventListener implements ListChangeListener<Annotation> {
		@Override
		public void onChanged(
				javafx.collections.ListChangeListener.Change<? extends Annotation> c) {
			while (c.next()) {
				boolean removed = c.wasRemoved();
				if (c.wasAdded()) {
					for (Annotation ano: c.getAddedSubList()) {
						linkAnnotation(ano);
					}
				}
			}
		}
	}
	
    private void clearYAxes() {
    	yAxisList.clearList();
    	statsInitialised = false;
    }

	/**
	 * Detaches the view, drops the annotation nodes, clears the overlay and removes all axes,
	 * which also resets the statistics state.
	 */
	public void clear() {
		mainView = null;
		clearEncAnnotations();
		mouseEventArea.clear();
		clearYAxes();
	}

	/**
	 * Example: data height 200, zoomRelative 0.5 and relativePos 0.25 give a 100 px window, max
	 * position 25 and min position 75, passed to the axis list.
	 */
	public void scrollZoomInY(double relativePos, double zoomRelative) {
		double height = getDataAreaHeight();
		double dashHeight = height * zoomRelative;
		double change = height - dashHeight;
		double maxYChartPos = change * relativePos;
		double minYChartPos = dashHeight - maxYChartPos;
	    yAxisList.scrollZoomInYByYPosition(minYChartPos, maxYChartPos);
	}
    
	public void setForceMinZero(boolean force) {
		yAxisList.setForceMinZero(force);
		
	}

	private CopyOnWriteArrayList<EcnAnnotation> getEncAnnotations() {
		return encAnnotations;
	}

	private void setEncAnnotations(CopyOnWriteArrayList<EcnAnnotation> encAnnotations) {
		this.encAnnotations = encAnnotations;
	}

	public double getPopupX() {
		return popupX;
	}

	public void setPopupX(double popupX) {
		this.popupX = popupX;
	}

	public long getPopupRecNo() {
		return popupRecNo;
	}

	public void setPopupRecNo(long popupRecNo) {
		this.popupRecNo = popupRecNo;
	}
	
	/**
	 * Create annotation at this position
	 * @param recNo
	 */
	public void createAnnotationAtRecord(long recNo) {
		// The record number is clamped into the view's range and the annotation is added to the
		// shared Annotations. The overlay node itself comes from the list listener. If the permit
		// wait is interrupted, nothing is added and the stack trace is printed.
		try {
			annotationSemaphore.acquire();
			try {
				List<String> text = new ArrayList<String>();
				
				if (getEncAnnotations() == null) {
					initAnnotationHandling();
				}
				recNo = sanitiseRecNo(recNo);
				Annotation ano = new Annotation(AnnotationTypes.ANNOTATION, recNo, -1L, text);
				fxChart2dOptions.getAnnotations().add(ano);
			} finally {
				annotationSemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as createAnnotationAtRecord, but the annotation is of the COMMENT type.
	 */
	public void createCommentAtRecord(long recNo) {
		try {
			annotationSemaphore.acquire();
			try {
				List<String> text = new ArrayList<String>();
				
				if (getEncAnnotations() == null) {
					initAnnotationHandling();
				}
				recNo = sanitiseRecNo(recNo);
				Annotation ano = new Annotation(AnnotationTypes.COMMENT, recNo, -1L, text);
				fxChart2dOptions.getAnnotations().add(ano);
			} finally {
				annotationSemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls clear on the overlay, starts an empty node list and points the shared
	 * EcnAnnotation.annotations_2 field at this chart's annotations.
	 */
	private void initAnnotationHandling() {
		getMouseEventArea().clear();
		setEncAnnotations(new CopyOnWriteArrayList<EcnAnnotation>());
		// annotations_2 is a static field, so every EcnAnnotation sees the same collection.
		EcnAnnotation.annotations_2 = fxChart2dOptions.getAnnotations();
	}

	/**
	 * Clamps into [min, max] record. Example: range 100 to 500 turns 50 into 100 and 900 into 500.
	 */
	private long sanitiseRecNo(long recNo) {
		if (recNo < getMinXRecNo()) {
			recNo = getMinXRecNo();
		}
		if (recNo > getMaxXRecNo()) {
			recNo = getMaxXRecNo();
		}
		return recNo;
	}

	/**
	 * Annotation nodes are collected first and removed afterwards, so the overlay's node list is
	 * not changed while it is being iterated.
	 */
	private void clearEncAnnotations() {
		try {
			annotationSemaphore.acquire();
			try {
			  	List<LanmeLiaNode> nodeList = new ArrayList<LanmeLiaNode>(); 
			  	for(LanmeLiaNode ecn: getMouseEventArea().getNodeList()) {
			  		if (ecn instanceof EcnAnnotation) {
			  			nodeList.add(ecn);
			  		}
			  	}
			  	for (LanmeLiaNode ecn: nodeList) {
			  		getMouseEventArea().removeNode(ecn);
			  	}
				if (getEncAnnotations() != null) {
					getEncAnnotations().clear();
					setEncAnnotations(null);
				}
			} finally {
				annotationSemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Detaches the change listener from the list held in annotations_2 and drops the local node
	 * list.
	 */
	public void clearAnnotations(Annotations annotations) {
		if (getEncAnnotations() != null) {
			EcnAnnotation.annotations_2.getAnnotationList().removeListener(annotationChangeEventListener);
			getEncAnnotations().clear();
			setEncAnnotations(null);
		}
	}

	/**
	 * Builds overlay nodes for the annotations that already exist, then listens for additions.
	 * Nothing happens when the options hold no annotations.
	 */
	private void setAnnotationChangeEvent() {
		if (fxChart2dOptions.getAnnotations() == null) {
			return;
		}
		setEncAnnotations(new CopyOnWriteArrayList<EcnAnnotation>());
		EcnAnnotation.annotations_2 = fxChart2dOptions.getAnnotations();
		for (Annotation ano: fxChart2dOptions.getAnnotations().getAnnotationList()) {
			EcnAnnotation enca = createEncAnnotation(ano);
			encAnnotations.add(enca);
			getMouseEventArea().addNode(enca);
		}
		fxChart2dOptions.getAnnotations().getObservableAnnotationList().addListener(annotationChangeEventListener = new AnnotationChangeEventListener());
	}

	private void linkAnnotation(Annotation ano) {
		EcnAnnotation enca = createEncAnnotation(ano);
		getEncAnnotations().add(enca);
		getMouseEventArea().addNode(enca);
	}
	
	/**
	 * Colour slot 0 is for annotations and slot 1 for comments. Text, line and text offset follow
	 * the labels option, and the node's zoom is bound to the chart zoom.
	 */
	private EcnAnnotation createEncAnnotation(Annotation ano) {
		EcnAnnotation enca = new EcnAnnotation(getMouseEventArea());
		enca.associateAnnotation(ano);
		enca.setColor(0, chartColorMap.get("annotations").getNormalColorProperty());
		enca.setColor(1, chartColorMap.get("comments").getNormalColorProperty());
		enca.setAlpha(1);
		enca.setShowText(fxChart2dOptions.labels);
		enca.setShowLine(fxChart2dOptions.labels);
		enca.setShowIcon(true);
		enca.setIcon(fxChart2dOptions.annotationIcon);
		enca.setUseTextOffset(fxChart2dOptions.labels);
		enca.sourceZoomProperty.bind(chartZoomLevelProperty);
		return enca;
	}
	
	private double getChartZoomLevel() {
		return chartZoomLevelProperty.get();
	}

	private double getZoomLevel() {
		return getChartZoomLevel();
	}
	
	private void setChartZoomLevel(double zoomLevel) {
		chartZoomLevelProperty.set(zoomLevel);
	}
	
    /**
     * Fixed-size ring of samples with a running total. Before the ring wraps, the mean is over the
     * samples so far. Example: with room for 4, adding 10 and 20 returns 15; after wrapping, each
     * new value replaces the oldest one.
     */
    class Average
	{
	  long[] data;
	  int idx = 0;
	  long total = 0;
	  boolean wrapped = false;

	  public Average(int n) { data = new long[n]; }

	  public long addAndCalc(long x)
	  {
	    // The slot's old value is subtracted first; before the wrap that value is still 0.
	    total += x - data[idx];
	    data[idx] = x;
	    idx++;
	    if (idx >= data.length) { wrapped = true; idx = 0; }
	    if (wrapped) { return total/data.length; } else { return total/idx; }

	  }
	}
    
    /**
     * Holds one of the two alternating data canvases.
     */
    class DataCanvas {
    	public DataCanvas(Canvas canvas) {
    		this.canvas = canvas;
    	}
    	public Canvas canvas;
    }

	/**
	 * Runs the serial mapping, marks data as read and logs the elapsed nanoseconds through
	 * DebugUtil.
	 */
	public void createMappedData() {
		final long start = System.nanoTime();
		serialCreateMappedData();
	    firstDataRead = true;
	    DebugUtil.devDebugMsgln("createMappedData (ns) "+(System.nanoTime() - start));
	}
	
	/**
	 * Skips null groups in the view's buffer list.
	 */
	public void serialCreateMappedData() {
	    for (int i = 0; i < mainView.getDataBufferList().size(); i ++) {
	    	if (mainView.getDataBufferList().get(i) != null) {
	    		_serialCreateMappedData(mainView.getDataBufferList().get(i).bufferList);
	    	}
	    }
	}
	
	/**
	 * A buffer and a series match when both channel name and units are equal. The buffer's
	 * DataToChart is created from the axis's one the first time and re-initialised from it
	 * afterwards, then maps the valid part of the data with the channel's digital flag.
	 */
	public void _serialCreateMappedData(List<SourceDataBuffer_double> bufferList) {
		for (SourceDataBuffer sdb: bufferList) {
				if (sdb == null) {
					continue;
				}
			    for (ChAxis yAxis: yAxisList.getyAxisList()) {
			    	for (Chart2dSeries ser: yAxis.getSeriesList()) {
				    	Chart2dSeries_double series = (Chart2dSeries_double)ser;
						if (sdb.getChanelDefinition() != null) {
					    	String sName = series.getChanelInfoRecord().name;
					    	String dName = sdb.getChanelDefinition().name;
					    	String sUnits = series.getChanelInfoRecord().getUnits();
					    	String dUnits = sdb.getChanelDefinition().getUnits();
					    	if (sName.equals(dName) && sUnits.equals(dUnits)) {
					    		if (yAxis.getDataToChart() != null) {
					    			if (sdb.dataToChart == null) {
					    				DataToChart dtc = new DataToChart(yAxis.getDataToChart());
					    				sdb.dataToChart = dtc;
					    			} else {
					    				sdb.dataToChart.initialise(yAxis.getDataToChart());
					    			}
					    		    sdb.dataToChart.createMappedData(((SourceDataBuffer_double)sdb).getData(), ((SourceDataBuffer_double)sdb).getValidDataElementLen(), sdb.getChanelDefinition().getScalableUnits().isTypeDigital);
					    		}
					    	}
					    	}
			    	}
			    }
		}
	}
	
	/**
	 * Same matching and mapping as the serial form, but the series of each axis are visited
	 * through a parallel stream.
	 */
	public void parallelCreateMappedData() {
	    for (int i = 0; i < mainView.getDataBufferList().size(); i ++) {
	    	_parallelCreateMappedData(mainView.getDataBufferList().get(i).bufferList);
	    }
	}
	
	public void _parallelCreateMappedData(List<SourceDataBuffer_double> bufferList) {
		for (SourceDataBuffer sdb: bufferList) {
				if (sdb == null) continue;
			    for (ChAxis yAxis: yAxisList.getyAxisList()) {
			    	yAxis.getSeriesList().parallelStream().forEach(ser -> {
				    	Chart2dSeries_double series = (Chart2dSeries_double)ser;
					    if (sdb.getChanelDefinition() != null) {
					    	String sName = series.getChanelInfoRecord().name;
					    	String dName = sdb.getChanelDefinition().name;
					    	String sUnits = series.getChanelInfoRecord().getUnits();
					    	String dUnits = sdb.getChanelDefinition().getUnits();
					    	if (sName.equals(dName) && sUnits.equals(dUnits)) {
					    		if (yAxis.getDataToChart() != null) {
					    			if (sdb.dataToChart == null) {
					    				sdb.dataToChart = new DataToChart(yAxis.getDataToChart());
					    			} else {
					    				sdb.dataToChart.initialise(yAxis.getDataToChart());
					    			}
					    		    sdb.dataToChart.createMappedData(((SourceDataBuffer_double)sdb).getData(), ((SourceDataBuffer_double)sdb).getValidDataElementLen(), sdb.getChanelDefinition().getScalableUnits().isTypeDigital);
					    		}
					    	}
					    }
			    	});
			    }
		}
	}
	
	/**
	 * A ready view hands over its fresh buffer list and is marked emptying. Otherwise the previous
	 * list is reused, so redraws still have data. The first group configures the chart. An
	 * emptying status becomes empty after the pass, and also when an exception is thrown, which is
	 * then rethrown. The result is false if the view was removed meanwhile.
	 */
	public boolean processBufferList(boolean boundsChanged) {
		boolean allDataReady = false;
			try {
			GroupedSourceDataBufferLists bufferList = null;
			if (mainView.status.isReady()) {
				mainView.status.setEmptying();
				bufferList = mainView.getDataBufferList();
			} else {
				bufferList = prevBufferList;
			}
			if (bufferList != null) {
					for (int i = 0; i < bufferList.size(); i++) {
						if (i == 0) {
							configureChart(bufferList.get(i).bufferList);
						}
						
						_processBufferList(boundsChanged, bufferList.get(i).bufferList);
					}
			}
			allDataReady = true;
			prevBufferList = bufferList;
			} catch (Throwable e) {
				if (mainView == null || mainView.status == null) { // test if main view recently deleted
					return false;					
				}
			    if (mainView.status.isEmptying()) {
			    	mainView.status.setEmpty();
			    }
				throw(e);
			}
			if (mainView == null || mainView.status == null) { // test if main view recently deleted
				return false;					
			}
		    if (mainView.status.isEmptying()) {
		    	mainView.status.setEmpty();
		    }
			return allDataReady;
	}
	
	public void _processBufferList(boolean boundsChanged, List<SourceDataBuffer_double> bufferList) {
		for (SourceDataBuffer sdb: bufferList) {
				if (sdb == null) continue;
		    	SourceDataBuffer_double sdb_AsDouble = ((SourceDataBuffer_double)sdb);
			    for (ChAxis yAxis: yAxisList.getyAxisList()) {
			    	for (Chart2dSeries ser: yAxis.getSeriesList()) {
				    	Chart2dSeries_double series = (Chart2dSeries_double)ser;
					    if (sdb.getChanelDefinition() != null && series.getChanelInfoRecord().name.equals(sdb.getChanelDefinition().name) && series.getChanelInfoRecord().getUnits().equals(sdb.getChanelDefinition().getUnits())) {
					    	// Series are matched to buffers by both channel name and units; when
					    	// the bounds change the new buffer's data map is invalidated.
					    	series.setyData(sdb_AsDouble);
					    	if (boundsChanged) {
					    		series.invalidateDataMap();
					    	}
					    	series.calcYMinMax();
					    }
			    	}
			    }
		}
	}
	
	/**
	 * Uses only the first non-null buffer. In stretch mode the zoom is scaled by the available
	 * points per pixel. Example: zoom 8, 1000 valid elements and stripe length 2 give 500 points;
	 * a 1000 px data area gives 2 px per point and zoom 4. The buffer then sets the record range
	 * and the time labels.
	 */
	private void configureChart(List<SourceDataBuffer_double> bufferList) {
		// configure from the first non-null buffer only
		for (SourceDataBuffer sdb: bufferList) {
				if (sdb == null) continue;
				allowStretchTofill = sdb.isAllowStretchTofill();
				if (allowStretchTofill) {
					int dataPointsAvailable = sdb.getValidDataElementLen() / sdb.pixelStripeLength;
					setChartZoomLevel(sdb.getZoomLevel() / (irect.getInnerWidth() / (double)dataPointsAvailable));
				} else {
					setChartZoomLevel(sdb.getZoomLevel());
				}
				setMinXRecNo(sdb.getStartRecNumber());
				setMaxXRecNo(sdb.getEndRecNumber());
				long timePerCountuS = yAxisList.getTimePerCountuS();
				if (fxChart2dOptions.timeFormatRecord != null) {
					fxChart2dOptions.timeFormatRecord.setTimeBase(timePerCountuS);
					fxChart2dOptions.timeFormatRecord.setValues(AppProperties.getInstance().getxAxisTimeUnits(), getMinXRecNo(), getMaxXRecNo());
				}
				break;
		}
	}
	
	/**
	 * Resizing forces a full redraw. Data is processed when a view has buffers, and a view whose
	 * status is empty is freed and counted as ready. The full-redraw block recomputes irect and
	 * the axis layout and shades the margins. The grid is drawn when resized or when data is ready
	 * or absent, and the data canvas and overlays only when data is ready.
	 */
	@Override
	protected void draw() {
		boolean allDataReady = false;
		boolean noDataAvailable = false;
		if (irect == null) return;
		
		if (hasResizedProperty.get()) {
			fullRedrawNeeded();
		}
		
		// With no view there is no data to draw; a view without a buffer list still counts as
		// ready, so the overlays are redrawn.
		if (mainView == null || mainView.getDataBufferList() == null) {
			allDataReady = mainView != null;
			noDataAvailable = mainView == null;
		} else {
			allDataReady = processBufferList(redrawFullRedrawNeeded) && mainView.status != null;		
		}
		if (mainView != null && mainView.status.isEmpty()) {
			mainView.status.setFree();
			allDataReady = true;
		}
	    		GraphicsContext gcBackground = getGraphicsContext2D();
	    		gcBackground.setFill(backgroundColor.getNormalColor());
	      
			if (redrawFullRedrawNeeded) {
				redrawFullRedrawNeeded = false;
				gcBackground.fillRect(0, 0, getWidth(), getHeight());
			    if (fxChart2dOptions.labels) {
			    	int textHeight = 10;
			    	int maxSeriesCount = yAxisList.getMaxSeriesCount();
			    	if (maxSeriesCount < 2) {
			    		maxSeriesCount = 2;
			    	}
		            updateIRect(getWidth(), getHeight() - (maxSeriesCount * (double)textHeight) + 15, 10, !fxChart2dOptions.labels);
		        } else {
		            updateIRect(getWidth(), getHeight(), 10, !fxChart2dOptions.labels);
		        }
			    setYAxisScaleDimensions();
			    // The 5 px strip at the far left is cleared when an axis asked for redraw or
			    // labels are off.
			    if (axisRedrawRequested() || !fxChart2dOptions.labels) {
			    	gcBackground.fillRect(0, 0, 5, getHeight());
			    }
			    for (int i = 0; i < yAxisScaleDimensions.length; i++) {
			    	localYAxisScaleDimensions[i] = yAxisScaleDimensions[i];
			    }
			    // The left total always gets 10 px of padding; the right total only gets it when a
			    // right axis exists.
			    localYAxisScaleDimensions[0] += 10;
			    if (localYAxisScaleDimensions[1] > 0) {
			    	localYAxisScaleDimensions[1] += 10;
			    }
				irect.setyAxisScaleWidth(localYAxisScaleDimensions);
				yWidgetAreaLeft = irect.getLeft() - yWidgetAreaWidth + 1;
				spaceRHSAreaLeft = irect.getRight() + 2;
				//----shade other areas
				gcBackground.fillRect(yWidgetAreaLeft, 0, yWidgetAreaWidth, getHeight());
				gcBackground.fillRect(spaceRHSAreaLeft, 0, spaceRHSAreaWidth-1, getHeight());
				// Example: canvas width 800, data-area right edge 700 and right axes of 50 plus 10
				// padding give a start at 761, filling the last 39 px.
				double farRightGapLeft = irect.getRight() + localYAxisScaleDimensions[1] + 1;
				gcBackground.fillRect(farRightGapLeft, 0, getWidth() - farRightGapLeft, getHeight());
			}
		    if (hasResizedProperty.get() || allDataReady || noDataAvailable) {
		    	drawGrid(gcBackground, irect);
		    }
		    hasResizedProperty.set(false);
		    if (allDataReady) {
		    	drawDataCanvas(irect);
			    promoteDataCanvas();
			    promoteAxisOverlays(gcBackground, irect);
			    promoteIndicators(gcBackground, irect);

			    getMouseEventArea().drawNodes();
		    }
		    hasResizedProperty.set(false);
	}

	
	private void updateIRect(double w, double h, int yW,  boolean noLabelArea) {
		if (irect == null) return;
		
		irect.recalculate(w, h, yW, noLabelArea);
	}
	
	/**
	 * Round a record number down to a multiple of the current chart zoom level
	 * @param recNo
	 */
	private long normaliseRecNumber(long recNo) {
		double actualZoom = getChartZoomLevel();
		return normaliseRecNumber(recNo, actualZoom);
	}

	/**
	 * Truncating division then multiplying snaps down to a multiple of zoom. Example: 1010 with
	 * zoom 4 gives 252 and 1008; with zoom 3 it gives 336 and 1008.
	 */
	private long normaliseRecNumber(long recNo, double zoom) {
		recNo = (long)(recNo / zoom);
		recNo = (long)(recNo * zoom);
		return recNo;
	}

	/**
	 * Visible annotations inside the record range are placed by the floor lookup. When the record
	 * range is not 0 to 0, each in-bounds x cursor that is not being dragged is moved to its
	 * stored record's pixel if that lies beyond XWidget.magicParkLimit, then gets a line from
	 * below the widget down to the data area's bottom. Each y cursor gets a line across to the
	 * data area's right edge.
	 */
	private void promoteAxisOverlays(GraphicsContext gcBackground, Chart2dInnerRect irect) {
		BlendMode saveBlendMode = gcBackground.getGlobalBlendMode();
		if (fxChart2dOptions.getAnnotations() != null && fxChart2dOptions.getAnnotations().getAnnotationList() != null && fxChart2dOptions.getAnnotations().getAnnotationList().size() > 0) {
			try {
				annotationSemaphore.acquire();
				try {
					if (getEncAnnotations() != null) {
						for (EcnAnnotation enca: getEncAnnotations()) {
							if (!enca.getAnnotation().isDeleted()) {
								enca.setVisible(annotationsEnabled);
								if (annotationsEnabled) {
									enca.setRange(getMinXRecNo(), getMaxXRecNo());
									if (enca.isStartInRange()) {
										enca.setX(xFromRecNumberFloor(enca.getAnnotation().getStartRecordNumber()));
									}
								}
							}
						}
					}
				} finally {
					annotationSemaphore.release();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (getMinXRecNo() != 0 || getMaxXRecNo() != 0) {
			for (XWidget xw: xCursors) {
				if (xw == null) continue;
				xw.boundsChange(irect);
				boolean testInBounds = xw.testInBounds(getMinXRecNo(), getMaxXRecNo());
				xw.toFront();
				if (testInBounds) { //descender
					if (!xw.isDragging()) {
						double lineX = xFromRecNumberAdaptive(xw.getCalculatedRecNumber());
						if (lineX > XWidget.magicParkLimit) {
							xw.setPosition(lineX);
						}
					}
					double lineX = xw.getTranslateX()+xw.getLayoutX()+xw.getHalfWidth();
				    Paint save = gcBackground.getStroke();
				    Paint c = xw.getColor();
				    gcBackground.setStroke(c);
					gcBackground.strokeLine(lineX, xw.getLayoutY()+xw.getWidth(), lineX, irect.getBottom());
				    gcBackground.setStroke(save);
				}
			}
		}
		for (YWidget yw: yCursors) {
			if (yw == null) continue;
			yw.boundsChange(irect);
			yw.toFront();
			double lineY = yw.getTranslateY()+yw.getLayoutY()+YWidget.getHalfHeight();
		    Paint c = yw.getColor();
		    gcBackground.setStroke(c);
			gcBackground.strokeLine(yw.getLayoutX()+YWidget.getHalfWidth(), lineY, irect.getRight(), lineY);
		}
		gcBackground.setGlobalBlendMode(saveBlendMode);
	}

	/**
	 * The indicator is a third of the smaller data-area side and is hidden below 15 px. Example: a
	 * 300 by 200 area gives 66 px, centred in the data area.
	 */
	private void promoteIndicators(GraphicsContext gcBackground, Chart2dInnerRect irect) {
		    if (progressIndicator.isShowProgressIndicator()) {
			    double size = Math.min(irect.getWidth(), irect.getHeight());
			    size = size * 0.33;
			    if (size < 15) {
			    	progressIndicator.setVisible(false);
			    } else {
					progressIndicator.promote(size, irect.getWidth()/2 + irect.getLeft() - (size/2), (irect.getHeight() - size) / 2 + irect.getTop());
			    }
			}
	}
	
	/**
	 * Null until irect exists.
	 */
	public BoundingBox getChartBounds() {
		if (irect == null) return null;
		return irect.getBoundingBox();
	}
}
