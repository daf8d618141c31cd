package application;

import src.com.quarch.utils.TimeUnits;

/**
 * Hardware averaging steps. Each entry holds display text, a sample count doubling from 1 to
 * 32768, and the command field string. Order matters: getEquivelentAverage relies on ascending
 * average.
 */
public enum PPMSampleTimes {

	Avg4us(	  TimeUnits.us(4),    1,     "0"),
    Avg8us(	  TimeUnits.us(8),    2,     "2"),
    Avg16us(  TimeUnits.us(16),   4,     "4"),
    Avg32us(  TimeUnits.us(32),   8,     "8"),
    Avg64us(  TimeUnits.us(64),   16,    "16"),
    Avg128us(TimeUnits.us(128),  32,    "32"),
    Av2568us( TimeUnits.us(256),  64,    "64"),
    Avg512us( TimeUnits.us(512),  128,   "128"),
    Avg1ms(	  "1ms",  256,   "256"),
    Avg2mS(	  "2ms",  512,   "512"),
    Avg4mS(	  "4ms",  1024,  "1k"),
    Avg8mS(	  "8ms",  2048,  "2k"),
    Avg16mS(  "16ms", 4096,  "4k"),
    Avg33mS(  "33ms", 8192,  "8k"),
    Avg66mS(  "66ms", 16384, "16k"),
    Avg131mS( "131ms",32768, "32k")
	;
	
	String text;
	int average;
	String cmdField;

	PPMSampleTimes(String text, int average, String cmdField) {
		this.text = text;
		this.average = average;
		this.cmdField = cmdField;
	}

    /**
     * Check to find if a sampletime exists with a certain text
     * @param txt the input text to choose on
     */
	public static PPMSampleTimes getByText(String txt) {
		PPMSampleTimes retVal = null;
		// No early exit, so the last match wins. Returns null when nothing matches.
		for (PPMSampleTimes sample : PPMSampleTimes.values()) {
			if (sample.getText().equalsIgnoreCase(txt)) {
				retVal = sample;
			}
		}
		return retVal;
	}


    /**
     * Check to find if a sampletime exists with a certain cmdField
     * @param txt the cmdField to choose on
     */
	public static PPMSampleTimes getByCmdField(String txt) {
		PPMSampleTimes retVal = null;
		for (PPMSampleTimes sample : PPMSampleTimes.values()) {
			if (sample.getCmdField().equalsIgnoreCase(txt)) {
				retVal = sample;
			}
		}
		return retVal;
	}


    /**
     * Check to find if a sampletime exists with an average of 2 to the power of avg
     * @param avg the power of two of the average value (0 for 1, 1 for 2, 2 for 4, ...)
     * @return the sample time
     */
	public static PPMSampleTimes getByAverage(int avg) {

		PPMSampleTimes retVal = null;
		// avg is an exponent. For example, avg 5 gives 32, which is Avg128us. Exponents above 15
		// find nothing and return null.
		int avgTime = (int) Math.pow(2, avg);

		for (PPMSampleTimes sample : PPMSampleTimes.values()) {
			if (sample.getAverage() == avgTime) {
				retVal = sample;
			}
		}

		return retVal;
	}

    /**
     * Convert a sample time in microseconds to the hardware sensor sample/average settings
     */
    public static PPMSampleTimes getEquivelentAverage(String timeUSStr) {
        return getEquivelentAverage(Integer.parseInt(timeUSStr));
    }

    /**
     * Convert a sample time in microseconds to the hardware sensor sample/average settings
     */
	public static PPMSampleTimes getEquivelentAverage(int timeUS) {
		
		PPMSampleTimes retVal = null;
		
		// Each averaging step spans 4us. For example, 100us gives 25; the first entry above 25 is
		// 32, so Avg64us (16) is chosen, rounding down.
		int avgEqiv = timeUS / 4;
		
		// Values of 1 or less, including 0 and negatives, map to Avg4us.
		if (avgEqiv > 1) {
			for (PPMSampleTimes sample : PPMSampleTimes.values()) {
				if (sample.average > avgEqiv) {
					retVal = PPMSampleTimes.values()[sample.ordinal()-1];
					break;
				}
			}
			// Past the largest entry, the result is capped at Avg131mS.
			if (retVal == null) retVal = PPMSampleTimes.Avg131mS;
		}
		else {
			retVal = PPMSampleTimes.Avg4us;
		}
	
		return retVal;
	}
	

	public String getText() {
		return text;
	}

	public int getAverage() {
		return average;
	}

	public String getCmdField() {
		return cmdField;
	}
}
