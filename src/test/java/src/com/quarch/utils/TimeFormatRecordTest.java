/*
 * Checks the end labels a time format record gives for a range of records: absolute mode shows the
 * range itself, relative mode shifts it to start at zero, the hours-minutes-seconds form is used
 * when asked, and count mode gives no labels at all.
 */
package src.com.quarch.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import telvaLio.XAxisModes;

/**
 * X-axis end labels as the chart's time format records give them (1 ms a record).
 */
public class TimeFormatRecordTest {

	private String[] labels(XAxisModes mode, boolean hhmmss, long min, long max) {
		TimeFormatRecordGroup group = new TimeFormatRecordGroup();
		TimeFormatRecord tfr = group.createTimeFormatRecord();
		group.setTimeBase(1000L);
		group.setxAxisMode(mode);
		group.setUseHHMMSS(hhmmss);
		group.setFractionDigits(2);
		tfr.setValues(TimeUnits.SECONDS, min, max);
		return tfr.getFormattedStrings();
	}

	@Test
	public void labelsFollowAxisMode() {
		String d = String.valueOf(UnitsFormatRecord.decimalSeparator);
		assertArrayEquals(new String[] {"2" + d + "50", "5" + d + "00"}, labels(XAxisModes.ABSOLUTE, false, 2500, 5000));
		assertArrayEquals(new String[] {"0" + d + "00", "2" + d + "50"}, labels(XAxisModes.RELATIVE, false, 2500, 5000));
	}

	@Test
	public void hoursMinutesSeconds() {
		// 3725000 records at 1 ms each is 3725 s, which is 1 h 2 min 5 s.
		assertArrayEquals(new String[] {"00:00:02.50", "01:02:05"}, labels(XAxisModes.ABSOLUTE, true, 2500, 3725000));
		assertNull(labels(XAxisModes.COUNT, true, 0, 10));
	}
}
