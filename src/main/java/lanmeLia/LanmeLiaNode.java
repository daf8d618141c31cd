package lanmeLia;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * A simple rectangular element that can be used to render items onto a canvas.
 * Sub-classes can override the filter_ hook methods along with the
 * isPointInArea method to react to clicks or mouse-over events on specific nodes.
 *
 */
public class LanmeLiaNode {

    private double x;
    private double y;

    private double width;
    private double height;

    // the minimum values
    protected double minHeight = 0;
    protected double minWidth = 0;

    protected EcnColor color = new EcnColor();//normal colour

    private boolean visible = false;
    
    protected Canvas parentCanvas = null;

    /**
     * Every geometry setter reads the parent canvas height, so a node built with a null canvas
     * throws on the first setY or setHeight.
     */
    public LanmeLiaNode(Canvas parentCanvas) {
        setParentCanvas(parentCanvas);
    }

    public LanmeLiaNode(Canvas parentCanvas, Point2D start, Point2D end) {
        setParentCanvas(parentCanvas);
        setDimensions(start, end);
    }

    /**
     * Accepts the two corners in either order. For start (50,80) and end (10,20) the node becomes
     * x=10, y=20, width=40, height=60. Y is set before height so the height clamp is measured from
     * the new top.
     */
    public void setDimensions(Point2D start, Point2D end) {
        if (start.getX() <= end.getX()) {
            setX(start.getX());
            setWidth(end.getX() - start.getX());
        } else {
            setX(end.getX());
            setWidth(start.getX() - end.getX());
        }

        if (start.getY() <= end.getY()) {
            setY(start.getY());
            setHeight(end.getY() - start.getY());
        } else {
            setY(end.getY());
            setHeight(start.getY() - end.getY());
        }

    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        // The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
        this.x = (int) x;
    }

    public double getY() {
        return y;
    }

    /**
     * Returns false and leaves the old Y in place when the value lies outside 0 to the canvas
     * height. Callers that ignore the result keep the previous Y, and the next setHeight clamps
     * against it.
     */
    public boolean setY(double y) {
        if (y >= 0 && y <= parentCanvas.heightProperty().get()) {
            this.y = (int) y;
            return true;
        }
        return false;
    }

    public double getWidth() {
        return width;
    }

    /**
     * Widths below minWidth, including negative widths, are raised to minWidth. There is no upper
     * bound against the canvas.
     */
    public void setWidth(double w) {
        if (w >= minWidth) {
            width = w;
        } else {
            width = minWidth;
        }
    }

    public double getHeight() {
        return height;
    }

    /**
     * The order matters: negatives go to 0 first, then the bottom edge is clamped to the canvas,
     * and minHeight is applied last. With canvas height 100, Y 90 and h 30, the height becomes 10,
     * or minHeight if that is larger, so minHeight can push the node past the canvas bottom.
     */
    public void setHeight(double h) {
        if (h < 0) {
            h = 0;
        }
        if ((h + getY()) > parentCanvas.heightProperty().get()) {
            h = parentCanvas.heightProperty().get() - getY();
        }
        if (h >= minHeight) {
            height = (int) h;
        } else {
            height = minHeight;
        }
    }

    /**
     * Get the left hand X coord, where the node starts on the left
     */
    public double getLeft() {
        return getX();
    }

    /**
     * Get the right hand X coord, where the node ends on the right
     */
    public double getRight() {
        return getLeft() + getWidth();
    }

    /**
     * The old draw method, left in for compatibility
     *
     * @deprecated
     */
    @Deprecated
    public void draw(GraphicsContext gc, Color color, double alpha) {

    }

    /**
     * Draw the node onto the canvas
     *
     */
    public void draw(GraphicsContext gc) {

    }

    /**
     * Tests whether the given point lies within the area covered by this node,
     * including its edges.
     *
     * @param x
     * @param y
     */
    public boolean isPointInArea(double x, double y) {
        // Both edges are inclusive, so a point exactly on the right or bottom border counts as
        // inside.
        if ((x <= (getX() + getWidth()))
                && (x >= getX())
                && (y <= (getY() + getHeight()))
                && (y >= getY())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isPointInArea(Point2D p) {
        return isPointInArea(p.getX(), p.getY());
    }

    public Color getColor() {
        return color.color;
    }

    public void setColor(Color color) {
        this.color.color = color;
    }

    /**
     * Set the color to point to the passed objectproperty, this will add a changelistener to the color
     *
     * @param opColor
     */
    public void setColor(ObjectProperty<Color> opColor) {
        // Only the current value is copied here. Later changes arrive through the listener, which
        // writes into the shared EcnColor.
        color.color = opColor.get();
        addColorChangeEvent(opColor, color);
    }

    /**
     * Add a change listener to the objectproperty that will change the color of this node
     *
     * @param opColor
     * @param color
     */
    protected void addColorChangeEvent(ObjectProperty<Color> opColor, EcnColor color) {
        // The listener is never removed, so each call adds another one and keeps this node
        // reachable from the property.
        opColor.addListener(new ChangeListener<Color>() {
            @Override
            public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
                color.color = newValue;
            }
        });

    }

    public double getAlpha() {
        return color.alpha;
    }

    public void setAlpha(double alpha) {
        this.color.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Re-scale the nodes left and width values
     *
     * @param factor
     */
    public void rescaleInX(double factor) {
        // Multiplying by the factor and passing through setX truncates X again each time, so
        // repeated rescaling can drift by up to one pixel per call.
        setX(getX() * factor);
        setWidth(getWidth() * factor);
    }

    /**
     * Rescale the nodes Top and height values
     *
     * @param factor
     */
    public void rescaleInY(double factor) {
        // If the scaled Y lies outside the canvas, setY rejects it and the height is then clamped
        // against the old Y.
        setY(getY() * factor);
        setHeight(getHeight() * factor);
    }

    public Canvas getParentCanvas() {
        return parentCanvas;
    }

    public void setParentCanvas(Canvas parentCanvas) {
        this.parentCanvas = parentCanvas;
    }

    /**
     * Hook method that can be overridden in subclasses; does nothing by default.
     *
     * @param event
     */
    public void filter_DRAG_DETECTED(MouseEvent event) {
    }

    public void filter_MOUSE_CLICKED(MouseEvent event) {
    }

    public void filter_MOUSE_DRAGGED(MouseEvent event) {
    }

    public void filter_MOUSE_ENTERED(MouseEvent event) {
    }

    public void filter_MOUSE_EXITED(MouseEvent event) {
    }

    public void filter_MOUSE_MOVED(MouseEvent event) {
    }

    public void filter_MOUSE_PRESSED(MouseEvent event) {
    }

    public void filter_MOUSE_RELEASED(MouseEvent event) {
    }

}
