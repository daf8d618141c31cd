/*
 * Maintains a stream's ".idx" file, laid out as a 12-byte prefix (version, group id, header byte
 * size), the serialized stream header, then fixed-size index records appended one after another.
 * The writing constructor creates the file and writes the header. The reading constructors open it
 * read-only, parse the header, and load the first record and the record one full record-size
 * before the end of the file as the last. getIndexListForRange walks records by file position
 * through getNextIndexRecord and getPrevIndexRecord, and constrainedCopy writes a trimmed copy of
 * such a range. The channel position is shared state guarded by a fair ReentrantLock, which
 * cloneForRead hands to its copy along with the channel.
 */
package FileIndex;

import FileIO.IndexListRangeRecord;

import dataSource.SaveDataStruct;
import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeader;
import dataSource.StreamHeader_V2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.DebugUtil;

public class StreamFileIndex {

	/**
	 * Written as the first int of every header this class writes; readHeader understands 1
	 * (Java-serialized StreamHeader) and 2.
	 */
	final static int thisVersion = 2;
	
	private boolean isValid = false;

	/**
	 * Held as an object so a cloneForRead copy shares the same flag, and close on either is seen
	 * by both.
	 */
	AtomicBoolean isOpen = new AtomicBoolean(false);
	
	//Allows us to synchronise access across threads
	private ReentrantLock accessSemaphore = new ReentrantLock(true);
	
	//Position at which the next index record is written, and the start of the records after the header
	private long positionAfterLastWrite = -1L;
	
	/**
	 * getPrevIndexRecord refuses to seek below this offset, so walking backwards stops at the
	 * first record.
	 */
	private long positionAfterHeader = -1L;
	
	String fileSeparator = AppProperties.fileSeparator;

	/**
	 * Set only by readHeader and cloneForRead; the writing constructor leaves it at 0.
	 */
	int fileVersion;

	int groupId;
	
	/**
	 * Byte length of the serialized header after the 12-byte prefix; readHeader sizes its read
	 * buffer from it.
	 */
	int sizeofStreamHeader;
	
	public StreamHeader_V2 header;

	public InternalIndexRecord firstIndexRecord = null;
	/**
	 * Null while only one record is known; _getLastIndexRecord then falls back to the first
	 * record.
	 */
	InternalIndexRecord lastIndexRecord = null;
	StreamFileIndexType currentIndexType;

	FileChannel fcHeader;
	RandomAccessFile raFile;
	
	public String directoryPath;
	public String indexFileName;
	String fullName;

	
	/**
	 * Shared by reference with clones and handed to every InternalIndexRecord built here.
	 */
	private List<SparseDataInFile> sparseDataList = new ArrayList<SparseDataInFile>();
	
	/**
	 * Leaves every field at its default; cloneForRead fills it in.
	 */
	public StreamFileIndex() {
	}
	
	public StreamFileIndex(String directoryPath, String indexFileName, StreamHeader_V2 header, int groupId, StreamFileIndexType startingIndexType) throws IOException {

		this.directoryPath = directoryPath;
		this.indexFileName = indexFileName;
		this.groupId = groupId;
		this.header = header;

		if (! this.directoryPath.endsWith(fileSeparator)) {
			this.directoryPath = this.directoryPath + fileSeparator;
		}
		
		currentIndexType = startingIndexType;

		fullName = this.directoryPath + this.indexFileName;

		// Creates a directory named after the index, while the index file itself sits beside it
		// because openCHeader appends ".idx" to the same path.
		File dir = new File(this.directoryPath + indexFileName);
		dir.mkdirs();
		
		openCHeader();
		isOpen.set(true);		
		// Passing true makes writeHeader set positionAfterLastWrite and positionAfterHeader, so
		// the first record is appended directly after the header.
		writeHeader(fcHeader, true, this.groupId);

		setValid(true);		
	}
	
		/**
		 * Channel, file, lock, open flag, header and sparse list are shared references, so
		 * positioned reads on both objects serialise through one lock and closing either closes
		 * both. Only the first and last records are cloned, so the copy's view of them stays fixed
		 * while the original keeps writing.
		 */
		public StreamFileIndex cloneForRead() {
		StreamFileIndex sfi = new StreamFileIndex();
		
		sfi.currentIndexType = currentIndexType;
		sfi.directoryPath = directoryPath;
		sfi.fcHeader = fcHeader;
		sfi.accessSemaphore = accessSemaphore;
		sfi.fileVersion = fileVersion;
		
		if (firstIndexRecord != null) {
			sfi.firstIndexRecord = firstIndexRecord.clone();
		} else {
			sfi.firstIndexRecord = null;
		}
		
		sfi.fullName = fullName;
		sfi.groupId = groupId;
		sfi.header = header;
		sfi.indexFileName = indexFileName;
		sfi.isOpen = isOpen;
		sfi.isValid = isValid;
	
		
		
		if (lastIndexRecord != null) {
			sfi.lastIndexRecord = lastIndexRecord.clone();
		} else {
			sfi.lastIndexRecord = null;
		}
		sfi.positionAfterHeader = positionAfterHeader;
		sfi.positionAfterLastWrite = positionAfterLastWrite;
		sfi.raFile = raFile;
		sfi.sizeofStreamHeader = sizeofStreamHeader;
		sfi.sparseDataList = sparseDataList;
		sfi.weOpenedFCHeader = weOpenedFCHeader;
		
		
		
		return sfi;
	}
	
	private void openCHeader() {
		// Overwrites the fullName set by the constructor with the ".idx" form that is actually
		// opened.
		fullName = directoryPath + indexFileName + ".idx";

		try {
			raFile = new RandomAccessFile(fullName, "rw");


		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		fcHeader = raFile.getChannel();				
	}
		
	private void closeFCHeader() {
		try {
			fcHeader.close();
			fcHeader = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts the name with or without ".idx"; "run1" and "run1.idx" both resolve to directoryPath
	 * + "run1.idx".
	 */
	public StreamFileIndex(String indexFileName, String fullArchivePath) throws IOException {
		if (fullArchivePath.endsWith(fileSeparator)) {
			directoryPath = fullArchivePath;
		} else {
			directoryPath = fullArchivePath + fileSeparator;
		}
		
		this.indexFileName = indexFileName;
		if (this.indexFileName.endsWith(".idx")) {
			fullName = directoryPath + this.indexFileName;
		} else {
			fullName = directoryPath + this.indexFileName + ".idx";
		}
	
		initialiseFromFullFilePath(fullName);			
	}

	public StreamFileIndex(String fullFilePath) throws IOException {		
		File f = new File(fullFilePath);
		directoryPath = f.getAbsoluteFile().getParent() + fileSeparator;
		String name = f.getName();
		// For "a/run1.idx" this gives "run1", with directoryPath taken from the absolute parent.
		indexFileName = name.endsWith(".idx") ? name.substring(0, name.length() - 4) : name;
		fullName = fullFilePath;
		initialiseFromFullFilePath(fullFilePath);		
	}

	/**
	 * The header must be read first: it leaves the channel at the first record, and the record
	 * size depends on the header's channel count.
	 */
	private void initialiseFromFullFilePath(String fullName) throws FileNotFoundException, IOException {
		raFile = new RandomAccessFile(fullName, "r");
		fcHeader = raFile.getChannel();
		isOpen.set(true);
		
		// Size is captured before any reads, for locating the last record.
		long fileSize = fcHeader.size();
		readHeader();

		// When no sparse files were supplied, they are discovered from header files in the
		// "data001" subdirectory.
		if (getSparseDataList().size() == 0) {
			File f = new File(directoryPath + "data001");
			File[] headerFiles = SparseDataInFile.scanHeaderFiles(f);
			for (File file : headerFiles) {
				getSparseDataList().add(new SparseDataInFile(file));
			}

		}
		long pos =	fcHeader.position();
		
		// A null here means no record bytes follow the header; the index is then invalid and
		// lastIndexRecord stays null.
		firstIndexRecord = readIndexRecordAtCurrentFilePos();
		if (firstIndexRecord == null) {
			setValid(false);
			return;
		}
		//The last record starts one full record before the end of the file
		pos = fileSize - firstIndexRecord.fileIndexRecord.fullRecordSize;
		// Example: a 1000-byte file with 100-byte records gives 900; a file shorter than one
		// record clamps to 0.
		if (pos < 0) { pos = 0; }
		fcHeader.position(pos);
		
		lastIndexRecord = readIndexRecordAtCurrentFilePos();
		// Validity depends only on the first record's file names.
		setValid(validate());		
	}

	/**
	 * True only if the first record lists at least one file name and none is empty; requires
	 * firstIndexRecord to be non-null.
	 */
	public boolean validate() {
		boolean retVal = false;
		
		if (firstIndexRecord.getFileNameStrs().length > 0) {
		
			boolean ok = true;
			for (String s : firstIndexRecord.getFileNameStrs()) {
				if (s.equals("")) {
					ok = false;
				}				
			}
			
			retVal = ok;			
		}
		
		
		return retVal;		
	}
	
	public int getChannelCount() {		
		return header.getDetailsList().size();
	}
	
	
	public long getFirstRecordNumber() {
		// Reads through a cloned copy taken under the lock.
		return _getFirstIndexRecord().fileIndexRecord.getFirstRecNo();
	}
	
	public long getLastRecordNumber() {
		return _getLastIndexRecord().fileIndexRecord.getLastRecNo();
	}
	
	public long[] getLastRecNoStamp() {
		return _getLastIndexRecord().fileIndexRecord.getLastRecNoStamp();
	}
	
	/**
	 * Writing happens at most once per record here: an already-complete record is ignored,
	 * otherwise it is flagged complete and appended.
	 */
	public void closeIndexRecord(InternalIndexRecord iir) {
		if (iir.fileIndexRecord.complete) {
			return;
		}
		
		iir.fileIndexRecord.complete = true;
		writeIndexRecord(iir);
	}

	public void _writeIndexRecord(InternalIndexRecord iir, FileChannel fc) throws IOException {
		// Writes at the channel's current position, then forces content (not metadata) to storage
		// before returning.
		ByteBuffer outBuffer = iir.fileIndexRecord.toByteBuffer();

		fc.write(outBuffer);
		fc.force(false);
	}
	
	public void _writeIndexRecord(InternalIndexRecord iir) {
		// Does no locking itself; writeIndexRecord supplies the lock. Does nothing once the
		// channel is closed.
		try {
			if (fcHeader != null) {
				fcHeader.position(positionAfterLastWrite);
				_writeIndexRecord(iir, fcHeader);					
				// Advances the append point by exactly the bytes just written.
				positionAfterLastWrite = fcHeader.position();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeIndexRecord(InternalIndexRecord iir) {
		accessSemaphore.lock();
		try {
		// Each branch makes the same call, so BUFFER, ERROR and other records are written alike.
		if (iir.fileIndexRecord.type == StreamFileIndexType.BUFFER) {
			_writeIndexRecord(iir);
		} else if (iir.fileIndexRecord.type == StreamFileIndexType.ERROR) {
			_writeIndexRecord(iir);			
		} else {
			_writeIndexRecord(iir);
		}
		} finally {
			accessSemaphore.unlock();
		}

	}
	
	/**
	 * Builds a record stamped with the current time and index type, and records where it will go,
	 * but writes nothing; the caller writes it later. The first call sets the first record, and
	 * later calls replace the last.
	 */
	public InternalIndexRecord getNewIndexRecord(String[] fileNames, long firstRecNo) {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		InternalIndexRecord iir = new InternalIndexRecord(new IndexFileRecord_V1(fileNames, timestamp.getTime(), currentIndexType, firstRecNo), getSparseDataList());

		iir.filePosition = positionAfterLastWrite;

		if (firstIndexRecord == null) {
			firstIndexRecord = iir;
			lastIndexRecord = null;
		} else {
			lastIndexRecord = iir;
		}
		
		return iir;
	}
	
/**
 * Writes the file header for a single data group; a groupId beyond the header's groups falls back to group 0
 * @param fc
 * @param updatePositionInfo
 * @param groupId
 */
	private void writeHeader(FileChannel fc, boolean updatePositionInfo, int groupId) {					
		accessSemaphore.lock();
		try {
			
			// Header always starts at offset 0; the three ints are big-endian, the ByteBuffer
			// default.
			fc.position(0);
			
			LinkedList<ByteBuffer> bufferList = new LinkedList<ByteBuffer>();
			// The prefix stores the requested groupId even when the header bytes come from group
			// 0.
			if (groupId >= header.getChannelGroupCount()) {
				sizeofStreamHeader = header.toByteBufferList(bufferList, 0);
			} else {
				sizeofStreamHeader = header.toByteBufferList(bufferList, groupId);	
			}

			
			
			ByteBuffer outBuffer = ByteBuffer.allocate(12);

			outBuffer.putInt(thisVersion);
			outBuffer.putInt(groupId);
			outBuffer.putInt(sizeofStreamHeader);
			
			outBuffer.flip();
			
			fc.write(outBuffer);
			
			for (ByteBuffer bb : bufferList) {
				fc.write(bb);
			}		

			
			// constrainedCopy passes false, so writing a header to another channel leaves this
			// index's append point alone.
			if (updatePositionInfo) {
				positionAfterLastWrite = fc.position();
				positionAfterHeader = fc.position();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			accessSemaphore.unlock();
		}

	}

	private void readHeader() {
		accessSemaphore.lock();
		try {
			// Mirrors writeHeader's layout and leaves the channel at the first record.
			fcHeader.position(0);
			
			ByteBuffer inBuffer = ByteBuffer.allocate(12);
		
			fcHeader.read(inBuffer);
			inBuffer.flip();				
			
			fileVersion = inBuffer.getInt();
			groupId = inBuffer.getInt();
			sizeofStreamHeader = inBuffer.getInt();
			
			ByteBuffer tstBB = ByteBuffer.allocate(sizeofStreamHeader);
			
			fcHeader.read(tstBB);
			tstBB.flip();
			
			positionAfterHeader = fcHeader.position();

			
			// Version 1 bodies are Java-serialized StreamHeader objects converted to V2; any other
			// version leaves header unchanged.
			if (fileVersion == 1) {
				StreamHeader sh = (StreamHeader) convertFromBytes(tstBB.array());
				header = new StreamHeader_V2(sh);
			}
			if (fileVersion == 2) {
				header = new StreamHeader_V2(tstBB);
			}
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			accessSemaphore.unlock();
		}

	}
	
	private Object convertFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
	    // Plain Java deserialization; both streams are closed by try-with-resources.
	    try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
	         ObjectInput in = new ObjectInputStream(bis)) {
	        return in.readObject();
	    } 
	}
	
	public void close() throws IOException {
		// Shared channel and file mean this also closes them for any cloneForRead copies.
		accessSemaphore.lock();
		try {
		closeFCHeader();
		
		raFile.close();
		raFile = null;
		
		isOpen.set(false);
		} finally {
			accessSemaphore.unlock();
		}
	}
	
	/**
	 * Assumes fcHeader is in the correct location ie at start of file or end of a record
	 * @return
	 */
	private InternalIndexRecord readIndexRecordAtCurrentFilePos() {
		    long startPos = -1;
		    IndexFileRecord_V1 ir = null;
		    int bytesRead = 0;
			InternalIndexRecord iir = null;
		    // One record's size is derived from the header's channel count.
		    ByteBuffer inBuffer = ByteBuffer.allocate(IndexFileRecord_V1.recordSize(header.getDetailsList().size()));
			try {
				startPos = fcHeader.position();
				bytesRead = fcHeader.read(inBuffer);
				// rewind, not flip, so the whole buffer is parsed even after a short read.
				inBuffer.rewind();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Zero or -1 bytes (end of file) yield null; any positive count is parsed.
			if (bytesRead > 0) {
			    ir = new IndexFileRecord_V1(inBuffer, header.getDetailsList().size());
			    iir = new InternalIndexRecord(ir, getSparseDataList());
			    iir.filePosition = startPos;
			}
					
		return iir;		
	}

	private InternalIndexRecord _getFirstIndexRecord() {
		InternalIndexRecord retVal = null;
		accessSemaphore.lock();
		try {
			// Returns a clone so callers such as constrainedCopy can alter record numbers without
			// touching the stored record.
			retVal = firstIndexRecord.clone();
		} finally {
			accessSemaphore.unlock();
		}
		return retVal;
	}


	private InternalIndexRecord _getLastIndexRecord() {
		InternalIndexRecord retVal = null;
		
		if (lastIndexRecord == null) {
			retVal = _getFirstIndexRecord();
		} else {
			accessSemaphore.lock();
			try {
				retVal = lastIndexRecord.clone();
			} finally {
				accessSemaphore.unlock();
			}
		}
		return retVal;
	}
	
	public InternalIndexRecord getFirstIndexRecord() {

		return _getFirstIndexRecord();
		
	}

	public InternalIndexRecord getLastIndexRecord() {

		return _getLastIndexRecord();
	}


	
	public Long getNoRecords() {
		// Example: first record starting at 0 and last ending at 999 gives 999.
		return _getLastIndexRecord().fileIndexRecord.getLastRecNo() - _getFirstIndexRecord().fileIndexRecord.getFirstRecNo();
	}

	public void addSparseDataFile(SparseDataInFile sdif) {
		getSparseDataList().add(sdif);		
	}

	/**
	 * Returns null past the last record or on a NullPointerException such as a null argument; the
	 * position equal to the last record returns the cached last record. The lock is reentrant, so
	 * the nested _getLastIndexRecord calls can lock again.
	 */
	private InternalIndexRecord getNextIndexRecord(InternalIndexRecord indexRecord) {
		InternalIndexRecord retVal = null;
		long newPosition = -1;
		accessSemaphore.lock();
		try {
			try {
				newPosition = indexRecord.nextFilePosition();
				if (newPosition < _getLastIndexRecord().filePosition) {
					
					fcHeader.position(newPosition);
					retVal = readIndexRecordAtCurrentFilePos();

				}
				if (newPosition == _getLastIndexRecord().filePosition) {
					retVal = _getLastIndexRecord();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				retVal = null;
			}
		} catch (NullPointerException e) {
			retVal = null;
		} finally {
			accessSemaphore.unlock();
		}
		return retVal;
	}

	private InternalIndexRecord getPrevIndexRecord(InternalIndexRecord indexRecord) {
		InternalIndexRecord retVal = null;
		accessSemaphore.lock();
		try {
			try {
				long newPosition = indexRecord.prevFilePosition();
				// Anything before positionAfterHeader would fall in the header, so the walk yields
				// null there.
				if (newPosition >= positionAfterHeader) {
					fcHeader.position(newPosition);
					retVal = readIndexRecordAtCurrentFilePos();
				}
			} catch (IOException e) {
				e.printStackTrace();
				retVal = null;
			}
		} catch (NullPointerException e) {
			retVal = null;
		} finally {
			accessSemaphore.unlock();
		}
		return retVal;
	}

	/**
	 * @param pixelStripLength
	 * @param startRec
	 * @param endRec
	 * @param len
	 * @return
	 */
	public IndexListRangeRecord getIndexListForRange(int pixelStripLength, long startRec, long endRec, long len) {
		// With startRec set the window runs forward from startRec; with startRec -1 it is anchored
		// at endRec or at the end of the data and collected backwards.
		IndexListRangeRecord retVal = new IndexListRangeRecord();
		
		InternalIndexRecord getIndexFirst_IIR = _getFirstIndexRecord();
		InternalIndexRecord getIndexLast_IIR = _getLastIndexRecord();
		InternalIndexRecord getIndexList_IIR = null;
		retVal.setLen(len);
		
		if (startRec != -1L) {		
			//Checking that earliest we can start going back to is after first recorded. 
			if (startRec < getIndexFirst_IIR.fileIndexRecord.getFirstRecNo()) {
				retVal.setFindEarliest(getIndexFirst_IIR.fileIndexRecord.getFirstRecNo());
			} else {
				retVal.setFindEarliest(startRec);
			}
			
			if (endRec == -1L) {
				// Example: earliest 100 and len 50 give latest 149.
				retVal.setFindLatest(retVal.getFindEarliest() + len - 1L);
			} else {
				retVal.setFindLatest(endRec);
			}	
			

			// A negative latest, from earliest + len overflowing, resets to Long.MAX_VALUE with
			// earliest len below it.
			if (retVal.getFindLatest() < 0) { 				
				retVal.setFindLatest(Long.MAX_VALUE);
				retVal.setFindEarliest(retVal.getFindLatest() - len);
			}
			
			
			InternalIndexRecord lastIndex = _getLastIndexRecord();
			// Example: latest 5000 against a last record ending at 4200 becomes 4200.
			if (lastIndex.fileIndexRecord.getLastRecNo() < retVal.getFindLatest()) {
				long diff = retVal.getFindLatest() - lastIndex.fileIndexRecord.getLastRecNo();
				retVal.setFindLatest(retVal.getFindLatest() - diff);
			}	
					
			getIndexList_IIR = getIndexFirst_IIR;
			// Skips records that end before the window.
			while ((getIndexList_IIR != null) && (getIndexList_IIR.fileIndexRecord.getLastRecNo() < retVal.getFindEarliest())) {
				getIndexList_IIR = getNextIndexRecord(getIndexList_IIR);
			}
		
			while ((getIndexList_IIR != null) && 
					(getIndexList_IIR.fileIndexRecord.getFirstRecNo() <= retVal.getFindLatest()) && 
					(getIndexList_IIR.fileIndexRecord.getNRecords() > 0)) {
					retVal.getRangeList().add(getIndexList_IIR);
				
				// Stops once the record sharing the last record's first number has been added.
				if (getIndexList_IIR.fileIndexRecord.getFirstRecNo() == lastIndex.fileIndexRecord.getFirstRecNo()) {
					break;
				}
				getIndexList_IIR = getNextIndexRecord(getIndexList_IIR);				
			}	
				
		} else {

			if (endRec == -1L) {
				retVal.setFindLatest(getIndexLast_IIR.fileIndexRecord.getLastRecNo());
				getIndexList_IIR = getIndexLast_IIR;
			} else {
				retVal.setFindLatest(endRec);
				getIndexList_IIR = getIndexLast_IIR;
				
				// Steps back past records that start at or after the requested latest number.
				while ((getIndexList_IIR != null) && 
						(getIndexList_IIR.fileIndexRecord.getFirstRecNo() >= retVal.getFindLatest()) &&
						(getIndexList_IIR.fileIndexRecord.getNRecords() > 0)) {
					
					getIndexList_IIR = getPrevIndexRecord(getIndexList_IIR);
				}

			}
				
			retVal.setFindEarliest(retVal.getFindLatest() - len + 1);

			//Align to a multiple of pixelStripLength
			retVal.setFindEarliest((retVal.getFindEarliest()/pixelStripLength) * pixelStripLength);
						
 			// Division truncates toward zero, so -100 becomes -64 here and is clamped to 0.
 			if (retVal.getFindEarliest() <0 ) {
				retVal.setFindEarliest(0);
			}
		
			while ((getIndexList_IIR != null) && 
					(getIndexList_IIR.fileIndexRecord.getLastRecNo() >= retVal.getFindEarliest()) && 
					(getIndexList_IIR.fileIndexRecord.getNRecords() > 0)) {
					// Inserting at the front keeps the range list in ascending order.
					retVal.getRangeList().add(0,getIndexList_IIR);
				getIndexList_IIR = getPrevIndexRecord(getIndexList_IIR);				

			}	
				
		}

		retVal.setLen(len);
		
		retVal.setDatasetStartRecNo(getIndexFirst_IIR.fileIndexRecord.getFirstRecNo()); 
		// Stored as one past the last record number.
		retVal.setDatasetFinalRecNo(getIndexLast_IIR.fileIndexRecord.getLastRecNo() + 1);

		
		return retVal;		
	}

	/**
	 * Writes a new ".idx" in the chosen directory: the header, then the range's records with the
	 * first and last trimmed to findEarliest and findLatest. Returns false if an IOException
	 * occurred, after printing it.
	 */
	public boolean constrainedCopy(SaveDataStruct saveDataStruct, int groupId) {
		boolean retVal = false;
		
		String path = saveDataStruct.selectedDirectory.getPath();
		if (! path.endsWith(fileSeparator)) {
			path = path + fileSeparator;
		}

		String destIdxFillName = path + this.indexFileName + ".idx";
		
		saveDataStruct.currentDestFileName.set(destIdxFillName);
		
		try {
			RandomAccessFile raFile = new RandomAccessFile(destIdxFillName, "rw");
			FileChannel fc = raFile.getChannel();

			DebugUtil.devDebugMsgln("constrainedCopy: fix me for groupId");
			
			// Passing false leaves this index's own append positions untouched.
			writeHeader(fc, false, groupId);

			InternalIndexRecord newFirstiir;
			InternalIndexRecord newLastiir;

			// Cloned so trimming does not change the entries held in rangeList.
			newFirstiir =  saveDataStruct.rangeList.get(0).clone();
			newFirstiir.fileIndexRecord.setFirstRecNo(saveDataStruct.rangeList.getFindEarliest());

			long tmp;

			if (saveDataStruct.rangeList.size() == 1) {
				newFirstiir.fileIndexRecord.setLastRecNo(saveDataStruct.rangeList.getFindLatest());
				// Single record: the count is foundSpan + 1, since both ends are inclusive.
				newFirstiir.fileIndexRecord.setNRecords((int)(saveDataStruct.rangeList.getFoundSpan() + 1));
				try {
					_writeIndexRecord(newFirstiir, fc);
					
				} catch (IOException e) {
					throw e;
				}				
			} else {
				newLastiir = saveDataStruct.rangeList.get(saveDataStruct.rangeList.size() - 1).clone();
				newLastiir.fileIndexRecord.setLastRecNo(saveDataStruct.rangeList.getFindLatest());
				
				// Example: nRecords 100 starting at 100 with findEarliest 130 keeps 70. For the
				// last record, nRecords 100 ending at 299 with findLatest 250 keeps 51.
				tmp = (saveDataStruct.rangeList.get(0).fileIndexRecord.getNRecords() - (saveDataStruct.rangeList.getFindEarliest() - saveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo()));
				newFirstiir.fileIndexRecord.setNRecords((int) tmp);
				tmp = (saveDataStruct.rangeList.get(saveDataStruct.rangeList.size() - 1).fileIndexRecord.getNRecords()
						- (saveDataStruct.rangeList.get(saveDataStruct.rangeList.size() - 1).fileIndexRecord.getLastRecNo() - saveDataStruct.rangeList.getFindLatest()));
				newLastiir.fileIndexRecord.setNRecords((int) tmp);
				

				try {
					
					_writeIndexRecord(newFirstiir, fc);
					
					// Middle records are written unchanged.
					for (int i = 1; i < saveDataStruct.rangeList.size() - 1; i++) {
						_writeIndexRecord(saveDataStruct.rangeList.get(i), fc);
					}			

					_writeIndexRecord(newLastiir, fc);
					
				} catch (IOException e) {
					throw e;
				}				

			}
			
			fc.close();
			raFile.close();	
			retVal = true;
		} catch (IOException e) {
			e.printStackTrace();
		}


		
		return retVal;		
	}

	/**
	 * @return the isValid
	 */
	public boolean isValid() {
		return isValid;
	}

	/**
	 * @param isValid the isValid to set
	 */
	void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	/**
	 * Lets closeForCopy close only a channel that initForCopy opened itself.
	 */
	private boolean weOpenedFCHeader = false;
	public void initForCopy() {
		if (fcHeader == null) {
			// Reopens the file read-write when the channel has been closed.
			openCHeader();
			weOpenedFCHeader = true;
		}		
	}
	public void closeForCopy() {
		if (weOpenedFCHeader) {
			closeFCHeader();
		}
		weOpenedFCHeader = false;
	}

	public boolean isOpen() {
		return isOpen.get();
	}

	public ArrayList<StreamDataGroup_V2> getDataGroups() {
		return header.getDataGroups();
	}
	public int getNumDataElements(int groupId) {
		return header.data.getDetailsList(groupId).size();
	}

	public int getNumDataElements() {
		// Counts group 0's details plus every sparse data file.
		return header.getDataGroups().get(0).detailsList.size() + getSparseDataList().size();
	}

	public List<SparseDataInFile> getSparseDataList() {
		return sparseDataList;
	}

	public void setSparseDataList(List<SparseDataInFile> sparseDataList) {
		this.sparseDataList = sparseDataList;
	}
	
	
}
