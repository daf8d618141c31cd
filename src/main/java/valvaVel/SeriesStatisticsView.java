package valvaVel;

import javafx.scene.layout.GridPane;

/**
 * Lays out the max, min, mean and RMS labels of each 12V and 5V voltage, current and power channel
 * in the stats window's grids, one row per statistic: title, value, units.
 */
public class SeriesStatisticsView {
	public StatisticsGroupLabels voltage12V;
	public StatisticsGroupLabels voltage5V;
	public StatisticsGroupLabels current12V;
	public StatisticsGroupLabels current5V;
	public StatisticsGroupLabels power12V;
	public StatisticsGroupLabels power5V;

	/**
	 * Kept so clear can remove exactly the containers this view added.
	 */
	private final SeriesStatisticsViewNodes nodes;

	public SeriesStatisticsView(SeriesStatisticsViewNodes nodes) {
		this.nodes = nodes;
		voltage12V = addGroup(nodes.containerStatisticsTp12VVoltage);
		voltage5V = addGroup(nodes.containerStatisticsTp5VVoltage);
		current12V = addGroup(nodes.containerStatisticsTp12VCurrent);
		current5V = addGroup(nodes.containerStatisticsTp5VCurrent);
		power12V = addGroup(nodes.containerStatisticsTp12VPower);
		power5V = addGroup(nodes.containerStatisticsTp5VPower);
	}

	private StatisticsGroupLabels addGroup(GridPane grid) {
		// Each channel gets its own inner grid, so clear removes it as one node.
		GridPane container = new GridPane();
		container.setHgap(4);
		StatisticsGroupLabels group = new StatisticsGroupLabels(container);
		StatisticsValueLabels[] rows = { group.max, group.min, group.mean, group.rms };
		// Rows 0 to 3 are max, min, mean and RMS. The columns are title, value and units.
		for (int i = 0; i < rows.length; i++) {
			container.addRow(i, rows[i].title, rows[i].value, rows[i].units);
		}
		grid.getChildren().add(container);
		return group;
	}

	/**
	 * Removes the labels this view added to the grids.
	 */
	public void clear() {
		// Removes only this view's containers, so other children of the grids stay. A second call
		// changes nothing.
		nodes.containerStatisticsTp12VVoltage.getChildren().remove(voltage12V.container);
		nodes.containerStatisticsTp5VVoltage.getChildren().remove(voltage5V.container);
		nodes.containerStatisticsTp12VCurrent.getChildren().remove(current12V.container);
		nodes.containerStatisticsTp5VCurrent.getChildren().remove(current5V.container);
		nodes.containerStatisticsTp12VPower.getChildren().remove(power12V.container);
		nodes.containerStatisticsTp5VPower.getChildren().remove(power5V.container);
	}
}
