package belbeVel;

import javafx.scene.paint.Color;

/**
 * Font description for chart text: family, the size in use, the largest size, and the normal and
 * highlight colours.
 */
public class ChFont {
	public String fontFamily;
	/**
	 * size can change; maxSize is set only in the constructor and has no setter.
	 */
	public double size;
	private double maxSize;
	public Color normalColor;
	public Color highlightColor;

	public ChFont(double size, double maxSize, String fontFamily, Color normalColor, Color highlightColor) {
		this.size = size;
		this.maxSize = maxSize;
		this.fontFamily = fontFamily;
		this.normalColor = normalColor;
		this.highlightColor = highlightColor;
	}

	public double getMaxSize() {
		return maxSize;
	}
}
