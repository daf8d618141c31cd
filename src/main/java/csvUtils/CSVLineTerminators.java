/*
 * Lists the two line endings offered for CSV output, each with its characters.
 */
package csvUtils;

public enum CSVLineTerminators {

	Lf("\n"),
	CrLf("\r\n");
	private final String lineTerminator;

	private CSVLineTerminators(String lineTerminator) {
		this.lineTerminator = lineTerminator;;
	}

	public String getString() { return lineTerminator; }

}
