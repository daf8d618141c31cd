/*
 * Stores device stream data in a set of files on disk and reads it back, either whole or reduced
 * for display. The constructors open the file set in one of three ways: a new recording that
 * builds its directory and file set from a header, an archive opened from a path, or a live view
 * built from another source's file set and index. readData splits the requested channels into
 * groups. Each group is read either by loading every file's part of the range in parallel and
 * stitching the parts, or by streaming stripes through doConcertina; both reduce wide bands to
 * first, min, max and last. Reads, saves, sparse-file creation and logValue all take the
 * single-permit fair semaphore through lockFiles and give it back through releaseFiles.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.IndexListRangeRecord;
import FileIO.IndexedFileSet;
import FileIO.StreamFile;
import FileIO.StreamFileSet;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import pelnoVo.NavigationCommandsList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.DebugUtil;

public class FileSource extends Source {

	/**
	 * Holds the raw identifier with its first "::" turned into "_" by setDevice.
	 */
	public String device; //The device identifier
	String fileSeparator = AppProperties.fileSeparator;
	
	boolean isArchive = false;
	boolean isLive = false;
	
	/**
	 * Base directory of the file set. When it is null, createSparseDataFileSource falls back to
	 * the index's directory and deleteAll deletes nothing.
	 */
	public String fullArchivePath;
	
	public StreamFileSet fileSet;

	/**
	 * Set by the live and path constructors. The recording constructor leaves it null, so
	 * getFirstRecordNumber then falls back to the file set's own index.
	 */
	private StreamFileIndex streamFileIndex = null;
	
	/**
	 * One permit with fairness on, so waiting callers are served in arrival order. It is held for
	 * a whole group read, a save, a sparse-file registration or a logValue call.
	 */
	private final Semaphore filesetAccessSemaphore = new Semaphore(1, true);

	/**
	 * With isArchive set, only a file set named from the device is built, and pathName,
	 * recordingName and the header are not used. Otherwise the directory tree is created, and a
	 * file set with a BUFFER index is built with or without a recording name. The header is then
	 * stored and initFromHeader runs.
	 */
	public FileSource(DeviceChannels deviceChannels,boolean isArchive,StreamHeader_V2 streamHeader, String pathName, String recordingName, String device, DeviceDetails deviceDetails) throws IOException { //Constructor
		super(deviceChannels);
		// Must run before deviceAsFileName, which reads this.device.
		setDevice(device);
		this.isArchive=isArchive;
		if (this.isArchive) {
			
			fileSet = new StreamFileSet(deviceAsFileName());
			
			}
		else {
			
			String topPath = pathName;
			// mkdirs also creates missing parents, and its result is ignored, so an existing
			// directory is fine.
			prepareFileSystem(topPath + fileSeparator);
			// An empty name selects the constructor without a recording name. A null name would
			// throw NullPointerException here.
			if (recordingName.isEmpty()) {
				fileSet = new StreamFileSet(topPath, deviceAsFileName(), deviceDetails,streamHeader,0,StreamFileIndexType.BUFFER);
			} else {
				fileSet = new StreamFileSet(topPath, recordingName, deviceAsFileName(), deviceDetails,streamHeader,0,StreamFileIndexType.BUFFER);
			}
			this.fullArchivePath=fileSet.fullBaseDir;
			this.streamHeader=streamHeader;
			initFromHeader();

		}
	}
	
	/**
	 * Keeps only what follows the first underscore. For example "ab_cd_1" gives "cd_1", and a name
	 * with no underscore is returned unchanged. Because setDevice turns "X::Y" into "X_Y", the
	 * file name becomes "Y".
	 */
	private String deviceAsFileName() {
		String fname = device;
		int pos = device.indexOf("_");
		if (pos>-1) {
			fname = device.substring(pos+1);
		}
		return fname;
		
	}

	/**
	 * Set only by the live constructor. createSparseDataFileSource then adds new sparse files to
	 * this base source instead of to this one.
	 */
	private FileSource baseFileSource = null;

	/**
	 * The returned handler adds each newly added sparse file to this source's file set. The live
	 * constructor registers it on the base source's list, and the path constructor registers it on
	 * this source's own list.
	 */
	private IFChannelAddedEvent channelAddedEvent() {
		return (SparseDataInFile sdif) -> {
			fileSet.addToInfiles(sdif);
		};
	}

	// Use this signature for live sources
	public FileSource(DeviceChannels deviceChannels, FileSource baseFileSource) { // Constructor
		// Sparse channels added later to the base reach this file set through the handler
		// registered below. This source uses the same index object as the base but builds its own
		// StreamFileSet from the base's.
		super(deviceChannels);
		isArchive = false;
		isLive = true;
		
		baseFileSource.channelAddedEventHandlerList.add(channelAddedEvent());
		
		setStreamFileIndex(baseFileSource.fileSet.getStreamFileIndex());

		fileSet = new StreamFileSet(baseFileSource.fileSet);
		this.fullArchivePath = fileSet.fullBaseDir;
		this.baseFileSource = baseFileSource;
	}

	/**
	 * The file set is opened from the given directory, and the index and header are both taken
	 * from it.
	 */
	public FileSource(String fullArchivePath, DeviceChannels deviceChannels) throws IOException { // Constructor
		super(deviceChannels);
		isArchive = true;
		isLive = false;
		
		channelAddedEventHandlerList.add(channelAddedEvent());		
		
		fileSet = new StreamFileSet(fullArchivePath);
		fullArchivePath = fileSet.fullBaseDir;
		
		setStreamFileIndex(fileSet.getStreamFileIndex());
		
		this.streamHeader = getStreamFileIndex().header;
	}

	private void setDevice(String rawDevice) {
		// Only the first occurrence is replaced. For example "a::b::c" becomes "a_b::c".
		this.device = rawDevice.replaceFirst("::", "_");
	}

	private void prepareFileSystem(String topDirPath) {
		File dir = new File(topDirPath);
		dir.mkdirs();
	}

	public void flush() {
		fileSet.flush();
	}

	/**
	 * shutdownNow interrupts running executor tasks, and any later submit from readDataFiles is
	 * rejected. The file set and the sparse files are then shut down.
	 */
	@Override
	public void shutdown() {
		executor.shutdownNow();
		fileSet.shutdown();
		this.shutdownSparseData();
	}

	public List<ChannelInfoRecord> getChannelNames() {
		List<ChannelInfoRecord> retVal = null;
		return retVal;
	}

	public int getChannelCount() {
		int retVal = -1;
		retVal = fileSet.getChannelCount();
		return retVal;
	}

	public long getRecordCount() {
		long retVal = getStreamFileIndex().getNoRecords();
		return retVal;
	}

	public int getElementSize() {
		return StreamFileSet.getDatabytelength();
	}

	/**
	 * The int element size is promoted to long by the multiplication with the record count. For
	 * example 8 × 1,000 records × 4 channels gives 32,000.
	 */
	public long getSourceSize() {
		long retVal = getElementSize() * getRecordCount() * getChannelCount();
		return retVal;
	}

	/**
	 * The fallback covers the recording constructor, which never calls setStreamFileIndex.
	 */
	public long getFirstRecordNumber() {
		if (getStreamFileIndex() != null) {
			return getStreamFileIndex().getFirstRecordNumber();
		} else {
			return fileSet.getStreamFileIndex().getFirstRecordNumber();
		}
	}

	public long getLastRecordNumber() {
		return getStreamFileIndex().getLastRecordNumber();
	}

	public long[] getLastRecNoStamp() {
		return getStreamFileIndex().getLastRecNoStamp();
	}

	public long writeDataList(SourceDataBufferList dataList) {
		return fileSet.writeDataList(dataList);
	}

	public long writeDataList(SourceDataGroupList dataBufferGroupList) {
		return fileSet.writeDataList(dataBufferGroupList);
	}

	/**
	 * Turns an index range list into per-file read instructions. startArray[i] is the offset
	 * within file i, lenArray[i] is the number of records to take from it, and totalToRead is
	 * their sum. DataStreamView advances startArray in place, so a solution can be read only once.
	 */
	class ReadSolution {
		final IndexListRangeRecord rangeList;
		final long[] startArray;
		final long[] lenArray;
		public long totalToRead;
		public long startCorrected = 0;
		
		private long startRecNo;

		private final long foundStart;

		private final long foundEnd;

		private final long len;

		/**
		 * Solves immediately. Callers catch the IndexOutOfBoundsException this can throw.
		 */
		public ReadSolution(IndexListRangeRecord rangeList) {
			super();
			this.rangeList = rangeList;
			startArray = new long[rangeList.size()];
			lenArray = new long[rangeList.size()];
			this.foundStart = rangeList.getFindEarliest();
			this.foundEnd = rangeList.getFindLatest();
			this.len = rangeList.getLen();
			solverNew();
		}

		/**
		 * Worked example: the first file holds records 1000–1999 and the range found is 1500–2600.
		 * The first offset is then 1500−1000 = 500, and since 1999 < 2600 its length is
		 * 1999−1500+1 = 500. A second file holding 2000–2999 gets offset 0 and length 2600−2000+1
		 * = 601, so totalToRead is 1101.
		 */
		private void solverNew() {
			InternalIndexRecord iir = rangeList.get(0);
			
			// Caps the range list's own length at the span found. this.len keeps the value
			// captured in the constructor.
			if (this.len > rangeList.getFoundSpan())
				rangeList.setLen((int) rangeList.getFoundSpan());
			
			this.startCorrected = this.foundStart;
			startArray[0] = this.foundStart - iir.fileIndexRecord.getFirstRecNo();
			this.totalToRead=0;
			if (iir.fileIndexRecord.getLastRecNo() < rangeList.getFindLatest())
				lenArray[0] = (int) (iir.fileIndexRecord.getLastRecNo() - this.foundStart)+1;
			else
				lenArray[0] = (int) (rangeList.getFindLatest() - this.foundStart)+1;
			// The first file's part is never longer than the requested length.
			if (lenArray[0] > this.len)
				lenArray[0] = this.len;
			this.totalToRead += lenArray[0];
			for (int i = 1; i < rangeList.size(); i++) {
				iir = rangeList.get(i);
				startArray[i] = 0;
				// Files that end before foundEnd are read whole. The file holding foundEnd is read
				// up to and including it.
				if (iir.fileIndexRecord.getLastRecNo() < this.foundEnd) {
					lenArray[i] = iir.fileIndexRecord.getNRecords() ;
				} else {
					lenArray[i] = (int) (this.foundEnd - iir.fileIndexRecord.getFirstRecNo())+1;
				}
				this.totalToRead += lenArray[i];
				// Non-positive lengths only produce a debug message here. readDataFiles skips such
				// files.
				if (lenArray[i] <= 0)
					DebugUtil.debugMsg("");
			}
			
		}
	}

	/**
	 * Name of the current holder, empty while the lock is free. prevLockOwner keeps the last
	 * holder after release.
	 */
	private String lockOwner = "";
	private String prevLockOwner = "";

	/**
	 * Blocks until the permit is free. If interrupted, the permit is not taken and lockOwner is
	 * unchanged.
	 */
	private void lockFiles(String requester) throws InterruptedException {
		filesetAccessSemaphore.acquire();
		lockOwner = requester;
	}

	/**
	 * The release does not check the caller, so each caller pairs it with lockFiles in a finally
	 * block.
	 */
	private void releaseFiles() {
		prevLockOwner=lockOwner;
		lockOwner = "";
		filesetAccessSemaphore.release();
	}

	/**
	 * At zoom levels above this, reads reduce each band to four values and use zoomLevel records
	 * per strip. At or below it, the records are kept as they are.
	 */
	private final int magicZoomLevel = 4;

	/**
	 * The two lists run in parallel: stats.get(i) belongs to channels.get(i).
	 */
	class ChannelGroupData {
		final ArrayList<ChannelInfoRecord> channels = new ArrayList<ChannelInfoRecord>();
		final ArrayList<BufferDataStats> stats = new ArrayList<BufferDataStats>();

		protected void add(ChannelInfoRecord cir, BufferDataStats bdsmm) {
			channels.add(cir);
			stats.add(bdsmm);
		}
	}

	class ChannelGroupList {
		final ArrayList<ChannelGroupData> dataList = new ArrayList<ChannelGroupData>();
		int countSparseDataChannels=0;
		/**
		 * Groups are indexed by group id, and missing ids are filled with empty groups. For
		 * example ids 0 and 2 give three groups with group 1 empty. bufferDataStats is read by the
		 * channel's position in requestedChannels, so it needs at least that many entries.
		 */
		protected ChannelGroupList(ArrayList<ChannelInfoRecord> requestedChannels, BufferDataStats[] bufferDataStats) {
			int idx = 0;
			for (ChannelInfoRecord cir : requestedChannels) {
				int thisGroupId = cir.getGroupId();
				// The group id 9999 marks a sparse data channel.
				if (thisGroupId==9999) {
					// Add sparse data channel to group 0
					thisGroupId=0;
					countSparseDataChannels+=1;
				}
				while (thisGroupId >= dataList.size()) {
					dataList.add(new ChannelGroupData());
				}
				dataList.get(thisGroupId).add(cir, bufferDataStats[idx]);
				idx++;
			}
		}

		protected int getNumberOfGroups() {
			return dataList.size();
		}
	}

	
	/**
	 * A cursor over a ReadSolution and its open file sets. It walks the files in order and moves
	 * startArray[solutionIdx] forward as it reads.
	 */
	class DataStreamView {
		ArrayList<ChannelInfoRecord> requestedChannels;
		ReadSolution solution;
		StreamFileSet[] inList;

		int solutionIdx = 0;
		private boolean endOfData = false;
		// Set by the stats read: blocks then stop at each file's end of the range and go on in the
		// next file.
		boolean toEnd;

		public DataStreamView(ArrayList<ChannelInfoRecord> requestedChannels, ReadSolution solution, StreamFileSet[] inList) {
			super();

			initialise(requestedChannels, solution, inList);
		}

		/**
		 * Resets the cursor so that one view can be reused for a new solution.
		 */
		public void initialise(ArrayList<ChannelInfoRecord> requestedChannels, ReadSolution solution, StreamFileSet[] inList) {
			this.requestedChannels = requestedChannels;
			this.solution = solution;
			this.inList = inList;
			solutionIdx = 0;
			setEndOfData(false);
			toEnd = false;
		}

		/**
		 * With toEnd set, lenArray[i] is treated as an end offset and a block never crosses a
		 * file, so it can be shorter than blockSize. For example, a file with offset 500 and end
		 * 1000 read with blocks of 256 gives 256, 244 and then moves to the next file. Without
		 * toEnd, a block that crosses a file's end is completed from the next file.
		 */
		public SourceDataBufferList getNextBlock(int blockSize) {
			SourceDataBufferList retVal = null;
			if (toEnd) {
				// streamGroupData has already made lenArray[0] an end offset. The other files
				// start at 0, so their length is already their end.
				long left = solution.lenArray[solutionIdx] - solution.startArray[solutionIdx];
				int n = (int) Math.min(left, blockSize);
				retVal = inList[solutionIdx].readData(requestedChannels, solution.startArray[solutionIdx], 0, n);
				solution.startArray[solutionIdx] += n;
				// Moves on only when the whole rest of the file was read. endOfData is set after
				// the last file.
				if (n == left && ++solutionIdx == solution.startArray.length)
					setEndOfData(true);
				return retVal;
			}
			if (solution.startArray[solutionIdx] + blockSize > solution.lenArray[solutionIdx]) {
				// the block ends at the end of this file's part of the range
				retVal=inList[solutionIdx].readData(requestedChannels, solution.startArray[solutionIdx], 0, (int) (solution.lenArray[solutionIdx] - solution.startArray[solutionIdx]));
				solutionIdx++;
				if ((solutionIdx < solution.startArray.length) && (solution.startArray[solutionIdx] >= 0)) {
					// Block spans two files - read the rest from the next one
					int remainig = (int) Math.min(blockSize - retVal.getSourceDataBuffer(0).getValidDataByteLenAsType(8), solution.lenArray[solutionIdx] - solution.startArray[solutionIdx]);
					SourceDataBufferList buff2 = inList[solutionIdx].readData(requestedChannels, solution.startArray[solutionIdx], 0, remainig);
					solution.startArray[solutionIdx] += remainig;
					if (solution.startArray[solutionIdx] >= solution.lenArray[solutionIdx] && ++solutionIdx == solution.startArray.length)
						setEndOfData(true);
					// copy 2nd list into end of first list;
					int idx=retVal.getSourceDataBuffer(0).getValidDataByteLenAsType(8);
					// The first read was sized for its own part only, so the arrays are grown to hold the block
					for (SourceDataBuffer_double sdb : retVal.bufferList)
						if (sdb.getData().length < idx + remainig)
							sdb.setData(Arrays.copyOf(sdb.getData(), idx + remainig));
					// Each copied value raises that channel's valid element length by one, so the
					// merged buffer reports both parts.
					for (int i = 0; i < remainig; i++)
						for (int j=0;j<requestedChannels.size();j++) {
							retVal.bufferList.get(j).getData()[idx + i] = buff2.bufferList.get(j).getData()[i];
							retVal.bufferList.get(j).setValidDataElementLen(retVal.bufferList.get(j).getValidDataElementLen()+1);
						}
					return retVal;
					
				} else {
					// No next file is left, so this partial block ends the data.
					setEndOfData(true);
				}
			} else {
				// The whole block lies inside the current file.
				retVal=inList[solutionIdx].readData(requestedChannels, solution.startArray[solutionIdx], 0, blockSize);
				solution.startArray[solutionIdx] += blockSize;
				if (solution.startArray[solutionIdx] >= solution.lenArray[solutionIdx]) {
					solutionIdx++;
					if (solutionIdx >= solution.startArray.length)
						setEndOfData(true);
				}
			}
			return retVal;
		}

		public SourceDataBufferList getBlockAt(long startRecNo, int blockSize) {
			SourceDataBufferList retVal = null;
			
			return retVal;
		}

		boolean isEndOfData() {
			return endOfData;
		}

		void setEndOfData(boolean endOfData) {
			this.endOfData = endOfData;
		}
	}
	
	/**
	 * For each group, picks the normal or the stats read and stores the result by group index. The
	 * last group that reports an error sets the overall error code. Exactly one result is put on
	 * the request's queue per call, even when groups fail.
	 */
	public void readData(ReadRequestBlock rrb) {
		String requester = rrb.requester;
		ArrayList<ChannelInfoRecord> requestedChannels = rrb.requestedChannels;
		int reqLen = rrb.reqLen;
		long reqStart = rrb.reqStart;
		long reqEnd = rrb.reqEnd;
		double reqZoomLevel = rrb.zoomLevel;
		LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQ = rrb.returnQ;
		NavigationCommandsList dcl = rrb.dcl;

		ChannelGroupList channelGroupList = new ChannelGroupList(requestedChannels, rrb.bufferDataStats);
		
		int noOfGroups = channelGroupList.getNumberOfGroups();

		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(noOfGroups);
		
		SourceDataBufferListErrorCode errorCode = SourceDataBufferListErrorCode.Ok;
		int frigBufferStatsOffset=0;
		
		// A reqEnd of -1 reads to the end of the data. After the first group that succeeds, it is
		// replaced by that group's final record so later groups stop at the same record.
		long lockedLastRecordRead = reqEnd;
		
		for (int i = 0; i<noOfGroups; i++) {
			SourceDataBufferList retSDBL=null; 
			// The group index is also the index of the indexed file set whose index is used.
			StreamFileIndex groupStreamFileIndex = getStreamFileIndex(i);

			// statsFlag chooses the stripped read, which skips the alignment of the start to the
			// zoom level and streams the whole range for the statistics.
			if (rrb.statsFlag==false) {
				retSDBL = readGroupData(rrb, requester, channelGroupList.dataList.get(i), reqLen, reqStart, lockedLastRecordRead, reqZoomLevel, dcl, i, groupStreamFileIndex);
			} else {
				retSDBL = strippedReadGroupData(rrb, requester, channelGroupList.dataList.get(i), reqLen, reqStart, lockedLastRecordRead, reqZoomLevel, dcl, i, groupStreamFileIndex);
			}
			retVal.set(i,retSDBL);
			if (retSDBL==null) {
				errorCode = SourceDataBufferListErrorCode.NoDataForRange;
			} else {
				DebugUtil.devDebugMsgln("reqStart " + reqStart + " reqEnd " + reqEnd + " zoomLevel " + reqZoomLevel);
				if (retSDBL.bufferList.size() > 0) {
					DebugUtil.devDebugMsgln("retSDBL.bufferList.get(0).startRecNumber " + retSDBL.bufferList.get(0).getStartRecNumber()
							+ " retSDBL.bufferList.get(0).endRecNumber " + retSDBL.bufferList.get(0).getEndRecNumber());
				} else {
					DebugUtil.devDebugMsgln("retSDBL.bufferList.size() == 0");
				}
				if (retSDBL.errorCode != SourceDataBufferListErrorCode.Ok) {
					errorCode = retSDBL.errorCode;
				} else {
					if (lockedLastRecordRead==-1) {
						lockedLastRecordRead=retSDBL.datasetFinalRecNo;
					}
				}	
			}
		}
		retVal.errorCode=errorCode;
		returnQ.add(retVal);

		DebugUtil.devDebugMsgln("Exit readData");
	}
	/**
	 * Both fields are rewritten by each group read while the file-set lock is held.
	 * clDataStreamView is set back to null after a successful stream.
	 */
	DataStreamView clDataStreamView=null;
	StreamFileSet[] inList;
	
	private double log2(double d) {
		// Uses the change of base, ln(d)/ln(2).
		double result = (Math.log(d)/Math.log(2));
		return result;
	}
	
	/**
	 * Like readGroupData, except that the start is not snapped to a multiple of the zoom level and
	 * the range is always streamed, so the statistics cover every record of the range.
	 * All file access happens under the file-set lock, and on any failure a no-data buffer is
	 * returned rather than null.
	 */
	public SourceDataBufferList strippedReadGroupData(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int reqLen, long reqStart, long reqEnd, double zoomLevel,
			NavigationCommandsList dcl, int groupId, StreamFileIndex groupStreamFileIndex) {
		
		StreamFileIndex streamFileIndexLocal = groupStreamFileIndex;
		
		if (channelGroupData.channels.size()>7)
			DebugUtil.debugMsg("xxx");
		
		
		reqLen+=0;
		SourceDataBufferList retValSDBL = null;
		
		try {
			// An interrupt here is only printed, and the read continues.
			lockFiles(requester);

		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} 
		try { // Must release files before return
			
			// Worked example: 1,000,000 records and reqLen 1000 give log2(1001) ≈ 9.97, rounded up
			// to 10, so zoom 1024. The +1 keeps the log at zero or above, so no records gives zoom
			// 1.
			if (zoomLevel==-1.0) {
				//Calculate zoom to bucket all data
				final double nRecords;
				nRecords=streamFileIndexLocal.getNoRecords().longValue();
				// Ensure zoom is a power of 2.
				zoomLevel=Math.pow(2,Math.ceil(log2((nRecords/(reqLen))+1)));
				// An automatic zoom always covers the whole dataset from record 0.
				reqStart=0;
				if (reqEnd==-1) {
					reqEnd=streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
				}
			}
			
			// recordsToRead is reqLen times zoom, rounded to the nearest record. The stats read
			// always streams, so it counts every record without holding them all.
			long recordsToRead = (long) (((double) reqLen * zoomLevel) + 0.5);
			// Passed to the index lookup. It stays 1 unless the zoom is above magicZoomLevel.
			int pixelStripLength=1;
			if (zoomLevel>magicZoomLevel) {
				pixelStripLength = (int) zoomLevel;
			}
			
			long start = reqStart;
			IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, start, reqEnd, recordsToRead);
			long datasetFinalRecNo=rangeList.getDatasetFinalRecNo();
			long datasetStartRecNo=rangeList.getDatasetStartRecNo();
			// An empty range leaves the result null, which the outer finally turns into a no-data
			// buffer.
			if (rangeList.size() > 0) {
				//Have some data 
				
				ReadSolution solution = null;
				try {
					solution = new ReadSolution(rangeList);
				} catch (IndexOutOfBoundsException e) {
					DebugUtil.debugMsgln("Solution Failed");
					solution = null;
				}
				if (solution != null) {
					
					boolean dataValid=false;
					// One file set is opened per range entry, in range order, so inList[i] matches
					// startArray[i] and lenArray[i].
					this.inList = new StreamFileSet[solution.rangeList.size()];
					int idx = 0;
					try { // Must close streams before return
						for (InternalIndexRecord iir : solution.rangeList.getRangeList()) {
							this.inList[idx] = new StreamFileSet(streamFileIndexLocal, iir.getFileNameStrs());
							this.inList[idx].fileSetIndexRecord = iir;
							idx++;
						}


						retValSDBL = streamGroupData(rrb, channelGroupData, solution, reqLen, zoomLevel, datasetStartRecNo, datasetFinalRecNo, true);
						if (retValSDBL == null)
							return retValSDBL;
						dataValid = true;
					} catch (StringIndexOutOfBoundsException e) {
						// Streams are closed below
					} finally {
						try {
							for (StreamFileSet inSet : inList) {
								inSet.closeDataFilesRO();
							}

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Any failure in the stream or in closing leaves dataValid false,
							// which discards the result.
							if (dataValid == false) {
								retValSDBL = null;
							}
						}
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			retValSDBL = null;
		} finally {
			// Runs on every path, including exceptions, so the permit is always given back by this
			// method.
			releaseFiles();
			if (retValSDBL==null)
				retValSDBL=SourceDataBufferList.newNoDataForRangeBuffer();
			retValSDBL.dataCommandsList=dcl;
		}
		return retValSDBL;
	} 
	
	/**
	 * Streams the solution's range through doConcertina into reqLen stripes of four values (first,
	 * min, max and last) per channel. toEnd is the stats read's: the stream gives every record of
	 * the range once. Returns null if the pass fails.
	 */
	private SourceDataBufferList streamGroupData(ReadRequestBlock rrb, ChannelGroupData channelGroupData, ReadSolution solution, int reqLen, double zoomLevel,
			long datasetStartRecNo, long datasetFinalRecNo, boolean toEnd) {
		// Read 4 * Len data and 'collapse' down to workable len
		if (clDataStreamView==null)
			clDataStreamView = new DataStreamView(channelGroupData.channels, solution, inList);
		else
			clDataStreamView.initialise(channelGroupData.channels, solution, inList);
		// Sized for reqLen stripes of four doubles per channel.
		SourceDataBufferList retValSDBL = SourceDataBufferList.newSourceDataBufferList(channelGroupData.channels.size(), solution.startRecNo, reqLen*4, 8);
		retValSDBL.datasetStartRecNo=datasetStartRecNo;
		retValSDBL.datasetFinalRecNo=datasetFinalRecNo;
		int[] validLengths = new int[channelGroupData.channels.size()];
		ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
		for (int i=0;i<channelGroupData.channels.size();i++) {
			bufferDataStats.get(i).initialise(Double.MAX_VALUE, channelGroupData.channels.get(i).getMaxLowerLimit());
			bufferDataStats.get(i).isPreSet=true;
		}
		// The first block reads the zoom rounded up. doConcertina then corrects later blocks
		// toward the exact average.
		int pixelStripLength=(int) Math.ceil(zoomLevel);
		clDataStreamView.toEnd = toEnd;
		// The stream compares each file's offset with its end offset
		solution.lenArray[0] += solution.startArray[0];

		try {
			doConcertina(channelGroupData.channels, zoomLevel, 0, retValSDBL, pixelStripLength, clDataStreamView, validLengths, bufferDataStats);
			// the stream has counted every record, so the stats are not recalculated from the stripes
			for (BufferDataStats stats : bufferDataStats)
				stats.setCalcComplete(true);
			clDataStreamView=null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		int idx=0;
		for (SourceDataBuffer sdb : retValSDBL.bufferList) {
			sdb.setZoomLevel(zoomLevel);
			sdb.setAllowStretchTofill(rrb.allowStretchToFill);
			// Each stripe holds four output values that summarise dataPerPixelStripe records.
			sdb.pixelStripeLength=4;
			sdb.dataPerPixelStripe = pixelStripLength;
			sdb.setValidDataElementLen(validLengths[idx]);
			sdb.setStartRecNumber((long) solution.startCorrected);
			// Negative starts are clamped to record 0.
			if (sdb.getStartRecNumber()<0)
				sdb.setStartRecNumber(0L);
			sdb.setEndRecNumber((long) solution.foundEnd);
			sdb.bufferDataStats=bufferDataStats.get(idx);
			sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod());
			ChannelInfoRecord cd = channelGroupData.channels.get(idx);
			sdb.setChanelDefinition(cd);
			idx++;
		}
		return retValSDBL;
	}

	/**
	 * Reads one channel group for a range while the file-set lock is held. Large reads stream
	 * through streamGroupData. Otherwise readDataFiles loads each file's part in parallel and
	 * stitchBuffers joins or reduces the parts. On failure a no-data buffer is used, and the
	 * navigation commands are attached to the result.
	 */
	public SourceDataBufferList readGroupData(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int reqLen, long reqStart, long reqEnd, double zoomLevel,
			NavigationCommandsList dcl, int groupId, StreamFileIndex groupStreamFileIndex) {
		
		StreamFileIndex streamFileIndexLocal = groupStreamFileIndex;
		
		if (channelGroupData.channels.size()>7)
			DebugUtil.debugMsg("xxx");
		
		
		reqLen+=0;
		SourceDataBufferList retValSDBL = null;
		boolean expectLargeData=false;
		
		try {
			lockFiles(requester);

		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} 
		try { // Must release files before return
			
			if (zoomLevel==-1.0) {
				//Calculate zoom to bucket all data
				final double nRecords;
				nRecords=streamFileIndexLocal.getNoRecords().longValue();
				// Ensure zoom is a power of 2.
				zoomLevel=Math.pow(2,Math.ceil(log2((nRecords/(reqLen))+1.0)));
				reqStart=0;
				if (reqEnd==-1) {
					reqEnd=streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
				}
				// An automatic zoom above magicZoomLevel always takes the streaming path.
				expectLargeData=zoomLevel>magicZoomLevel;
			}
			
			// For example reqLen 1000 at zoom 2.5 gives 2500 records. The +0.5 rounds to the
			// nearest record.
			long recordsToRead = (long) (((double) reqLen * zoomLevel) + 0.5);
			// Over a million records also streams, rather than loading every file's part into
			// memory.
			if (recordsToRead > 1000000)
				expectLargeData=true;
			

			int pixelStripLength=1;
			if (zoomLevel>magicZoomLevel) {
				pixelStripLength = (int) zoomLevel;
			}
			
			// Start recNo must be multiple of zoomLevel
			
			long start = reqStart;
			// The modulus uses the zoom truncated to int, so a zoom of 2.5 snaps the start to
			// multiples of 2.
			if (start >= 0 && zoomLevel > 1) {
				long remainder = (start % (int) zoomLevel);
				start -= remainder;
				if (start < 0)
					start = 0;

				// When the start moved, the length grows by as many records, so the read still
				// reaches the requested end. For example, start 1003 at zoom 8 reads 3 more.
				if (remainder != 0) {
					recordsToRead += (int) remainder;
				}
			}
			
			IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, start, reqEnd, recordsToRead);
			long datasetFinalRecNo=rangeList.getDatasetFinalRecNo();
			long datasetStartRecNo=rangeList.getDatasetStartRecNo();
			if (rangeList.size() > 0) {
				//Have some data 
				
				ReadSolution solution = null;
				try {
					solution = new ReadSolution(rangeList);
				} catch (IndexOutOfBoundsException e) {
					DebugUtil.debugMsgln("Solution Failed");
					solution = null;
				}
				if (solution != null) {
					
					boolean dataValid=false;
					this.inList = new StreamFileSet[solution.rangeList.size()];
					int idx = 0;
					try { // Must close streams before return
						for (InternalIndexRecord iir : solution.rangeList.getRangeList()) {
							this.inList[idx] = new StreamFileSet(streamFileIndexLocal, iir.getFileNameStrs());
							this.inList[idx].fileSetIndexRecord = iir;
							idx++;
						}


						if (expectLargeData) {
							retValSDBL = streamGroupData(rrb, channelGroupData, solution, reqLen, zoomLevel, datasetStartRecNo, datasetFinalRecNo, false);
							if (retValSDBL == null)
								return retValSDBL;
							dataValid = true;
							
						} else {
						
							SourceDataBufferList[] inBufferLists = new SourceDataBufferList[this.inList.length];
							// readDataFiles reports failed parts as null entries, and
							// stitchBuffers then returns null.
							dataValid = readDataFiles(channelGroupData.channels, solution, inList, inBufferLists);
							if (dataValid) {
								try {
									// Cleared first, so an exception from the stitch leaves the
									// result marked invalid.
									dataValid = false;
									retValSDBL = stitchBuffers(channelGroupData, zoomLevel, datasetFinalRecNo, solution, inBufferLists, rrb.bufferDataStats, 0,rrb.allowStretchToFill);
									if (retValSDBL == null) {
										dataValid = false;
									} else {
										retValSDBL.datasetStartRecNo=datasetStartRecNo;
										dataValid = true;
									}
								} catch (Exception e) {
									retValSDBL = null;
								}
							} 
							// The per-file input buffers are handed back after stitching, whether
							// or not it succeeded. The stitched output is a separate list.
							for (SourceDataBufferList retireItem : inBufferLists)
								if (retireItem != null)
									retireItem.returnToQ();
						}
					} catch (StringIndexOutOfBoundsException e) {
						// Streams are closed below
					} finally {
						try {
							for (StreamFileSet inSet : inList) {
								inSet.closeDataFilesRO();
							}

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (dataValid == false) {
								retValSDBL = null;
							}
						}
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			retValSDBL = null;
		} finally {
			releaseFiles();
			if (retValSDBL==null)
				retValSDBL=SourceDataBufferList.newNoDataForRangeBuffer();
			retValSDBL.dataCommandsList=dcl;
		}
		return retValSDBL;
	} 
	
	/**
	 * Streams the data stripe by stripe from disk. Each stripe's records are counted in the
	 * statistics, and the stripe is reduced to four values: first, min, max and last.
	 */
	public void doConcertina(ArrayList<ChannelInfoRecord> channels, double zoomLevel, int groupId, SourceDataBufferList retValSDBL,
			int pixelStripLength, DataStreamView dataStreamView, int[] validLengths, ArrayList<BufferDataStats> bufferDataStats) {
		
		// The strip length changes from block to block so that the average number of records per
		// stripe tracks zoomLevel.
		int pStripeLength = pixelStripLength;
		double stripeTotaliser = 0;
		double pStripeTotaliser = 0;
		int diskReads = 0;
		int retValIdx = 0; // Write position in each output buffer, four values per pixel stripe
		long startMain = System.currentTimeMillis();
		SourceDataBufferList stripe;
		PixelPerfectReduction pixelPerfectReduction = new PixelPerfectReduction();
		BufferDataStats noStats = new BufferDataStats();
		
		do {
			stripe = dataStreamView.getNextBlock(pStripeLength);
			diskReads++;

			// A stripe is written when the disk read returned data. Otherwise only the counters
			// below advance.
			if (stripe.getSourceDataBuffer(0).getValidDataElementLen() > 0) {
				for (int channel = 0; channel < channels.size(); channel++) {
					try {
						try {
							// The statistics count each record of the stripe itself, not the reduction's bands
							pixelPerfectReduction.initialise(stripe.bufferList.get(channel), pStripeLength, false, noStats);
							bufferDataStats.get(channel).calcStats(stripe.bufferList.get(channel).getData(), stripe.bufferList.get(channel).getValidDataElementLen());
						} catch (Exception e) {
							e.printStackTrace();
						}
						double[] pprStripe;
						try {
							// When the output has no room for four more values, the loop over the
							// remaining channels is left for this stripe.
							if (retValIdx + 3 > retValSDBL.bufferList.get(channel).getData().length)
								break;
							// The band size equals the stripe length and there is no start offset,
							// so one call summarises the whole stripe as first, min, max and last.
							pprStripe = pixelPerfectReduction.getNextPPStripe();
							retValSDBL.bufferList.get(channel).getData()[retValIdx] = pprStripe[0];
							retValSDBL.bufferList.get(channel).getData()[retValIdx + 1] = pprStripe[1];
							retValSDBL.bufferList.get(channel).getData()[retValIdx + 2] = pprStripe[2];
							retValSDBL.bufferList.get(channel).getData()[retValIdx + 3] = pprStripe[3];
						} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
							// Channel skipped for this stripe
						}
						validLengths[channel] += 4;
					} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
						// Channel skipped for this stripe
					}
				}
				retValIdx += 4;
				// Stops streaming once the first channel's output is full.
				if (retValIdx >= retValSDBL.bufferList.get(0).getValidDataByteLen())
					break;
			}
			stripeTotaliser += zoomLevel;
			pStripeTotaliser += pStripeLength;
			// Worked example at zoom 1024.5 with a first strip of 1025: the next strips are 1024,
			// 1024, 1024 and then 1025. This keeps the records read within one of 1024.5 times the
			// stripe count.
			pStripeLength = (int) (pStripeLength + ((stripeTotaliser - pStripeTotaliser)));
			// Strips shorter than 4 are raised to 4, so each stripe has enough records for four
			// values.
			if (pStripeLength < 4)
				pStripeLength = 4;
			if (stripe!=null)
				stripe.returnToQ();
		} while (!dataStreamView.isEndOfData());
		DebugUtil.devDebugMsgln("Disk Reads: " + diskReads + " Time (ms): " + (System.currentTimeMillis() - startMain));

	}

	/**
	 * Submits one executor task per file to read its slice, then waits for the results in file
	 * order. A file with a non-positive length yields null. An interrupted or failed task leaves a
	 * null entry, which stitchBuffers treats as a failure. The method returns true in every case.
	 */
	private boolean readDataFiles(
			ArrayList<ChannelInfoRecord> requestedChannels, final ReadSolution solution, final StreamFileSet[] inList,
			SourceDataBufferList[] inBufferLists) {

		int idx=0;
		List<Callable<SourceDataBufferList>> callables=new ArrayList<Callable<SourceDataBufferList>>();
		List<Future<SourceDataBufferList>> futures=new ArrayList<Future<SourceDataBufferList>>();
		for (int i=0;i<inList.length;i++) {
			// A final copy of the index is captured by each lambda.
			final int localIdx=idx;
			callables.add(() -> {
				if (solution.lenArray[localIdx] >0) {
							return inList[localIdx].readData(requestedChannels, solution.startArray[localIdx], 0, (int) solution.lenArray[localIdx]);
				} else
					return null;
			});
			idx++;
		}
		
		for (Callable<SourceDataBufferList> callable:callables)
			futures.add(executor.submit(callable));

		idx=0;
		// The first part starts at the corrected start of the range, and each later part starts at
		// its file's first record.
		long rn = solution.startCorrected;
		boolean first=true;
		for (Future<SourceDataBufferList> f:futures) {
			try {
				// Patch up start record
				if (first) {
					first=false;
				} else {
					rn=(long) inList[idx].fileSetIndexRecord.fileIndexRecord.getFirstRecNo();
				}
				inBufferLists[idx]=f.get();
				for (SourceDataBuffer sdb : inBufferLists[idx].bufferList) {
					sdb.setStartRecNumber(rn);
				}
				
			} catch (InterruptedException e) {
				inBufferLists[idx]=null;
			} catch (ExecutionException e) {
				inBufferLists[idx]=null;
			}
			idx++;
		}

		return true;
	}
	
	/**
	 * A work-stealing pool with one worker per available processor. It is used by readDataFiles
	 * and executeBufferBuild and stopped by shutdown.
	 */
	private final ExecutorService executor=Executors.newWorkStealingPool();

	/**
	 * Joins the per-file buffers into one buffer per channel. Above magicZoomLevel it reduces each
	 * band of (int) zoom records to four values. Otherwise it copies the records end to end and
	 * computes the statistics over the result. It returns null when any part is missing.
	 */
	private SourceDataBufferList stitchBuffers(ChannelGroupData channelGroupData, double zoomLevel, long datasetFinalRecNo, ReadSolution solution,
			SourceDataBufferList[] inBufferLists, BufferDataStats[] bufferDataStatsP, int frigBufferStatsOffset, boolean allowStretchToFill) throws InterruptedException, BrokenBarrierException {
		ArrayList<ChannelInfoRecord> requestedChannels=channelGroupData.channels;
		
		int nChannels=requestedChannels.size();
		
		int[] validNElements = new int[nChannels];
		double dataPerPixelStripe = zoomLevel;

		for (SourceDataBufferList sdbl : inBufferLists) {
			int idx = 0;
			if (sdbl == null)
				return null;
			for (SourceDataBuffer sdb : sdbl.bufferList) {
				if (sdb == null)
					return null;
				
				// A part's valid length is its valid bytes divided by 8, and these lengths are
				// summed per channel.
				sdb.setValidDataElementLen(sdb.getValidDataByteLenAsType(8));
				validNElements[idx] += sdb.getValidDataElementLen();
				idx++;
			}
		}
		
		int maxNElements = 0;
		for (int dataLen : validNElements) {
			maxNElements = Integer.max(maxNElements, dataLen);
		}

		// When the data is being reduced, the output is sized as four values per band of (int) zoom
		// records, the last band holding the rest. For example, 10,000 elements at zoom 16 gives
		// 625 bands, so 2500 values, and every channel gets that same length.
		if (zoomLevel > magicZoomLevel) {
			int tmp = (int) Math.ceil((double) maxNElements / (int) zoomLevel) * 4;
			// With no data the count stays 0 rather than becoming 0 bands.
			if (tmp > 0)
				maxNElements = tmp;
			for (int i = 0; i < validNElements.length; i++)
				validNElements[i] = maxNElements;
		}

		SourceDataBufferList retValSDBL = SourceDataBufferList.newSourceDataBufferList(requestedChannels.size(), solution.startRecNo, maxNElements, 8);
		retValSDBL.datasetFinalRecNo=datasetFinalRecNo;
		ArrayList<BufferDataStats> bufferDataStats=channelGroupData.stats;
		if (zoomLevel > magicZoomLevel) {
			long startMain = System.nanoTime();
			final int bandSize=(int) zoomLevel;
			
			for (int i=0;i<nChannels;i++) {
				bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
				bufferDataStats.get(i).isPreSet=true;
			}

			// The offsets are kept across files, so each file's bands are appended after the
			// previous file's.
			final int[] retBufferOffsets = new int[nChannels];
			for (SourceDataBufferList sdbl : inBufferLists) {
				// After setTags, each buffer's tag is read as its channel index in
				// parallelBufferBuild.
				sdbl.setTags();
				long start=System.currentTimeMillis();
				// Files are handled one after another, while the channels of each file are reduced
				// in parallel.
				parallelBufferBuild(retValSDBL, bufferDataStats, bandSize, retBufferOffsets, sdbl, frigBufferStatsOffset);
				DebugUtil.devDebugMsgln("Executor Done (ms)" + (System.currentTimeMillis() - start));
			}

			for (int i=0;i<nChannels;i++)
				bufferDataStats.get(i).setCalcComplete(true);
			
			long endMain = System.nanoTime();
			
			DebugUtil.devDebugMsgln("Stitching! zoomLevel > magicZoomLevel (ns) " + (endMain - startMain));
		} else {
			long start=System.nanoTime();
			int[] retBufferOffsets = new int[nChannels];
			for (SourceDataBufferList sdbl : inBufferLists) {
				int idx=0;
				for (SourceDataBuffer sdb:sdbl.bufferList) {
					// Appends this part's doubles at the channel's running offset.
					System.arraycopy(((SourceDataBuffer_double) sdb).getData(), 0, retValSDBL.bufferList.get(idx).getData(), retBufferOffsets[idx],
							sdb.getValidDataByteLen()/8);
					retBufferOffsets[idx] += sdb.getValidDataByteLen()/8;
					idx++;
				}
			}
			DebugUtil.devDebugMsgln("Stitching! (ns) " + (System.nanoTime() - start));
			
			start=System.nanoTime();
			
			for (int i=0;i<nChannels;i++) {
				bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
				bufferDataStats.get(i).calcStats(retValSDBL.bufferList.get(i).getData(),validNElements[i]);
				bufferDataStats.get(i).isPreSet=true;
				bufferDataStats.get(i).setCalcComplete(true);
			}
			DebugUtil.devDebugMsgln("Calc Time! (ns) " + (System.nanoTime() - start));
		}
		
		int idx = 0;
		for (SourceDataBuffer sdb:retValSDBL.bufferList) {
			sdb.setZoomLevel(zoomLevel);
			sdb.setAllowStretchTofill(allowStretchToFill);
			sdb.pixelStripeLength=4;
			// Here the records per stripe is the zoom itself. streamGroupData stores the zoom
			// rounded up instead.
			sdb.dataPerPixelStripe = dataPerPixelStripe;
			sdb.setValidDataElementLen(validNElements[idx]);
			sdb.setStartRecNumber((long) solution.startCorrected);
			if (sdb.getStartRecNumber()<0)
				sdb.setStartRecNumber(0);
			sdb.setEndRecNumber((long) solution.foundEnd);
			sdb.bufferDataStats=bufferDataStats.get(idx);
			sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod());
			ChannelInfoRecord cd = requestedChannels.get(idx);
			sdb.setChanelDefinition(cd);
			idx++;
		}
		return retValSDBL;
	}
	/**
	 * One reducer per channel index, grown on demand and reused across calls. Each parallel task
	 * takes the reducer at its own tag.
	 */
	final List<PixelPerfectReduction> pprPersistant= new ArrayList<PixelPerfectReduction>();

	/**
	 * Reduces every channel of one file part in parallel. Each task writes only its own channel's
	 * output and offset, and stops when the reducer runs out or the output is full.
	 */
	public void parallelBufferBuild(SourceDataBufferList retVal,
			ArrayList<BufferDataStats> bufferDataStats, int bandSize, int[] retBufferOffsets, SourceDataBufferList sdbl, int frigBufferStatsOffset) {
		// The list is grown before the parallel stream starts, so the tasks only read it, because
		// ArrayList adds from several threads are not supported.
		while (sdbl.bufferList.size()+frigBufferStatsOffset > pprPersistant.size())
			pprPersistant.add(new PixelPerfectReduction());
		sdbl.bufferList.parallelStream().forEach(sdb -> {
			final int localIdx=sdb.tag;
			PixelPerfectReduction ppr=pprPersistant.get(localIdx+frigBufferStatsOffset);
			ppr.initialise(((SourceDataBuffer_double) sdb), bandSize, true, bufferDataStats.get(localIdx));
			double[] pixelStripe = ppr.getNextPPStripe();
			while ((pixelStripe != null) && (retBufferOffsets[localIdx] < retVal.bufferList.get(localIdx).getValidDataByteLenAsType(8))) {
				for (int dataIdx = 0; dataIdx < 4; dataIdx++)
					retVal.bufferList.get(localIdx).getData()[retBufferOffsets[localIdx] + dataIdx] = pixelStripe[dataIdx];
				retBufferOffsets[localIdx] += 4;
				pixelStripe = ppr.getNextPPStripe();
			}
		});
	}

	/**
	 * Does the same work as parallelBufferBuild through the executor. The latch wait returns when
	 * every task has counted down, or after 15 seconds, whichever comes first.
	 */
	public void executeBufferBuild(SourceDataBufferList retVal,
			BufferDataStats[] bufferDataStats, int bandSize, int[] retBufferOffsets, SourceDataBufferList sdbl) throws InterruptedException {
		while (sdbl.bufferList.size() > pprPersistant.size())
			pprPersistant.add(new PixelPerfectReduction());
		CountDownLatch latch = new CountDownLatch(sdbl.bufferList.size());
		for (SourceDataBuffer sdb:sdbl.bufferList) {
			final int localIdx=sdb.tag;
			executor.submit(() -> {
				PixelPerfectReduction ppr=pprPersistant.get(localIdx);
				ppr.initialise(((SourceDataBuffer_double) sdb), bandSize, true, bufferDataStats[localIdx]);
				double[] pixelStripe = ppr.getNextPPStripe();
				while ((pixelStripe != null) && (retBufferOffsets[localIdx] < retVal.bufferList.get(localIdx).getValidDataByteLenAsType(8))) {
					for (int dataIdx=0;dataIdx<4;dataIdx++)
						retVal.bufferList.get(localIdx).getData()[retBufferOffsets[localIdx]+dataIdx] = pixelStripe[dataIdx];
					retBufferOffsets[localIdx] += 4;
					pixelStripe = ppr.getNextPPStripe();
				}
				latch.countDown();
			});
		}
		latch.await(15,TimeUnit.SECONDS);
	}

	/**
	 * Splits a buffer into bands and summarises each band as first, min, max and last. The same
	 * four-element array is returned on every call, so callers copy the values before asking for
	 * the next stripe.
	 */
	class PixelPerfectReduction {
		double[] data;
		int dataLength;
		int numPixelStripes;
		long start;
		int bandIdx;
		int bandOffset;
		int bandSize;
		final static int stripeLength = 4;
		BufferDataStats bufferDataStats=null;
		public PixelPerfectReduction() {
			super();
		}

		/**
		 * With normaliseStart, the first band is shortened so that later bands start on multiples
		 * of bandSize in record numbers. For example, start 1003 with bands of 16 gives bandIdx
		 * 11, so the first band holds 5 records (1003–1007) and the next starts at 1008, which is
		 * 63 × 16.
		 */
		public void initialise(SourceDataBuffer_double sdb, int bandSize, boolean normaliseStart,
				BufferDataStats bufferDataStats) {
			this.data = sdb.getData();
			this.dataLength=sdb.getValidDataElementLen();
			this.bufferDataStats=bufferDataStats; 
			if (sdb.getStartRecNumber()<0)
				this.start=0;
			else
				this.start = sdb.getStartRecNumber();
			this.numPixelStripes = dataLength / bandSize;
			this.bandSize = bandSize;
			this.bandOffset = 0;
			if (normaliseStart)
				this.bandIdx = (int)(this.start % bandSize);
			else
				this.bandIdx = 0;
			localMinMax.clearAll();
		}

		private double[] retVal=new double[4];
		private final BufferDataStatsMinMax localMinMax=new BufferDataStatsMinMax();

		// Returns start, min, max and end of the next stripe, or null when the data is used up
		public double[] getNextPPStripe() {
			boolean needGTE_4=true;
			// No records remain, so null ends the caller's loop.
			if (bandOffset + bandIdx >= dataLength) {
				return null;
			} else {
				
				if (bandIdx > 0) {
					if (bandSize-bandIdx<=4) {
						// Small chink of data
						getDataLT_4(retVal, (bandSize-bandIdx));
						bufferDataStats.calcStats(retVal,0,retVal.length);
						bandIdx = 0;
						bandOffset=bandSize;
						needGTE_4=false;
					} else
						// Clip data to complete bandIdx, adjust bandOffset, set bandIdx=0
						needGTE_4=true;
				}
				if (needGTE_4) {
					int dashBandSize=bandSize-bandIdx;
					int endOffset = bandOffset + dashBandSize;
					if (endOffset>dataLength)
						endOffset=dataLength;

					// Fewer than four records are left, as at the end of the data.
					if (endOffset-bandOffset < stripeLength) {
						// getDataLT_4 takes the number of records after the band's first
						getDataLT_4(retVal, endOffset - bandOffset - 1);
						bufferDataStats.calcStats(data, bandOffset, endOffset - bandOffset);
						bandOffset+=(endOffset-bandOffset);
						bandIdx = 0;
					} else {
					retVal[0] = data[bandOffset];
					retVal[3] = data[endOffset-1];
					// Since -0.0 == 0.0 holds, this turns a negative zero into a positive zero.
					if (retVal[0]==0.0)
						retVal[0] = 0.0;
					// The band min and max come from a fresh local tracker, while bufferDataStats
					// keeps adding up across every band.
					localMinMax.clearAll();
					bufferDataStats.calcStats(data, bandOffset, Integer.min(endOffset - bandOffset,dashBandSize));
					localMinMax.calcStats(data, bandOffset, Integer.min(endOffset - bandOffset,dashBandSize));
					retVal[1] = localMinMax.min;
					retVal[2] = localMinMax.max;
					bandOffset += dashBandSize;
					bandIdx=0;
					}
				}
			}
			return retVal;
		}
		
		/**
		 * Fills d from the records that follow d[0], using Double.MIN_VALUE to mark slots left
		 * empty. One extra record goes to the last slot, two go to max and last, and three fill
		 * all three. For example, availableData 1 with records a, b gives [a, a, a, b].
		 */
		private double[] getDataLT_4(double[] d, int availableData) {
			d[1] = Double.MIN_VALUE;
			d[2] = Double.MIN_VALUE;
			d[3] = Double.MIN_VALUE;
			d[0] = data[bandOffset + bandIdx];
			
			try {
			switch (availableData) {
			case 1:
				d[3] = data[bandOffset + bandIdx + 1];
				break;
			case 2:
				d[2] = data[bandOffset + bandIdx + 1];
				d[3] = data[bandOffset + bandIdx + 2];
				break;
			case 3:
				d[1] = data[bandOffset + bandIdx + 1];
				d[2] = data[bandOffset + bandIdx + 2];
				d[3] = data[bandOffset + bandIdx + 3];
				break;
			default:
				break;
			}
			} catch (IndexOutOfBoundsException e) {
				// Reads past the end of the data are ignored
			}
			// Unfilled values repeat the previous one
			for (int i=1;i<d.length;i++) {
				if (d[i]==Double.MIN_VALUE)
					d[i]=d[i-1];
			}
			return d;
		}

	}


	public void deleteAll() {
		// Shuts down first so the files are closed before anything is deleted.
		this.shutdown();
		
		StreamFile.sanityCheckClosedFiles();
		
		if (fullArchivePath!=null) {
			deleteDirectory(new File(fullArchivePath));
		}

	}

	/**
	 * Deletes the tree depth first. A file that cannot be deleted now, and the directory itself,
	 * are registered for deletion when the JVM exits. Registered files are deleted in reverse
	 * order, so a directory's contents go before the directory. The return value is only the
	 * result of the final delete of this directory.
	 */
	private boolean deleteDirectory(File directory) {
		boolean retVal=true;
		if (directory.exists()) {
			directory.deleteOnExit();
			File[] files = directory.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						if (!files[i].delete())
							files[i].deleteOnExit();
					}
				}
			}
		}
		retVal=directory.delete();
		return retVal;
	}

	/**
	 * Pairs the i-th entry of the save list with the i-th indexed file set. It copies the range
	 * found with a strip length of 1, bracketed by initForCopy and closeForCopy, and holds the
	 * lock throughout. The additional files are copied only with the first file set.
	 */
	public void saveRangeAs(SaveDataStructList saveDataStructList) {
		boolean saveAdditionalFiles=true;
		try {
			lockFiles("saveListRangeAs");
			for (int i = 0; i < this.fileSet.indexedFileSets.size(); i++) {
				IndexedFileSet indexedFileSet=this.fileSet.indexedFileSets.get(i);
				SaveDataStruct saveDataStruct = saveDataStructList.get(i);
				StreamFileIndex streamFileIndex=indexedFileSet.getStreamFileIndex();
				streamFileIndex.initForCopy();
				// The requested length is rangeEnd − rangeStart. For example a range of 100 to 600
				// asks for 500 records.
				saveDataStruct.rangeList=streamFileIndex.getIndexListForRange(1, saveDataStruct.rangeStart, saveDataStruct.rangeEnd, saveDataStruct.rangeEnd-saveDataStruct.rangeStart);
				constrainedCopy(saveDataStruct, streamFileIndex, indexedFileSet, i, saveAdditionalFiles);
				streamFileIndex.closeForCopy();
				saveAdditionalFiles=false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			releaseFiles();
		}
	}
	
	@Deprecated // Use saveRangeAs(SaveDataStructList saveDataStructList)
	public void saveRangeAs(SaveDataStruct saveDataStruct) {
		boolean saveAdditionalFiles=true;
		try {
			lockFiles("saveRangeAs");
			
			getStreamFileIndex().initForCopy();
			saveDataStruct.rangeList=getStreamFileIndex().getIndexListForRange(1, saveDataStruct.rangeStart, saveDataStruct.rangeEnd, saveDataStruct.rangeEnd-saveDataStruct.rangeStart);
			constrainedCopy(saveDataStruct, getStreamFileIndex(), fileSet, saveAdditionalFiles);
			getStreamFileIndex().closeForCopy();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			releaseFiles();
		}
	}

	private boolean constrainedCopy(SaveDataStruct saveDataStruct, StreamFileIndex streamFileIndex, IndexedFileSet fileSet, int groupId, boolean saveAdditionalFiles) {
		boolean retVal=false;
		// The data files are copied only if the index copy for this group succeeded.
		if (streamFileIndex.constrainedCopy(saveDataStruct, groupId)) {
			retVal=fileSet.constrainedCopy(saveDataStruct, saveAdditionalFiles);
		}
		return retVal;
	}

	private boolean constrainedCopy(SaveDataStruct saveDataStruct, StreamFileIndex streamFileIndex, StreamFileSet fileSet, boolean saveAdditionalFiles) {
		
		boolean retVal=false;

		if (streamFileIndex.constrainedCopy(saveDataStruct, 0)) {
			retVal=fileSet.constrainedCopy(saveDataStruct, saveAdditionalFiles);
		}
		
		return retVal;
	}

	private StreamFileIndex getStreamFileIndex(int i) {
			// Group i uses the i-th indexed file set, so there must be at least as many file sets
			// as groups.
			return ((IndexedFileSet)fileSet.getIndexedFileSets().get(i)).getStreamFileIndex();
	}

	public StreamFileIndex getStreamFileIndex() {
		return streamFileIndex;
	}

	public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
		this.streamFileIndex = streamFileIndex;
	}
	
	/**
	 * Sparse files made by this source, shut down by shutdownSparseData.
	 */
	private List<SparseDataInFile> createdSparseDataInFiles=new ArrayList<SparseDataInFile>();
	
	public String deviceName;
	public String fixtureNameString;
	
	
	/**
	 * Creates a numbered header file for a new sparse channel in the data001 directory. It then
	 * registers the channel under the lock with the index, with the base or own channel list, and
	 * with the device channels. If the header cannot be written, null is returned and nothing is
	 * registered.
	 */
	public SparseDataInFile createSparseDataFileSource(ChannelInfoRecord cir) {
		SparseDataInFile sdif=null;
		String sparseDataPath;
		if (fullArchivePath!=null)
			sparseDataPath=fullArchivePath+"data001";
		else
			sparseDataPath=streamFileIndex.directoryPath+"data001";
		File f = new File(sparseDataPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		sparseDataPath+=fileSeparator;
		
		File[] files = SparseDataInFile.scanHeaderFiles(f);
		// The new number is the count of existing header files in three digits. For example, 0
		// files give "data001_000" and 12 give "data001_012".
		String newDataSetNumber=String.format("%03d",files.length);
		String headerFileName="data001_"+newDataSetNumber; 
		File header = new File(sparseDataPath+headerFileName+".hdr");
		
		String out="134217728,"+cir.asString(); 

		FileWriter fileWriter;
		try {
			fileWriter = new FileWriter(header);
			fileWriter.write(out);
			fileWriter.close();
			sdif = new SparseDataInFile(sparseDataPath, headerFileName, ".hdr");
			createdSparseDataInFiles.add(sdif);
			try {
				lockFiles("createSparseDataFileSource");
				fileSet.getStreamFileIndex().addSparseDataFile(sdif);
				if (baseFileSource==null)
					addFileInChannel(sdif);
				else
					baseFileSource.addFileInChannel(sdif);
				this.getDeviceChannels().addInfoRecord(sdif.getChannelInfoRecord());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				releaseFiles();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sdif;
	}

	/**
	 * Writes the value to the first sparse file whose channel name and group match, ignoring case.
	 * The result is true whenever the lock was taken, whether or not a channel matched.
	 */
	public boolean logValue(ChannelInfoRecord cir, long recNo, double value) {
		boolean retVal=false;
		try {
			lockFiles("logValue "+recNo);
			for (SparseDataInFile sdif : fileSet.getStreamFileIndex().getSparseDataList()) {
				ChannelInfoRecord sdCir = sdif.getChannelInfoRecord();
				if (sdCir.name.equalsIgnoreCase(cir.name) && sdCir.getGroup().equalsIgnoreCase(cir.getGroup())) {
					sdif.logValue(recNo,value);
					break;
				}
			}
			retVal=true;
		} catch (InterruptedException e) {
			retVal=false;
		} finally {
			releaseFiles();
		}
		return retVal;
	}


	public void shutdownSparseData() {
		if (createdSparseDataInFiles!=null)
			for (SparseDataInFile sdif:createdSparseDataInFiles)
				sdif.shutdown();
		// Clearing the index's list means later logValue calls find no sparse channels.
		if ((streamFileIndex!=null) && (streamFileIndex.getSparseDataList()!=null)) {
			for (SparseDataInFile sdif:streamFileIndex.getSparseDataList())
				sdif.shutdown();
			streamFileIndex.getSparseDataList().clear();
		}
	}
}
