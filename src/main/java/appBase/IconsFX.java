package appBase;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

/**
 * this class returns a collection of icons suitable for use in the application
 */
public class IconsFX {

	// use this static list of icons across the whole application
	private static List<Image> appIcons = null;
	
	/**
	 * returns a list of application icons sized 16x16 up to 256x256
	 * @return List of Image objects in various app sizes
	 */
	public static List<Image> getAppIcons() {
		
		// Loaded lazily on first call and shared afterwards; without synchronisation, two threads
		// calling at once could each build a list.
		if (appIcons == null) {
			
			appIcons = new ArrayList<Image>();
			// A missing resource gives a null stream, and the Image constructor then throws, so
			// every size listed here must exist in the icons folder.
			appIcons.add(new Image(IconsFX.class.getResourceAsStream("icons/QPS_16x16.png")));
			appIcons.add(new Image(IconsFX.class.getResourceAsStream("icons/QPS_32x32.png")));
			appIcons.add(new Image(IconsFX.class.getResourceAsStream("icons/QPS_64x64.png")));
			appIcons.add(new Image(IconsFX.class.getResourceAsStream("icons/QPS_128x128.png")));
			appIcons.add(new Image(IconsFX.class.getResourceAsStream("icons/QPS_256x256.png")));
		}
		
		// Callers get the shared list itself, so anything they add or remove changes it for the
		// whole application.
		return appIcons;
		
	}

}
