package belbeVel;

import java.util.concurrent.atomic.AtomicBoolean;

public class NiceScale {

    /**
     * Both limits are stored after division by scaleFactor, so they are in label units rather than
     * raw data units.
     */
    private double minPoint;//min point on the cartesian scale, after scale factor is applied
    private double maxPoint;//max point on the cartesian scale, after scale factor is applied
    private int maxTicks = 10;
    private double tickSpacing;
    private double range;
    private double niceMin;
    private double niceMax;
    private double scaleFactor = 1.0;// scale factor for when we need cleaner labels
    private AtomicBoolean dataChanged = new AtomicBoolean(false);// set by value changes
    private boolean useRawValues = false;
    /**
     * When enableNice is false, the limits are used as given and the spacing is range divided by
     * maxTicks.
     */
    private boolean enableNice = true;// use the nice default is true, if not use what we take in, used when we want labels to change, but not smaller values on the axes.

    /**
     * Instantiates a new nice scale.
     */
    public NiceScale() {

    }

    public NiceScale(NiceScale ns) {
        minPoint = ns.minPoint;
        maxPoint = ns.maxPoint;
        maxTicks = ns.maxTicks;
        tickSpacing = ns.tickSpacing;
        range = ns.range;
        niceMin = ns.niceMin;
        niceMax = ns.niceMax;
        scaleFactor = ns.scaleFactor;
        // enableNice is not copied, so the copy always starts with the default of true.
        dataChanged.set(ns.dataChanged.get());
        useRawValues = ns.useRawValues;
    }

    /**
     * Calculate and update values for tick spacing and nice minimum and maximum data points on the axis.
     */
    private void calculate() {
        double niceMin = minPoint;
        double niceMax = maxPoint;

        // All input values identical (or only the axes' Float.MIN_VALUE apart): the limits are
        // widened by one each way, as a zero range has no spacing to scale by.
        if (niceMax - niceMin < 1e-15) {// case where all input values are identical.
            niceMin = minPoint - 1;
            niceMax = maxPoint + 1;
        }
        if (isEnableNice()) {
            range = niceNum(niceMax - niceMin, false);
            // Dividing by maxTicks-1 requires maxTicks to be at least 2. The maximum spans
            // maxTicks spacings from a minimum floored to a multiple of the spacing. For limits 0
            // to 95 with 10 ticks, the range is 95, the spacing 10, and the axis runs 0 to 100.
            setTickSpacing(niceNum(range / (maxTicks - 1), true));
            setNiceMin(Math.floor(minPoint / getTickSpacing()) * getTickSpacing());
            // A rounded-down spacing can leave the maximum above the axis (50 to 95: spacing 4.5,
            // axis 49.5 to 94.5); the spacing rounded up always reaches it (5, axis 50 to 100).
            if (getNiceMin() + maxTicks * getTickSpacing() < maxPoint) {
                setTickSpacing(niceNum(range / (maxTicks - 1), false));
                setNiceMin(Math.floor(minPoint / getTickSpacing()) * getTickSpacing());
            }
            setNiceMax(getNiceMin() + (maxTicks * getTickSpacing()));
        } else {
            range = niceMax - niceMin;
            setTickSpacing(range / maxTicks);
            setNiceMin(niceMin);
            setNiceMax(niceMax);
        }
    }

    /**
     * Returns a "nice" number approximately equal to range Rounds the number if round = true Takes the ceiling if round = false.
     *
     * @param range the range of data to be plotted on the axis
     * @param round if "true" bind the value to a "nice number".
     * @return the nice number
     */
    private double niceNum(double range, boolean round) {
        if (isUseRawValues()) {
            return range;
        }

        double niceFraction;

        // Splits range into a fraction in [1,10) and a power of ten. 347 gives exponent 2 and
        // fraction 3.47.
        double exponent = Math.floor(Math.log10(range));
        double fraction = range / Math.pow(10.0, exponent);

        if (round) {
            // Rounding picks the half-step at or just below the fraction, so 3.47 becomes 3.0 and
            // the spacing can only shrink. The ceiling branch below picks the step at or above it,
            // so 3.47 becomes 3.5.
            if (fraction <= 1.5) {
                niceFraction = 1.0;
            } else if (fraction <= 2.0) {
                niceFraction = 1.5;
            } else if (fraction <= 2.5) {
                niceFraction = 2.0;
            } else if (fraction <= 3) {
                niceFraction = 2.5;
            } else if (fraction <= 3.5) {
                niceFraction = 3.0;
            } else if (fraction <= 4) {
                niceFraction = 3.5;
            } else if (fraction <= 4.5) {
                niceFraction = 4;
            } else if (fraction <= 5) {
                niceFraction = 4.5;
            } else if (fraction <= 5.5) {
                niceFraction = 5;
            } else if (fraction <= 6) {
                niceFraction = 5.5;
            } else if (fraction <= 6.5) {
                niceFraction = 6;
            } else if (fraction <= 7) {
                niceFraction = 6.5;
            } else if (fraction <= 7.5) {
                niceFraction = 7;
            } else if (fraction <= 8) {
                niceFraction = 7.5;
            } else if (fraction <= 8.5) {
                niceFraction = 8;
            } else if (fraction <= 9) {
                niceFraction = 8.5;
            } else if (fraction <= 9.5) {
                niceFraction = 9;
            } else {
                niceFraction = 10;
            }
        } else {
            if (fraction <= 1) {
                niceFraction = 1;
            } else if (fraction <= 1.5) {
                niceFraction = 1.5;
            } else if (fraction <= 2) {
                niceFraction = 2;
            } else if (fraction <= 2.5) {
                niceFraction = 2.5;
            } else if (fraction <= 3) {
                niceFraction = 3;
            } else if (fraction <= 3.5) {
                niceFraction = 3.5;
            } else if (fraction <= 4) {
                niceFraction = 4;
            } else if (fraction <= 4.5) {
                niceFraction = 4.5;
            } else if (fraction <= 5) {
                niceFraction = 5;
            } else if (fraction <= 5.5) {
                niceFraction = 5.5;
            } else if (fraction <= 6) {
                niceFraction = 6;
            } else if (fraction <= 6.5) {
                niceFraction = 6.5;
            } else if (fraction <= 7) {
                niceFraction = 7;
            } else if (fraction <= 7.5) {
                niceFraction = 7.5;
            } else if (fraction <= 8) {
                niceFraction = 8;
            } else if (fraction <= 8.5) {
                niceFraction = 8.5;
            } else if (fraction <= 9) {
                niceFraction = 9;
            } else if (fraction <= 9.5) {
                niceFraction = 9.5;
            } else {
                niceFraction = 10;
            }
        }

        double retVal = niceFraction * Math.pow(10.0, exponent);
        return retVal;
    }

    /**
     * Sets the min and max point. The passed values are divided by the scale factor.
     *
     * @param minPoint the new min point
     * @param maxPoint the new max point
     */
    public void setMinMaxPoints(double minPoint, double maxPoint) {
        double newMinPoint = minPoint / getScaleFactor();
        double newMaxPoint = maxPoint / getScaleFactor();
        // The changed flag is only ever set here, never cleared, and the scale is always
        // recalculated even when nothing changed.
        if (this.minPoint != newMinPoint || this.maxPoint != newMaxPoint) {
            setDataChanged(true);
        }
        this.minPoint = newMinPoint;
        this.maxPoint = newMaxPoint;
        calculate();
    }

    /**
     * Sets the maximum number of tick marks we're comfortable with.
     *
     * @param maxTicks the new maximum tick marks
     */
    public void setMaxTicks(int maxTicks) {
        this.maxTicks = maxTicks;
        calculate();
    }

    /**
     * Gets the number of decimal places we want to use on the labels. These need to increase if the tick spacing is very small.
     */
    public int decimals() {
        // Uses one decimal place per decade below 1. A spacing of 0.05 gives log -1.3, floor -2,
        // so 2 decimals.
        double logTickX = Math.log10(tickSpacing);
        if (logTickX >= 0) {
            return 0;
        } else {
            return (int) Math.abs(Math.floor(logTickX));
        }
    }

    public int getMaxTicks() {
        return maxTicks;
    }

    public double getNiceMin() {
        return niceMin;
    }

    public void setNiceMin(double niceMin) {
        this.niceMin = niceMin;
    }

    public double getNiceMax() {
        return niceMax;
    }

    public void setNiceMax(double niceMax) {
        if (Double.isNaN(niceMax)) {
            this.niceMax = 999.9;
        } else {
            this.niceMax = niceMax;
        }
    }

    public double getNiceRange() {
        return range;
    }

    public double getTickSpacing() {
        return tickSpacing;
    }

    public void setTickSpacing(double tickSpacing) {
        // avoid zero values
        if (tickSpacing < 1e-15) {
            tickSpacing = 1e-15;
        }
        this.tickSpacing = tickSpacing;
    }

    /**
     * A method to generate a nicer value for the decades in the labels on the y-axes, so they are not an exponent.
     *
     * @param dataMax
     * @return the chosen scale factor
     */
    public double setNiceScaleFactorFromMax(double dataMax) {

        // Sets the factor from the size of the data maximum, so 2.5e7 uses 1e6 and labels show 25.
        // Only later setMinMaxPoints calls divide by it.
        if (dataMax >= 1e12) {
            setScaleFactor(1e12);
        } else if (dataMax >= 1e9) {
            setScaleFactor(1e9);
        } else if (dataMax >= 1e6) {
            setScaleFactor(1e6);
        } else if (dataMax >= 1e3) {
            setScaleFactor(1e3);
        } else {
            setScaleFactor(1);
        }
        return getScaleFactor();
    }

    /**
     * @return the useRawValues
     */
    public boolean isUseRawValues() {
        return useRawValues;
    }

    /**
     * @param rawValues the useRawValues to set
     */
    public void setUseRawValues(boolean rawValues) {
        this.useRawValues = rawValues;
    }

    /**
     * @return the dataChanged
     */
    public boolean isDataChanged() {
        return dataChanged.get();
    }

    /**
     * @param value the dataChanged to set
     */
    public void setDataChanged(boolean value) {
        dataChanged.set(value);
    }

    /**
     * @return the scaleFactor
     */
    public double getScaleFactor() {
        return scaleFactor;
    }

    /**
     * @param scaleFactor the scaleFactor to set
     */
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * @return the enableNice
     */
    public boolean isEnableNice() {
        return enableNice;
    }

    /**
     * @param enableNice the enableNice to set
     */
    public void setEnableNice(boolean enableNice) {
        this.enableNice = enableNice;
    }

}
