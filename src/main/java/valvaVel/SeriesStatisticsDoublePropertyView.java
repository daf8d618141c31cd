package valvaVel;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Property a series statistic is written into and a view listens to.
 */
public class SeriesStatisticsDoublePropertyView {
	/**
	 * Holds 0.0 until a statistic is written into it.
	 */
	public DoubleProperty property = new SimpleDoubleProperty();
}
