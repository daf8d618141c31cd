package application;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

/**
 * Base class for entries in the tree.
 */
public class TreeBaseEntry {

	public ChartWindow win = null;
	public final ObjectProperty<Node> preferedIcon = new SimpleObjectProperty<Node>(null);
	//this holds the previous icon so that we can swap back to it
	private Node peviousIcon = null;
	
	public void shutdown() {}
	
	/**
	 * A non-null icon is pushed over the current one, and null restores it. Only one level is
	 * remembered, so two pushes in a row lose the first icon.
	 */
	public void setIcon(Node icon) {
		if (icon != null) {
			peviousIcon = preferedIcon.get();
			preferedIcon.set(icon);
		} else {
			preferedIcon.set(peviousIcon);
			peviousIcon = null;
		}
	}
	
	public Node getPreferedIcon() {
		return preferedIcon.get();
	}

}
