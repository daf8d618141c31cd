/*
 * Gives a read-only view of a recorded stream by building its own FileSource from a base source
 * and serving reads on a dedicated background thread. Callers hand ReadRequestBlocks to
 * requestData or readData, which queue them; the thread takes each one in order and passes it to
 * roFileSource.readData. A block with a null returnQ stops that thread. A dummy view has no file
 * source and no thread, and answers each request at once with a no-data buffer. shutdown stops the
 * thread first and only then deletes the files when deleteOnClose is set.
 */
package dataSource;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class StreamSourceView  {
	private boolean 		isDummy 				= false;
    public FileSource		roFileSource			= null;
    public	BufferStatus 	status 					= new BufferStatus();
    private GroupedSourceDataBufferLists	groupedDataBufferList 	= null;
    private boolean deleteOnClose			= false;
    DeviceChannels deviceChannels;
    private DeviceDetails deviceDetails;

    /**
     * Constructor for a Stream Source View.<br>
     * 
     * roFileSource (Read Only File Source) is created from baseFileSource.
     * 
     * @param deviceChannels
     * @param baseFileSource
     * @param zoomLevel
     * @param deleteOnClose
     */
    public StreamSourceView(DeviceChannels deviceChannels, FileSource baseFileSource, int zoomLevel, boolean deleteOnClose){
		this.deviceChannels = deviceChannels;
    	// Status stays locked until the file source exists and the read thread has started.
    	status.setLocked();
    	setDeleteOnClose(deleteOnClose);

    	// With no stream index on the base file set, the source is reopened from its archive path;
    	// if that throws, the original base source is used.
    	if(baseFileSource.fileSet.getStreamFileIndex() == null) {
    		try {
				baseFileSource 		= new FileSource(baseFileSource.fullArchivePath, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		// Also fills deviceDetails from the file set's device and fixture names.
		roFileSource 		= createFileSource(baseFileSource);

        createReadRequestTask();
    	status.setFree();
    }

    /**
     * Get the first record stamp
     * @return
     */
    public long getFirstRecordNumber() { 
    	return roFileSource.getFirstRecordNumber();
    }

    /**
     * Get the last record stamp
     * @return
     */
    public long getLastRecordNumber() { 
    	return roFileSource.getLastRecordNumber();
    }

    /**
     * Get the last record/Timestamp pair
     * @return
     */
    public long[] getLastRecNoStamp() {
    	return roFileSource.getLastRecNoStamp();
    }

    /**
     * Get the sample period for the master stream
     * 
     * @return
     */
    public int getSamplePeriodUS() {
    	return roFileSource.getStreamFileIndex().header.getSamplePeriod();
    }

    private FileSource createFileSource(FileSource baseFileSource) {
    	FileSource retVal = null;;
        retVal = new FileSource(deviceChannels, baseFileSource);
		retVal.deviceName = baseFileSource.fileSet.getDeviceName();
		retVal.fixtureNameString = baseFileSource.fileSet.getFixtureName();
		setDeviceDetails(retVal.deviceName,   retVal.fixtureNameString);
		return retVal;
    }

    private void setDeviceDetails(String deviceName, String fixtureNameString) {
    	deviceDetails = new DeviceDetails(deviceName,  fixtureNameString);
	}

	public DeviceDetails getDeviceDetails() {
    	return deviceDetails;
    }


	// dummy view, every read request is answered with a no-data buffer
    public StreamSourceView(boolean deleteOnClose) {
    	isDummy = true;
    }

    public boolean getIsDummy() {
    	return isDummy;
    }

    public boolean requestData(ReadRequestBlock rrb) {
    		// The result is always true, whether the request was queued or answered as a dummy.
    		readData(rrb);
    	return true;
    }

    // queues the request for the read request thread
    public void readData(ReadRequestBlock rrb) {
        if (!isDummy) {
        	try {
				readRequestQ.put(rrb);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			// Dummy replies are added on the caller's own thread, so they arrive before readData
			// returns.
			rrb.returnQ.add(GroupedSourceDataBufferLists.createNoDataForRangeBuffer());
			;
	    }
    }

    private Thread 	readRequestTask = null;
    /**
     * Shared by every instance and bumped for both read and save threads to number their names.
     */
    private static int threadNumber	 = 0;
    LinkedBlockingQueue<ReadRequestBlock> readRequestQ = new LinkedBlockingQueue<ReadRequestBlock>();

    private void createReadRequestTask() {
    	final String name = "SSVReadReq-" + Integer.toString(threadNumber++);
    	readRequestTask = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean terminateThread = false;
				while(!terminateThread) {
					try {
						ReadRequestBlock rrb = readRequestQ.take();
						// A null returnQ is the stop signal, so every real request must carry a
						// return queue.
						if(rrb.returnQ == null) {
							terminateThread = true;
						}
						else {
				            // With no file source the request is dropped and its returnQ never
				            // gets a reply.
				            if (roFileSource != null) {
				            	// Tags the request with this thread's name so the file source can
				            	// see which view asked.
				            	rrb.requester = name;
					            roFileSource.readData(rrb);
				            }
						}
					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop ends only on the stop signal.
						e.printStackTrace();
					}
				}
			}
    		},name);
    	readRequestTask.start();
    }

	/**
	 * sends a request with no return queue to stop the read request thread and waits for it
	 */
	private void shutdownReadRequestTask() {
    	ReadRequestBlock rrb = new ReadRequestBlock();
    	rrb.reqStart 	= -1;
    	rrb.reqEnd 		= -1;
    	rrb.reqLen 		= -1;
    	rrb.returnQ 	= null;	
    	
    	try {
			readRequestQ.put(rrb);
			// The queue is FIFO, so requests queued earlier are still served before the thread
			// takes the stop block and join returns.
			readRequestTask.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// shutdown but don't delete the file
    public void shutdownNoDelete() {
    	// Dummy views never start the thread, so there is nothing to stop.
    	if(readRequestTask != null) {
    		shutdownReadRequestTask();
    	}
    }
    
    // shutdown AND delete the file if deleteOnClose is set
    public void shutdown() {
    	shutdownNoDelete();

    	// Deletion runs after the read thread has finished, so no queued read is still using the
    	// files.
    	if ((roFileSource != null) && isDeleteOnClose()) {
            roFileSource.deleteAll();
    	}
    }
    
    private Thread saveAsThread = null;

    public void saveRangeAs(final SaveDataStructList saveDataStructList) {
		// Each call replaces the previous save thread without waiting for it; callers learn of
		// completion through setComplete on the list.
		saveAsThread = null;
		saveAsThread = new Thread(new Runnable() {
			public void run() {
	            roFileSource.saveRangeAs(saveDataStructList);
				saveDataStructList.setComplete(true);
			}
		},"SSVGSave-" + Integer.toString(threadNumber++));
		saveAsThread.start();
    }
    
	/**
	 * saves the data over the selection range in a background thread
	 * 
	 * @param saveDataStruct
	 */
	@Deprecated 
    public void saveRangeAs(final SaveDataStruct saveDataStruct) {
		saveAsThread = null;
		saveAsThread = new Thread(new Runnable() {
			public void run() {
	            roFileSource.saveRangeAs(saveDataStruct);

				saveDataStruct.setComplete();
			}
		},"SSVSave-" + Integer.toString(threadNumber++));
		saveAsThread.start();
    }
    
    public boolean isDeleteOnClose() {
		return deleteOnClose;
	}

	public void setDeleteOnClose(boolean deleteOnClose) {
		this.deleteOnClose = deleteOnClose;
	}

	public GroupedSourceDataBufferLists getDataBufferList() {
		return groupedDataBufferList;
	}

    public void setDataBufferList(GroupedSourceDataBufferLists groupedDataBufferList) {
		this.groupedDataBufferList = groupedDataBufferList;
	}

	public String getDeviceName() {
		// Dummy views have no file source, so they report an empty name.
		if(roFileSource == null) {
			return "";
		}
		else {
			return roFileSource.deviceName;
		}
	}

}
