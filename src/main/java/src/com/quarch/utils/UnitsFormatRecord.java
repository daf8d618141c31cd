package src.com.quarch.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * 
 * Holds the units, divisor and number format used to format a value
 * for display.
 *
 */
public class UnitsFormatRecord {

	public String units;
	public double divisor;
	public DecimalFormat decimalFormat;
	
	/**
	 * Used when the normal format would round a non-zero value down to zero.
	 */
	public final DecimalFormat sciNotation = new DecimalFormat("0.0##E0");
	
	/**
	 * This is read once from the default locale when the class loads, so it must match the symbols
	 * that decimalFormat uses.
	 */
	public static char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

	
	public UnitsFormatRecord(String units, double divisor, String formatString)
		{
			this.units = units;
			this.divisor = divisor;
			decimalFormat = new DecimalFormat(formatString);
		}
	
		
	/**
	 * Returns the value divided by the divisor and formatted
	 * with the decimal format. A non-zero value that would
	 * show as zero is returned in scientific notation instead.
	 * 
	 * The units string is not returned by this
	 * method, but is accessible from
	 * <code>.units</code>
	 * 
	 */	public String format(double value)
	{
		 double scaled = value / divisor;
		String retVal = decimalFormat.format(scaled);
		
		// The fallback only fires when the format produces exactly "0", the separator and "000",
		// so it depends on format strings with three fraction digits.
		if (scaled != 0 && retVal.equals( "0" + decimalSeparator + "000") )
		{
			retVal = sciNotation.format(scaled);
		}
		
		return retVal;
	
	}


	
	
}
