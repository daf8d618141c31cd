package pattern;

// A class to hold a data point -- time (in microseconds) and voltage (in millivolts)
 // the interpolate flag holds the interpolation setting
 //    true means connect this point to the last point with a straight line
 //    false means connect this point to the last point with a left angle
class PatternDataPoint {

	 /**
	  * Time is in microseconds from the start of the pattern; PatternDisplayData.add takes each
	  * point's time as the new maximum, so points go in time order.
	  */
	 long uSTime;
	 int mVolts;
	 boolean interpolate;
	 
	  // constructor for a timestamp and a voltage at that time
 	 public PatternDataPoint(long uSTime, int mVolts, boolean interpolate) {
		this.uSTime = uSTime;
		this.mVolts = mVolts;
		this.interpolate = interpolate;
	}	
	 
	 
}
