package valvaVel;

import javafx.scene.layout.GridPane;

/**
 * The six grids of the stats window that a SeriesStatisticsView fills.
 */
public class SeriesStatisticsViewNodes {
	/**
	 * All six must be set before a SeriesStatisticsView is built, or its constructor throws.
	 */
	public GridPane containerStatisticsTp12VVoltage;
	public GridPane containerStatisticsTp5VVoltage;
	public GridPane containerStatisticsTp12VCurrent;
	public GridPane containerStatisticsTp5VCurrent;
	public GridPane containerStatisticsTp12VPower;
	public GridPane containerStatisticsTp5VPower;
}
