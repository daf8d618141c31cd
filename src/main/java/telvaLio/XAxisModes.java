/*
 * Lists the three x-axis modes, each with a code and a display text. toString returns the text, so
 * getAllAsStringList yields the display names in declaration order.
 */
package telvaLio;

import java.util.ArrayList;
import java.util.EnumSet;

public enum XAxisModes {
	
    ABSOLUTE("Absolute", "Absolute"), RELATIVE("Relative", "Relative"), COUNT("Count","Count");

    private String code;
    private String text;

    XAxisModes(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * Matching is exact and case-sensitive; an unknown or null code returns null.
     */
    public static XAxisModes getByCode(String code) {
        for (XAxisModes e : values()) {
            if (e.code.equals(code)) return e;
        }
        return null;
    }
	public static  ArrayList<String> getAllAsStringList() {
		ArrayList<String> retVal = new  ArrayList<String>();
		for (XAxisModes m : EnumSet.allOf(XAxisModes.class)) {
			retVal.add(m.toString());
        }
		return retVal;
	}
    @Override
    public String toString() {
        return text;
    }
}
