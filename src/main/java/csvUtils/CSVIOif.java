/*
 * Lets a data source export itself as CSV. The implementer supplies a header line for a given
 * delimiter and then each following line. The default save methods write each line plus the
 * terminator until an empty line comes back. csvGetHeaderLine must be called first, since it alone
 * receives the delimiter. Doubles get at most six decimals with root-locale symbols, and
 * non-finite values become empty fields.
 */
package csvUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public interface CSVIOif {

	public abstract String 	csvGetHeaderLine(String delim);
	public abstract String 	csvGetNextLine();
	public abstract void	csvTidyUp();

	public default void csvSaveToFile(BufferedWriter out, String delim, String lineTerminator) throws IOException {

		String endOfLineChars = lineTerminator;
		String line = csvGetHeaderLine(delim);

		// An empty line ends the output, so a data row that renders as an empty string stops the
		// export there.
		while (!line.isEmpty()) {
			out.write(line);
			out.write(endOfLineChars);
			line = csvGetNextLine();
		}
	}

	public default void csvSaveToStringBuilder(StringBuilder sb, String delim, String lineTerminator) {

		String endOfLineChars = lineTerminator;
		String line = csvGetHeaderLine(delim);

		while (!line.isEmpty()) {
			sb.append(line + endOfLineChars);
			line = csvGetNextLine();
		}
	}

	//==================================================================================================
	static public DecimalFormat defaulFormat = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
	
	public default String toCSVString(double d) {
		return toCSVStringStatic(d);
	}

	//static helper functions
	static public String toCSVStringStatic(double d) {
		if (Double.isFinite(d))
			return defaulFormat.format(d);
		else 
			return "";
	}

}
