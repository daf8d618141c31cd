/*
 * Turns a range of record numbers into axis label strings, either as numbers scaled into a time
 * unit or as a days/hours:minutes:seconds clock string. All settings (time base, axis mode,
 * HH:MM:SS flag, number format, precision) live in the TimeFormatRecordOptions passed to the
 * constructor, so every setter here changes formatting for all holders of that same object.
 * setValues supplies the units and range that getFormattedStrings and getMidpointString read. Both
 * convert record numbers to microseconds and pass them to getCorrespondingTimeString, which routes
 * to toHHMMSS or to the shared NumberFormat.
 */
package src.com.quarch.utils;

import telvaLio.XAxisModes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

/**
 *
 * This class implements the rules for Time formatting for Chart Axes Labels.
 * 
 * Users wanting to instantiate a copy of this class should call
 * <code><TimeFormatRecordGroup>.createTimeFormatRecord</code>. The options are shared
 * with the associated <code><TimeFormatRecordGroup></code>.
 *
 */
public class TimeFormatRecord implements IFTimeFormatRecordOptions, IFTimeFormatRecordStrings
{
	
	/**
	 * Shared with the group that created this record; this class only reads and writes through it.
	 */
	private TimeFormatRecordOptions timeFormatRecordOptions;
	
	/**
	 * Enumeration describing the time Units, ie Milliseconds, Seconds, etc.
	 */
	private TimeUnits timeUnits;
	
	/**
	 * Record range set by setValues; RELATIVE mode measures from minRecNo, so it shows as zero.
	 */
	private long minRecNo;
	private long maxRecNo;

	/**
	 * Used for converting MicroSeconds to other values
	 */
	static final long constus_secs	= 1000000;
	/**
	 * Derived sizes: one minute is 60,000,000 us, one hour 3,600,000,000 us, one day
	 * 86,400,000,000 us.
	 */
	static final long constus_mins =  60 * constus_secs;
	static final long constus_hours = 60 * constus_mins;
	static final long constus_Days = 24 * constus_hours;
	
	
	public TimeFormatRecord(TimeFormatRecordOptions timeFormatRecordOptions)
	{
		this.timeFormatRecordOptions = timeFormatRecordOptions;
	}
	
	
	public String format(long value) {
		return null;
	}

	@Override
	public void setTimeBase(Long timeBaseUS) {
		// Microseconds per record; changing it does not increment the options' hasChangedProperty.
		timeFormatRecordOptions.setTimeBaseUS(timeBaseUS);
	}

	/**
	 * Sets: timeUnits, minRecNo, maxRecNo
	 * 
	 */
	public void setValues(TimeUnits timeUnits, long minRecNo, long maxRecNo)
	{
		this.setTimeUnits(timeUnits);
		this.setMinRecNo(minRecNo);
		this.setMaxRecNo(maxRecNo);
	}

	public void setDisplayMode(XAxisModes xAxisMode)
	{
		timeFormatRecordOptions.setxAxisMode(xAxisMode);
	}

	/**
	 * 
	 * @return suffix to describe time,  GUI might append "Secs" or "Time" to that.
	 */
	public String getUnitsString()
	{
		
		// The HH:MM:SS flag is tested first, so "HMS" is returned even in COUNT mode, ahead of
		// "Rec#".
		if (isUseHHMMSS())
		{
			return "HMS";
		}
		
		if (getxAxisMode() == XAxisModes.COUNT)
		{
			return "Rec#";
		}
		
		if (getTimeUnits() == null)
		{
			return "N.A.";
		}
		
		return getTimeUnits().getText();

	}
	
	
	@Override
	public XAxisModes getxAxisMode() {
		return timeFormatRecordOptions.getxAxisMode();
	}

	
	@Override
	public void setxAxisMode(XAxisModes xAxisMode) {
		timeFormatRecordOptions.setxAxisMode(xAxisMode );
	}

	
	@Override
	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return timeFormatRecordOptions.getxAxisModeProperty();
	}
	
	@Override
	public boolean isUseHHMMSS() {
		return timeFormatRecordOptions.isUseHHMMSS();
	}

	
	@Override
	public void setUseHHMMSS(boolean useHHMMSS) {
		timeFormatRecordOptions.setUseHHMMSS(useHHMMSS);
	}

	
	@Override
	public BooleanProperty getUseHHMMSSProperty() {
		return timeFormatRecordOptions.getUseHHMMSSProperty();
	}

	
	@Override
	public void setFractionDigits(int timePrecision) {
		timeFormatRecordOptions.setFractionDigits(timePrecision);
	}

	
	@Override
	public String[] getFormattedStrings() {
		
		// Stays true only for a handled mode; when false, retVal stays null and null is returned.
		boolean allOkay = true;
		
		// With no units set, null is returned whatever the mode or HH:MM:SS setting.
		if (getTimeUnits() == null)
		{
			return null;
		}
		
		long timePerCountuS = timeFormatRecordOptions.getTimeBaseUS();
		
		String[] retVal = null;
		
		if (timeFormatRecordOptions.isUseHHMMSS()) // deal with Displaying Hours and minutes
		{
			long minXValue_L = 0;
			long maxXValue_L = 0;

			switch(getxAxisMode())
			{
				case ABSOLUTE:
					// Example: records 10 to 40 with a time base of 1000 give 10000 and 40000 us
					// here, while RELATIVE gives 0 and 30000.
					minXValue_L = getMinRecNo() * timePerCountuS;
					maxXValue_L = getMaxRecNo() * timePerCountuS;
					
					break;
					
				case RELATIVE:
					minXValue_L = 0;
					maxXValue_L = (getMaxRecNo() - getMinRecNo()) * timePerCountuS;
						
					break;
					
				// Record counts have no clock form, so COUNT with HH:MM:SS yields null.
				case COUNT:
					
					allOkay = false;
					break;
					
				default:
					allOkay = false;
					
			}
			
			if (allOkay)
			{
				// The long is widened to double and cast back to long in the HH:MM:SS branch, so
				// values above 2^53 us lose precision.
				String minXStr = getCorrespondingTimeString(minXValue_L);
				String maxXStr = getCorrespondingTimeString(maxXValue_L);

				retVal = new String[2];
				retVal[0] = minXStr;
				retVal[1] = maxXStr;
			}

		}
		else // standard formatting 
		{	
			double minXValue_D = 0;
			double maxXValue_D = 0;
			switch(getxAxisMode())
			{
				case ABSOLUTE:
					// These locals are scoped to the whole switch block, so the RELATIVE and COUNT
					// cases assign them again before use.
					long minXValue_L = getMinRecNo() * timePerCountuS;
					long maxXValue_L = getMaxRecNo() * timePerCountuS;
					
					minXValue_D = minXValue_L;
					maxXValue_D = maxXValue_L;
					
					break;
					
				case RELATIVE:
					minXValue_L = 0;
					maxXValue_L = (getMaxRecNo() - getMinRecNo()) * timePerCountuS;
					
					minXValue_D = 0;
					maxXValue_D = (maxXValue_L);
						
					break;
					
				case COUNT:
					// Raw record numbers are kept; getCorrespondingTimeString divides them by 1 in
					// COUNT mode.
					minXValue_L = getMinRecNo();
					maxXValue_L = getMaxRecNo();
					
					minXValue_D = minXValue_L;
					maxXValue_D = maxXValue_L;
					
					break;
					
					
				default:
					allOkay = false;
					
			}
			
			if (allOkay)
			{
				String minXStr = getCorrespondingTimeString(minXValue_D);
				String maxXStr = getCorrespondingTimeString(maxXValue_D);

				retVal = new String[2];
				retVal[0] = minXStr;
				retVal[1] = maxXStr;
			}
		}

		return retVal;
	}
	
	
	/**
	 * Generic method for formatting double to string
	 * 
	 */
	public String getCorrespondingTimeString(double time)
	{
		String retVal = "";
		
		boolean allOkay = true;
		
		if (timeFormatRecordOptions.isUseHHMMSS())
		{
			// Fractions of a microsecond are dropped by the cast.
			retVal = toHHMMSS((long)time);
		}
		else
		{
			String timeUnitsStr = getTimeUnits().getText();
			String minMaxXValueModifiedUnits = "";
			// Microseconds per displayed unit, used as the divisor below.
			long usRelativeTimebaseOrder = getTimeUnits().getUsOrder();
				
			switch (getxAxisMode())
			{
				case ABSOLUTE:
					
					minMaxXValueModifiedUnits = timeUnitsStr;
					break;
					
				case RELATIVE:
					minMaxXValueModifiedUnits = timeUnitsStr;
				
					break;
				
				case COUNT:
					minMaxXValueModifiedUnits = "RecNo";
					// A divisor of 1 makes the record number pass to the number format unchanged.
					usRelativeTimebaseOrder = 1;
					break;
						
				default:
					allOkay = false;
			}
			if (allOkay)
			{
				// For example, 2500000 us in SECONDS (usOrder 1000000) gives 2.5 before the number
				// format is applied.
				// The chart appends getUnitsString() to the number.
				retVal = timeFormatRecordOptions.getTimeNumberFormat().format(time/ usRelativeTimebaseOrder);
			}
			
			
		}
		return retVal;
	}
	

	
	/**
	 * Example: 90061500000 us with precision 3 gives "01d 01:01:01.500". reduceAndSB pads each
	 * field to two digits, and the remainder shrinks field by field.
	 */
	private String toHHMMSS(long valueus)
	{
		
		StringBuilder sb = new StringBuilder(); 
		
		// The day field appears only from one day up, while hours, minutes and seconds always
		// appear, as "00" when zero.
		if ( valueus >= constus_Days)
		{
		    valueus = reduceAndSB(valueus, constus_Days, sb);
	    	sb.append("d ");
		}
		
		if ( valueus >= constus_hours)
		{
		    valueus = reduceAndSB(valueus, constus_hours, sb);
	    	sb.append(":");
		}
		else
		{
			sb.append("00:");
		}
		
		if ( valueus >= constus_mins)
		{
		    valueus = reduceAndSB(valueus, constus_mins, sb);
	    	sb.append(":");
		}
		else
		{
			sb.append("00:");
		}
		
		if ( valueus >= constus_secs)
		{
		    valueus = reduceAndSB(valueus, constus_secs, sb);
		}
		else
		{
			sb.append("00");
		}
				
		// work out the fractional seconds from the remaining microseconds
		
		if (valueus != 0 && timeFormatRecordOptions.getDecimalPrecision() != 0)
		{
			// A fraction is shown only when microseconds remain, so whole seconds print with no
			// decimals at any precision. Example: a remainder of 5000 us becomes "005000", and
			// precision 2 gives ".00".
			sb.append(".");

			String decimals = String.format("%06d", valueus); 
			// Precision above six is capped at the six available microsecond digits.
			int endIdx = Math.min(decimals.length(), timeFormatRecordOptions.getDecimalPrecision());
			
			if (endIdx > 0)
			{
				sb.append(decimals.substring(0, endIdx));
			}

		}
		
		return sb.toString();
	
	}



	private long reduceAndSB(long value, long constus, StringBuilder sb)
	{
	    // Integer division gives the whole count, and the remainder is returned for the next
	    // smaller field. Only counts below 10 get a leading zero, so 100 days prints as "100".
	    int x = (int) (value / constus);
	    value -= (x * constus);
	    
	    if (x < 10)
	    {
	    	sb.append("0");
	    }

	    sb.append(Integer.toString(x));
	    
	    return value;
	}

	
	@Override
	public String getFormattedTimeString(long time) {
		return null;
	}
	
	@Override
	public String getFormattedRecNoString(long recdNo) {
		return null;
	}
	
	
	/**
	 * Converts a record number to a formatted time string. In COUNT mode the
	 * record number is formatted as it is, otherwise it is first multiplied
	 * by the time base.
	 * 
	 */
	public String recNoToCorrespondingTimeString(long recNo)
	{
		String retVal = "";
		
		if (getxAxisMode() == XAxisModes.COUNT)
		{
			// COUNT passes the record number unscaled; the other modes first turn it into
			// microseconds.
			retVal = getCorrespondingTimeString(recNo);
		}
		else
		{
			retVal = getCorrespondingTimeString(recNo * timeFormatRecordOptions.getTimeBaseUS());
		}

		
		return retVal;
	}

	
	/**
	 * 
	 * 
	 * @return the formatted value midway between minRecNo and maxRecNo
	 */
	public String getMidpointString()
	{
		
		// Integer division truncates: records 10 to 25 give 25-10=15, 15/2=7, plus 10 = record 17.
		return recNoToCorrespondingTimeString(((getMaxRecNo() - getMinRecNo()) / 2) + getMinRecNo());

	}

	private TimeUnits getTimeUnits() {
		return timeUnits;
	}

	private void setTimeUnits(TimeUnits timeUnits) {
		this.timeUnits = timeUnits;
	}

	
	public long getMinRecNo() {
		return minRecNo;
	}

	private void setMinRecNo(long minRecNo) {
		this.minRecNo = minRecNo;
	}
	

	
	public long getMaxRecNo() {
		return maxRecNo;
	}

	private void setMaxRecNo(long maxRecNo) {
		this.maxRecNo = maxRecNo;
	}
	

}
