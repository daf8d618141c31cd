/*
 * Holds one step of a voltage pattern: a position index, plus time, time units, voltage and
 * interpolate flag. The last four are JavaFX properties, so table columns can bind to them and
 * edits flow back. Entries are built from values, copied from another entry, or parsed from a
 * comma-separated string. They are rendered as space-separated text for commands or pattern files,
 * and getTimeUS combines the time with getTimeMultiplier to give microseconds.
 */
package pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PatternEntry {

    /**
     * Plain int, not a property, so changing it notifies no listeners.
     */
    private int index;
    private IntegerProperty time;
    private StringProperty timeUnits;
    private IntegerProperty voltage;
    private BooleanProperty interpolate;

    public PatternEntry(int index, int time, String timeUnits, int voltage, boolean interpolate) {
        this.index = index;
        this.time = new SimpleIntegerProperty(time);
        this.timeUnits = new SimpleStringProperty(timeUnits);
        this.voltage = new SimpleIntegerProperty(voltage);
        this.interpolate = new SimpleBooleanProperty(interpolate);
    }

    /**
     * Creates fresh property objects holding the same values, so listeners or bindings on the
     * source are not carried over, and later edits to one entry leave the other unchanged.
     */
    public PatternEntry(PatternEntry pe) {
        this.index = pe.index;
        this.time = new SimpleIntegerProperty(pe.time.get());
        this.timeUnits = new SimpleStringProperty(pe.timeUnits.get());
        this.voltage = new SimpleIntegerProperty(pe.voltage.get());
        this.interpolate = new SimpleBooleanProperty(pe.interpolate.get());
    }

    //    from cmd format
//    format:
//    <idx>,<time>,<voltage>,<interpolate>
    public PatternEntry(String patStr) {

        // Needs at least four fields; fewer throw ArrayIndexOutOfBoundsException, and a
        // non-numeric index, time or voltage throws NumberFormatException.
        String[] fields = patStr.split(",");

        index = Integer.parseInt(fields[0].trim());

        fields[1] = fields[1].trim();
        String t;
        String u;

        // Any 'm' or 'u' means a two-character unit, e.g. "100ms" gives time 100 and units "ms";
        // anything else drops one trailing character and the units become "s".
        if (fields[1].contains("m") || fields[1].contains("u")) {
            t = fields[1].substring(0, fields[1].length() - 2);
            u = fields[1].substring(fields[1].length() - 2, fields[1].length());
        } else {
            t = fields[1].substring(0, fields[1].length() - 1);
            u = "s";
        }
        time = new SimpleIntegerProperty(Integer.parseInt(t));
        timeUnits = new SimpleStringProperty(u);

        fields[2] = fields[2].trim();
        // The voltage must end in a two-character suffix, which is dropped without being checked,
        // e.g. "3300mv" gives 3300.
        String mV = fields[2].substring(0, fields[2].length() - 2);
        voltage = new SimpleIntegerProperty(Integer.parseInt(mV));

        fields[3] = fields[3].trim();
        // Case-insensitive: "TRUE" or "true" turns interpolation on; any other text, including the
        // "i" written by asCmdString, gives false.
        if (fields[3].toLowerCase().equals(Boolean.toString(true))) {
            interpolate = new SimpleBooleanProperty(true);
        } else {
            interpolate = new SimpleBooleanProperty(false);
        }
    }

    /**
     * Builds "<time><units> <voltage>" with " i" appended when interpolating, e.g. 100, "ms",
     * 3300, true gives "100ms 3300 i"; the index is left out.
     */
    public String asCmdString() {

        String retStr;
        if (interpolate.get()) {
            retStr = Integer.toString(time.get()) + timeUnits.get() + " " + Integer.toString(voltage.get()) + " i";
        } else {
            retStr = Integer.toString(time.get()) + timeUnits.get() + " " + Integer.toString(voltage.get());
        }
        return retStr;
    }

    /**
     * Same layout as asCmdString but ends in TRUE or FALSE, e.g. "100ms 3300 TRUE"; PatternFileIO
     * splits such a line into three tokens and re-parses it through the string constructor.
     */
    public String asFileString() {

        String retStr;
        if (interpolate.get()) {
            retStr = Integer.toString(time.get()) + timeUnits.get() + " " + Integer.toString(voltage.get()) + " " + "TRUE";
        } else {
            retStr = Integer.toString(time.get()) + timeUnits.get() + " " + Integer.toString(voltage.get()) + " " + "FALSE";
        }
        return retStr;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the live property rather than its value, so callers can bind to it or listen to it;
     * the other property getters work the same way.
     */
    public IntegerProperty getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time.set(time);
    }

    /**
     * The product is computed as long because mult is long, so large times do not overflow int;
     * e.g. 250 with units "ms" gives 250 * 1000 = 250000.
     */
    public long getTimeUS() {
        long mult = this.getTimeMultiplier();
        return this.time.get() * mult;
    }

    /**
     * Matching is case-sensitive: only "ms" and "s" scale; any other unit gives 1.
     */
    public long getTimeMultiplier() {
        long multiplier = 1L;
        if (timeUnits.get().equals("ms")) {
            multiplier = 1000;
        } else if (timeUnits.get().equals("s")) {
            multiplier = 1000000L;
        }
        return multiplier;
    }

    public StringProperty getTimeUnits() {
        return timeUnits;
    }

    public void setTimeUnits(String timeUnits) {
        this.timeUnits.set(timeUnits);
    }

    public IntegerProperty getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage.set(voltage);
    }

    public BooleanProperty isInterpolate() {
        return interpolate;
    }

    public void setInterpolate(boolean interpolate) {
        this.interpolate.set(interpolate);
    }
}
