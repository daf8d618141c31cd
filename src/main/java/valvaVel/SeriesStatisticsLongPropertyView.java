package valvaVel;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * Property a series count is written into and a view listens to.
 */
public class SeriesStatisticsLongPropertyView {
	/**
	 * Holds 0 until a count is written into it.
	 */
	public LongProperty property = new SimpleLongProperty();
}
