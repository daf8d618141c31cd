/*
 * Holds one sample-time choice: a mode, a hardware averaging entry, and a software time string
 * with its unit. Both getNearestHWTime and getSWTimeUS first convert the software time to
 * microseconds.
 */
package application;

import src.com.quarch.utils.TimeUnits;

public class SampleTimeData
{
    String swTime;
    PPMSampleTimes hwTime;
    SampleTimeModes mode;
    TimeUnits swTimeUnits;

    public SampleTimeData(SampleTimeModes mode, PPMSampleTimes hwTime, String swTime, TimeUnits swTimeUnits) {
        this.swTime = swTime;
        this.hwTime = hwTime;
        this.mode = mode;
        this.swTimeUnits = swTimeUnits;
    }

    public PPMSampleTimes getNearestHWTime() {

        // parseInt throws on text that is not a number. As an example, 100 us gives 100/4 = 25,
        // the first entry with an average above 25 is the one with 32, and the entry before it,
        // Avg64us, is returned.
        int swUS = Integer.parseInt(swTime);
        swUS = (int)swTimeUnits.toUS(swUS);

        return PPMSampleTimes.getEquivelentAverage(swUS);
    }

    public String getSWTimeUS() {
        int swUS = Integer.parseInt(swTime);
        swUS = (int)swTimeUnits.toUS(swUS);

        return Integer.toString(swUS);
    }

    public boolean isHWMode() {
        if (mode == SampleTimeModes.HW) return true;
        return false;
    }

    public boolean matches(SampleTimeData o)
    {
        if (o == null) return false;

        // The software time is compared as a string, so "100" and "0100" do not match even with
        // the same unit.
        if (swTime.equals(o.swTime) &&
                hwTime == o.hwTime &&
                mode == o.mode &&
                swTimeUnits == o.swTimeUnits)
        {
            return true;
        }

        return false;
    }
}
