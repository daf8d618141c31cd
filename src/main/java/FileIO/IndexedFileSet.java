package FileIO;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import annotations.Annotations;

import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.beans.property.IntegerProperty;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.SizedRetireBuffer;
import src.com.quarch.utils.SizedRetireBufferList;

public class IndexedFileSet {
	public final static int maxDataRecordsPerFile = 128 * 1024 * 1024;
	static final String fileSeparator = AppProperties.fileSeparator;
	private static final int dataByteLength = 8;
	private StreamFileIndex streamFileIndex;
	ByteBuffer fileWriteByteBufferArray[];
	int[] currentFileDataCount;
	InternalIndexRecord currentIndexRecord;
	private final List<Semaphore> fileLocks = new ArrayList<>();
	private final List<String> fileBaseDir = new ArrayList<>();
	String fullBaseDir;
	private String baseDataName;
	private StreamHeaderBase streamHeader;
	final List<StreamOutFile> outFiles = new ArrayList<>();
	public final List<DataInFileBase> inFiles = new ArrayList<>();
	final String indexFileName;

	public IndexedFileSet(String fullBaseDir, String baseDataName, StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType) throws IOException {
		this.fullBaseDir = fullBaseDir;
		this.baseDataName = baseDataName;
		this.setStreamHeader(streamHeader);
		// Header entry 0 maps to set number 000, and any other entry n maps to 100+n. For example,
		// entry 2 gives index name base + "102".
		int dataSetNumber = (useHeaderEntry == 0)? 0: useHeaderEntry + 100;
		indexFileName = baseDataName + String.format("%03d", dataSetNumber);
		this.setStreamFileIndex(new StreamFileIndex(fullBaseDir, indexFileName, streamHeader, useHeaderEntry, startingIndexType));
		int numElements = this.getStreamFileIndex().getNumDataElements(useHeaderEntry);
		fileWriteByteBufferArray = new ByteBuffer[numElements];
		currentFileDataCount = new int[numElements];
		currentIndexRecord = null;
		for(int i=0; i<numElements; i++) {
			currentFileDataCount[i] = 0;
			// Each stream file gets its own fair one-permit semaphore. Writes, reads and closes on
			// the same file are serialised, while different files proceed independently.
			fileLocks.add(new Semaphore(1,true));
			fileBaseDir.add(fullBaseDir + indexFileName + fileSeparator);
			fileWriteByteBufferArray[i] = ByteBuffer.allocateDirect(getDatabytelength());
		}
		// The output files are opened and the first index record is created at once, so
		// writeDataList can run right after construction.
		createDataFilesRW(indexFileName);
	}

	/**
	 * This copy shares the counts array and the index with the source set. It has no write
	 * buffers, locks, or file lists of its own.
	 */
	public IndexedFileSet(IndexedFileSet indexedFileSet, int useHeaderEntry) throws IOException {
		this.fullBaseDir = indexedFileSet.fullBaseDir;
		this.baseDataName = indexedFileSet.baseDataName;
		this.indexFileName = indexedFileSet.indexFileName;
		this.setStreamHeader(indexedFileSet.streamHeader);
		// The array is shared, not copied, so count updates through either object are seen by
		// both.
		currentFileDataCount = indexedFileSet.currentFileDataCount;
		currentIndexRecord = null;
		this.setStreamFileIndex(indexedFileSet.getStreamFileIndex());
	}

	/**
	 * This constructor reads an existing index named "data" plus the set number. Unlike the
	 * writing constructor, it opens no output files.
	 */
	public IndexedFileSet(String fullBaseDir, StreamHeaderBase streamHeader, int useHeaderEntry) throws IOException {
		this.fullBaseDir = fullBaseDir + fileSeparator;
		this.baseDataName = "data";
		this.setStreamHeader(streamHeader);
		int dataSetNumber = (useHeaderEntry == 0)? 0: useHeaderEntry + 100;
		indexFileName = baseDataName + String.format("%03d", dataSetNumber);
		this.setStreamFileIndex(new StreamFileIndex(indexFileName, this.fullBaseDir));
		// The element count always comes from header entry 0, whatever useHeaderEntry is.
		int numElements = this.getStreamFileIndex().getNumDataElements(0);
		fileWriteByteBufferArray = new ByteBuffer[numElements];
		currentFileDataCount = new int[numElements];
		currentIndexRecord = null;
		for(int i=0; i<numElements; i++) {
			currentFileDataCount[i] = 0;
			fileLocks.add(new Semaphore(1,true));
			fileBaseDir.add(this.fullBaseDir + indexFileName + fileSeparator);
			fileWriteByteBufferArray[i] = ByteBuffer.allocateDirect(getDatabytelength());
		}
	}

	//	===================================

	/*	---------------------------------------------------------------------------
	 * boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles)
	 * @param saveDataStruct destination, range and progress information
	 * @param saveAdditionalFiles also copy sparse data, annotations and ancillary files
	 * @return true if success, else false.
	 */	
	public boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles) {
		SaveDataStruct localSaveDataStruct = saveDataStruct;
		boolean retVal = true;
		String path = localSaveDataStruct.selectedDirectory.getPath();
		if(!path.endsWith(fileSeparator)) {
			path = path + fileSeparator;
		}
		localSaveDataStruct.dstBaseDir = path;			//	full path + separator
		localSaveDataStruct.dstDataPath = path + indexFileName; // destination full path + indexName
		File dest = new File(localSaveDataStruct.dstDataPath);
		retVal = dest.mkdir() || dest.isDirectory();
		localSaveDataStruct.dstDataPath = localSaveDataStruct.dstDataPath + fileSeparator;
		localSaveDataStruct.srcBaseDir = getStreamFileIndex().directoryPath;
		localSaveDataStruct.srcDataPath = getStreamFileIndex().directoryPath + indexFileName + fileSeparator;
		// The range offsets are relative to the first record of the first and last file sets. So
		// firstSkip is counted into the first set, and lastWriteLen is counted into the last set.
		long firstSkip = localSaveDataStruct.rangeList.getFindEarliest() - localSaveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo();
		long lastWriteLen = localSaveDataStruct.rangeList.getFindLatest() + 1
				- localSaveDataStruct.rangeList.get(localSaveDataStruct.rangeList.size() - 1).fileIndexRecord.getFirstRecNo();
		
		int filesPerSet = localSaveDataStruct.rangeList.get(0).getFileNameStrs().length;
		int fileSets = localSaveDataStruct.rangeList.size();
		int extraFiles = 4;
		// The progress total counts every stream file in every set plus four extras. It is an
		// estimate, because the extra files are counted only when they exist.
		saveDataStruct.setNumberOfFiles((fileSets * filesPerSet) + extraFiles);  //	xyzw.dat or 1234.dat, notes.txt, triggers.txt, recording
		saveDataStruct.setFileCount(0);
		// With only one file set, the start offset and end offset are in the same files. So the
		// length is the end offset minus the skip.
		if (localSaveDataStruct.rangeList.size() == 1) {
			localSaveDataStruct.fileSetIndex = 0;
			retVal = retVal && //	below is in indexFileRecord sample counts
					copyDataFileSet(firstSkip, (lastWriteLen - firstSkip), getDatabytelength(), localSaveDataStruct);
		} else {
			localSaveDataStruct.fileSetIndex = 0;
			retVal = retVal && //	below is in indexFileRecord sample counts
					copyDataFileSet(firstSkip, -1L, getDatabytelength(), localSaveDataStruct);
			// Middle file sets are copied whole. The first set is copied from firstSkip to its
			// end, and the last set from its start to lastWriteLen.
			for (int i = 1; i < (localSaveDataStruct.rangeList.size() - 1); i++) {
				if(!retVal) { break; }
				localSaveDataStruct.fileSetIndex = i;
				retVal = retVal && copyDataFileSet(localSaveDataStruct, getDatabytelength());
			}
			localSaveDataStruct.fileSetIndex = localSaveDataStruct.rangeList.size() - 1;
			retVal = retVal && //	below is in indexFileRecord sample counts
					copyDataFileSet(0, lastWriteLen, getDatabytelength(), localSaveDataStruct);
		}
		if(retVal && saveAdditionalFiles) {
			// Sparse data and ancillary files are written only after all stream data has copied
			// without error.
			retVal = retVal && saveSparseData(saveDataStruct);
			if(saveDataStruct.annotations != null) {
				Annotations annoSave = new Annotations(saveDataStruct.annotations,saveDataStruct.rangeStart,saveDataStruct.rangeEnd);				
				annoSave.saveToFile(path+"annotations.xml");
			}
			retVal = retVal && saveAncilFiles(saveDataStruct, path);
		}
		return retVal;
	}

	/*	---------------------------------------------------------------------------
	 * boolean copyDataFileSet(long skip, long writeLen, int dataSize, SaveDataStruct saveDataStruct)
	 * @param skip in # of data items
	 * @param writeLen in # of data items
	 * @param dataSize in # of eight bit bytes per data item for UDP streams
	 * @param saveDataStruct source and destination base paths and current file set index
	 * @return true if success, else false
	 */	
	private boolean copyDataFileSet(long skip, long writeLen, int dataSize, SaveDataStruct saveDataStruct) {
		boolean retVal = true;
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
		String srcBaseDir = saveDataStruct.srcBaseDir;
		String dstBaseDir = saveDataStruct.dstBaseDir;
		String srcPath = null;
		String dstPath = null;
		// Null names are skipped here. The whole-file copy below does not check for null names.
		for (String s : iir.getStreamDataFileNameStrs()) {
			if (s != null) {
				String subDir = getDefaultSubDir(s);
				// Each data file sits in a subdirectory named by the part of its name before the
				// first underscore.
				saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
				saveDataStruct.incrementFileCount();
				srcPath = srcBaseDir + subDir + "/";
				dstPath = dstBaseDir + subDir + "/";
				retVal = retVal && //	below is in indexFileRecord sample counts
						copyDataFile(skip, writeLen, dataSize, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
			}
		}
		return retVal;
	}
	
	private String getDefaultSubDir(String s) {
		/*	eg. from 1234_4.dat	 will return 1234 */
		String retVal = "";
		int pos = s.indexOf("_");
		// A name with no underscore makes indexOf return -1, and substring then throws.
		retVal = s.substring(0,pos);
		return retVal;
	}

	/*	---------------------------------------------------------------------------
	 * boolean copyDataFile(long skip, long writeLen, int dataSize, String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent)
	 * @param skip in # of data items
	 * @param writeLen in # of data items: -1 for remainder of file
	 * @param dataSize in # of eight bit bytes per data item
	 * @param srcFullPath source file full path
	 * @param dstFullPath destination file full path
	 * @param fileCopyPercent copy progress in percent
	 * @return true if success, else false
	 */	
	private boolean copyDataFile(long skip, long writeLen, int dataSize, String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent) {
		boolean retVal = false;
		RandomAccessFile raSrc;
		try {
			//  change progress bar property to 0
			fileCopyPercent.set(0);
			raSrc = new RandomAccessFile(srcFullPath, "r");
			FileChannel fcSrc = raSrc.getChannel();
			long fileSize = raSrc.length();
			RandomAccessFile raDst = new RandomAccessFile(dstFullPath, "rw");
			FileChannel fcDst = raDst.getChannel();
			// A writeLen of -1 means copy to end of file. Any other value is converted from items
			// to bytes here.
			if(writeLen == -1) {
				writeLen = Long.MAX_VALUE;
			} else {
				writeLen = writeLen * dataSize;
			}
            // The segment is 1% of the file so progress moves in steps of about one percent. Files
            // under about 400 KB still copy in 4 KB pieces.
            long segment = fileSize/100;  // copy the file in 1% segments
            if(segment < 0x1000L) {
              segment = 0x1000L;
            }
            // skip is counted in data items, so the byte offset is skip times dataSize. For
            // example, a skip of 1000 items of 8 bytes starts at byte 8000.
            long start = skip * (long)dataSize;  // and start in a byte offset
			long n;
            // Each pass moves at most one segment and reports progress. The loop ends when
            // writeLen bytes are copied or transferTo returns 0, which happens at end of file, so
            // a writeLen of -1 (mapped to Long.MAX_VALUE) copies the rest of the file.
            while (writeLen > 0 && (n = fcSrc.transferTo(start, Math.min(segment, writeLen), fcDst)) > 0) {
               start += n;
               writeLen -= n;
               //  change progress bar property
               fileCopyPercent.set((int)(start*100.0/fileSize));
             }
			fcSrc.close();
			raSrc.close();
			fcDst.close();
			raDst.close();
			retVal = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/*	---------------------------------------------------------------------------
	 * boolean copyDataFileSet(SaveDataStruct saveDataStruct, int dataSize)
	 * copies every file of the current file set completely
	 * @param saveDataStruct source and destination data paths and current file set index
	 * @param dataSize in # of eight bit bytes per data item for UDP streams
	 * @return true if success, else false
	 */	
	private boolean copyDataFileSet(SaveDataStruct saveDataStruct, int dataSize) {
		boolean retVal = true;
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);

		String srcPath = saveDataStruct.srcDataPath;
		String dstPath = saveDataStruct.dstDataPath;
		for (String s : iir.getStreamDataFileNameStrs()) {
			saveDataStruct.setCurrentDestFileName(s);
			saveDataStruct.incrementFileCount();
			retVal = retVal && copyDataFile(0, -1, dataSize, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
		}
		return retVal;
	}

	//	---------------------------------------------------------------------------
	//	boolean saveSparseData(SaveDataStruct saveDataStruct)
	//	@return true if success, else false
	private boolean saveSparseData(SaveDataStruct saveDataStruct) {
		boolean retVal = true;
		InternalIndexRecord iir = saveDataStruct.rangeList.get(0);
		// Only the first file set is checked for sparse data. If it has any, all .hdr files in
		// data001 are copied, followed by each sparse file's own saveTo.
		if(iir.sparseDataList.size() > 0) {
			String srcBaseDir = saveDataStruct.srcBaseDir;
			String dstBaseDir = saveDataStruct.dstBaseDir;
			String subDir =  "data001";
			String srcPath = srcBaseDir + "data001" + "/";
			String dstPath = dstBaseDir + "data001" + "/";
			File srcDir = new File(srcPath);
			String[] files = srcDir.list();
			//	create sparse directory
			File destDir = new File(dstPath);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			File srcFile;
			File dstFile;
			for (String s : files) {
				srcFile = new File(srcPath + s);
				dstFile = new File(dstPath + s);
				if(srcFile.getName().toLowerCase().endsWith(".hdr")) {
					saveDataStruct.setCurrentDestFileName("data001/" + s);
					saveDataStruct.incrementFileCount();
					retVal = retVal && copyFile(srcFile, dstFile);
				}
			}
			//	sparseData saveTo method
			for (SparseDataInFile sdif : getStreamFileIndex().getSparseDataList()) {
				sdif.saveTo(saveDataStruct);
			}
		}
		return retVal;
	}

	/*	---------------------------------------------------------------------------
	 * boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path)
	 * @return true if success, else false
	 */	
	
	private boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path) {
		SaveDataStruct localSaveDataStruct = saveDataStruct;
	/*	copy notes.txt and triggers.txt, then the recording archive
	 * 	(an empty recording file is created if there is no archive)
	 */
		boolean retVal = true;
		File notes = new File(localSaveDataStruct.srcBaseDir + "notes.txt");
		File triggers = new File(localSaveDataStruct.srcBaseDir + "triggers.txt");
		File annotations = new File(localSaveDataStruct.srcBaseDir + "annotations.xml");
		if(notes.exists()) {
			saveDataStruct.setCurrentDestFileName("notes.txt");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "notes.txt");
			retVal = retVal && copyFile(notes, dest);
		}
		if(triggers.exists()) {
			saveDataStruct.setCurrentDestFileName("triggers.txt");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "triggers.txt");
			retVal = retVal && copyFile(triggers, dest);
		}
		String archiveName = getArchiveName(localSaveDataStruct.srcBaseDir);
		if(archiveName != null) {			
			File recording = new File(localSaveDataStruct.srcBaseDir + archiveName);
			saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
			saveDataStruct.incrementFileCount();
			File dest = new File(path + localSaveDataStruct.recordingName);
			retVal = retVal && copyFile(recording, dest);
		} else {
			saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
			saveDataStruct.incrementFileCount();
			File dest = new File(path + localSaveDataStruct.recordingName);
			try {
				dest.createNewFile();
			} catch (IOException e) {
				retVal = false;
			}
		}
		return retVal;
	}

	/*	---------------------------------------------------------------------------
	 * boolean copyFile(File src, File dst)
	 * @return true if success, else false
	 */	
	
	private boolean copyFile(File src, File dst) {
		boolean retVal = false;
		try {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			retVal = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/*	---------------------------------------------------------------------------
	 * String getArchiveName(String path)
	 * @param path location to look
	 * @return String name if found else null
	 */	
	private String getArchiveName(String path) {
		String retVal = null;

		File dir = new File(path);
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".qps");
			}
		});
		// listFiles returns null if path is not a readable directory, and this line then throws.
		// When several archives match, the first one listed is used, and listing order is not
		// fixed.
		if(files.length > 0) {
			retVal = files[0].getName();
		}
		return retVal;
	}
/*	end of constrained copy section				*/
	//	---------------------------------------------------------------------------
	private void createDataFilesRW(String defaultIndexName) throws FileNotFoundException {
		String[] fileNames = new String[fileBaseDir.size()];
		for(int i = 0; i < fileBaseDir.size(); i++) {
			try {
				outFiles.add(new StreamOutFile(fileBaseDir.get(i), defaultIndexName, i, 0));
				outFiles.get(i).open();
				fileNames[i] = outFiles.get(i).fileName();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			}
		}
		currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, 0);
	}

	//	---------------------------------------------------------------------------
	//	keeping this private, allows us to implement the locking here
	private void closeOutFile(int fileIdx) {
		try {
			// An interrupt while waiting means the file is left open, and the caller is not told.
			fileLocks.get(fileIdx).acquire();
			try {
				outFiles.get(fileIdx).close();
			} finally {
				fileLocks.get(fileIdx).release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	//	---------------------------------------------------------------------------
	//	close the current file, increment the file number and open the next one
	private void openNextOutFile(int fileIdx) {
		try {
			// closeOutFile takes and releases the lock itself. The file number change and the
			// reopen below happen without the lock.
			closeOutFile(fileIdx);
			outFiles.get(fileIdx).incFileNumber();
			outFiles.get(fileIdx).open();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	//	---------------------------------------------------------------------------
	private long writeToFile(int fileIdx, int startIdx, int len, SourceDataBuffer_double dataBuffer) {
		int lenBytes = len * getDatabytelength();
		int nElements = len;
		long written = 0;
		try {
			fileLocks.get(fileIdx).acquire();
			try {
				ByteBuffer fileWriteByteBuffer = fileWriteByteBufferArray[fileIdx];
				// If the cached direct buffer is too small, a larger one is made for this call
				// only and is not stored back into the array. Later large writes therefore
				// allocate again.
				if(fileWriteByteBuffer.capacity() < lenBytes) {
					fileWriteByteBuffer = null;
					fileWriteByteBuffer = ByteBuffer.allocateDirect(lenBytes);
				} else {
					fileWriteByteBuffer.clear();
				}
				DoubleBuffer dBuffer = fileWriteByteBuffer.asDoubleBuffer();
				dBuffer.put(dataBuffer.getData(), startIdx, nElements);
				// The ByteBuffer's own position stays at 0 and its limit is set to lenBytes, so
				// exactly lenBytes are written from position 0.
				dBuffer.rewind();
				fileWriteByteBuffer.limit(lenBytes);
				outFiles.get(fileIdx).write(fileWriteByteBuffer);
				written = lenBytes;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} finally {
				fileLocks.get(fileIdx).release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Zero is returned when the write failed or the lock wait was interrupted.
		return written;
	}

	//	---------------------------------------------------------------------------
	public long writeDataList(SourceDataBufferList dataList) {
		long retVal = 0;
		SourceDataBuffer_double firstSDB = (SourceDataBuffer_double) dataList.getSourceDataBuffer(0);
		// A file set rolls over when the first buffer would bring file 0 to maxDataRecordsPerFile.
		// Only file 0's count is checked, so all streams are assumed to advance in step.
		if(currentFileDataCount[0] + firstSDB.getValidDataByteLenAsType(dataByteLength) >= maxDataRecordsPerFile ) {
			retVal = dataBufferListToFileSpan(dataList, retVal, firstSDB);
		} else {
			retVal = dataBufferListToFile(dataList, retVal, firstSDB);
		}
		return retVal;
	}

	//	---------------------------------------------------------------------------
	public long dataBufferListToFileSpan(SourceDataBufferList dataList, long retVal,
			SourceDataBuffer_double firstSDB) {
		int splitFirst = 0;
		int secondLen = 0;
		// splitFirst fills the current files exactly to maxDataRecordsPerFile. For example, with
		// 134217000 already written and 1000 new items, 728 go to the old files and 272 go to the
		// new ones.
		splitFirst = maxDataRecordsPerFile - currentFileDataCount[0];
		secondLen = firstSDB.getValidDataByteLenAsType(dataByteLength) - splitFirst;
		for (int i = 0; i < dataList.size(); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
			retVal += writeToFile(i, 0, splitFirst, sdb);
		}
		//	note nRecords and lastRec before closing the index record
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + splitFirst);
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + splitFirst);
		//	preserve lastRec to know where to start next record
		long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();
		getStreamFileIndex().closeIndexRecord(currentIndexRecord);
		currentIndexRecord = null;
		String[] fileNames = new String[dataList.size()];
		for (int i = 0; i < dataList.size(); i++) {
			openNextOutFile(i);
			fileNames[i] = outFiles.get(i).fileName();
			currentFileDataCount[i] = 0;
		}
		//	after opening next file set get new record,
		//	starting at the record following lastRecNo of the old record
		currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, endingRecordNo + 1);
		// The second part starts at offset splitFirst in each buffer and goes into the freshly
		// opened files. Only these items count toward the new files.
		for (int i = 0; i < dataList.size(); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
			retVal += writeToFile(i, splitFirst, secondLen, sdb);
			currentFileDataCount[i] += secondLen;
		}
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + secondLen);
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + secondLen);
		return retVal;
	}
	
	//	---------------------------------------------------------------------------
	public long dataBufferListToFile(SourceDataBufferList dataList, long retVal, SourceDataBuffer_double firstSDB) {
		for (int i = 0; i < dataList.size(); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
			retVal += writeToFile(i, 0, sdb.getValidDataByteLenAsType(dataByteLength), sdb);
			currentFileDataCount[i] += sdb.getValidDataByteLenAsType(dataByteLength);
		}
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + firstSDB.getValidDataByteLenAsType(dataByteLength));
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + firstSDB.getValidDataByteLenAsType(dataByteLength));
		return retVal;
	}
	
	//	---------------------------------------------------------------------------
	public void closeIndexRecord() {
		getStreamFileIndex().closeIndexRecord(currentIndexRecord);
	}

	//	---------------------------------------------------------------------------
	private static final SizedRetireBufferList<ByteBuffer> retireBufferList =
			new SizedRetireBufferList<ByteBuffer>(new int[] {	256, 512, 1024, 10240, 102400, 1024000, 10240000, 102400000});

	private ByteBuffer getFreeBuffer(int capacity) {
		SizedRetireBuffer<ByteBuffer> matchingRetiredBuffer = retireBufferList.getMatchingRetiredBuffer(capacity);
		// A new buffer is sized by the list's rounded length, so returned buffers fit a size class
		// and can be reused by later reads.
		if (matchingRetiredBuffer == null || matchingRetiredBuffer.isQEmpty()) {
			return ByteBuffer.allocate(retireBufferList.getModifiedLength(capacity));
		}

		ByteBuffer match = matchingRetiredBuffer.poll();
		if(match != null) {
			match.clear();
		} else {
			// another reader took the last one since the check above
			match = ByteBuffer.allocate(retireBufferList.getModifiedLength(capacity));
		}
		return match;
	}

	//	---------------------------------------------------------------------------
	private void readFromFile(int fileIdx, long startRecNo, int len, SourceDataBuffer_double dataBuffer) {
		try {
			fileLocks.get(fileIdx).acquire();
			try {
				int capacity = len * getDatabytelength();
				ByteBuffer bBuffer = getFreeBuffer(capacity);
				// Pooled buffers may be larger than needed. The limit caps the read at exactly len
				// items.
				bBuffer.limit(capacity);
				// A negative start record is clamped to the start of the file.
				if(startRecNo < 0) {
					startRecNo = 0;
				}
				inFiles.get(fileIdx).position(startRecNo * getDatabytelength());
				int bytesRead = inFiles.get(fileIdx).read(bBuffer);
				// A short read at end of file shrinks the valid length to the whole items actually
				// read. Any trailing partial item is dropped.
				dataBuffer.setValidDataElementLen(bytesRead / getDatabytelength());
				DoubleBuffer dBuffer = bBuffer.asDoubleBuffer();
				dBuffer.get(dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen());
				// The buffer is returned to the pool only after its data has been copied out into
				// dataBuffer.
				retireBufferList.addToRetireQ(bBuffer, bBuffer.capacity());
				dBuffer = null;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				fileLocks.get(fileIdx).release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	//	---------------------------------------------------------------------------
	private void readData(int fileIdx, SourceDataBuffer_double dataBuffer) {
		readFromFile(fileIdx, dataBuffer.getStartRecNumber(), dataBuffer.getValidDataByteLenAsType(dataByteLength), dataBuffer);
	}

	//	---------------------------------------------------------------------------
	public void readDataList_double(SourceDataBufferList dataList) {
		for (int i = 0; i < dataList.size(); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
			if(sdb != null) {
				readData(i, sdb);
			}
		}
	}

	//	---------------------------------------------------------------------------
	public StreamHeaderBase getStreamHeader() {
		return streamHeader;
	}

	//	---------------------------------------------------------------------------
	public void setStreamHeader(StreamHeaderBase streamHeader) {
		this.streamHeader = streamHeader;
	}

	//	---------------------------------------------------------------------------
	static int getDatabytelength() {
		return dataByteLength;
	}

	//	---------------------------------------------------------------------------
	public StreamFileIndex getStreamFileIndex() {
		return streamFileIndex;
	}

	//	---------------------------------------------------------------------------
	public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
		this.streamFileIndex = streamFileIndex;
	}
}
