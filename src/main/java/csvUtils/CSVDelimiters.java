/*
 * Maps each supported CSV delimiter to its separator string, and finds a delimiter by exact string
 * match, returning null when none matches.
 */
package csvUtils;

public enum CSVDelimiters {
	TAB("\t"),
	SEMICOLON(";"),
	COMMA(","),
	SPACE(" "),
	OTHER("");

	private final String delim;

	private CSVDelimiters(String delim) {
		this.delim = delim;
	}

	public String getString() { return delim; }

	public static CSVDelimiters fromString(String str) {
		CSVDelimiters retVal = null;
		for (CSVDelimiters dl : CSVDelimiters.values()) {
			if (dl.getString().equals(str)) return dl;
		}
		return retVal;
	}


}
