package belbeVel;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.Pane;

/**
 * A canvas that redraws itself whenever its width or height changes. Its owner sets or binds the
 * size (to the pane it sits in, which may be null); this class never does.
 */
public class ResizableCanvas extends Canvas {

	public ResizableCanvas(Pane pane) {
		// Width and height each trigger their own draw, so changing both draws twice.
		widthProperty().addListener(o -> draw());
		heightProperty().addListener(o -> draw());
	}

	/**
	 * Paints the canvas; subclasses override it.
	 */
	protected void draw() {
	}
}
