package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DataInFileBase implements IfDataInFile {
	protected String fileBaseDir = null;
	protected String baseFileName;
	public int fileIndex;
	public int fileNumber;
	
	protected boolean isOpen = false;
	
	/**
	 * Parse fileName to get base fmly name, fileIndex and fileNumber
	 * @param fileName - according to the follwing template BASE_DATAINDEX_RECNUMBER
	 */
	public void parseFileName(String fileName) {
		// Assumes at least two underscores; otherwise substring or Integer.valueOf throws. For
		// "run_002_000000015" this gives base "run", index 2, number 15.
		int pos = fileName.indexOf("_");
		baseFileName = fileName.substring(0, pos);
	
		pos++;
		int pos2 = fileName.indexOf("_", pos);
		fileIndex = Integer.valueOf(fileName.substring(pos, pos2));
	
		fileNumber = Integer.valueOf(fileName.substring(pos2+1));		
	}
	
	/**
	 * Create a file name from baseFileName, fileIndex and fileNumber
	 * @return filename of valid format
	 */
	public String fileName() {
		// Zero padding gives fixed widths, e.g. index 2 and number 15 become "run_002_000000015";
		// larger values just make the field wider.
		final String dataIdStr = String.format("%03d",fileIndex);
		final String fileNumberStr = String.format("%09d", fileNumber);
		return baseFileName+"_"+dataIdStr+"_"+fileNumberStr;
	}
	
	/**
	 * Sets a new fileNumber, to be used when opening a file
	 * @param newNumber
	 */
	public boolean setFileNumber(int newNumber) {
		// The number can't change while a file is open, so the name of the open file stays
		// consistent with fileName().
		if (!isOpen) {
			fileNumber = newNumber;
			return true;
		} 
		return false;
	}	
	
	/**
	 * Increments fileNumber, to be used when opening a file
	 */
	public boolean incFileNumber() {
		if (!isOpen) {
			fileNumber = fileNumber+1;
			return true;
		} 
		return false;
	}	

	public void open() throws FileNotFoundException {	
	}

	public void close() {
	}

	@Override
	public long position() {
		return 0;
	}

	@Override
	/**
	 * @param pos - position in bytes.
	 */
	public boolean position(long pos) {
		return true;
	}

	@Override
	public int read(ByteBuffer bBuffer) throws IOException {
		return 0;
	}

  /**
   * The base class has no cache; subclasses override this.
   */
  public void setCacheMode(String groupId, final boolean mode) {}
}
