/*
 * Keeps a mutable table from string keys to ChLine color entries for chart elements and signals
 * every change by incrementing an integer property that observers can watch. The set*Colors
 * presets clear the table and rebuild it with twelve fixed keys. The reset*Colors methods only
 * overwrite the normal color of entries that must already exist, so a preset (or setColorMap with
 * those keys) has to come first. Keys outside the table can get a color derived from their hash
 * through generateColorFor.
 */
package ElraVio;

import belbeVel.ChLine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlTransient;

public class ChartColorMap {
	private Map<String, ChLine> colorMap = new HashMap<>();
	/**
	 * The count itself has no meaning; each setUpdated call moves it, so observers always see a
	 * change event.
	 */
	public IntegerProperty colorMapChangedProperty = new SimpleIntegerProperty();
	
	public void setUpdated() {
		// Incrementing guarantees the new value differs from the old one, which a property needs
		// before it reports a change; setting a fixed value twice would notify only once.
		colorMapChangedProperty.set(colorMapChangedProperty.get() + 1);
	}

	public void setDefaultColors() {
		// Clearing first drops any keys added through put or generateColorFor, leaving exactly the
		// twelve preset entries.
		colorMap.clear();
		colorMap.put("axis", new ChLine(Color.WHITESMOKE, Color.WHITESMOKE));
		colorMap.put("background", new ChLine(Color.BLACK.darker().darker(), Color.BLACK.darker().darker()));
		colorMap.put("grid", new ChLine(Color.DARKGRAY, Color.DARKGRAY));
		colorMap.put("dataBackground", new ChLine(Color.BLACK, Color.BLACK, 0.2));
		colorMap.put("annotations", new ChLine(Color.RED, Color.RED));
		colorMap.put("comments", new ChLine(Color.YELLOW, Color.YELLOW));
		
		colorMap.put("series01", new ChLine(Color.RED, Color.RED));
		colorMap.put("series02", new ChLine(Color.PALEVIOLETRED, Color.PALEVIOLETRED));
		colorMap.put("series03", new ChLine(Color.MEDIUMPURPLE, Color.MEDIUMPURPLE));
		colorMap.put("series04", new ChLine(Color.BLUE, Color.BLUE));
		colorMap.put("series05", new ChLine(Color.DEEPSKYBLUE, Color.DEEPSKYBLUE));
		colorMap.put("series06", new ChLine(Color.CYAN, Color.CYAN));
		
		setUpdated();
	}
	
	public void resetDefaultColors() {
		// Mutates the existing ChLine objects in place, so any holder of one of these entries sees
		// the new color, and the second color stays as it was. Each key must already be present,
		// or get returns null and this throws NullPointerException.
		colorMap.get("axis").setNormalColor(Color.WHITESMOKE);
		colorMap.get("background").setNormalColor(Color.BLACK.darker().darker());
		colorMap.get("grid").setNormalColor(Color.DARKGRAY);
		colorMap.get("dataBackground").setNormalColor(Color.BLACK);
		colorMap.get("annotations").setNormalColor(Color.RED);
		colorMap.get("comments").setNormalColor(Color.YELLOW);
		
		colorMap.get("series01").setNormalColor(Color.RED);
		colorMap.get("series02").setNormalColor(Color.PALEVIOLETRED);
		colorMap.get("series03").setNormalColor(Color.MEDIUMPURPLE);
		colorMap.get("series04").setNormalColor(Color.BLUE);
		colorMap.get("series05").setNormalColor(Color.DEEPSKYBLUE);
		colorMap.get("series06").setNormalColor(Color.CYAN);
		
		setUpdated();
	}
	
	public void setDarkThemeColors() {
		colorMap.clear();
		// In each dark and light theme entry only the first color differs from the default preset;
		// the second color and the dataBackground 0.2 match setDefaultColors.
		colorMap.put("axis", new ChLine(Color.web("#8ddaf6"), Color.WHITESMOKE));
		colorMap.put("background", new ChLine(Color.web("#292929"), Color.BLACK.darker().darker()));
		colorMap.put("grid", new ChLine(Color.web("#e6e6fa"), Color.DARKGRAY));
		colorMap.put("dataBackground", new ChLine(Color.web("#1790c3"), Color.BLACK, 0.2));
		colorMap.put("annotations", new ChLine(Color.RED, Color.RED));
		colorMap.put("comments", new ChLine(Color.YELLOW, Color.YELLOW));
		
		colorMap.put("series01", new ChLine(Color.RED, Color.RED));
		colorMap.put("series02", new ChLine(Color.PALEVIOLETRED, Color.PALEVIOLETRED));
		colorMap.put("series03", new ChLine(Color.MEDIUMPURPLE, Color.MEDIUMPURPLE));
		colorMap.put("series04", new ChLine(Color.BLUE, Color.BLUE));
		colorMap.put("series05", new ChLine(Color.DEEPSKYBLUE, Color.DEEPSKYBLUE));
		colorMap.put("series06", new ChLine(Color.CYAN, Color.CYAN));
		
		
		setUpdated();
	}
	
	public void resetDarkThemeColors() {
		colorMap.get("axis").setNormalColor(Color.web("#8ddaf6"));
		colorMap.get("background").setNormalColor(Color.web("#292929"));
		colorMap.get("grid").setNormalColor(Color.web("#e6e6fa"));
		colorMap.get("dataBackground").setNormalColor(Color.web("#1790c3"));
		colorMap.get("annotations").setNormalColor(Color.RED);
		colorMap.get("comments").setNormalColor(Color.YELLOW);
		
		colorMap.get("series01").setNormalColor(Color.RED);
		colorMap.get("series02").setNormalColor(Color.PALEVIOLETRED);
		colorMap.get("series03").setNormalColor(Color.MEDIUMPURPLE);
		colorMap.get("series04").setNormalColor(Color.BLUE);
		colorMap.get("series05").setNormalColor(Color.DEEPSKYBLUE);
		colorMap.get("series06").setNormalColor(Color.CYAN);
		
		setUpdated();
	}
	
	public void setLightThemeColors() {
		colorMap.clear();
		colorMap.put("axis", new ChLine(Color.web("#000000"), Color.WHITESMOKE));
		colorMap.put("background", new ChLine(Color.web("#ffffff"), Color.BLACK.darker().darker()));
		colorMap.put("grid", new ChLine(Color.web("#a8e2ff"), Color.DARKGRAY));
		colorMap.put("dataBackground", new ChLine(Color.web("#f2f2f2"), Color.BLACK, 0.2));
		colorMap.put("annotations", new ChLine(Color.web("b31a1a"), Color.RED));
		colorMap.put("comments", new ChLine(Color.YELLOW, Color.YELLOW));
		
		colorMap.put("series01", new ChLine(Color.RED, Color.RED));
		colorMap.put("series02", new ChLine(Color.PALEVIOLETRED, Color.PALEVIOLETRED));
		colorMap.put("series03", new ChLine(Color.MEDIUMPURPLE, Color.MEDIUMPURPLE));
		colorMap.put("series04", new ChLine(Color.BLUE, Color.BLUE));
		colorMap.put("series05", new ChLine(Color.DEEPSKYBLUE, Color.DEEPSKYBLUE));
		colorMap.put("series06", new ChLine(Color.CYAN, Color.CYAN));
		
		setUpdated();
	}
	
	public void resetLightThemeColors() {
		colorMap.get("axis").setNormalColor(Color.web("#000000"));
		colorMap.get("background").setNormalColor(Color.web("#ffffff"));
		colorMap.get("grid").setNormalColor(Color.web("#a8e2ff"));
		colorMap.get("dataBackground").setNormalColor(Color.web("#f2f2f2"));
		colorMap.get("annotations").setNormalColor(Color.web("b31a1a"));
		colorMap.get("comments").setNormalColor(Color.YELLOW);
		
		colorMap.get("series01").setNormalColor(Color.RED);
		colorMap.get("series02").setNormalColor(Color.PALEVIOLETRED);
		colorMap.get("series03").setNormalColor(Color.MEDIUMPURPLE);
		colorMap.get("series04").setNormalColor(Color.BLUE);
		colorMap.get("series05").setNormalColor(Color.DEEPSKYBLUE);
		colorMap.get("series06").setNormalColor(Color.CYAN);
		
		setUpdated();
	}
	
	@XmlTransient
	public Map<String, ChLine> getColorMap() {
		return colorMap;
	}
	public void setColorMap(Map<String, ChLine> colorMap) {
		// Keeps the caller's map object itself, so later changes the caller makes to that map show
		// up here without a notification.
		this.colorMap = colorMap;
		setUpdated();
	}
	
	public boolean containsKey(String key) {
		return colorMap.containsKey(key);
	}
	
	public ChLine get(String key) {
		return colorMap.get(key);
	}
	
	public Set<String> keySet() {
		return colorMap.keySet();
	}
	
	public void clear() {
		// Unlike put, this does not call setUpdated, so observers of colorMapChangedProperty get
		// no event from it.
		colorMap.clear();
	}
	
	public void put(String key, ChLine chLine) {
		colorMap.put(key, chLine);
		setUpdated();
	}
	
	public ChLine generateColorFor(String key, int baseNumber) {
		int colorShift;
		int baseColor;

		// The color depends only on the key's hash, so equal keys always get the same color.
		baseNumber = key.hashCode();
		// Java remainder keeps the sign of the dividend, so colorShift is -2..2 and a negative
		// hash gives negative products. baseColor may wrap on int overflow, and the Math.abs and %
		// 256 steps below bring every channel back to 0..255.
		colorShift = baseNumber % 3;
		baseColor = baseNumber * 100;
		
		// Each channel weights baseColor by a different rotation of colorShift, so one channel
		// gets weight zero; a hash of 5 gives colorShift 2 and baseColor 500, so red = 1000 % 256
		// = 232, green = 0 and blue = 500 % 256 = 244.
		int red = Math.abs((baseColor * (colorShift)) % 256);
		int green = Math.abs((baseColor * ((colorShift + 1) % 3)) % 256);
		int blue = Math.abs((baseColor * ((colorShift + 2) % 3)) % 256);
		
		// Lifts dim channels: red under 127 ends in 127..253 and green or blue under 127 in
		// 64..190, so none exceeds 255; in the example green 0 becomes 64, giving rgb(232, 64,
		// 244).
		if (red < 127) {
			red = red + 127;
		}
		if (green < 127) {
			green = green + 64;
		}
		if (blue < 127) {
			blue = blue + 64;
		}
		
		Color genColor = Color.rgb(red, green, blue);
		
		ChLine retVal = new ChLine(genColor, genColor);
		// Replaces any existing entry for the key but does not call setUpdated.
		colorMap.put(key, retVal);
		return retVal;
	}
	public void copyChangeProperty(ChartColorMap cm) {
		// Takes over cm's property object, so both maps share one counter and setUpdated on either
		// notifies the listeners of both; listeners on the replaced property hear nothing more.
		colorMapChangedProperty = cm.colorMapChangedProperty;
	}

}
