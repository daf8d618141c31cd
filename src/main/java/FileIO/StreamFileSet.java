package FileIO;

import Channels.ChannelInfoRecord;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import annotations.Annotations;

import dataSource.DeviceDetails;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBuffer;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.SourceDataGroupList;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.beans.property.IntegerProperty;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.SizedRetireBuffer;
import src.com.quarch.utils.SizedRetireBufferList;

public class StreamFileSet {

	private static final String defaultBaseDataName = "data";

	// the file index used by the data file set
	@Deprecated
	private StreamFileIndex streamFileIndex;

	private String deviceName = null;

	// the current data file index entry
	private InternalIndexRecord currentIndexRecord;

	// the index record for this fileset
	public InternalIndexRecord fileSetIndexRecord = null;

	// the base directory of the data files in the set
	private final List<String> fileBaseDir = new ArrayList<String>();

	// used for exclusive file locking while writing
	private final List<Semaphore> fileLocks = new ArrayList<Semaphore>();

	// list of output files
	private final List<StreamOutFile> outFiles = new ArrayList<StreamOutFile>();

	// list of input files
	public final List<DataInFileBase> inFiles = new ArrayList<DataInFileBase>();

	// the maximum number of data records per file
	public static final int maxDataRecordsPerFile = 128 * 1024 * 1024;

	// count of data records in a stripe so far

	private int[] currentFileDataCount;

	// the file separator for this platform
	static final String fileSeparator = AppProperties.fileSeparator;

	static final String fileNameSeparator = "_";

	// standard data name string
	static final String defaultIndexName = "data000";
	static final String defaultDataDirName = "data000";

	// the length of one data item in bytes
	private static final int dataByteLength = 8;

	// the fully qualified base dir of the file set
	public String fullBaseDir = null;

	public List<IndexedFileSet> indexedFileSets = new ArrayList<IndexedFileSet>();
	
	private ByteBuffer[] fileWriteByteBufferArray = null;

	private String fixtureNameString;

	private DeviceDetails deviceDetails;



	public StreamFileSet (String dir, String deviceName, DeviceDetails deviceDetails, StreamHeader_V2 source, int devNumber, StreamFileIndexType type)
			throws IOException {
		
		DateFormat df = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss");
		String dateTime = df.format (new Date (System.currentTimeMillis ()));
		
		initialise (dir, "", dateTime, deviceName, deviceDetails, source, devNumber, type);
	}

	public StreamFileSet (String dir, String name, String deviceName, DeviceDetails deviceDetails, StreamHeader_V2 source, int devNumber, StreamFileIndexType type)
			throws IOException {
		
		String dateTime = "";
		initialise (dir, name, dateTime, deviceName, deviceDetails, source, devNumber, type);
	}

	public void initialise (String dir, String name, String dateTime, String deviceName, DeviceDetails deviceDetails, StreamHeader_V2 source,
			int devNumber, StreamFileIndexType type) throws IOException {

		this.deviceDetails = deviceDetails;
		if(name.isEmpty())
		{
			// With no name, the directory is named device_dateTime and the date-time string also
			// becomes the .qps file name.
			this.fullBaseDir = dir + fileSeparator + deviceName +"_"+dateTime+ fileSeparator;
			name = dateTime;
		}
		else
		{
			this.fullBaseDir = dir + fileSeparator + name + fileSeparator;
		}
		
		//save the device name
		setDeviceName(deviceName);

		// try to create the directory and initial files
		createFileStructure (this.fullBaseDir, name);
		
		// One IndexedFileSet is made per channel group. The set-level index is taken from group 0,
		// so at least one group is required.
		for (int elemCtr = 0; elemCtr < source.getChannelGroupCount(); elemCtr++) {
			getIndexedFileSets().add (new IndexedFileSet (this.fullBaseDir, defaultBaseDataName, source, elemCtr, type));
		}
		
		
		setStreamFileIndex (getIndexedFileSets().get(0).getStreamFileIndex());
	}
	
	
	public StreamFileSet (String sourceDir) throws IOException {
		
		this.fullBaseDir = sourceDir;
		
		StreamHeaderBase source = new StreamHeader_V2 (sourceDir);
		
		StreamFileIndex index = new StreamFileIndex (defaultIndexName, sourceDir);
		
		// An invalid index aborts the open before any group is built.
		if (index.isValid () == false)
			throw new IOException ();
		
		for (int elemCtr = 0; elemCtr < source.indexFileNames.size(); elemCtr++) {
			getIndexedFileSets().add (new IndexedFileSet (this.fullBaseDir, source, elemCtr));
		}

		setStreamFileIndex (getIndexedFileSets().get(0).getStreamFileIndex());
	}


	// this constructor is used to open an existing data file set for reading
	public StreamFileSet (StreamFileIndex streamFileIndex, String[] fileNames) {
		initialise (streamFileIndex, fileNames, fileNames.length);
	}
	
	public StreamFileSet (StreamFileSet fileSet) {
		
		int nGroups = fileSet.getIndexedFileSets().size();
		
		// This reads the source's .qps file only if the source has no device name yet, and stores
		// the names on the source; they are then copied from it below.
		readFileSetIdInfo (fileSet);
		
		// save the file base dir
		this.fullBaseDir = fileSet.fullBaseDir;
		
		setDeviceName (fileSet.getDeviceName());

		setFixtureName (fileSet.getFixtureName());
		
		for (int elemCtr = 0; elemCtr < nGroups; elemCtr++) {
			try {
				// A group that fails to copy is skipped, so later groups shift down to lower
				// positions in the list.
				getIndexedFileSets().add (new IndexedFileSet (fileSet.getIndexedFileSets().get(elemCtr), elemCtr));
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}
		
		setStreamFileIndex (getIndexedFileSets().get(0).getStreamFileIndex());		
	}

	private void initialise (StreamFileIndex streamFileIndex, String[] fileNames, int numElements) {
		setStreamFileIndex (streamFileIndex);

		currentFileDataCount = new int[numElements];

		currentIndexRecord = null;

		// Keep a local copy of the file list at construction time this way the
		// file list is consistent with the base dir & file numbers

		String fullBaseDir = getStreamFileIndex ().directoryPath;

		// set up locks, dir no & base directories for later use
		for (int elemctr = 0; elemctr < numElements; elemctr++) {
			currentFileDataCount[elemctr] = 0;

			fileLocks.add (new Semaphore (1, true));

			// Each file's base directory is inferred from its own name and combined with the index
			// directory path.
			String xfileBaseDir = DataInFileFactory.inferBaseDir (fileNames[elemctr]);
			fileBaseDir.add (fullBaseDir + xfileBaseDir + fileSeparator);
		}

		// open for read all files
		openDataFilesRO (fileNames);
	}
	
	
	private String getArchiveName(String path)
	{
		String retVal = null;
		File dir = new File(path);
		File[] files = dir.listFiles(new FilenameFilter(){

			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".qps");
			}
		});

		// listFiles returns null when the path is not a readable directory; then, as with no
		// match, null is returned. If several .qps files match, which one is returned depends on
		// listing order.
		if (files != null && files.length > 0) {
			retVal = files[0].getName();
		}

		return retVal;
	}

	private boolean createFileStructure(String fullBaseDir, String name) {

		boolean fileIOSuccess = true;

		// make the data dir (make all parent dirs also if needed)
		File dir = new File(fullBaseDir);
		// mkdirs returns false when the directory already exists, so a false result does not mean
		// the files below could not be made.
		fileIOSuccess = dir.mkdirs();

		//make notes and triggers files
		File notes = new File(fullBaseDir+"notes.txt");
		File triggers = new File(fullBaseDir+"triggers.txt");
		File fileSetId = new File(fullBaseDir+name+"."+"qps");
		
		try {
			fileSetId.createNewFile();
			notes.createNewFile();
			triggers.createNewFile();
			//save device name and fixture description
			writeFileSetIdInfo (fileSetId);
		} catch (IOException e) {
			fileIOSuccess = false;
		}


		return fileIOSuccess;
	}

	// reads the device name and the fixture description from the recording

	private void readFileSetIdInfo (StreamFileSet fileSet) {

		//only need to do this once
		if (fileSet.getDeviceName() == null) {

			String archiveName = getArchiveName (fileSet.fullBaseDir);

			String fullFilePath = fileSet.fullBaseDir;

			if( !fullFilePath.endsWith(fileSeparator))
			{
				fullFilePath = fullFilePath+fileSeparator;
			}

			fullFilePath = fullFilePath + archiveName;

			//open the archive file, skip the first line and read the next two
			File fileSetIdFile = new File (fullFilePath);

			try {

				BufferedReader reader = new BufferedReader (new FileReader (fileSetIdFile));
				// The first line holds the start time and is skipped. The device line keeps only
				// what follows its "Device: " prefix.
				reader.readLine ();
				//save device name and fixture description
				String deviceNameString = reader.readLine ();
				String fixtureNameString = reader.readLine ();
				reader.close ();

				if (deviceNameString != null) {
					//remove the "Device: " prefix from the device name
					int pos = deviceNameString.indexOf (" ")+1;

					// set it in the provided fileset
					fileSet.setDeviceName (deviceNameString.substring (pos));
				} else {
					fileSet.setDeviceName (deviceNameString);
				}

				if (fixtureNameString != null) {
					fileSet.setFixtureName (fixtureNameString);
				} else {
					fileSet.setFixtureName ("");
				}
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}

	}


	private void writeFileSetIdInfo (File fileSetId) throws IOException {

		BufferedWriter writer = new BufferedWriter (new FileWriter (fileSetId));

		//write date
		String timeLog = new SimpleDateFormat ("yyyy MM dd HH:mm:ss").format (Calendar.getInstance ().getTime ());
		writer.write ("Started: "+timeLog);
		writer.newLine ();

		//write devices
		writer.write ("Device: "+getDeviceName ());
		writer.newLine ();

		//write fixture
		writer.write ("Fixture: ");

		if (deviceDetails != null) 
		{
			String fixtureString = deviceDetails.getIDNValue ("Fixture");
			if(fixtureString != null)
			{
				writer.write (fixtureString);
			}
		}

		writer.newLine ();

		writer.close ();
	}



	@Deprecated
	public void openDataFilesRO (String[] fileNames) {

		inFiles.clear ();

		// set up the file array list based on the back end file names,
		// the index only advances when a file was opened
		int i = 0;
		for (String fileName : fileNames) {
			try {
				inFiles.add (DataInFileFactory.newDataInFile (fileBaseDir.get (i), fileName));
				inFiles.get (i).open ();

				// The caller's array is overwritten with the names of the files actually opened.
				fileNames[i] = inFiles.get (i).fileName ();
				i++;

			} catch (IOException e) {
				e.printStackTrace ();
			}
		}

	}

	public void closeDataFilesRO () {

		for (IndexedFileSet iFileSet : indexedFileSets) {
			for (DataInFileBase iFile : iFileSet.inFiles) {
				if (iFile.isOpen) {
					iFile.close ();
				}
			}
		}

		// close any directly held input files
		for (DataInFileBase inFile : inFiles) {

			if (inFile.isOpen) {
				inFile.close ();
			}
		}
	}

	// write the data to the file
	@Deprecated
	private long writeToFile (int fileIdx, int startIdx, int len, SourceDataBuffer_double dataBuffer) {

		int byteLength = len; // used to convert when writing

		try {
			// output files are shared as it is much faster with many files
			// ALWAYS syncronise
			fileLocks.get (fileIdx).acquire ();
			try {
				ByteBuffer fileWriteByteBuffer = fileWriteByteBufferArray[fileIdx];

				// The count passed to put is len divided by 8, so len is read as a byte count,
				// while writeDataList passes a value from getValidDataByteLenAsType(8).
				int nStripes = len / getDatabytelength ();

				// The buffer is replaced only when it is too small; a larger buffer is cleared and
				// reused. The replacement is not stored back into fileWriteByteBufferArray.
				if(fileWriteByteBuffer.capacity() < byteLength) {
					fileWriteByteBuffer = null;
					fileWriteByteBuffer = ByteBuffer.allocateDirect (byteLength);
				}
				else {
					fileWriteByteBuffer.clear();
				}

				DoubleBuffer dBuffer = fileWriteByteBuffer.asDoubleBuffer ();
				dBuffer.put (dataBuffer.getData (), startIdx, nStripes);

				// The double view has its own position, so rewinding it leaves the byte buffer's
				// position and limit unchanged before the write.
				dBuffer.rewind ();

				outFiles.get (fileIdx).write (fileWriteByteBuffer);

			} catch (IOException e) {
				// there is a danger of output getting blocked and therefore
				// data getting lost if there are back end issues
				e.printStackTrace ();
			} catch (NullPointerException e) {
				e.printStackTrace ();
			} finally {
				// The permit is released in finally, so a failed write still leaves the file
				// usable. The returned length does not depend on whether the write succeeded.
				fileLocks.get (fileIdx).release ();
			}
		} catch (InterruptedException e) {
			e.printStackTrace ();
		}

		return byteLength;
	}

	@Deprecated
	public long writeDataList (SourceDataBufferList dataList) {
		long retVal = 0;

		// get first stripe
		SourceDataBuffer_double firstSDB = (SourceDataBuffer_double) dataList.getSourceDataBuffer (0);

		// if this is too large to fit in the current file then
		if ((currentFileDataCount[0] + firstSDB.getValidDataByteLenAsType (dataByteLength)) >= maxDataRecordsPerFile) {
			// write the first part of the stripe to file and close the index
			// file

			int splitFirst = 0;
			int secondLen = 0;

			// determine the split length
			splitFirst = maxDataRecordsPerFile - currentFileDataCount[0];
			// extract the length of the second buffer
			secondLen = firstSDB.getValidDataByteLenAsType (dataByteLength) - splitFirst;

			// write the first split part
			for (int i = 0; i < dataList.size (); i++) {
				SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer (i);
				retVal += writeToFile (i, 0, splitFirst, sdb);
			}

			// update the current record count for this index record
			currentIndexRecord.fileIndexRecord
					.setLastRecNo (currentIndexRecord.fileIndexRecord.getLastRecNo () + splitFirst);

			// nRecords can be calculated from first to last, but set it anyway
			currentIndexRecord.fileIndexRecord
					.setNRecords (currentIndexRecord.fileIndexRecord.getNRecords () + splitFirst);


			// close the index record
			long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo ();
			// The closed record ends at endingRecordNo, and the new record is opened at
			// endingRecordNo + 1, so record numbers stay continuous across the file boundary.
			getStreamFileIndex ().closeIndexRecord (currentIndexRecord);

			// null the current record
			currentIndexRecord = null;

			// open new file(s)
			String[] fileNames = new String[dataList.size ()];

			// Every stripe moves to its next file before the new index record is created, because
			// that record is built from the new file names.
			for (int i = 0; i < dataList.size (); i++) {
				openNextOutFile (i);
				fileNames[i] = outFiles.get (i).fileName ();
				currentFileDataCount[i] = 0;
			}

			// open a new index record
			currentIndexRecord = getStreamFileIndex ().getNewIndexRecord (fileNames, endingRecordNo + 1);


			// write the second part of the split
			for (int i = 0; i < dataList.size (); i++) {
				SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer (i);
				retVal += writeToFile (i, splitFirst, secondLen, sdb);

				currentFileDataCount[i] += secondLen;
			}

			// update the current record count for this index record
			currentIndexRecord.fileIndexRecord
					.setLastRecNo (currentIndexRecord.fileIndexRecord.getLastRecNo () + secondLen);

			// nRecords can be calculated from first to last, but set it anyway
			currentIndexRecord.fileIndexRecord
					.setNRecords (currentIndexRecord.fileIndexRecord.getNRecords () + secondLen);

			return retVal;
		}

		// write the data to the files
		for (int i = 0; i < dataList.size (); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer (i);
			retVal += writeToFile (i, 0, sdb.getValidDataByteLenAsType (dataByteLength), sdb);

			currentFileDataCount[i] += sdb.getValidDataByteLenAsType (dataByteLength);
		}

		// update the current record count for this index record
		currentIndexRecord.fileIndexRecord
				.setLastRecNo (currentIndexRecord.fileIndexRecord.getLastRecNo () + firstSDB.getValidDataByteLenAsType (dataByteLength));

		// nRecords can be calculated from first to last, but set it anyway
		currentIndexRecord.fileIndexRecord
				.setNRecords (currentIndexRecord.fileIndexRecord.getNRecords () + firstSDB.getValidDataByteLenAsType (dataByteLength));

		return retVal;
	}

	public long writeDataList (SourceDataGroupList dataBufferGroupList) {
		long retVal = 0;
		
		for(int elemCtr=0; elemCtr < getIndexedFileSets().size(); elemCtr++) {
			SourceDataBufferList sdbl = dataBufferGroupList.getOuterGroupBufferList()[elemCtr];
			if(sdbl.hasData()) {
				retVal = retVal + getIndexedFileSets().get(elemCtr).writeDataList (sdbl);
			}
		}
		
		return retVal;
	}

	@Deprecated
	private void closeOutFile (int fileIdx) {
		try {
			fileLocks.get (fileIdx).acquire ();
			try {
				outFiles.get (fileIdx).close ();
			} finally {
				// always make sure the locks are released
				fileLocks.get (fileIdx).release ();
			}

		} catch (InterruptedException e) {
			e.printStackTrace ();
		}
	}

	@Deprecated
	private void openNextOutFile (int fileIdx) {
		try {
			// close the current file and increase the output file number
			closeOutFile (fileIdx);
			outFiles.get (fileIdx).incFileNumber ();
			outFiles.get (fileIdx).open ();

		} catch (FileNotFoundException e) {
			// fatal error if a new file cant be opened if the last one is full
			// when streaming
			e.printStackTrace ();
		}
	}

	@Deprecated
	private void _closeOutFile (int fileIdx) {
		closeOutFile (fileIdx);
	}

	public void shutdown () {

		// Direct output files are closed first, then each group's files and index records, and the
		// set-level index last, after its record is closed.
		for (int i = 0; i < outFiles.size (); i++) {
			_closeOutFile (i);
		}
		
		for (IndexedFileSet ifs : indexedFileSets) {
			for (DataInFileBase outFile : ifs.outFiles) {
				if (outFile.isOpen) {
					outFile.close ();
				}
			}
		}

		closeDataFilesRO ();

		for (IndexedFileSet ifs : indexedFileSets) {
			// close the current index record
			if (ifs.currentIndexRecord != null) {
				ifs.getStreamFileIndex ().closeIndexRecord (ifs.currentIndexRecord);
			}

			// null the current record
			ifs.currentIndexRecord = null;


			try {
				// close the index file
				if (ifs.getStreamFileIndex () != null) {
					if (ifs.getStreamFileIndex ().isOpen ())
						ifs.getStreamFileIndex ().close ();

					// The index reference is cleared even if it was already closed, so shutdown
					// can run again without closing twice.
					ifs.setStreamFileIndex (null);
				}
			}catch(Exception e) {
				e.printStackTrace ();
			}
		}
		

		
		// close the current index record
		if (currentIndexRecord != null) {
			getStreamFileIndex ().closeIndexRecord (currentIndexRecord);
		}

		// null the current record
		currentIndexRecord = null;

		// close the index file
		if (getStreamFileIndex () != null) {
			try {
				if (getStreamFileIndex ().isOpen ())
					getStreamFileIndex ().close ();

				setStreamFileIndex (null);
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}
	}

	/**
	 * These size classes are shared by every instance; getModifiedLength rounds a request up to
	 * one of them before allocating.
	 */
	private static final SizedRetireBufferList<ByteBuffer> retireBufferList = new SizedRetireBufferList<ByteBuffer> (
			new int[] { 256, 512, 1024, 10 * 1024, 100 * 1024, 1000 * 1024, 10000 * 1024, 100000 * 1024 });

	// returns a retired buffer of a matching size, or allocates a new one
	@Deprecated
	private ByteBuffer getFreeBuffer (int capacity) {
		SizedRetireBuffer<ByteBuffer> matchingRetiredBuffer = retireBufferList.getMatchingRetiredBuffer (capacity);
		// A new buffer is allocated when no queue exists for this size or its queue is empty.
		if (matchingRetiredBuffer == null || matchingRetiredBuffer.isQEmpty ()) {
			ByteBuffer byteBuffer = ByteBuffer.allocate (retireBufferList.getModifiedLength (capacity));
			return byteBuffer;
		}
		ByteBuffer match = (ByteBuffer) matchingRetiredBuffer.poll ();

		if (match != null) {
			match.clear ();
		} else {
			// another reader took the last one since the check above
			match = ByteBuffer.allocate (retireBufferList.getModifiedLength (capacity));
		}

		return match;
	}

	// READ METHODS //

	// fills up the byte buffer with the requested data
	@Deprecated
	private void readFromFile (int fileIdx, long startRecNo, int byteLen, SourceDataBuffer_double dataBuffer) {

		try {
			fileLocks.get (fileIdx).acquire ();

			try {
				// get a byte buffer, reusing a retired one of the same size
				// if available
				int capacity = byteLen;
				ByteBuffer bBuffer = getFreeBuffer (capacity);

				// A reused or rounded-up buffer can be larger than requested, so the limit caps
				// the read at exactly byteLen bytes.
				bBuffer.limit (capacity);

				// ensure reading from zero is valid
				if (startRecNo < 0)
					startRecNo = 0;

				// set the position in the file where read starts
				// this position is a byte position (not record)
				inFiles.get (fileIdx).position (startRecNo * getDatabytelength ());

				// this attempts to read the entire block requested
				// from stream - unclear what happens if this cant be completed
				int bytesRead = inFiles.get (fileIdx).read (bBuffer);

				// Only whole 8-byte records are counted, so a short read of 20 bytes yields 2
				// valid records.
				dataBuffer.setValidDataElementLen (bytesRead / getDatabytelength ());

				// convert the byte buffer into a double buffer and retrieve data
				DoubleBuffer dBuffer = bBuffer.asDoubleBuffer ();
				dBuffer.get (dataBuffer.getData (), 0, dataBuffer.getValidDataElementLen ());

				// buffer free now, return to Q
				retireBufferList.addToRetireQ (bBuffer, bBuffer.capacity ());
				dBuffer = null;

			} catch (IOException e) {
				// handle the fact that the read has gone wrong
				e.printStackTrace ();
			} finally {
				fileLocks.get (fileIdx).release ();
			}
		} catch (InterruptedException e) {
			e.printStackTrace ();
		}
	}

	@Deprecated
	private void readData (int fileIdx, SourceDataBuffer_double dataBuffer) {
		readFromFile (fileIdx, dataBuffer.getStartRecNumber (), dataBuffer.getValidDataByteLen (), dataBuffer);
	}

	

	@Deprecated
	public void readDataList_double (SourceDataBufferList dataList) {
		for (int i = 0; i < dataList.size (); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer (i);

			if (sdb != null) {
				readData (i, sdb);
			}
		}
	}
	
	

	
	
	public void readDataList_double (SourceDataGroupList dataBufferGroupList) {
		for(int elemCtr=0; elemCtr < getIndexedFileSets().size(); elemCtr++) {
			getIndexedFileSets().get(elemCtr).readDataList_double (dataBufferGroupList.getOuterGroupBufferList()[elemCtr]);
		}
	}

	
	
	@Deprecated
	public SourceDataBufferList readData (ArrayList<ChannelInfoRecord> requestedChannels, long start, long end,
			int len) {

		SourceDataBufferList dataList = SourceDataBufferList.newSourceDataBufferList (requestedChannels.size (), start, len,
				dataByteLength, null);

		if (len > 1600) {
			len += 0;
		}

		// associate each buffer with the required stripe definition
		// this buffer is being used to write to the plot and does not require a
		// group
		int idx = 0;
		for (SourceDataBuffer sdb : dataList.bufferList) {
			ChannelInfoRecord cir = requestedChannels.get (idx);
			sdb.setChanelDefinition (cir);
			idx++;
		}

		readDataList_double (dataList);

		return dataList;

	}

	public boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles) {

		SaveDataStruct localSaveDataStruct = saveDataStruct;

		boolean retVal = true;

		String path = localSaveDataStruct.selectedDirectory.getPath();

		//****set base dir details****

		if( !path.endsWith(fileSeparator)) {
			path = path + fileSeparator;
		}

		localSaveDataStruct.dstBaseDir = path;

		//****set data dir details****

		localSaveDataStruct.dstDataPath = path + defaultDataDirName;

		//make output directory
		File dest = new File(localSaveDataStruct.dstDataPath);
		retVal = dest.mkdir() || dest.isDirectory();

		localSaveDataStruct.dstDataPath = localSaveDataStruct.dstDataPath+fileSeparator;

		//**** set source dirs

		localSaveDataStruct.srcBaseDir = getStreamFileIndex().directoryPath;

		localSaveDataStruct.srcDataPath = getStreamFileIndex().directoryPath + defaultDataDirName + fileSeparator;


		//calc offsets
		long firstSkip = localSaveDataStruct.rangeList.getFindEarliest() - localSaveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo();

		long lastWriteLen = localSaveDataStruct.rangeList.getFindLatest() + 1 - localSaveDataStruct.rangeList.get(localSaveDataStruct.rangeList.size()-1).fileIndexRecord.getFirstRecNo();

		int filesPerSet = localSaveDataStruct.rangeList.get(0).getFileNameStrs().length;
		int fileSets = localSaveDataStruct.rangeList.size();

		int extraFiles = 4; // ancillary files

		// The expected total is data files plus four ancillary files, so progress can be reported
		// against a fixed count.
		saveDataStruct.setNumberOfFiles((fileSets*filesPerSet)+extraFiles);
		saveDataStruct.setFileCount(0);

		// determine the copy to do;

		// single set copy
		if(localSaveDataStruct.rangeList.size() == 1) {

			// copy first set, skipping up to start point and stop at end point
			localSaveDataStruct.fileSetIndex = 0;

			retVal = retVal && copyDataFileSet(firstSkip, lastWriteLen-firstSkip, getDatabytelength(), localSaveDataStruct);
		}
		else {
			// 2 or more sets

			// copy first set, skipping up to start point and copy to end
			localSaveDataStruct.fileSetIndex = 0;

			// The first of several sets is copied from the skip point to the end of its files, and
			// the last set from its start, so the join is seamless.
			retVal = retVal && copyDataFileSet(firstSkip, -1, getDatabytelength(), localSaveDataStruct);
			
			// copy middle full sets
			for(int i=1; i<localSaveDataStruct.rangeList.size()-1 && retVal; i++) {

				localSaveDataStruct.fileSetIndex = i;
				// Middle sets are copied whole, read from the subdirectory in each file name.
				retVal = retVal && copyDataFileSet(localSaveDataStruct, getDatabytelength());
			}

			// copy end set, skipping from beginning to end point
			localSaveDataStruct.fileSetIndex = localSaveDataStruct.rangeList.size()-1;
			retVal = retVal && copyDataFileSet(0, lastWriteLen, getDatabytelength(), localSaveDataStruct);
		}

		// Ancillary files are copied only when every data copy has succeeded.
		if (retVal == true && saveAdditionalFiles) {
			// copy supplementary files
			retVal = retVal && saveSparseData(saveDataStruct);
			
			// save annotations
			if (saveDataStruct.annotations != null) {
				Annotations annoSave = new Annotations (saveDataStruct.annotations, saveDataStruct.rangeStart, saveDataStruct.rangeEnd);
				annoSave.saveToFile (path+"annotations.xml");
			}
			
			// copy notes, triggers, status etc...
			retVal = retVal && saveAncilFiles (saveDataStruct, path);
		}

		return retVal;
	}

	
	private boolean saveSparseData (SaveDataStruct saveDataStruct) {
		boolean retVal = true;
		InternalIndexRecord iir = saveDataStruct.rangeList.get(0);
		
		// Sparse data is copied only when the first range carries sparse entries. Header files are
		// then copied from data001 before each sparse file saves itself.
		if (iir.sparseDataList.size() > 0) {
			String srcBaseDir = saveDataStruct.srcBaseDir;
			String dstBaseDir = saveDataStruct.dstBaseDir;

			String subDir = "data001";

			String srcPath = srcBaseDir + subDir + "/";
			String dstPath = dstBaseDir + subDir + "/";

			File srcDir = new File (srcPath);

			String[] files = srcDir.list();

			File destDir = new File (dstPath);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}

			for (String s : files) {
				File srcFile = new File(srcPath + s);
				File dstFile = new File(dstPath + s);

				if (srcFile.getName().toLowerCase().endsWith(".hdr")) {
					saveDataStruct.setCurrentDestFileName(subDir+"/"+s);
					saveDataStruct.incrementFileCount();

					retVal = retVal && copyFile(srcFile, dstFile);
				}
			}
			
			for (SparseDataInFile sdif : getStreamFileIndex().getSparseDataList()) {
				sdif.saveTo (saveDataStruct);
			}
		}
		
		return retVal;
	}


	private boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path) {

		SaveDataStruct localSaveDataStruct = saveDataStruct;
		boolean retVal = true;

		// copy additional files

		// notes
		// trigger log
		// recording archive

		File notes = new File(localSaveDataStruct.srcBaseDir + "notes.txt");
		File triggers = new File(localSaveDataStruct.srcBaseDir + "triggers.txt");
		File annotations = new File(localSaveDataStruct.srcBaseDir + "annotations.xml");
		
		if (notes.exists()) {
			saveDataStruct.setCurrentDestFileName("notes.txt");
			saveDataStruct.incrementFileCount();

			File dest = new File(path + "notes.txt");
			retVal = retVal && copyFile(notes, dest);
		}

		if (triggers.exists()) {

			saveDataStruct.setCurrentDestFileName("triggers.txt");
			saveDataStruct.incrementFileCount();

			File dest = new File(path + "triggers.txt");
			retVal = retVal && copyFile(triggers, dest);
		}

		// handle missing archive name
		String archiveName = getArchiveName(localSaveDataStruct.srcBaseDir);

		if (archiveName != null) {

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
				// failed to create an empty QPS file
				retVal = false;
			}
		}

		return retVal;
	}

	private boolean copyDataFile(long skip, long writeLen, int dataSize, String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent) {

		boolean retVal = false;

		try {
			fileCopyPercent.set(0);

			// Get channels
			RandomAccessFile raSrc     = new RandomAccessFile(srcFullPath, "r");
			FileChannel      fcSrc     = raSrc.getChannel();
			long             fileSize  = raSrc.length();
			RandomAccessFile raDst     = new RandomAccessFile(dstFullPath, "rw");
			FileChannel      fcDst     = raDst.getChannel();

			//setup byte os based on length of data
			if (writeLen == -1) {
				writeLen = fileSize; // to end of file
			} else {
				writeLen = writeLen * dataSize;
			}

			//set up chuck length
			long segment = fileSize/100;
			if (segment < 4096) {
				segment = 4096;
			}

			//position the channel
			long start = skip * dataSize;
			long end = Math.min(fileSize, start + writeLen);

			//start transferring blocks
			long n;

			// transferTo returns 0 once start reaches the end of the source, which ends the loop;
			// the copy also stops once writeLen bytes have been transferred.
			while (start < end && (n = fcSrc.transferTo(start, Math.min(segment, end - start), fcDst)) > 0) {
				//advance by the amount actually transferred
				start += n;
				// Progress is measured from the start of the file, not from the skip point, so a
				// copy that skips records begins above 0 percent.
				fileCopyPercent.set((int) (start * 100 / fileSize));
			}

			// Close channels and the corresponding streams
			fcSrc.close();
			raSrc.close();
			
			fcDst.close();
			raDst.close();
			
			retVal = true;
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException ex) {
			ex.printStackTrace();
		}

		return retVal;
	}

	private String getDefaultSubDir(String s) {
		String retVal = "";

		int pos = s.indexOf("_");

		// indexOf returns -1 when there is no underscore, and substring(0, -1) then throws; data
		// file names must contain "_".
		retVal = s.substring(0, pos);

		return retVal;
	}

	private boolean copyDataFileSet(long skip, long writeLen, int dataSize, SaveDataStruct saveDataStruct) {
		boolean retVal = true;

		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);

		String srcBaseDir = saveDataStruct.srcBaseDir;
		String dstBaseDir = saveDataStruct.dstBaseDir;

		// get list of file paths

		for (String s : iir.getStreamDataFileNameStrs()) {

			if (s != null) {

				String subDir = getDefaultSubDir(s);

				//assume that s is the destination file name
				saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
				saveDataStruct.incrementFileCount();

				String srcPath = srcBaseDir + subDir + "/";
				String dstPath = dstBaseDir + subDir + "/";

				retVal = retVal && copyDataFile(skip, writeLen, dataSize, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
			}
		}

		return retVal;
	}

	private boolean copyDataFileSet(SaveDataStruct saveDataStruct, int dataSize) {
		// a whole set: nothing skipped, each file copied to its end
		return copyDataFileSet(0, -1, dataSize, saveDataStruct);
	}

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

	public void addToInfiles(DataInFileBase difb) {
		inFiles.add(difb);
	}

	/**
	 * This counts only the directly held input files, not those held by the indexed groups.
	 */
	public int getChannelCount() {
		return inFiles.size();
	}

	public void flush() {
		for (int i=0; i < getIndexedFileSets().size(); i++) {
			getIndexedFileSets().get(i).closeIndexRecord();
		}
	}

	public List<IndexedFileSet> getIndexedFileSets() {
		return indexedFileSets;
	}

	public void setIndexedFileSets(List<IndexedFileSet> indexedFileSets) {
		this.indexedFileSets = indexedFileSets;
	}
	
	public void setCacheMode(boolean mode) {
		// Cache mode is keyed by the calling thread's name, so each thread sets its own mode.
		String groupId = Thread.currentThread().getName();
		
		for (DataInFileBase difb : inFiles) {
			difb.setCacheMode (groupId, mode);
		}
	}

	public static int getDatabytelength() {
		return dataByteLength;
	}

	@Deprecated
	public StreamFileIndex getStreamFileIndex() {
		return streamFileIndex;
	}

	@Deprecated
	public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
		this.streamFileIndex = streamFileIndex;
	}
	
	public StreamFileIndex getStreamFileIndexForGroup (int groupIdx) {
		return getIndexedFileSets().get(groupIdx).getStreamFileIndex();
	}

	public String getDeviceName() {
		return deviceName;
	}

	private void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	private void setFixtureName(String fixtureNameString) {
		this.fixtureNameString = fixtureNameString;
	}
	
	public String getFixtureName() {
		return fixtureNameString;
	}

}
