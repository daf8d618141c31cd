/*
 * Lists the supported image file formats, each with a lowercase code and a descriptive name.
 * toString returns the code, so getAllAsStringList yields "jpg" and "png". getByCode maps those
 * back to constants and gives null for an unknown code.
 */
package src.com.quarch.utils;

import java.util.ArrayList;
import java.util.EnumSet;

// TODO: There must be a library method that already does this type of stuff !
public enum ImageFormat {
	JPG("jpg", "Joint Photographic Experts Group"),
	PNG("png", "Portable Network Graphics");

    private String code;
    private String text;

    private ImageFormat(String code, String text) {
        this.code = code;
        this.text = text;
    }

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public static ImageFormat getByCode(String code) {
        for (ImageFormat tu : ImageFormat.values()) {
            // Matching is case-sensitive, so "JPG" finds nothing.
            if (tu.code.equals(code)) {
                return tu;
            }
        }
              
        return null;
    }
	
	public static ArrayList<String> getAllAsStringList() {
		ArrayList<String> retVal = new ArrayList<String>(); 
	    for (ImageFormat m : EnumSet.allOf(ImageFormat.class)) {
	    	retVal.add(m.toString());
	    }
	    return retVal;
	}	
	
    public String toString() {
    	return code;
    }
    
}
