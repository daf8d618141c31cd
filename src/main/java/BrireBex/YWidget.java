/*
 * A right-pointing triangle marker sits at a fixed offset from the left edge of a chart's inner
 * rectangle and can only be dragged up and down. beginDrag must run before doDrag, which keeps
 * translateY between zero and the rectangle's height. boundsChange rescales that translation when
 * the rectangle resizes, and setColor binds the fill to a shared color property.
 */
package BrireBex;

import belbeVel.Chart2dInnerRect;

import javafx.beans.property.ObjectProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

public class YWidget extends Polygon
{
    private static final double shapeWidth = 10;
    private static final double shapeHeight = 10;
    private double offset;
    /**
     * Scene y and translateY are captured when the drag starts, and doDrag measures movement
     * against them, so beginDrag must be called first.
     */
    private double orgSceneY;
    private double orgTranslateY;

    private Chart2dInnerRect lastIrect;

    public YWidget(Chart2dInnerRect irect, double YOffset, double y) {
        lastIrect = irect;
        this.offset = YOffset;
        setLayoutX(irect.getLeft() + YOffset);
        setLayoutY(y);
        // The vertices (0,0), (0,10) and (10,5) make a triangle whose tip points right at half
        // height.
        getPoints().addAll(
                0.0, 0.0,
                0.0, shapeHeight,
                shapeWidth, getHalfHeight()
            );
    }

    public static double getWidth() {
        return shapeWidth;
    }

    public static double getHeight() {
        return shapeHeight;
    }

    public static double getHalfWidth() {
            return shapeWidth/2;
    }

    public static double getHalfHeight(){
            return shapeHeight/2;
    }

    public void beginDrag(MouseEvent event) {
        orgSceneY = event.getSceneY();
        orgTranslateY = ((Shape)(event.getSource())).getTranslateY();
    }

    /**
     * The new translation is the start translation plus the mouse travel, clamped to 0..height:
     * starting at 20 and moving up 30 gives -10, which is stored as 0.
     */
    public void doDrag(MouseEvent event, Chart2dInnerRect irect) {
        if(!irect.isIntialised())
            return;
        double offsetY = event.getSceneY() - orgSceneY;
        double newTranslateY = orgTranslateY + offsetY;

        // set translateY constraints
        if (newTranslateY < 0.0)
            newTranslateY = 0.0;
        else if (newTranslateY > irect.getHeight())
            newTranslateY = irect.getHeight();

        // update translateY
        ((Shape)(event.getSource())).setTranslateY(newTranslateY);
    }


    /*****************************
     * boundsChange(Chart2dInnerRect newIrect): adjust the y position of
     * YWidget when irect's bounds has been changed
     ****************************/
    public void boundsChange(Chart2dInnerRect newIrect) {
        // The marker keeps the same fraction of the height: translateY 50 with a previous height
        // of 100 and a new height of 200 becomes 100.
        setLayoutX(lastIrect.getLeft() + offset); // adjust x position

        // adjust y position
        setTranslateY(getTranslateY() * lastIrect.getHeight() / lastIrect.getPrevHeight());
    }

    /**
     * A bound property cannot be set directly, so any existing binding is removed first.
     */
    public void setColor(ObjectProperty<Color> opColor) {
        if(fillProperty().isBound())
            fillProperty().unbind();
        setFill(opColor.get());
        fillProperty().bind(opColor);
    }

    public Color getColor() {
        return (Color)fillProperty().get();
    }
}
