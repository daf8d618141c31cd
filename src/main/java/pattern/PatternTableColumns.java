/*
 * Holds the five table columns of a channel's pattern table, one for each PatternEntry value, each
 * typed to the value it shows.
 */
package pattern;

import javafx.scene.control.TableColumn;

import src.com.quarch.utils.TimeUnits;

public class PatternTableColumns {
    public TableColumn<PatternEntry, Integer> idx;
    public TableColumn<PatternEntry, Integer> time;
    public TableColumn<PatternEntry, TimeUnits> timeUnits;
    public TableColumn<PatternEntry, Integer> voltage;
    public TableColumn<PatternEntry, Boolean> interpolate;
}
