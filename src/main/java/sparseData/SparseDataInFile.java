/*
 * Presents a sparse channel as a readable data file: each constructor works out the directory and
 * base name, then builds a SparseDataSet that loads the header and stored points. position only
 * holds a byte offset, and read turns it into a record index and fills the caller's buffer with
 * doubles from the set. logValue adds points, close writes them back only when the shared modified
 * flag is set, and shutdown drops the shared set.
 */
package sparseData;

import Channels.ChannelInfoRecord;

import FileIO.DataInFileBase;
import FileIO.IfDataInFile;

import dataSource.SaveDataStruct;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

public class SparseDataInFile extends DataInFileBase implements IfDataInFile, IfSparseDataFileBase {
	
	private  SparseDataSet sparseDataSet;
	public static final int SparseDataGroupId = 9999;
	private long vPosition;
	
	public SparseDataInFile(String basePath, String dataFileName) throws IOException {
		this.fileBaseDir = basePath;
		// Drops the last 10 characters, the underscore and nine-digit index, so "temp_000000000"
		// becomes "temp".
		this.baseFileName = dataFileName.substring(0, dataFileName.length() - 10); // remove the "_000000000" tail end
		setSparseDataSet(new SparseDataSet(fileBaseDir, baseFileName, ".hdr"));
		isOpen = true;
	}
	
	public SparseDataInFile(File f) throws IOException {
		this.fileBaseDir = f.getParent() + File.separator;
		String fileName = f.getName();
		// The last four characters are taken as the extension, so "temp.hdr" gives base "temp" and
		// extension ".hdr".
		baseFileName = fileName.substring(0, fileName.length() - 4);  // cut off the .hdr file extension
		String headerExtension = fileName.substring(fileName.length() - 4);
		setSparseDataSet(new SparseDataSet(fileBaseDir, baseFileName, headerExtension));
		isOpen = true;
	}
	
	public SparseDataInFile(String basePath, String headerFileName, String headerExtension) throws IOException {
		this.fileBaseDir = basePath;
		this.baseFileName = headerFileName;
		setSparseDataSet(new SparseDataSet(basePath, headerFileName, headerExtension));
		isOpen = true;
	}

	public ChannelInfoRecord getChannelInfoRecord() {
		return getSparseDataSet().getChannelInfoRecord();
	}

	@Override
	public synchronized void close() {
		// The flag is cleared before saving, so a second close with no new values writes nothing.
		if (sparseDataSet.isModified()) {
			sparseDataSet.setModified(false);
			sparseDataSet.save();
		}
	}

	@Override
	public String fileName() {
		// With fileNumber 0 and base "temp" this gives "temp_000000000", the same name
		// SparseDataSet.save writes.
		String fileNumberStr = String.format(SparseDataSet.fileIndexFormat, fileNumber);
		return  baseFileName + "_" + fileNumberStr;
	}

	@Override
	public long position() {
		return vPosition;
	}

	@Override
	public boolean position(long pos) {
		// Only the virtual byte offset changes and no file is touched, so every value is accepted.
		vPosition = pos;
		return true;
	}

	@Override
	public int read(ByteBuffer buff) throws IOException {
		DoubleBuffer dBuffer = buff.asDoubleBuffer();
		// Eight bytes per double, so offset 800 reads from record 100; writing through the view
		// leaves buff's own position unchanged.
		sparseDataSet.getData((vPosition/8), dBuffer);
		return buff.limit();
	}


	public static File[] scanHeaderFiles(File directory) {
		return IfSparseDataFileBase.scanHeaderFiles(directory);
	}
	
	/***********************************
	 * sparse data set specific methods
	 */

	public SparseDataSet getSparseDataSet() {
		return sparseDataSet;
	}

	public void setSparseDataSet(SparseDataSet sparseDataSet) {
		this.sparseDataSet = sparseDataSet;
	}

	public void logValue(long recNo, double value) {
		// store the value for the given record number
		sparseDataSet.addRecord(recNo, value);
	}

	public synchronized void shutdown() {
		// Afterwards the set's record list is null, so this object must not be read or logged to
		// again.
		sparseDataSet.clear();
	}
	
	
	public void saveTo(SaveDataStruct saveDataStruct) {
		// The parts are joined without a separator, so dstBaseDir must already end with one.
		String outFilePath = saveDataStruct.dstBaseDir + "data001" + "/";  // all data to directory 'data001'
		sparseDataSet.saveTo(outFilePath, saveDataStruct.rangeStart, saveDataStruct.rangeEnd);
	}


}
