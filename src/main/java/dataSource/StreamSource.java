/*
 * Wraps either a live device connection or a recorded archive behind one Source, chosen by which
 * constructor is used. In live mode, initiateStream sends a start command and then starts a
 * state-machine thread. That thread reads the stream header, opens a new FileSource and a writer
 * thread, then turns each data block it reads into a SourceDataGroupList. It hands these lists to
 * the writer through groupDataToFileQ. The writer adds each write's size to streamSize, which
 * initFXSync copies into a JavaFX property each frame. In archive mode the FileSource is opened at
 * construction and the device channels are rebuilt from it, and the cmd* methods do nothing.
 */
package dataSource;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIO.IndexedFileSet;

import IO.QISServerConnectionBlock;

import RenlaTra.CmdStruct;

import devices.IFStreamStartOptions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.AnimationTimer;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import sparseData.SparseDataInFile;

//Class to house common live and file data sources
public class StreamSource extends Source {
	/**
	 * Set only by the live constructor; the archive constructors leave it null, and every
	 * forwarding method checks isLiveMode before using it.
	 */
	public LiveSource liveSource = null;
	/**
	 * The opened archive in file mode; in live mode it is replaced by a new recording each time
	 * startDataSource runs.
	 */
	private FileSource rwFileSource = null;
	/**
	 * Set by a writer thread after each write: 1 for group lists, or the first buffer's
	 * getValidDataByteLenAsType(8) for single-group lists.
	 */
	public AtomicInteger lastWriteRecordSize = new AtomicInteger(0);
	/**
	 * Running total of what writeDataList reports; archive constructors seed it with the file's
	 * getSourceSize.
	 */
	private AtomicLong streamSize = new AtomicLong(0);
	/**
	 * Holds -1 until the FX timer started by initFXSync first copies streamSize into it.
	 */
	public LongProperty streamSizeFXSynced = new SimpleLongProperty(-1);
	/**
	 * Volatile because the state-machine thread sets it while other threads read it through
	 * isValid.
	 */
	private volatile boolean isValid = false;
	/**
	 * Each queue has its own writer thread, which createFileDataWriteTask starts only when the
	 * queue is non-null. Within this file only groupDataToFileQ is created, in the WAITHEADER
	 * step.
	 */
	public LinkedBlockingQueue<SourceDataBufferList> dataToFileQ = null;
	public LinkedBlockingQueue<SourceDataGroupList> groupDataToFileQ = null;
	/**
	 * Views handed out by createView; shutdownView removes one, while shutdown closes all of them
	 * but leaves them in the list.
	 */
	private List<StreamSourceView> viewList = new LinkedList<StreamSourceView>();
	private Thread fileDataWriteTaskSingleGroup = null;
	private Thread fileDataWriteTaskGroup = null;
	/**
	 * Shared by all instances, so each thread this class starts gets a distinct name suffix.
	 */
	private static int threadNumber = 0;

	
	//stream Control state machine
	private StringProperty streamStateStr = new SimpleStringProperty();
	/**
	 * Driven by streamStateMachine on the state-machine thread; the task sets it back to STOPPED
	 * when it exits.
	 */
	private ObjectProperty<StreamStates> streamState = new SimpleObjectProperty<StreamStates>(StreamStates.STOPPED);
	private Thread streamStateMachineTask = null;
	/**
	 * Setting this to true ends the state-machine loop after its current step. The task resets it
	 * to false on exit so a later stream can start a new loop.
	 */
	private boolean terminate_StreamStateMachineTask = false;	
	private DeviceChannels debugDeviceChannels;
	private String recordingName;
	private String recordingPath;

	
	/**
	 * Opens a live connection: the header object comes from the LiveSource, and validity depends
	 * on whether the device gave a good reply to the identity query sent here.
	 */
	public StreamSource(DeviceChannels devChannels, QISServerConnectionBlock serverConnection, String device, StreamRecordModes streamMode) {
		super(devChannels);
		liveSource = new LiveSource(getDeviceChannels(), serverConnection, device);
		isLiveConnection = isLiveMode = true;
		setStreamRecordMode(streamMode);
		streamHeader = liveSource.streamHeader;
		setDeviceDetails(new DeviceDetails(liveSource.cmdGetIDN()));
		setValid(deviceDetails.isIdnCommandGoodReply());
		
		//default mode is LIVE MODE		
	}

	/**
	 * Opens an archive by path. createFileSource already rebuilds the device channels and sets
	 * streamHeader, so the next lines only fix the mode, disable recording and seed streamSize.
	 */
	public StreamSource(DeviceChannels devChannels, String archiveName) throws IOException {
		super(devChannels);
		setRwFileSource(createFileSource(archiveName, getDeviceChannels()));

		isLiveMode = isLiveConnection = false;
		setStreamRecordMode(StreamRecordModes.NONE);//no recording in this case
		
		streamHeader = getRwFileSource().streamHeader;
		streamSize.set(getRwFileSource().getSourceSize());
		setValid(true);

		//default mode is ARCHIVE FILE MODE
	}
		
	/**
	 * Same setup as the path-based archive constructor, with the path taken from the File.
	 */
	public StreamSource(DeviceChannels devChannels, String device, File archive) throws IOException {
		super(devChannels);
		setRwFileSource(createFileSource(archive.getPath(), getDeviceChannels() ));

		isLiveMode = isLiveConnection = false;
		setStreamRecordMode(StreamRecordModes.NONE);//no recording in this case

		streamHeader = getRwFileSource().streamHeader;
		streamSize.set(getRwFileSource().getSourceSize());
		setValid(true);
		
		//default mode is ARCHIVE FILE MODE
	}

	private void setDeviceDetails(String deviceName, String fixtureNameString) {
		deviceDetails = new DeviceDetails(deviceName, fixtureNameString);		
	}
	
	/**
	 * AnimationTimer.handle runs on the JavaFX thread once per frame, so UI bindings to
	 * streamSizeFXSynced see writer-thread updates without touching the atomic directly. Each call
	 * starts one more timer.
	 */
	public void initFXSync() {
		AnimationTimer fxSyncTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				streamSizeFXSynced.set(streamSize.get());				
			}
		};
		fxSyncTimer.start();
	}
	
	public long getFirstRecordNumber() {
		return getRwFileSource().getFirstRecordNumber();
	}
	
	public long getLastRecordNumber() {
		return getRwFileSource().getLastRecordNumber();
	}
	
	/**
	 * Builds a view over the current rwFileSource. A live preview stream sets deleteOnClose. If
	 * construction throws, the error is printed, null is returned and nothing is added to
	 * viewList.
	 */
	public StreamSourceView createView(int zoomLevel) {///for stream
		StreamSourceView streamSourceView = null;
		boolean deleteOnClose = false;
		try {
			if (isLiveConnection && getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM) {
				deleteOnClose= true;
			}
			streamSourceView = new StreamSourceView( getDeviceChannels(), getRwFileSource(), zoomLevel, deleteOnClose);

			viewList.add(streamSourceView);
			return streamSourceView;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;		
	}

	/**
	 * Playback view built without a file source; uses the same deleteOnClose rule as the zoomed
	 * variant.
	 */
	public StreamSourceView createView() {///for playback
		boolean deleteOnClose = false;
		if (isLiveConnection && getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM) {
			deleteOnClose= true;
		}
		StreamSourceView streamSourceView = new StreamSourceView(deleteOnClose);

		viewList.add(streamSourceView);
		return streamSourceView;
	}

	public void shutdownView(StreamSourceView streamSourceView) {
		streamSourceView.shutdown();
		viewList.remove(streamSourceView);
	}

	/**
	 * @param deleteOnClose the deleteOnClose to set
	 */
	public void setDeleteOnClose(boolean deleteOnClose) {
		// Changes only views that already exist; views created later take their flag from the mode
		// test in createView.
		for (StreamSourceView ssv : viewList) {
			ssv.setDeleteOnClose(deleteOnClose);
		}
	}
	
 	private void createFileDataWriteTask() {
		if (dataToFileQ != null) {
			createSingleGroupFileDataWriteTask();
		}
		if (groupDataToFileQ != null) {
			createGroupFileDataWriteTask();			
		}		
	}
	
	/**
	 * The writer blocks on take() until a list arrives. It writes each normal list to rwFileSource
	 * and returns every list, including the shutdown marker, through returnToQ. After the marker
	 * it shuts the file source down. An interrupt is printed and the loop keeps waiting.
	 */
	public void createGroupFileDataWriteTask() {
		fileDataWriteTaskGroup = new Thread (new Runnable() {			
			public void run() {
				boolean terminateThread = false;
				while(!terminateThread){
					try {
						SourceDataGroupList dataBufferGroupList = groupDataToFileQ.take();
						if(dataBufferGroupList.isShutdownList()){
							terminateThread = true;
						}
						else {
							if(getRwFileSource() != null) {
								// Read-then-set is not atomic, so this total relies on the writer
								// thread being the one updating streamSize while streaming.
								streamSize.set(streamSize.get() + getRwFileSource().writeDataList(dataBufferGroupList));
								lastWriteRecordSize.set(1);
							}
						}					
						dataBufferGroupList.returnToQ();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}
				if(getRwFileSource() != null) getRwFileSource().shutdown();
			}
		},"FDataWriteG-" + Integer.toString(threadNumber++));
		fileDataWriteTaskGroup.start();		
	}

	/**
	 * Same loop as the group writer, but an empty bufferList is the shutdown marker instead of
	 * isShutdownList.
	 */
	public void createSingleGroupFileDataWriteTask() {
		fileDataWriteTaskSingleGroup = new Thread (new Runnable() {			
			public void run() {
				boolean terminateThread = false;
				while(!terminateThread){
					try {
						SourceDataBufferList dataBufferList = dataToFileQ.take();
						if(dataBufferList.bufferList.size() == 0){//an empty list signals shutdown
							terminateThread = true;
						}
						else {
							if(getRwFileSource() != null) {
								streamSize.set(streamSize.get() + getRwFileSource().writeDataList(dataBufferList));
								// getSourceDataBuffer(0) cannot fail here because the empty-list
								// case was handled above.
								lastWriteRecordSize.set(dataBufferList.getSourceDataBuffer(0).getValidDataByteLenAsType(8));
							}
						}					
						dataBufferList.returnToQ();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}
				if(getRwFileSource() != null) getRwFileSource().shutdown();
			}
		},"FDataWriteS-" + Integer.toString(threadNumber++));
		fileDataWriteTaskSingleGroup.start();
	}
	
	/**
	 * Puts a shutdown marker behind whatever is already queued and joins the writer, so lists
	 * queued earlier are written before it returns. The group marker is built from the current
	 * header's group list.
	 */
	private void terminate_FileDataInTask() {
		if(groupDataToFileQ != null) {
			SourceDataGroupList closeIt = SourceDataGroupList.newShutdownBuffer(streamHeader.getGroupList());
			groupDataToFileQ.add(closeIt);
			try {
				fileDataWriteTaskGroup.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(dataToFileQ != null) {
			SourceDataBufferList closeIt = SourceDataBufferList.newShutdownBuffer();
			dataToFileQ.add(closeIt);
			try {
				fileDataWriteTaskSingleGroup.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	

	/**
	 * Creates a new recording file and adopts the channel set that the FileSource reports,
	 * replacing the current one.
	 */
	private FileSource createFileSource(boolean isArchive, StreamHeader_V2  streamHeader,
			String recordingPath, String recordingName,
			String deviceUser,	ArrayList<StreamHeaderBaseData.ChannelGroup> groupList, DeviceDetails deviceDetails ) throws IOException {
		FileSource retVal = new FileSource(getDeviceChannels(), isArchive, streamHeader, recordingPath, recordingName, deviceUser, deviceDetails );
		setDeviceChannels( retVal.getDeviceChannels() );
		return retVal;
	}

	/**
	 * Same as the group-list variant but with no device details passed to the FileSource.
	 */
	private FileSource createFileSource(boolean isArchive, StreamHeader_V2  streamHeader,
			String recordingPath, String recordingName,
			String deviceUser,	ArrayList<ChannelInfoRecord> deviceChannels ) throws IOException {
		FileSource retVal = new FileSource(getDeviceChannels(), isArchive, streamHeader, recordingPath, recordingName, deviceUser, null );
		setDeviceChannels( retVal.getDeviceChannels() );
		return retVal;
	}

	/**
	 * streamHeader is taken from the archive before the channels are rebuilt. initFromFileSource
	 * must run before initFromSparseData, because it clears the channel set that the sparse
	 * channels are appended to.
	 */
	private FileSource createFileSource(String fullArchivePath, DeviceChannels deviceChannels) throws IOException {
		FileSource retVal = new FileSource( fullArchivePath, deviceChannels);
		streamHeader = retVal.streamHeader;////setting streamHeader here.
		initFromFileSource(retVal);
		initFromSparseData(retVal);
		return retVal;
	}

	/**
	 * Only the first indexed file set is read; its header's data groups give the channel records
	 * in group order.
	 */
	private void initFromFileSource(FileSource fileSource) {
		getDeviceChannels().clear();
		IndexedFileSet ifs = fileSource.fileSet.indexedFileSets.get(0);
		for(StreamDataGroup_V2 dg: ifs.getStreamHeader().getDataGroups()) {
			for(ChannelInfoRecord ci: dg.detailsList) {
				getDeviceChannels().addInfoRecord( ci );
			}				
		}
	}

	/**
	 * Adds one channel record per sparse data set listed in the first indexed file set's index.
	 */
	private void initFromSparseData(FileSource fileSource) {
		IndexedFileSet ifs = fileSource.fileSet.indexedFileSets.get(0);
		for(SparseDataInFile sdif: ifs.getStreamFileIndex().getSparseDataList()) {
			getDeviceChannels().addInfoRecord( sdif.getSparseDataSet().getChannelInfoRecord() );
		}
	}

	public StringProperty getStreamStateStrProperty() {
		return streamStateStr;
	}
	public ObjectProperty<StreamStates> getStreamStateProperty() {
		return streamState;
	}
	/**
	 * Puts the machine in STOPPED, so the first step sends it to WAITHEADER.
	 */
	private void initStreamStateMachine() {
		streamState.set(StreamStates.STOPPED);//initial state before being started 
	}
	
	/**
	 * One call performs one step. STOPPED goes to WAITHEADER, and WAITHEADER stays put until a
	 * usable header is saved, then goes to HEADERREAD. HEADERREAD marks the source valid and goes
	 * to RUNNING, where each call reads one data block. When a step yields no data, a status query
	 * decides whether the stream has stopped.
	 */
	private void streamStateMachine() {
		CmdStruct cmd = null;
		boolean queryStream = false;
		switch(streamState.get()) {
			case WAITHEADER:
				//send CmdStream Header
				cmd = cmdReadStreamHeader();
				// Fewer than two reply lines, or a first line saying the header is not available,
				// leaves the state at WAITHEADER so the next call asks again.
				if(cmd.response.size() >= 2){
					if(cmd.response.get(0).contains("Header Not Available") == false) {
						//parse the drive channel info from the header
						if(saveHeaderFromCmd(cmd.response)) {
							streamStateStr.set("Running");
							//create the filedata
							try {
								// The queue must exist before the writer starts and before RUNNING
								// adds to it. If opening the file fails, the queue is dropped, the
								// device stream is terminated and the loop is told to end.
								groupDataToFileQ = new LinkedBlockingQueue<SourceDataGroupList>();
								startDataSource(getRecordingPath(), getRecordingName(), streamHeader.getGroupList(), getDeviceDetails()); 
								createFileDataWriteTask();
							} catch (IOException | RuntimeException e) {
								e.printStackTrace();
								groupDataToFileQ = null;
								cmdTerminateStream();
								terminate_StreamStateMachineTask = true;
							}
							// The state advances even if opening the file source threw, so a
							// failed file open does not hold the machine in WAITHEADER; the
							// state machine task then ends.
							streamState.set(StreamStates.HEADERREAD);
						}
					}					
				}							
				break;
			case HEADERREAD:
				setValid(true);
				streamState.set(StreamStates.RUNNING);
				break;
			case RUNNING:
				cmd = cmdReadStreamData();
				if(cmd.bBuffer != null){
					ByteBuffer bBuf = cmd.bBuffer;
					// The first int is read in the buffer's default big-endian order. If it is not
					// 5, it is re-read little-endian. For example, bytes 04 00 00 00 read 67108864
					// big-endian but 4 little-endian, which selects the PPM branch. The chosen
					// order stays in effect for all later reads of the block.
					int headerLength = bBuf.getInt();
					if(headerLength != 5){
						bBuf.rewind();
						bBuf.order(ByteOrder.LITTLE_ENDIAN);
						headerLength = bBuf.getInt();
					}

					// queryStream ends up true when the block carried no data, had an unknown
					// header length, or no buffer came back.
					queryStream = false;
					switch(headerLength){
						//case 5 is MOM Server
						case 5:
							if(momStreamBufferToFile(bBuf) == 0){
								queryStream = true;
							}
							break;
						case 4://assumed to be PPM Server
							// Only a return of exactly 0 triggers a status query; a negative
							// stripe count queues nothing and does not query.
							if(ppmStreamBufferToFile(bBuf, headerLength) == 0){
								queryStream = true;
							}
							break;
						default:
							queryStream = true;
					}
				}
				else {
					queryStream = true;
				}				
				break;
			// Entered at start and after a query reports a stop; it always moves on to waiting for
			// the header.
			case STOPPED:
				queryStream = false;
				streamStateStr.set("Await Header");
				streamState.set(StreamStates.WAITHEADER);
				break;
			default:
		}
		// Needs at least two reply lines. A first line containing "stopped:" (any case), or ending
		// in "no longer valid", ends the task. Any other reply leaves the state unchanged for the
		// next step.
		if(queryStream) {
			cmd = cmdQueryStream();
			if(cmd.response.size() >= 2) {
				String str = cmd.response.get(0);
				if(str.toLowerCase().contains("stopped:")) {
					streamStateStr.set(str);
					streamState.set(StreamStates.STOPPED);					
					terminate_StreamStateMachineTask = true;
				}
				else if(str.toLowerCase().endsWith("no longer valid")) {
					str = "Stopped: Device Connection Fail";
					streamStateStr.set(str);
					streamState.set(StreamStates.STOPPED);					
					terminate_StreamStateMachineTask = true;
				}
			}					
		}				
	}

	/**
	 * After the header-length int, reads a total-size int. A value of 8 means an empty block and
	 * returns 0. Otherwise it reads one stripe count per header group, copies the rest of the
	 * buffer into a new group list and queues it, returning 1. An exhausted buffer also returns 0.
	 */
	private int momStreamBufferToFile(ByteBuffer bBuf) {
		int groupCount = streamHeader.getGroupList().size();
		int[] groupStripes = new int[groupCount];			
		SourceDataGroupList sourceDataGroupList;
		long startRecordNum = -999;
		int retVal = 0;

		if(!bBuf.hasRemaining()) return retVal;

		//divide the block into the ChannelGroups
		int bufferSizeBytes = bBuf.getInt();
		// An empty block queues nothing, so retVal stays 0 and the caller queries the stream
		// status.
		if(bufferSizeBytes == 8){//empty
		}
		else {
			for(int i = 0; i < groupStripes.length; i++){
				int groupStripeCount = bBuf.getInt();				
				groupStripes[i] = groupStripeCount;
			}
			sourceDataGroupList = SourceDataGroupList.newSourceDataGroupList(streamHeader.getGroupList(), -999, groupStripes, null);
			sourceDataGroupList.copyFromByteBuffer(bBuf, -1);
			groupDataToFileQ.add(sourceDataGroupList);
			retVal = 1;
		}
		return retVal;

	}
	
	/**
	 * After the header length the caller already read, reads three ints: one skipped field, the
	 * stripe count and the start record number. For example, a count of 3 and start of 100 queue a
	 * one-group list of 3 stripes starting at record 100. The count is returned as is.
	 */
	public int ppmStreamBufferToFile(ByteBuffer bBuf, int headerLength) {
		SourceDataGroupList sourceDataGroupList;
		int retVal = 0;
		bBuf.getInt();//skip the leading header field
		int numStripes = bBuf.getInt();			
		int startRecordNum = bBuf.getInt();
		
		retVal = numStripes;
		if(retVal > 0) {
			int[] groupStripes = new int[1];//single group
			groupStripes[0] = numStripes;
			sourceDataGroupList = SourceDataGroupList.newSourceDataGroupList(streamHeader.getGroupList(), startRecordNum, groupStripes, null);
			sourceDataGroupList.copyFromByteBuffer(bBuf, 0);
			groupDataToFileQ.add(sourceDataGroupList);			
		}
		return retVal;
	}

	/**
	 * Each pass runs one state-machine step. It pauses 20 ms only when a header with a sample
	 * period of at least 1 ms is present; otherwise the next step follows at once. On exit it sets
	 * STOPPED, clears the stop flag, ends the writer threads if a file source exists and marks the
	 * source invalid.
	 */
	private void createStreamStateMachineTask() {
		streamStateMachineTask = new Thread (new Runnable() {
			public void run() {
				initStreamStateMachine();
				while (!terminate_StreamStateMachineTask) {
					streamStateMachine();
					if(streamHeader != null && streamHeader.getSamplePeriod_ms() >= 1){
						try {
							// An interrupt during the pause is treated as a request to stop the
							// loop.
							Thread.sleep(20);
						} catch (InterruptedException e) {
							terminate_StreamStateMachineTask = true;
						}
					}
				}
				streamState.set(StreamStates.STOPPED);//set to a defined state when exiting
				terminate_StreamStateMachineTask = false;
				if(getRwFileSource() != null) {
					// The writer threads write what is still queued, then close the index records
					// in FileSource.shutdown.
					terminate_FileDataInTask();
				}
				setValid(false);
			}				
		},"SSMTask-" + Integer.toString(threadNumber++));		
		
		streamStateMachineTask.start();
	}
	
	/**
	 * Stores the recording path, name and mode before the start command, because the WAITHEADER
	 * step reads them when it opens the file. The options are applied to this source first. The
	 * state-machine task starts only if the device accepts the start, so in archive mode this
	 * returns false.
	 */
	public boolean initiateStream(String recordingPath, String recordingName,
			DeviceChannels deviceChannelsRef, StreamRecordModes streamMode, IFStreamStartOptions ssOptions ) {
		boolean retVal = false;
		setRecordingPath(recordingPath);
		setRecordingName( recordingName);
		setStreamRecordMode(streamMode);
		if(ssOptions != null) ssOptions.sendOptionsTo(this);
		debugDeviceChannels = deviceChannelsRef;
		if(cmdStartStream() == true ) {
			createStreamStateMachineTask();
			retVal = true;
		}
		return retVal;
	}
	private String getRecordingName() {
		return recordingName;
	}
	private void setRecordingName(String recordingName) {
		this.recordingName = recordingName;
	}
	private String getRecordingPath() {
		return recordingPath;
	}
	private void setRecordingPath(String recordingPath) {
		this.recordingPath = recordingPath;
	}
	
	
	/**
	 * If the terminate command fails, only a stop command is sent, and the state-machine task is
	 * neither signalled nor joined. On success, the flag is set and the join waits until the
	 * task's exit path has flushed and closed the writers.
	 */
	public void terminateStream() {
		//terminate the creator thread
		if(cmdTerminateStream() == false) {
			cmdStopStream();
		}
		else {			
			if(streamStateMachineTask != null) {
				terminate_StreamStateMachineTask = true;
				try {
					streamStateMachineTask.join();//wait for the state machine task to finish
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				terminate_StreamStateMachineTask = false;
			}
			streamStateMachineTask = null;
		}		
	}

	/**
	 * Plain concatenation, so any path separator must already be part of the base path or of
	 * fileName.
	 */
	public String buildFilePath(String fileName) {
		return getLiveFileBasePath() + fileName;
	}
	public String getLiveFileBasePath() {
		// Both base-path getters need an open rwFileSource.
		return getRwFileSource().fullArchivePath;
	}
	public String getArchiveFileBasePath() {
		return getRwFileSource().getStreamFileIndex().directoryPath;
	}
	
	/**
	 * Read from the file index header; logValue divides by it to turn microseconds into a sample
	 * index.
	 */
	public int getSamplePeriodUS() {
		return getRwFileSource().fileSet.getStreamFileIndex().header.getSamplePeriod();
	}
	
	//Specific methods for live vs archive will follow here
	
	@Override
	public void setLiveMode() {
		
	}

	/**
	 * Does nothing: the mode is fixed by the constructor.
	 */
	@Override
	public void setArchiveMode() {		
	}

	/**
	 * In live mode it stops a running stream, closes the device link and ends the writers. A join
	 * on a writer that has already finished returns at once. Then the file source is closed and
	 * dropped, and every view is shut down in either mode.
	 */
	@Override
	public void shutdown() {
		if(isLiveMode) {
			if(streamState.get() != StreamStates.STOPPED) {
				terminateStream();
			}
			liveSource.shutdown();
			terminate_FileDataInTask();
		}		
		if(getRwFileSource() != null) {
			getRwFileSource().shutdown();
			setRwFileSource(null);
		}
		if(viewList != null){//in all cases
			for(StreamSourceView ssv: viewList){
				ssv.shutdown();
			}
		}

	}

	/**
	 * Like the other forwarding commands here, it calls the LiveSource only in live mode and
	 * returns null otherwise.
	 */
	@Override
	public String cmdSetStreamModePower(String param) {
		if(isLiveMode) {
			return liveSource.cmdSetStreamModePower( param);			
		}		
		return null;
	}

	@Override
	public String cmdGetStreamModePower() {
		if(isLiveMode) {
			return liveSource.cmdGetStreamModePower();			
		}		
		return null;
	}

	@Override
	public boolean cmdStartStream() {
		boolean retVal = false;
		if(isLiveMode) {
			retVal = liveSource.cmdStartStream();			
		}		
		return retVal;		
	}

	@Override
	public boolean cmdStopStream() {
		boolean retVal = false;
		if(isLiveMode) {
			retVal = liveSource.cmdStopStream();			
		}		
		return retVal;		
	}

	@Override
	public boolean cmdTerminateStream() {
		boolean retVal = false;
		if(isLiveMode) {
			retVal = liveSource.cmdTerminateStream();			
		}		
		return retVal;		
	}
	
	/**
	 * Returns an empty CmdStruct rather than null in archive mode; the header and data reads below
	 * follow the same pattern.
	 */
	@Override
	public CmdStruct cmdQueryStream() {
		CmdStruct cmd = new CmdStruct();
		if(isLiveMode) {
			cmd = liveSource.cmdQueryStream();
		}		
		return cmd;		
	}

	@Override
	public CmdStruct cmdReadStreamHeader(){
		CmdStruct cmd = new CmdStruct();
		if(isLiveMode) {
			cmd = liveSource.cmdReadStreamHeader();
		}		
		return cmd;			
	}
	
	@Override
	public CmdStruct cmdReadStreamData(){
		CmdStruct cmd = new CmdStruct();
		if(isLiveMode) {
			cmd = liveSource.cmdReadStreamData();
		}		
		return cmd;					
	}

	@Override
	public String cmdGetAveraging() {
		if(isLiveMode) {
			return liveSource.cmdGetAveraging();
		}
		return null;	
	}
		
	/**
	 * A running stream is terminated before the averaging is changed.
	 */
	@Override
	public String cmdSetAveraging(String avg) {
		String retVal = null;
		if(isLiveMode) {
			if(streamState.get() != StreamStates.STOPPED) {
				terminateStream();
			}
			retVal = liveSource.cmdSetAveraging( avg );
		}
		return retVal;
	}

	@Override
	public String cmdGetRecTriggerMode() {
		if(isLiveMode) {
			return liveSource.cmdGetRecTriggerMode();
		}
		return null;	
	}
		
	@Override
	public String cmdSetRecTriggerMode(String mode) {
		if(isLiveMode) {
			return liveSource.cmdSetRecTriggerMode( mode );
		}
		return null;	
	}

	@Override
	public String cmdGetRecTriggerType() {
		if(isLiveMode) {
			return liveSource.cmdGetRecTriggerType();
		}
		return null;	
	}
		
	@Override
	public String cmdSetRecTriggerType(String type) {
		if(isLiveMode) {
			return liveSource.cmdSetRecTriggerType( type );
		}
		return null;	
	}

	@Override
	public String cmdGetPatTriggerExt() {
		if(isLiveMode) {
			return liveSource.cmdGetPatTriggerExt();
		}
		return null;	
	}
		
	@Override
	public String cmdSetPatTriggerExt(boolean On) {
		if(isLiveMode) {
			return liveSource.cmdSetPatTriggerExt( On );
		}
		return null;	
	}

	@Override
	public String cmdGetPatTriggerExtType() {
		if(isLiveMode) {
			return liveSource.cmdGetPatTriggerExtType();
		}
		return null;	
	}
		
	@Override
	public String cmdSetPatTriggerExtType(boolean edge) {
		if(isLiveMode) {
			return liveSource.cmdSetPatTriggerExtType( edge );
		}
		return null;	
	}

	@Override
	public String cmdGetPatRepeatCount() {
		if(isLiveMode) {
			return liveSource.cmdGetPatRepeatCount();
		}
		return null;	
	}
		
	@Override
	public String cmdSetPatRepeatCount(int count) {
		if(isLiveMode) {
			return liveSource.cmdSetPatRepeatCount( count );
		}
		return null;	
	}

	@Override
	public String cmdGetChannelRecordEnable(String channel) {
		if(isLiveMode) {
			return liveSource.cmdGetChannelRecordEnable(channel);
		}
		return null;        
    
	}
	  
	/**
	 * A running stream is terminated before channel recording is enabled or disabled.
	 */
	@Override
	public String cmdSetChannelRecordEnable(String channel, String option) {
		String retVal = null;
		if(isLiveMode) {
			if(streamState.get() != StreamStates.STOPPED) {
				terminateStream();
			}
			retVal = liveSource.cmdSetChannelRecordEnable(channel, option);
		}
		return retVal;        

	}

	@Override
	public String cmdPatternAdd(String name, String pattern) {
		if(isLiveMode) {
			return liveSource.cmdPatternAdd(name, pattern);
		}
		return null;
	}
	
	
	@Override
	public String cmdPatternDelete(String name, String index) {
		if(isLiveMode) {
			return liveSource.cmdPatternDelete(name, index);
		}
		return null;
	}

	@Override
	public String cmdPatternClear(String name) {
		if(isLiveMode) {
			return liveSource.cmdPatternClear(name);
		}
		return null;	
	}

	@Override
	public String[] cmdPatternDump(String name) {
		if(isLiveMode) {
			return liveSource.cmdPatternDump(name);
		}
		return null;	
	}

	@Override
	public String cmdRunPattern(String option) {
		if(isLiveMode) {
			return liveSource.cmdRunPattern(option);
		}
		return null;	
	}
	
	@Override
	public String cmdGetRunPattern() {
		if(isLiveMode) {
			return liveSource.cmdGetRunPattern();
		}
		return null;	
	}

	@Override
	public String cmdSetConfRunTrigMode(String mode) {
		if(isLiveMode) {
			return liveSource.cmdSetConfRunTrigMode(mode);
		}
		return null;	
	}
	
	@Override
	public String cmdGetConfRunTrigMode() {
		if(isLiveMode) {
			return liveSource.cmdGetConfRunTrigMode();
		}
		return null;	
	}

	@Override
	public String cmdSetConfOutMode(String mode) {
		if(isLiveMode) {
			return liveSource.cmdSetConfOutMode(mode);
		}
		return null;	
	}

	@Override
	public String cmdGetConfOutMode() {
		if(isLiveMode) {
			return liveSource.cmdGetConfOutMode();
		}
		return null;	
	}
	
	@Override
	public String cmdSetConfOutPortPull(String port, String mode) {
		if(isLiveMode) {
			return liveSource.cmdSetConfOutPortPull(port, mode);
		}
		return null;	
	}

	@Override
	public String cmdGetConfPortPull(String port) {
		if(isLiveMode) {
			return liveSource.cmdGetConfPortPull(port);
		}
		return null;	
	}

	@Override
	public String cmdSetRunPower(String state) {
		if(isLiveMode) {
			return liveSource.cmdSetRunPower(state);
		}
		return null;	
	}
	
	@Override
	public String cmdGetRunPower() {
		if(isLiveMode) {
			return liveSource.cmdGetRunPower();
		}
		return null;	
	}
	
	@Override
	public String cmdSetConfOutLimit(String channel, String limit) {
		if(isLiveMode) {
			return liveSource.cmdSetConfOutLimit(channel, limit);
		}
		return null;	
	}

	@Override
	public String cmdGetConfOutLimit(String channel) {
		if(isLiveMode) {
			return liveSource.cmdGetConfOutLimit(channel);
		}
		return null;	
	}

	@Override
	public String cmdSetSignalVoltage(String channel, String voltage) {
		if(isLiveMode) {
			return liveSource.cmdSetSignalVoltage(channel, voltage);
		}
		return null;	
	}

	@Override
	public String cmdGetSignalVoltage(String channel) {
		if(isLiveMode) {
			return liveSource.cmdGetSignalVoltage(channel);
		}
		return null;	
	}
	
	@Override
	public String cmdSetStreamResample(String resample) {
		if(isLiveMode) {
			return liveSource.cmdSetStreamResample(resample);
		}
		return null;	
	}

	@Override
	public String cmdGetStreamResample() {
		if(isLiveMode) {
			return liveSource.cmdGetStreamResample();
		}
		return null;	
	}
	
	@Override
	public String cmdSetTrigOutMode(String mode) {
		if(isLiveMode) {
			return liveSource.cmdSetTrigOutMode(mode);
		}
		return null;	
	}
	
	@Override
	public String cmdGetTrigOutMode() {
		if(isLiveMode) {
			return liveSource.cmdGetTrigOutMode();
		}
		return null;	
	}

	@Override
	public String cmdSetTrigOutThresholdCurrent(String name, String value) {
		if(isLiveMode) {
			return liveSource.cmdSetTrigOutThresholdCurrent(name, value);
		}
		return null;	
	}
	
	@Override
	public String cmdGetTrigOutThresholdCurrent(String name) {
		if(isLiveMode) {
			return liveSource.cmdGetTrigOutThresholdCurrent(name);
		}
		return null;	
	}

	@Override
	public String cmdSetTrigOutThresholdPower(String name, String value) {
		if(isLiveMode) {
			return liveSource.cmdSetTrigOutThresholdPower(name, value);
		}
		return null;	
	}
	
	@Override
	public String cmdGetTrigOutThresholdPower(String name) {
		if(isLiveMode) {
			return liveSource.cmdGetTrigOutThresholdPower(name);
		}
		return null;	
	}

	@Override
	public String cmdGetRunInt() {
		if(isLiveMode) {
			return liveSource.cmdGetRunInt();
		}
		return null;	
	}

	@Override
	public String cmdGetTest() {
		if(isLiveMode) {
			return liveSource.cmdGetTest();
		}
		return null;	
	}
	
	@Override
	public String cmdSetFaultReset() {
		if(isLiveMode) {
			return liveSource.cmdSetFaultReset();
		}
		return null;	
	}

	/////Support for PPM Streaming
	@Override
	public boolean saveHeaderFromCmd(List<String> header) {
		// The LiveSource's header is adopted only when parsing succeeds, so a failed parse keeps
		// the previous streamHeader. Archive mode always returns false.
		boolean retVal = false;
		if(isLiveMode) {
			retVal = liveSource.saveHeaderFromCmd(header);
			if(retVal) {
				streamHeader = liveSource.streamHeader;////setting streamHeader here.
			}
			return retVal;
		}
		return false;
	}

	/**
	 * Closes only the sparse data of any previous recording, then opens a new recording from the
	 * current streamHeader. The result is what the LiveSource reports for starting its data
	 * source.
	 */
	@Override
	public boolean startDataSource(String recordingPath, String recordingName, ArrayList<ChannelInfoRecord> deviceChannels)  throws IOException{
		if(isLiveMode) {			
			if(getRwFileSource() != null) {
				getRwFileSource().shutdownSparseData();
			}
			setRwFileSource(createFileSource(false, streamHeader, recordingPath, recordingName, liveSource.getDeviceUser(), streamHeader.getDetailsList()) );
			return liveSource.startDataSource(streamHeader.getDetailsList());			
		}		
		return false;
	}

	/**
	 * The form the WAITHEADER step calls; it builds the recording from the header's group list and
	 * the given device details.
	 */
	@Override
	public boolean startDataSource(String recordingPath, String recordingName, ArrayList<StreamHeaderBaseData.ChannelGroup> deviceChannels, DeviceDetails deviceDetails) throws IOException {
		if(isLiveMode) {			
			if(getRwFileSource() != null) {
				getRwFileSource().shutdownSparseData();
			}
			setRwFileSource(createFileSource(false, streamHeader, recordingPath, recordingName, liveSource.getDeviceUser(), streamHeader.getGroupList(), deviceDetails) );
			return liveSource.startDataSource(streamHeader.getDetailsList());
		}		
		return false;
	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean stopDataSource() {
		return false;
	}

	/**
	 * The FX-synced copy picks up the zero on the next frame if initFXSync has started its timer.
	 */
	public void clearStreamData() {
		lastWriteRecordSize.set(0);
		streamSize.set(0);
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
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	
	//creates a sparse data channel; usePrefixStr must be "yes" or "no"
	public boolean createSparseChannel(String channelNameStr, String channelGroupStr,
			String baseUnitsStr, String usePrefixStr) {
		// The "yes" or "no" check ignores case; any other value returns false without creating a
		// channel. The channel is added to the current rwFileSource, which must be open.
		boolean usePrefix;
		if(usePrefixStr.toLowerCase().equals("yes"))  usePrefix = true;
		else if(usePrefixStr.toLowerCase().equals("no"))  usePrefix = false;
		else return false;
		ChannelInfoRecord cir = new ChannelInfoRecord(channelNameStr,
		"", baseUnitsStr,
		"", channelGroupStr,
		true, ChannelSourceType.SPARSEDATA, usePrefix);
		cir.setMaxLowerLimit(1.0);
		cir.setGroupId(9999);
		if(usePrefix) cir.forceBaseUnits(baseUnitsStr);
		getRwFileSource().createSparseDataFileSource(cir);
		return true;
	}
	
	public boolean logValue(ChannelInfoRecord cir, long timeUS, double value) {
		// Integer division turns the time into a sample index: 5500 µs with a 1000 µs period gives
		// 5. A zero period makes the division throw ArithmeticException.
		return getRwFileSource().logValue(cir, timeUS /getSamplePeriodUS(), value);
	}

	public FileSource getRwFileSource() {
		return rwFileSource;
	}

	public void setRwFileSource(FileSource rwFileSource) {
		this.rwFileSource = rwFileSource;
	}



	
}
