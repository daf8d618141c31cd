/*
 * Enumerates binary data-size units from kilobyte to terabyte, each carrying a lookup code, a
 * display text and a byte multiplier. getByCode resolves a unit from its code and returns null
 * when nothing matches. getAllAsStringList gives the display texts in declaration order.
 */
package src.com.quarch.utils;

import java.util.ArrayList;
import java.util.EnumSet;

public enum DataSizeUnits {
	/**
	 * Each multiplier is 1024 times the one before, e.g. MB = 1024 * 1024 = 1048576.
	 */
	KB("KB", "KB", 1024L),
	MB("MB", "MB", 1048576L),
	GB("GB", "GB", 1073741824L),
	TB("TB", "TB", 1099511627776L);

    private String code;
    private String text;
    private long multiplier;

    private DataSizeUnits(String code, String text, long multiplier) {
        this.code = code;
        this.text = text;
        this.multiplier = multiplier;
    }

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public long getMultiplier() {
		return multiplier;
	}

	public static DataSizeUnits getByCode(String code) {
        for (DataSizeUnits tu : DataSizeUnits.values()) {
            if (tu.code.equals(code)) {
                return tu;
            }
        }
              
        return null;
    }
	
	public static ArrayList<String> getAllAsStringList() {
		ArrayList<String> retVal = new ArrayList<String>(); 
	    for (DataSizeUnits m : EnumSet.allOf(DataSizeUnits.class)) {
	    	retVal.add(m.toString());
	    }
	    return retVal;
	}	
	
    public String toString() {
        return text;
    }
	
}
