/*
 * Provides a canvas that holds an ordered list of drawable nodes, forwards mouse events to them,
 * redraws them and rescales them when its own size changes. The mouse filters are created once and
 * then attached or detached as interaction is switched on or off. In each filter, the nodes
 * receive the event in list order until one consumes it. Drawing follows the same order, so later
 * nodes are painted on top. The canvas starts disabled, and drawNodes does nothing until
 * interaction is enabled.
 */
package lanmeLia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

public class LanmeLia extends Canvas
{
  /**
   * Iteration works on a snapshot, so adding or removing nodes during event dispatch or drawing
   * does not throw; the running loop simply does not see the change.
   */
  private List<LanmeLiaNode> nodeList = new CopyOnWriteArrayList<LanmeLiaNode>();
  public boolean autoscaleNodesInY = true;
  public boolean autoscaleNodesInX = false;

  /**
   * Scene coordinates of the latest press made with the secondary button held.
   */
  public double lastMouse2ndX, lastMouse2ndY;

  /**
   * Contains all the references to event processors.
   */
  private EventHandler<MouseEvent> filter_DRAG_DETECTED, filter_MOUSE_CLICKED, filter_MOUSE_DRAGGED, filter_MOUSE_ENTERED,
    filter_MOUSE_EXITED, filter_MOUSE_MOVED, filter_MOUSE_PRESSED, filter_MOUSE_RELEASED;

  private boolean mouseFiltersActive = false;

  public LanmeLia()
  {
    widthProperty().addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
      {
        if(autoscaleNodesInX)
        {
          // Scales node positions by the ratio of the new width to the old; for example, going
          // from 400 to 600 gives a factor of 1.5.
          double factor = newValue.doubleValue() / oldValue.doubleValue();
          rescaleNodesInX(factor);
        }
      }
    });
    heightProperty().addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
      {
        // The check on the old height skips the first sizing from zero, where the ratio would be
        // infinite. Going from 300 to 150 gives a factor of 0.5.
        if(autoscaleNodesInY && oldValue.doubleValue() > 0)
        {
          double factor = newValue.doubleValue() / oldValue.doubleValue();
          rescaleNodesInY(factor);
        }
      }
    });
    initialiseMouseFilters();
    // The filters are not attached yet, so this only marks the canvas disabled.
    setUserInteractionEnabled(false);
  }

  private void initialiseMouseFilters()
  {
    filter_DRAG_DETECTED = new EventHandler<MouseEvent>()
    {
      public void handle(MouseEvent event)
      {
        // Iterate through the nodes and pass the event to each until one consumes it. KISS.
        for(LanmeLiaNode ecn : nodeList)
        {
          ecn.filter_DRAG_DETECTED(event);
          if(event.isConsumed()) break;
        }
      }
    };
    filter_MOUSE_CLICKED = new EventHandler<MouseEvent>()
    {
      public void handle(MouseEvent event)
      {
        for(LanmeLiaNode ecn : nodeList)
        {
          ecn.filter_MOUSE_CLICKED(event);
          if(event.isConsumed()) break;
        }
      }
    };
    filter_MOUSE_DRAGGED = new EventHandler<MouseEvent>()
    {
      public void handle(MouseEvent event)
      {
        for(LanmeLiaNode ecn : nodeList)
        {
          ecn.filter_MOUSE_DRAGGED(event);
          if(event.isConsumed()) break;
        }
      }
    };
    filter_MOUSE_ENTERED = new EventHandler<MouseEvent>()
    {
      public void handle(MouseEvent event)
      {
        for(LanmeLiaNode ecn : nodeList)
        {
          ecn.filter_MOUSE_ENTERED(event);
          if(event.isConsumed()) break;
        }
      }
    };
    filter_MOUSE_EXITED = new EventHandler<MouseEvent>()
    {
      public void handle(MouseEvent event)
      {
        for(LanmeLiaNode ecn : nodeList)
        {
          ecn.filter_MOUSE_EXITED(event);
          if(event.isConsumed()) break;
        }
      }
    };
    filter_MOUSE_MOVED = new EventHandler<MouseEvent>()
    {
      public void handle(MouseEvent event)
      {
        for(LanmeLiaNode ecn : nodeList)
        {
          ecn.filter_MOUSE_MOVED(event);
          if(event.isConsumed()) break;
        }
      }
    };
    filter_MOUSE_PRESSED = new EventHandler<MouseEvent>()
    {
      public void handle(MouseEvent event)
      {
        // The position is recorded before any node sees the event, so it is kept even when a node
        // consumes the press.
        if(event.isSecondaryButtonDown()) { lastMouse2ndX = event.getSceneX(); lastMouse2ndY = event.getSceneY(); }
        // The first node in the list gets the first chance, even though it is drawn beneath the
        // nodes after it.
        for(LanmeLiaNode ecn : nodeList)
        {
          ecn.filter_MOUSE_PRESSED(event);
          if(event.isConsumed()) break;
        }
      }
    };
    filter_MOUSE_RELEASED = new EventHandler<MouseEvent>()
    {
      public void handle(MouseEvent event)
      {
        for(LanmeLiaNode ecn : nodeList)
        {
          ecn.filter_MOUSE_RELEASED(event);
          if(event.isConsumed()) break;
        }
      }
    };
  }


  /**
   * Add the filters to process events.
   */
  private void addMouseFilters()
  {
    // This guard stops the same filters from being registered twice, which would run each node's
    // handler twice per event.
    if(mouseFiltersActive) return;
    mouseFiltersActive = true;
    addEventFilter(MouseEvent.DRAG_DETECTED, filter_DRAG_DETECTED);
    addEventFilter(MouseEvent.MOUSE_CLICKED, filter_MOUSE_CLICKED);
    addEventFilter(MouseEvent.MOUSE_DRAGGED, filter_MOUSE_DRAGGED);
    addEventFilter(MouseEvent.MOUSE_ENTERED, filter_MOUSE_ENTERED);
    addEventFilter(MouseEvent.MOUSE_EXITED, filter_MOUSE_EXITED);
    addEventFilter(MouseEvent.MOUSE_MOVED, filter_MOUSE_MOVED);
    addEventFilter(MouseEvent.MOUSE_PRESSED, filter_MOUSE_PRESSED);
    addEventFilter(MouseEvent.MOUSE_RELEASED, filter_MOUSE_RELEASED);
  }

  /**
   * Remove the filters to de-activate the event processing.
   */
  private void removeMouseFilters()
  {
    if(!mouseFiltersActive) return;
    mouseFiltersActive = false;
    removeEventFilter(MouseEvent.DRAG_DETECTED, filter_DRAG_DETECTED);
    removeEventFilter(MouseEvent.MOUSE_CLICKED, filter_MOUSE_CLICKED);
    removeEventFilter(MouseEvent.MOUSE_DRAGGED, filter_MOUSE_DRAGGED);
    removeEventFilter(MouseEvent.MOUSE_ENTERED, filter_MOUSE_ENTERED);
    removeEventFilter(MouseEvent.MOUSE_EXITED, filter_MOUSE_EXITED);
    removeEventFilter(MouseEvent.MOUSE_MOVED, filter_MOUSE_MOVED);
    removeEventFilter(MouseEvent.MOUSE_PRESSED, filter_MOUSE_PRESSED);
    removeEventFilter(MouseEvent.MOUSE_RELEASED, filter_MOUSE_RELEASED);
  }

  /**
   * Add/remove the event filters.
   * @param aVal If true, then activate the filters. Otherwise, remove them.
   */
  public void setUserInteractionEnabled(boolean aVal)
  {
    // Enabling attaches the filters before clearing the disabled state, and disabling sets the
    // disabled state before detaching them.
    if(aVal) { addMouseFilters(); setDisabled(false); }
    else { setDisabled(true); removeMouseFilters(); }
  }

  /**
   * Return whether interaction is currently enabled.
   */
  public boolean isUserInteractionEnabled()
  {
    return mouseFiltersActive;
  }

  /**
   * Add to the node list.
   */
  public void addNode(LanmeLiaNode aNode)
  {
    // The parent canvas is set before the node is appended; adding the same node again places a
    // second entry in the list.
    aNode.setParentCanvas(this);
    nodeList.add(aNode);
  }

  /**
   * Remove from the node list.
   */
  public void removeNode(LanmeLiaNode aNode)
  {
    // Only the first matching entry is removed, and the node's parent canvas reference is left as
    // it was.
    nodeList.remove(aNode);
  }

  /**
   * Return the actual node list.
   */
  public List<LanmeLiaNode> getNodeList()
  {
    // Changes made through the returned list directly change which nodes are drawn and receive
    // events.
    return nodeList;
  }

  private void rescaleNodesInX(double aFactor)
  {
    for(LanmeLiaNode ecn : nodeList) ecn.rescaleInX(aFactor);
  }

  private void rescaleNodesInY(double aFactor)
  {
    for(LanmeLiaNode ecn : nodeList) ecn.rescaleInY(aFactor);
  }

  public void drawNodes()
  {
    // A disabled canvas skips drawing entirely, so the previous image stays on screen.
    if(isDisabled()) return;
    GraphicsContext gc = this.getGraphicsContext2D();
    gc.clearRect(0, 0, getWidth(), getHeight());

    // The annotation batch state wraps the drawing of all visible nodes.
    EcnAnnotation.batchDrawSaveData(gc);
    for(LanmeLiaNode node : nodeList)
      if(node.isVisible()) node.draw(gc);
    EcnAnnotation.batchDrawRestoreData(gc);
  }

  public void clear()
  {
    GraphicsContext gc = this.getGraphicsContext2D();
    // Erases the pixels whatever the enabled state, and the node list is left unchanged.
    gc.clearRect(0, 0, getWidth(), getHeight());
  }

}
