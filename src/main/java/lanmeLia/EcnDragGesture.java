package lanmeLia;

import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;

/**
 * The rubber-band region drawn while dragging out a zoom area: a navigation region without corner
 * handles or minimum size, so it covers exactly the dragged rectangle.
 */
public class EcnDragGesture extends EcnDragNavigation
{
  public EcnDragGesture(Canvas aParentCanvas, Point2D pointStart, Point2D pointEnd)
  {
    super(aParentCanvas, pointStart, pointEnd);
    // No corner handles and zero minimum size, so a small drag is not enlarged.
    setCornerWidth(0);
    minWidth = 0;
    minHeight = 0;
  }
}
