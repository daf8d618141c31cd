/*
 * Models a rectangular selection area drawn on a canvas that the user can move or resize by its
 * corners and edges. Each setter forwards to the base node and then mirrors the values into two
 * sets of observable properties: the "v" set takes the requested value and the other takes what
 * the base getter reports afterwards. The hit tests split the rectangle into corner squares, side
 * strips and a centre. The cursor lookup uses that split to choose a resize or move cursor, and
 * draw paints the body with translucent corner markers.
 */
package lanmeLia;

import belbeVel.Edges;
import belbeVel.Quadrents;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;

public class EcnDragNavigation extends LanmeLiaNode
{

  // Observable components for the view-port area
  public DoubleProperty vXPosProperty = new SimpleDoubleProperty();
  public DoubleProperty vYPosProperty = new SimpleDoubleProperty();
  public DoubleProperty vWidthProperty = new SimpleDoubleProperty();
  public DoubleProperty vHeightProperty = new SimpleDoubleProperty();

  // Observable components for the drag-able area
  public DoubleProperty xPosProperty = new SimpleDoubleProperty();
  public DoubleProperty yPosProperty = new SimpleDoubleProperty();
  public DoubleProperty widthProperty = new SimpleDoubleProperty();
  public DoubleProperty heightProperty = new SimpleDoubleProperty();

  // Whether the area is currently being dragged
  private boolean dragging = false;

  /**
   * Size of the corner hot-spot; only half of it (cornerHalfWidth, 7.5 by default) is used for the
   * drawn corner squares and for hit-testing.
   */
  private double cornerWidth = 15;
  private double cornerHalfWidth = cornerWidth / 2;
  private Cursor cursor = Cursor.DEFAULT;

  public boolean trackModeLive;

  public EcnDragNavigation(Canvas aParentCanvas, Point2D pointStart, Point2D pointEnd)
  {
    super(aParentCanvas);
    // A null end point makes the area stretch to the full current size of the parent canvas.
    if(pointEnd==null) pointEnd = new Point2D(aParentCanvas.getWidth(), aParentCanvas.getHeight());
    setDimensions(pointStart, pointEnd);
    // With the default corner width of 15 this gives a minimum of 30 by 30, so the two corner
    // squares on each side (7.5 each) fit without overlapping.
    minWidth = getCornerWidth() * 2;
    minHeight= minWidth;
  }

  public void setX(double aXPos)
  {
    super.setX(aXPos);
    vXPosProperty.set(aXPos);
    // The drag-area property reads getX() back after the base call rather than copying aXPos.
    xPosProperty.set(getX());
  }

  public boolean setY(double aYPos)
  {
    // Both Y properties change only when the base class accepts the new value; the result is
    // passed back to the caller.
    if(super.setY(aYPos))
    {
      vYPosProperty.set(aYPos);
      yPosProperty.set(getY());
      return true;
    }
    else return false;
  }

  public void setWidth(double aWidth)
  {
    // The base setter is skipped when the width is unchanged, but both width properties are still
    // written every time.
    if(getWidth() != aWidth) super.setWidth(aWidth);
    vWidthProperty.set(aWidth);
    widthProperty.set(getWidth());
  }

  public void setHeight(double aHeight)
  {
    super.setHeight(aHeight);
    vHeightProperty.set(aHeight);
    heightProperty.set(getHeight());
  }

  public double getVX()
  {
    return vXPosProperty.get();
  }

  public double getVY()
  {
    return vYPosProperty.get();
  }

  public double getVHeight()
  {
    return vHeightProperty.get();
  }

  public double getVWidth()
  {
    return vWidthProperty.get();
  }

  public double getCornerWidth()
  {
    return cornerWidth;
  }

  public void setCornerWidth(double aVal)
  {
    cornerWidth = aVal;
    // Keeps the half width in step, since drawing and both hit tests read cornerHalfWidth rather
    // than cornerWidth.
    cornerHalfWidth = getCornerWidth() / 2;
  }

  @Override
  public void draw(GraphicsContext gc)
  {
    // The fill and alpha are saved here and put back at the end, so other nodes drawn with the
    // same context are not affected.
    Paint savePaint = gc.getFill();
    double saveAlpha = gc.getGlobalAlpha();

    gc.setFill(color.color);
    gc.setGlobalAlpha(color.alpha);
    double w = getWidth(), h = getHeight();
    gc.fillRect(getX(), getY(), w, h);

    // The corner squares reuse the body's fill paint at a fixed alpha of 0.2, drawn over the body
    // so they show as darker markers.
    gc.setGlobalAlpha(0.2);
    Point2D tl = new Point2D(getX(), getY());
    Point2D bl = new Point2D(getX(), getY() + h);
    Point2D tr = new Point2D(getX() + w, getY());
    Point2D br = new Point2D(getX() + w, getY() + h);
    gc.fillRect(tl.getX(), tl.getY(), cornerHalfWidth, cornerHalfWidth);
    gc.fillRect(bl.getX(), bl.getY() - cornerHalfWidth, cornerHalfWidth, cornerHalfWidth);
    gc.fillRect(tr.getX() - cornerHalfWidth, tr.getY(), cornerHalfWidth, cornerHalfWidth);
    gc.fillRect(br.getX() - cornerHalfWidth, br.getY() - cornerHalfWidth, cornerHalfWidth, cornerHalfWidth);

    gc.setFill(savePaint);
    gc.setGlobalAlpha(saveAlpha);
  }

  private boolean isPointInArea(Point2D low, Point2D high, Point2D point)
  {
    // Bounds are inclusive on all four sides, and low must be the top-left of the box for any
    // point to match.
    if(point.getX() >= low.getX() && point.getX() <= high.getX() && point.getY() >= low.getY() && point.getY() <= high.getY())
      return true;
    return false;
  }


  public void moveBy(double deltaX, double deltaY)
  {
    setX(getX() + deltaX);
    // The result of setY is ignored, so X can move while a rejected Y stays where it was.
    setY(getY() + deltaY);
  }

  public Quadrents isPointInActiveQuadrent(Point2D point)
  {  return _isPointInActiveQuadrent(point); }
  public Quadrents isPointInActiveQuadrent(double x, double y)
  {  return isPointInActiveQuadrent(new Point2D(x, y)); }

  private Quadrents _isPointInActiveQuadrent(Point2D point)
  {
    Point2D tl = new Point2D(getX(), getY());
    Point2D bl = new Point2D(getX(), getY() + getHeight());
    Point2D tr = new Point2D(getX() + getWidth(), getY());
    Point2D br = new Point2D(getX() + getWidth(), getY() + getHeight());

    // Corners are tested in the order top-left, bottom-left, top-right, bottom-right, and the
    // first match wins. For example, with x=100, y=50, w=200, h=100 and a half width of 7.5, the
    // point (105,55) gives qII and (295,145) gives qIV.
    if(isPointInArea(tl, new Point2D(tl.getX() + cornerHalfWidth, tl.getY() + cornerHalfWidth), point)) return Quadrents.qII;
    if(isPointInArea(new Point2D(bl.getX(), bl.getY() - cornerHalfWidth), new Point2D(bl.getX() + cornerHalfWidth,
      bl.getY()), point)) return Quadrents.qIII;
    if(isPointInArea(new Point2D(tr.getX() - cornerHalfWidth, tr.getY()), new Point2D(tr.getX(),
      tr.getY() + cornerHalfWidth), point)) return Quadrents.qI;
    if(isPointInArea(new Point2D(br.getX() - cornerHalfWidth, br.getY() - cornerHalfWidth), br, point)) return Quadrents.qIV;
    return Quadrents.qUnk;
  }

  public Edges isPointOnEdge(Point2D point)
  {  return _isPointOnEdge(point); }
  public Edges isPointOnEdge(double x, double y)
  {  return isPointOnEdge(new Point2D(x, y)); }

  private Edges _isPointOnEdge(Point2D point)
  {
    Point2D tl = new Point2D(getX(), getY());
    Point2D bl = new Point2D(getX(), getY() + getHeight());
    Point2D tr = new Point2D(getX() + getWidth(), getY());
    Point2D br = new Point2D(getX() + getWidth(), getY() + getHeight());

    // The corner squares must be tested before the side strips because each strip runs the full
    // length of its side and would otherwise claim the corners.
    if(isPointInArea(tl, new Point2D(tl.getX() + cornerHalfWidth, tl.getY() + cornerHalfWidth), point)) return Edges.eTopLeft;
    if(isPointInArea(new Point2D(bl.getX(), bl.getY() - cornerHalfWidth), new Point2D(bl.getX() + cornerHalfWidth,
      bl.getY()), point)) return Edges.eBottomLeft;
    if(isPointInArea(new Point2D(tr.getX() - cornerHalfWidth, tr.getY()), new Point2D(tr.getX(),
      tr.getY() + cornerHalfWidth), point)) return Edges.eTopRight;
    if(isPointInArea(new Point2D(br.getX() - cornerHalfWidth, br.getY() - cornerHalfWidth), br, point)) return Edges.eBottomRight;
    // Using the same rectangle as the quadrant example, the point (100,100) misses every corner
    // and falls in the left strip (x 100 to 107.5). The point (200,52) reaches the top strip, and
    // (200,100) falls through to eCentre.
    if(isPointInArea(tl, new Point2D(bl.getX() + cornerHalfWidth, bl.getY()), point)) return Edges.eLeft;
    if(isPointInArea(new Point2D(tr.getX() - cornerHalfWidth, tr.getY()), br, point)) return Edges.eRight;
    if(isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + cornerHalfWidth), point)) return Edges.eTop;
    if(isPointInArea(new Point2D(bl.getX(), bl.getY() - cornerHalfWidth), br, point)) return Edges.eBottom;
    if(isPointInArea(tl, br, point)) return Edges.eCentre;
    return Edges.eUnk;
  }

  public Cursor setCursorForRegion(MouseEvent event)
  {
    return _setCursorForRegion(event);
  }

  private Cursor _setCursorForRegion(MouseEvent event)
  {
    // event.getX and getY are in the coordinate space of the event's source node, so the rectangle
    // must be expressed in that same space.
    Edges edge = isPointOnEdge(new Point2D(event.getX(), event.getY()));
    switch(edge)
    {
      case  eTop: setCursor(Cursor.N_RESIZE); break;
      case  eBottom: setCursor(Cursor.S_RESIZE); break;
      case  eLeft: setCursor(Cursor.W_RESIZE); break;
      case  eRight: setCursor(Cursor.E_RESIZE); break;
      case  eTopLeft: setCursor(Cursor.NW_RESIZE); break;
      case  eBottomLeft: setCursor(Cursor.SW_RESIZE); break;
      case  eTopRight: setCursor(Cursor.NE_RESIZE); break;
      case  eBottomRight: setCursor(Cursor.SE_RESIZE); break;
      case  eCentre: setCursor(Cursor.MOVE); break;
      default: setCursor(Cursor.DEFAULT);
    }
    // The cursor is only stored and returned; the caller has to apply it to the canvas itself.
    return getCursor();
  }

  public Cursor getCursor()
  {
    return cursor;
  }

  public void setCursor(Cursor cursor)
  {
    this.cursor = cursor;
  }

  public boolean isDragging()
  {
    // This flag is only stored here; the event handling that drives a drag is expected to set and
    // clear it.
    return dragging;
  }

  public void setDragging(boolean dragging)
  {
    this.dragging = dragging;
  }
}
