/*
 * Holds the CSV export settings and works out how output is split across files. getDelimiter
 * resolves OTHER to the value in otherDelimiter. createFileIndexFormat must run after the file
 * count is set and before createFileName is used. With more than one file, it zero-pads the index
 * to the digit count of the total.
 */
package csvUtils;

import java.io.File;

import javax.xml.bind.annotation.XmlTransient;

public class CSVOptions {

	public CSVDelimiters delimiter = CSVDelimiters.COMMA;
	public String otherDelimiter;
	public File csvFile;
	
	public boolean forceOneFile = false;
	public int maxFileLines = 100000;

	public CSVLineTerminators lineTerminator = CSVLineTerminators.CrLf;

	@XmlTransient
	public boolean canceled = false;

	@XmlTransient
	public long dataSetLines;

	@XmlTransient
	private int numberOfFiles = 1;
	
	@XmlTransient
	public int linesPerFile = maxFileLines;
	
	private String fileIndexFormat = null;

	public String getDelimiter() {
		return (delimiter.equals(CSVDelimiters.OTHER)) ? otherDelimiter : delimiter.getString();
	}
	
	public String getLineTerminator() {
		return lineTerminator.getString();
	}
	
	public void createFileIndexFormat() {
		if(getNumberOfFiles() > 1) {
			// For 12 files, log10(12) is about 1.08, giving 2 digits and format %02d, so index 3
			// becomes base plus 03.
			int fieldDigits = (int)(Math.log10(getNumberOfFiles()))+1;
			fileIndexFormat = "%0" + fieldDigits + "d";			
		}
		else {
			fileIndexFormat = "";
		}
	}
	
	public String createFileName(String fNameBase, int idx) {
		if (fileIndexFormat.isEmpty()) return fNameBase;
		return fNameBase+String.format(fileIndexFormat, idx);
	}
	
	@XmlTransient
	public int getNumberOfFiles() {
		// forceOneFile overrides any stored count, which also turns file numbering off.
		if (forceOneFile) return 1;
		return numberOfFiles;
	}
	
	public void setNumberOfFiles(int numberOfFiles) {
		this.numberOfFiles = numberOfFiles;
	}
}
