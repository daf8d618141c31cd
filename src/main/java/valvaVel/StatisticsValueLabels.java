/*
 * Groups a title, a value and a units label for one statistic, with value and units right-aligned;
 * hasUnits and format are plain fields left for callers to apply.
 */
package valvaVel;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;

public class StatisticsValueLabels {
	
	public boolean 	hasUnits = true;
	public String 	format = "%.3f";

	public Label title = new Label();
	public Labeled 	value = new Label();
	public Labeled 	units = new Label();

	public StatisticsValueLabels(String title) {
		this.title.setText(title);
		value.setAlignment(Pos.CENTER_RIGHT);
		units.setAlignment(Pos.CENTER_RIGHT);
	}
}
