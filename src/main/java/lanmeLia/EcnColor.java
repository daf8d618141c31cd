package lanmeLia;

import javafx.scene.paint.Color;

/**
 * A node colour and the alpha it is drawn with; shared with the colour listener that updates it.
 */
public class EcnColor {
	/**
	 * White until a colour is set, so an unset colour still draws.
	 */
	public Color color = Color.WHITE;
	public double alpha = 1.0;
}
