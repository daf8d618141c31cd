package BrireBex;

import belbeVel.Chart2dInnerRect;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

/**
 * Draggable cursor marker above a chart's inner area. Its position is a horizontal translate from
 * the left of the inner area, and it can drag a linked marker along with it at a fixed offset.
 */
public class XWidget extends Polygon {

	// Default sizes of the widget shape
	public static final double shapeWidth = 10;
	public static final double shapeHeight = 10;
	
	
	/*
	 * Limit the lateral dragging motion to within the inner graph range of the chart
	 */
	private double offset;
	private double orgSceneX;
	private double orgTranslateX;

	// Record the last valid inner rect
	private Chart2dInnerRect lastIrect;

	// true if we are in a drag move
	private boolean isDragging = false;

	// true if we can allow dragging
	private boolean allowDragging = true;

	// Reference to a linked widget
	private XWidget linkedWidget = null;

	// The offset of the linked cursor relative to this widget
	private double linkedOffset = 0;
	
	// Maintain a reference on these objects to track changes

	public DoubleProperty draggedPositionProperty = new SimpleDoubleProperty();
	public DoubleProperty draggedLinkedPositionProperty = new SimpleDoubleProperty();

	/**
	 * The plot point number corresponding to this marker position
	 * 
	 * This may be above or below the maximum number of points, the current inner rectangle should be consulted to determine whether this maker is in
	 * or out of bounds.
	 */
	private LongProperty calculatedRecNumberProperty = new SimpleLongProperty(0L);

	/** 
	 * Define the shape geometry arrays
	 * Note: the shape geometry assumes an overall graphic of "shapeWidth" wide and "shapeHeight" high 
	 *  	 will need to be customised on order to vary these values
	 */
	private final Double[] inRangeShape = new Double[] {0.0d,0.0d,shapeWidth,0.00d,getHalfWidth(),shapeHeight};
	
	/**
	 * Shapes are built while fields are set up. getHalfWidth and getHalfHeight only read the
	 * static size constants, so calling them here is fine.
	 */
	private final Double[] LHSShape = new Double[] {0.0d,	getHalfHeight(), shapeWidth,shapeHeight,
													shapeWidth,	getHalfHeight(), shapeWidth*2,shapeHeight,
													shapeWidth*2,0.0d, shapeWidth,	getHalfHeight(),
													shapeWidth, 0.0d,	0.0d,getHalfHeight()};		
	
	private final Double[] RHSShape = new Double[] {	
			-shapeWidth,0.0d,	0.0d,getHalfHeight(), 
			0.0d,0.0d,shapeWidth,getHalfHeight(),
			0.0d,shapeWidth, 0.0d,	getHalfHeight(), 
			-shapeWidth,shapeWidth,-shapeWidth,0.0d};

	/**
	 * Maintain a list of list of formatted values to enable display of these 
	 * imbedded in a hover event
	 */
	public ArrayList<String> valueStrings = new ArrayList<>();
	
	
	public XWidget(Chart2dInnerRect irect, double xOffset, double y) {

		super();
		
		// Record this inner rect
		this.lastIrect = irect;

		// and the offset
		this.offset = xOffset;

		setLayoutX(irect.getLeft() + offset);

		// If a Y coordinate was provided use this
		if (y >= 0)
		{
			setLayoutY(y);
		}
		else
		{
			// Otherwise place the widget just above the inner rect
			setLayoutY( irect.getTop() - shapeHeight - 1);
		}
		
		// Set initial shape
		setInRangeShape();
		
		
		// Add an observer to the parked property
		this.getIsParkedProperty().addListener(new ChangeListener<Boolean>() {
			  
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
					Boolean newValue) {
				// Parking moves the marker back to the origin and resets its record number to 0.
				// Unparking leaves the position as it is.
				if(newValue)
				{
				// Move to the origin
				setTranslateX(0);
				
				// Set the cursor rec number to 0/null
				setCalculatedRecNumber(0);
				}
			}
		});
		
		
	}
	
	/**
	 * The plain marker is a downward triangle with points (0,0), (10,0) and (5,10).
	 */
	private void setInRangeShape()
	{
		this.getPoints().clear();
		this.getPoints().addAll(inRangeShape);
	}
	
	private void setLHSShape()
	{
		this.getPoints().clear();
		this.getPoints().addAll(LHSShape);
	}

	private void setRHSShape()
	{
		this.getPoints().clear();
		this.getPoints().addAll(RHSShape);
	}
	
	
	
	// Track whether this widget is parked or not
	// In this state, only the chart origin point is recorded
	// and this position will not be dragged
	private BooleanProperty isParkedProperty = new SimpleBooleanProperty(true);
	
	// Magic number parking limit to determine 
	// if this widget should be parked being within this pixel nr 
	// of the inner range LHS
	public static double magicParkLimit = 2;
		
	
	/**
	 * 
	 * @param pos desired absolute position of the widget
	 */
private void _setPosition(double pos)
{
	// Only a drag can park or unpark the marker. Dropping it within 2 pixels of the left edge
	// parks it, and any other drag position unparks it.
	double currentPos = this.getTranslateX();
	
	// Is this a change?
	if (pos != currentPos) 
		{
		// Here we should validate whether 
		// the marker is at the zero offset
		// for the cursor
		if(this.isDragging())
			{
			// limit parking to this position in 
			// the current implementation
			this.setParked(pos <= magicParkLimit);
			}
 		
		// Set the new position
		this.setTranslateX(pos);
		}	
}


	/**
	 * 
	 * @param pos desired absolute position of the widget
	 * @return operation was successful true/false
	 */
	public boolean setPosition(double pos) 
	{

		// If the widget is being dragged
		// Check the position against bounds
		if(isDragging)
		{
		// This will enforce bounds checking
		// in the LHS
		if(!validateNewPosition(pos))
			{
			return false;
			}
		}
		
		_setPosition( pos );

		// If a linked widget exists 
		// update it at the same time
		if (linkedWidget != null) 
			{
		// The linked marker moves directly to pos plus the offset and is not checked again here.
		// It may only be checked by validateNewPosition while dragging.
		linkedWidget.setLinkedPosition(pos + linkedOffset);
			}
	
		return true;
		
	}

	
	/**
	 * Validate position without moving
	 * defaults to true if not linked to another widget
	 * @param pos
	 * @return
	 */
	private boolean validateNewPosition(double pos)
	{
	// Accepts pos only in the range 0 up to, but not including, the inner width. A linked position
	// must also be strictly inside (0, width). For example, with width 100 and offset 20, pos 85
	// is rejected because 105 is outside.
	boolean retVal = false;
	
	// Get the lock for this object
		// as methods are executed from the FX thread
		// and from a separate GUI thread
		synchronized (lastIrect) {
			
	// Do bounds checking
	if (pos >= 0 && pos < lastIrect.getWidth()) 
		{
		// Is a linked widget defined?
		if(linkedWidget != null)
			{
			// The linked position will try to move
			// Work out the new potential position of the linked widget
			double pos2 = pos + linkedOffset;
		
			if (pos2 > 0 && pos2 < lastIrect.getWidth()) 
				{
				retVal = true;
				}
			}
		else
		{
		retVal = true;
		}
		}	

	return retVal;
	
		} // Sync
	
	}

	
	private void setLinkedPosition(double pos) {
		_setPosition(pos);
	}

	public double getPosition() {
		return getTranslateX();
	}

	public double getWidth() {
		return 	shapeWidth;
	}

	public double getHeight() {
		return 	shapeHeight;
	}

	public double getHalfWidth() {
		return getWidth() / 2;
	}

	public double getHalfHeight() {
		return getHeight() / 2;
	}

	
	
	/**
	 * Records where the drag started in scene coordinates and what the translate was then. doDrag
	 * measures from these values.
	 */
	public void beginDrag(MouseEvent t) {
		// If dragging is permitted
		if (allowDragging) {
			// Record the global reference for the event
			orgSceneX = t.getSceneX();
			// And the current position
			// of the console object
			orgTranslateX = ((Shape) (t.getSource())).getTranslateX();
		}
	}

	
	/**
	 * Drag the widget forming a callback for the drag event
	 * @param x Scene position for the parent
	 * @param irect inner rect that defines the drawing area boundaries
	 */
	public void doDrag(double x, Chart2dInnerRect irect) 
	{

		// We need an inner rect boundary def to work with
		if (!irect.isIntialised()) {
			return;
		}

		// If dragging is permitted
		if (allowDragging) {
			// Work out the relative position
			// to this point in the drag move
			double offsetX = x - orgSceneX;

			// Work out the new position for the widget
			double newTranslateX = orgTranslateX + offsetX;

			// Limit position to within the inner rect
			if (newTranslateX < 0) {
				// Clamps to [0, width]. A value equal to the width is then turned down by the
				// check in setPosition while dragging.
				newTranslateX = 0;
			} else if (newTranslateX > irect.getWidth()) {
				newTranslateX = irect.getWidth();
			}

			// Set the returned position for the dragged element
			setDragPosition(newTranslateX);
		}
	}
	
	/**
	 * Set the drag position for this widget 
	 * This variant of set position provides propagation of the value to a handler
	 * - The position is validated before propagating any event
	 * - Updates drag properties on the local and any linked widget
	 * @param pos
	 */
	private void setDragPosition(double pos)
{
			// Set this new position
			if(setPosition(pos))
			{
			// and update the corresponding dragged UI properties
			draggedPositionProperty.set(this.getPosition());

			// Check if the linked cursor exists
			if (linkedWidget != null) 
				{
				// Reports whichever of the two linked markers is further left. For example,
				// positions 40 and 70 give 40.
				double linkedLeftPos = 0;
				// If this is left handed, return this cursor as dragged position instead
				if (getPosition() < linkedWidget.getPosition()) {
					linkedLeftPos = getPosition();
				} else {
					// Otherwise, we are right handed relative to the linked cursor
					// so return the position as the linked cursor
					linkedLeftPos = linkedWidget.getPosition();
				}
				draggedLinkedPositionProperty.set(linkedLeftPos);
				}
			}	
		}
	

	public void boundsChange(Chart2dInnerRect newIrect)
	{
		// TODO scale the widget correctly to the new boundaries
		this.setLayoutX(lastIrect.getLeft() + offset);
	}
	
	/**
	 * 
	 * @return true if being dragged
	 */
	public boolean isDragging()
	{
		return isDragging;
	}
	
	
	public void setDragging(boolean isDragging)
	{
		this.isDragging = isDragging;
	}

	
	/**
	 * This method is used to link the document and console cursors.
	 * The DOC cursor will be at the same x position as the console cursor but
	 * will move left and right depending on data boundaries.
	 * @return linked widget
	 */
	public XWidget getLinkedWidget() {
		return linkedWidget;
	}

	/**
	 * This method is used to link the document and console cursors.
	 * The DOC cursor will be at the same x position as the console cursor but
	 * will move left and right depending on data boundaries.
	 * Set linked widget
	 */
	public void setLinkedWidget(XWidget linkedWidget) {
		this.linkedWidget = linkedWidget;
	}

	/**
	 * This method refers to the DOC marker rather than the console marker.
	 * The DOC marker can move left or right relative to the console marker if
	 * the data boundaries are reached.
	 * @return the linkedOffset
	 */
	public double getLinkedOffset() 
	{
		return linkedOffset;
	}

	/**
	 * This method refers to the DOC marker rather than the console marker.
	 * The DOC marker can move left or right relative to the console marker if
	 * the data boundaries are reached.
	 * Set linked offset and reset position with appropriate values
	 * @param linkedOffset the linkedOffset to set
	 */
	public void setLinkedOffset(double linkedOffset) {
		this.linkedOffset = linkedOffset;
		
		// Reapply the current position so the linked widget follows the new offset
		setPosition(getPosition());
	}


	/**
	 * Whether this widget is parked or not.
	 * A widget is parked when its origin position is at the origin 
	 * of the RH inner range of a chart. When the widget is not parked it will 
	 * indicate the position of the last cursor position selected by the user with a mouse click.
	 * @return true if parked
	 */
	public boolean isParked()
	{
		return isParkedProperty.get();
	}

	private boolean inBounds = true;
	
	/**
	 * Whether the position of this widget is in bounds 
	 * i.e. has an associated position within the current inner range 
	 * @return true if in bounds
	 */
	public boolean isInBounds()
	{
	return inBounds;	
	}
	
	
	public void setToLHS()
	{
	// Position 1 lies inside the parking limit. Because this is not a drag move, the marker does
	// not park.
	this.setPosition(1);
	setLHSShape();
	}
	
	public void setToRHS()
	{
	this.setPosition(lastIrect.getWidth());
	setRHSShape();
	}
	
	
	/**
	 * This method will test whether the calculated recNo
	 * is out of bounds with the current data model
	 * @param minXRecNo
	 * @param maxXRecNo
	 * @return true if the widget is parked or within the range
	 */
	public boolean testInBounds(long minXRecNo, long maxXRecNo)
	{
	
	long calculatedRecNumber = getCalculatedRecNumber();
	
	// Is this a valid rec number
	if(isParked() || ( calculatedRecNumber >= minXRecNo && calculatedRecNumber <= maxXRecNo))
		{
		setInRangeShape();
		
		// Parked or within range, so this is in bounds
		inBounds = true;
		}
	else 
		{
		inBounds = false;
		if(calculatedRecNumber < minXRecNo)
			{
			// Clip to the min value
			setToLHS();
			}
		else if(calculatedRecNumber > maxXRecNo)
			{
			// Clip to the max value
			setToRHS();
			}
		}
	
	return inBounds;
	}
	
	public long getCalculatedRecNumber() {
		return calculatedRecNumberProperty.get();
	}

	public void setCalculatedRecNumber(long calculatedRecNumber) {
		this.calculatedRecNumberProperty.set(calculatedRecNumber);
	}

	public LongProperty getCalculatedRecNumberProperty() {
		return calculatedRecNumberProperty;
	}

	public void setColor(ObjectProperty<Color> opColor)
	{
		// Same pattern as the key colour: unbind, copy the colour, then bind so the fill follows
		// the source colour.
		if(this.fillProperty().isBound())
            {
            this.fillProperty().unbind();
            }
            setFill(opColor.get());
            this.fillProperty().bind(opColor);
	}
	
	
	public Color getColor()
	{	return (Color) this.fillProperty().get();
	}

	private void setParked(boolean isParked)
	{
		this.isParkedProperty.set(isParked);
	}
	
	public BooleanProperty getIsParkedProperty() {
		return isParkedProperty;
	}
	
	
}
