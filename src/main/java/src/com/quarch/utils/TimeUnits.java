package src.com.quarch.utils;

/**
 * 
 * Enumeration describing the time Units, ie Milliseconds, Seconds, etc.
 * 
 * Contains Enumerators for performing Time calcs etc
 * 
 *
 */
public enum TimeUnits {
	/**
	 * MICROSECONDS shows the micro sign but can also be matched by its altText "us" in getByText.
	 */
	MICROSECONDS(us(),	us(),	"us", 		1),
	MILLISECONDS("ms", 	"ms",	"ms", 		1000),
	SECONDS("s", 		"s", 	"s", 		1000000);

	static final String SecChar = "s"; 	// remember this may be UTF-8 and locale dependent
	static final String us = "µs"; 	// remember this may be UTF-8 and locale dependent
	
    private final String code;
    private final String text;
    private final String altText;
    private final long usOrder; // microseconds per unit

    
    TimeUnits(String code, String text, String altText, long usOrder){
        this.code = code;
        this.text = text;
        this.altText = altText;
        
        this.usOrder = usOrder;
    }

    public String getCode() 	{ return code;    }
    public String getText() 	{ return text;    }
    public long getUsOrder() 	{ return usOrder; }
    public String getAltText() 	{ return altText; }

    public static TimeUnits getByCode(String code){
    	for(TimeUnits tu : TimeUnits.values()){
    		if(tu.code.equals(code)) return tu;   
    	}
    	return null;
    }
    
    public static TimeUnits getByText(String txt){
    	for(TimeUnits tu : TimeUnits.values()){
    		if(tu.text.equalsIgnoreCase(txt) || tu.altText.equalsIgnoreCase(txt)) return tu;   
    	}
    	return null;
    }
    

    public static String us()
    {
    	return us;
    }
    
    public static String us(String prefix)
    {
    	return prefix + us();
    }
    
    public static String us(int val)
    {
    	return val + us();
    }
    
    @Override
    public String toString(){
        return text;
    }
    
	/**
	 * 
	 * This method accepts a string "450µs" or "10ms", and returns
	 * and array containing the values as {num, multiplier}, ie
	 * {450, 1} or {10, 1000}.
	 * 
	 * @throws NumberFormatException 
	 * 
	 */

	
	public static long[] splitString(String value) throws NumberFormatException
	{
		long[] retVal = new long[2];
		
		int i = 0;
		// The leading digits are scanned; a sign or a decimal point counts as a non-digit.
		while (i < value.length() && Character.isDigit(value.charAt(i))) 
		{
	        i++;
		}
		
		if (i >= value.length())
		{
			// A string of digits only gives a multiplier of -1 to mean that no unit was given, for
			// example "450" gives {450, -1}.
			retVal[0] = Integer.parseInt(value);
			retVal[1] = -1;
		}
		else
		{
				
			if (i == 0)
			{
				// A string that does not start with a digit, including the empty string, is
				// rejected.
				throw new NumberFormatException();
			}
			
		    String numb = value.substring(0, i);
		    String units = value.substring(i);

		    // Integer.parseInt throws NumberFormatException when the number is above
		    // Integer.MAX_VALUE, even though the result is stored as a long.
		    retVal[0] = Integer.parseInt(numb);

		    TimeUnits tu = TimeUnits.getByText(units);

		    if (tu == null)
		    {
		    	throw new NumberFormatException(); 
		    }
		    
		    retVal[1] = tu.usOrder;
		}
		
		return retVal;
	}
	
	
	public long toUS(int time)
	{
	    // The int is widened to long before the multiply, so 2000000 s gives 2000000000000 without
	    // overflow.
	    return time * usOrder;
	}
	

	public static TimeUnits getByUSOrder(long multiplier)
	{
		for(TimeUnits tu : TimeUnits.values()){
    		if(tu.usOrder == multiplier) return tu;   
    	}
    	return null;
	}

	
	
}
