/*
 * Stand-in for the radial container menu item of the jfxtras-labs library (same package and class
 * name), which application.JFXRadialMenu builds: no release of that library runs on JavaFX 21 (see
 * RadialMenu). Written from JFXRadialMenu's calls only: a click shows its items in the next ring
 * out, from its own start angle, and a second click hides them.
 */
package jfxtras.labs.scene.control.radialmenu;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.Node;

public class RadialContainerMenuItem extends RadialMenuItem {

	private final List<RadialMenuItem> items = new ArrayList<RadialMenuItem>();
	private final Group shown = new Group();

	public RadialContainerMenuItem(double menuSize, String text, Node graphic) {
		super(menuSize, text, graphic, null);
	}

	public void addMenuItem(RadialMenuItem item) {
		items.add(item);
	}

	@Override
	void clicked(RadialMenu menu, int level, double startAngle) {
		if (getChildren().remove(shown)) return;
		double angle = startAngle;
		for (RadialMenuItem item : items)
			angle = item.place(menu, level + 1, angle);
		shown.getChildren().setAll(items);
		getChildren().add(shown);
	}
}
