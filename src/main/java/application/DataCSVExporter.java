package application;

import Channels.ChannelInfoRecord;

import annotations.Annotation;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFactory;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSourceView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.transformation.SortedList;

public class DataCSVExporter implements Runnable, CSVIOif {

	/**
	 * Each exporter uses two ids, one for the reader thread and one for the writer thread; the
	 * counter is not synchronised.
	 */
	static int uID=0;

	// -------------- Class fields -----------------------------------------	   
	final StreamSourceView dataView;
	final SaveDataStruct saveDataStruct;				
	final CSVOptions csvOptions;
	protected Thread readThread = new Thread(this);
	private LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
	private String headerString = null;
	private boolean terminateFromDataRead=false;
	private SortedList<Annotation> sortedAnnotations=null;

	public DataCSVExporter(final StreamSourceView dataView, SaveDataStruct saveDataStruct, CSVOptions csvOptions) {

		this.dataView=dataView;
		this.saveDataStruct=saveDataStruct;
		this.csvOptions=csvOptions;
		if(saveDataStruct.annotations!=null) {
			sortedAnnotations=saveDataStruct.annotations.getSortedAnnotationList();
		}
		initialise();
		// Setup the read deviceData thread
		readThread.setName("DataCSVReader_"+uID++);						

		// Now start the CSV writer from a separate thread
		Runnable writeRunnable = new Runnable() {
			@Override
			public void run() {
				// The writer thread owns file output and then shuts the view down without deleting
				// it.
				toCSV();
				dataView.shutdownNoDelete();
			}	
		};	

		Thread writeThread = new Thread(writeRunnable);
		writeThread.setName("DataCSVWriter_"+uID++);
		writeThread.start();
		
	} // end of constructor		
	// ------------------------------------------------------------------------------		
	private void initialise() {
		long fileCount;

		// an incomplete final file still counts as a file
		fileCount=csvOptions.dataSetLines/csvOptions.linesPerFile;
		if(fileCount*csvOptions.linesPerFile<csvOptions.dataSetLines) {
			fileCount++;
		}
		csvOptions.setNumberOfFiles((int) fileCount);
		csvOptions.createFileIndexFormat();
		
		createHeaderString();

	} // end of initialise
	// ------------------------------------------------------------------------------		
	private void createHeaderString() {
		ChannelInfoRecord dc;
		StringBuilder sb = new StringBuilder();
		String name,group,units;

		sb.append("\"Time us\"");
		for(int i=0; i < saveDataStruct.deviceChannelsRef.size(); i++) {	

			dc = saveDataStruct.deviceChannelsRef.get(i);

			sb.append(csvOptions.getDelimiter());
			sb.append("\"");
			name=dc.name;
			group=dc.getGroup();
			units=dc.getUnits();

			sb.append(dc.name);

			if(!name.equals("Status")) {	                  	
				sb.append(new StringBuilder(" ").append(group).toString());
			}

			if( ! "NA".equals(units) ) {
				sb.append(new StringBuilder(" ").append(units).toString());
			}
			sb.append("\"");

		} // end of for saveDataStruct.deviceChannels.size()

		// line terminator is added by the caller
		if(sortedAnnotations!=null) {
			sb.append(csvOptions.getDelimiter());
			sb.append("\"Annotation Type\"");
			sb.append(csvOptions.getDelimiter());
			sb.append("\"Annotation Text\"");
		}
		

		headerString=sb.toString();

	} // end of createHeaderString
	// ------------------------------------------------------------------------------		

	private void toCSV() {
		String fileName;
		String fNameBase,fNameExt,path;
		int pos,thisFileIdx;
		boolean done;
		long linesPerFile;

		// if only one file then use data set lines
		done=false;
		thisFileIdx=1;
		path=csvOptions.csvFile.getPath();
		pos=path.lastIndexOf(".");
		// The file index is inserted before the extension; a file name without a dot has an empty
		// extension.
		if(pos<=path.lastIndexOf(File.separatorChar)) pos=path.length();
		fNameBase=path.substring(0, pos);
		fNameExt=path.substring(pos);

		if(csvOptions.forceOneFile) {
			// A single file takes every record, so the per-file limit is replaced by the record
			// count.
			linesPerFile=saveDataStruct.getNumberOfRecords();
		} else {
			linesPerFile=csvOptions.linesPerFile;
		}
		
		saveDataStruct.setNumberOfFiles(csvOptions.getNumberOfFiles());

		// start the thread to read source data
		readThread.start();

		while(done==false) {			


			// Termination is checked before the file is written, so the file being started is
			// still written before the loop ends.
			if(saveDataStruct.terminate.get()==true) {
				done=true;
			}

			try {
				
				saveDataStruct.incrementFileCount();
				saveDataStruct.setFileCopyPercent(0);
				
								                                
				setRequiredLinesInCurrentFile(csvOptions.forceOneFile, Math.min(linesPerFile, saveDataStruct.getNumberOfRecords()-countTotalLines));

				// create / open file
				fileName = csvOptions.createFileName(fNameBase,thisFileIdx);

				FileWriter fw = new FileWriter(fileName+fNameExt);
				BufferedWriter writer = new BufferedWriter(fw);			                              

				// report the current destination file name
				File f = new File(fileName+fNameExt);				
				saveDataStruct.setCurrentDestFileName(f.getName());
				
				csvSaveToFile(writer,csvOptions.getDelimiter(),csvOptions.getLineTerminator());

				// close file
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A file that can't be written ends the export, flagged as terminated.
				saveDataStruct.terminate.set(true);
				done=true;
			}
			thisFileIdx++;
			
			if(thisFileIdx>csvOptions.getNumberOfFiles() || terminateFromDataRead) done=true;
						              
		} // end of while not done
		
		// This flag stops the reader loop, which then queues a NoDataForRange buffer; the writer
		// has already left its loop, so that buffer is never taken.
		terminateReadThread=true;
		saveDataStruct.complete.set(true);
	} // end of toCSV

	private volatile boolean terminateReadThread=false;
	private AtomicBoolean dataProcessingBegun =new AtomicBoolean(false);
	private int fileSetDataFields;	

	@Override
	public void run() {
		boolean done=false;
		boolean readPending;			
		int readLen,readZoomLevel,readEndRecordNo;				
		DeviceChannels deviceChannelsRef;

		readPending=false;
		
		
		readLen=csvOptions.linesPerFile;
		readZoomLevel=1;
		readEndRecordNo=-1;
		long startRec=saveDataStruct.rangeStart;
		long endRec=saveDataStruct.rangeEnd;
		deviceChannelsRef=saveDataStruct.deviceChannelsRef;
		// Needed by the CSV writer thread
		fileSetDataFields = deviceChannelsRef.size();
		BufferDataStats[] bufferDataStats=BufferDataStatsFactory.makeArrayBufferDataStatsFull(deviceChannelsRef.size());

		while(done==false) {			

			if(startRec>endRec) {
				// Each read ends by resetting dataProcessingBegun, so the loop exits once the
				// writer has taken the last reply, or has stopped.
				done=dataProcessingBegun.getAndSet(false) || terminateReadThread;				
			}
			// Initiate read if not pending and nothing waiting in the reply queue
			else if ( (readPending==false) && (replyQ.isEmpty()==true)  ) {								
				if(deviceChannelsRef.size()==0) {
					done=true;		            	
				} else {
					// request the buffer data associated with the range
					ReadRequestBlock rrb = new ReadRequestBlock(replyQ, readLen, 1.0, deviceChannelsRef, startRec, -1L, bufferDataStats,null);
					dataView.readData(rrb);
					// The start record moves on by the requested length whether or not the reply
					// fills it; with 1000 lines per file, reads start at rangeStart,
					// rangeStart+1000 and so on.
					startRec+=readLen;
					readPending=true;						
				}
			} //
			else { // wait if already processing or if waiting for next range to be ready

				// The writer sets this flag when it takes a reply; clearing it here lets the next
				// read be requested.
				if( dataProcessingBegun.getAndSet(false)) {
					readPending=false;
				} else {
					Thread.yield();
				}

				done=terminateReadThread; // set from the writer thread
			} // end of else if waiting for the buffers

		} // end of while not done

		// put NoDataForRange into the queue so that the writer thread is also terminated
		try {
			// A NoDataForRange buffer is how the writer learns that no more data is coming; an
			// interrupt while queueing it is ignored.
			replyQ.put(GroupedSourceDataBufferLists.createNoDataForRangeBuffer());
		} catch (InterruptedException e) {
		}

	} // end of run
	
	
	// Below are the data buffering / line return implementations for the CSV writer 	
	private long requiredLinesInCurrentFile=0L;
	private long countLinesInCurrentFile=0L;
	private long countTotalLines=0L;    
	private GroupedSourceDataBufferLists dataForProcessing=null;
	private int dataProcessingIdx=0;
	private boolean useOneFile=false;

	// sets the data buffer the CSV writer takes its lines from
	private void setDataForProcessing(GroupedSourceDataBufferLists dataBufferList) {
		dataForProcessing=dataBufferList;
		dataProcessingIdx=0;
	}

	private void setRequiredLinesInCurrentFile(boolean useOneFile, long linesPerFile) {

		countLinesInCurrentFile=0L;
		requiredLinesInCurrentFile=linesPerFile;
		this.useOneFile=useOneFile;
		
	}
	// -------------- CSVIOif methods -----------------------------------
	@Override
	public String csvGetHeaderLine(String delim) {
		return(headerString);
	}

	@Override
	public void csvTidyUp() {

		
	} // end of csvTidyUp
		
	@Override
	public String csvGetNextLine() {
		String line="";
		int ii=0;
		int percentDone;

		// update the percentage on the File save window
	    // avoid detecting EOF and ensure starting from an equivalent zero position
	    if(countLinesInCurrentFile<=1) {
	    	percentDone=0;
	    } else {
	    	// Progress as a whole percent; for example 250 of 1000 lines gives 25.
	    	percentDone=(int)(((float)countLinesInCurrentFile/requiredLinesInCurrentFile)*100);
	    }
		saveDataStruct.fileCopyPercent.set(percentDone);			
		
        // If the correct number reached return
        if(countLinesInCurrentFile==requiredLinesInCurrentFile) {
        	return line;
        }


        // Now get the next row of data which is from any of the groups and channels in the list
        
        // if the current buffer is fully processed, release it so that more data is taken
        if(dataForProcessing!=null) {
        	// The valid length of the first channel of the first group decides when the buffer is
        	// used up; other channels may be shorter or longer.
        	ii=dataForProcessing.get(0).bufferList.get(0).getValidDataElementLen();
        	if(dataProcessingIdx>=ii) {
        		setDataForProcessing(null);
        	}
        }
        
   		if(dataForProcessing==null) {
    		try {
    			GroupedSourceDataBufferLists dataBufferList=replyQ.take();
    			// An empty first group marks an end or error buffer, not data; a DummyData buffer
    			// leaves nothing to process, so this call returns an empty line.
    			if(dataBufferList.get(0).bufferList.size()==0) {
    				if(dataBufferList.errorCode==SourceDataBufferListErrorCode.NoDataForRange) {
    					// reached end of the requested range
    					terminateFromDataRead=true;
    					terminateReadThread=true;
    				} else if(dataBufferList.errorCode==SourceDataBufferListErrorCode.DummyData) {
    					// dummy data, nothing to do
    				} else {
    					// unknown error with data
    					terminateFromDataRead=true;
    					terminateReadThread=true;
    				}
    			} else if(dataBufferList!=null) {
    				setDataForProcessing( dataBufferList);
    				dataProcessingBegun.set(true);
    			}
    		} catch (InterruptedException e) {
    		}  		
   			
   		}
		
    	if(dataForProcessing!=null) {     		 
    		line = getLine(dataForProcessing, dataProcessingIdx);
    		dataProcessingIdx++;
    		countLinesInCurrentFile++;
    		return line; // otherwise reached end of data
    	}
			
		return(line);
	} // end of csvGetNextLine
	
	// -------------- CSVIOif methods end -------------------------------------------

	private String getLine(GroupedSourceDataBufferLists dataForProcessing, int dataProcessingIdx) {
				
		StringBuilder sb = new StringBuilder();
		
		// countTotalLines runs across all files, so record numbers and time stamps carry on from
		// one file to the next.
		long thisRecord=saveDataStruct.rangeStart+countTotalLines++;
        // Time is the record number times the sample period in microseconds; record 10 at 500 us
        // gives 5000.
        long timeStamp=thisRecord*dataView.getSamplePeriodUS();
        getLineData(dataForProcessing, dataProcessingIdx, fileSetDataFields, sb, timeStamp, csvOptions.getDelimiter()); 
        getLineAnnotations(sb, thisRecord, csvOptions.getDelimiter());
		
		return(sb.toString());
	} // end of getLine

	public static void getLineData(GroupedSourceDataBufferLists groupedSourceDataBufferLists, int groupedDataIndex, int dataFields, StringBuilder sb, long timeStamp, String delimiter) {
		int groupIdx=0,channelCount=0;
		List<SourceDataBuffer_double> bufferList;



		sb.append(timeStamp);
		
		bufferList=groupedSourceDataBufferLists.get(0).bufferList;
		
		for(int i=0;i<dataFields;i++) {

			sb.append(delimiter);
			if(bufferList==null) { // currently no data for this group skip
				channelCount++;
				continue;
			}

			// When a group's channels run out, output moves to the next group's list; once no
			// group is left, only delimiters are written.
			if(channelCount>=bufferList.size()) {
				channelCount=0;					
				groupIdx++;
				if(groupIdx<groupedSourceDataBufferLists.size()) bufferList=groupedSourceDataBufferLists.get(groupIdx).bufferList;				
				else bufferList=null;
			}

			if(bufferList!=null && channelCount<bufferList.size()) {
				if(groupedDataIndex<bufferList.get(channelCount).getData().length) {
					sb.append(CSVIOif.toCSVStringStatic(bufferList.get(channelCount).getData()[groupedDataIndex]));
				}
				else {
					// A channel shorter than the index ends data for the rest of the line; in the
					// first group the loop stops with no trailing delimiters.
					bufferList=null; // push to end if reached the current data len
					if(groupIdx==0) break; // terminate if no data in the first group
				}
			} 
			channelCount++;
		} // end of for each data field
		
		
	} // end of getLineData
	
	public void getLineAnnotations(StringBuilder sb, long thisRecord, String delimiter) {
		String annotationText,annotationType;
		
		if(sortedAnnotations!=null) {
			boolean annoFound = false;
			// Every annotation that starts on this record adds a type and text column pair;
			// records without one get two empty columns so the columns stay aligned.
			for(Annotation anno : sortedAnnotations) {
				if(anno.getStartRecordNumber()==thisRecord) {
					sb.append(delimiter);
					annotationType = new StringBuilder("\"").append(annotationTypeToString(anno)).append("\"").toString();
					sb.append(annotationType);
					
					sb.append(delimiter);
					annotationText=textDataToString(anno);
					sb.append(new StringBuilder("\"").append(annotationText).append("\"").toString());
					
					annoFound = true;
				}
			}

			if(!annoFound) {
				sb.append(delimiter);
				sb.append(delimiter);
			}
		}		
	} // end of getLineAnnotations

	
	// -------------------------------------------------
	private String annotationTypeToString(Annotation anno) {
		String retVal = null;
		// The user type wins; the built-in type name is used only when it is absent.
		if(anno.getUserType()!=null) {
			retVal = anno.getUserType();
		}
		
		if(retVal==null) {
			retVal = anno.getAnnotationType().toString();
		}
		return(retVal);
	} // end of annotationTypeToString
	// -------------------------------------------------
	private String textDataToString(Annotation anno) {
		String retVal;
		StringBuilder sb = new StringBuilder();
		
		// add all of text first
		if(anno.getText()!=null) {
			for( String text : anno.getText()) {
				sb.append(text);			
			}
		}
		
		// add all text from AdditionText
		if(anno.getAdditionText()!=null) {
			for( String text : anno.getAdditionText()) {
				sb.append(text);			
			}		
		}
		retVal = sb.toString();
		
		// stop any double quotes breaking the CSV file 
		return(retVal.replaceAll("\"", "'"));
	}
	// -------------------------------------------------

} // end of DataCSVExporter
