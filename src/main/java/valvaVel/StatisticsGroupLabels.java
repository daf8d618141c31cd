package valvaVel;

import javafx.scene.Node;

/**
 * The max, min, mean and RMS labels of one channel; container is greyed out while the channel is
 * disabled.
 */
public class StatisticsGroupLabels {
	/**
	 * This channel's inner grid. Removing it from its parent removes all four rows.
	 */
	public Node container;
	public StatisticsValueLabels max = new StatisticsValueLabels("Max");
	public StatisticsValueLabels min = new StatisticsValueLabels("Min");
	public StatisticsValueLabels mean = new StatisticsValueLabels("Mean");
	public StatisticsValueLabels rms = new StatisticsValueLabels("RMS");

	public StatisticsGroupLabels(Node container) {
		this.container = container;
	}
}
