package application;

import Channels.ChannelInfoRecord;
import ElraVio.FXChart2dOptions;

import Quarch.QChangeListener;

import annotations.Annotation;
import annotations.Annotations;

import calroRix.AnnotationsNavigation;

import valvaVel.SeriesStatisticsView;

import csvUtils.CSVOptions;
import csvUtils.CSVSave;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFactory;
import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SaveDataStruct;
import dataSource.SaveDataStructList;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;
import dataSource.StreamSourceView;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import properties.AppProperties;

import src.com.quarch.utils.DataSize;
import src.com.quarch.utils.ScalableUnits;

public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData> {

	private FXChart2dOptions 				mainfxChart2dOptions = new FXChart2dOptions();

	private final ObjectProperty<Annotations> 			annotations_2 = new SimpleObjectProperty<Annotations>(null);
	
	private SaveDataStruct					saveDataStruct;
	private SaveAsProgressDialog 			showSaveStatusDialog;
	private AnimationTimer 					saveAsAnimationTimer;
	private AtomicBoolean					csvSaveInProgress = new AtomicBoolean(false);

	private SeriesStatisticsView 			seriesStatisticsView = null;
	
	@FXML private HBox						hbTabAnnotations;
	
	@FXML private Label 					lbFreeSpace1;
	AnnotationsNavigation					annotationsNavigation;
	
	protected LongProperty 					datasetEndRecNo = new SimpleLongProperty();
	
	private BooleanProperty 				isStreamRunning = new SimpleBooleanProperty(false);
	
	//***********************************************************************************************

	@Override
	public String getStatsGrid() 
	{
		String retVal = new String();
    	String delim = ",";
    	SortedList<Annotation> myAnnotations = this.getAnnotations().getSortedAnnotationList(false);
    			
    	LinkedBlockingQueue<GroupedSourceDataBufferLists>  	readReplyQ			= new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
		StreamSourceView						dataView 			= this.getStreamSource().createView(0);
		StreamSource 	streamSource		= Globals.chartWindowGardaNix.getStreamSource();
		DeviceChannels deviceChannels		= streamSource.getDeviceChannels();
		
		int numberOfAnnotations = myAnnotations.size();
		
		boolean includeHeaders = true;
		String multiAnnotationSameTimeTitle = "";
		for (int i = 0; i < numberOfAnnotations; i++)
		{
			ArrayList<String> currentAnnotaionStats = new ArrayList<String>();
			
			long reqStartRecNumber = myAnnotations.get(i).getStartRecordNumber();
			long reqEndRecordNumber;
			long recLength;
			
			if (i < (numberOfAnnotations-1))
			{
				// Each annotation's range runs up to one record before the next annotation's
				// start, so adjacent ranges do not overlap.
				reqEndRecordNumber = myAnnotations.get(i+1).getStartRecordNumber() - 1;
				recLength = reqEndRecordNumber - reqStartRecNumber;
			}
			else//we reached the last annotation, here get to the last point of the data (not to the end of the buffer)
			{
				reqEndRecordNumber = this.datasetEndRecNo.longValue();
				recLength = reqEndRecordNumber - reqStartRecNumber;
			}
		
			// A range of zero or less means the next annotation starts at the same record, so this
			// annotation gets no row. Its text waits in multiAnnotationSameTimeTitle and is
			// prefixed to the next annotation that gets one.
			if (recLength <= 0)
			{	
				//annotations sharing the same time are collected into one title
				String annotationText = myAnnotations.get(i).getText().toString();//drop the enclosing quote characters
				annotationText = annotationText.substring(1, annotationText.length()-1);
				// Commas would split the title across CSV columns, so they become spaces.
				annotationText = annotationText.replace(",", " ");
				multiAnnotationSameTimeTitle += annotationText + "    ";
			}
			else
			{
				int buffSize = 1024;
				// The whole range is read into a fixed 1024-point buffer, so zoom is records per
				// point: 10240 records gives a zoom of 10.
				double zoom = (double) recLength / buffSize;
			
				BufferDataStats[] bufferDataStats = BufferDataStatsFactory.makeArrayBufferDataStatsFull(deviceChannels.size());
			
				ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoom, deviceChannels, reqStartRecNumber, -1, bufferDataStats, null);
			
				dataView.readData(rrb);
			
				StringProperty sourceChanged = new SimpleStringProperty();
			
				GroupedSourceDataBufferLists dataBufferList = null;
				try
				{
					// Blocks until the view answers the request on readReplyQ.
					dataBufferList = readReplyQ.take();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			
				// A failed read adds no row, and any titles collected from same-time annotations
				// carry on to the next row that is written.
				if (dataBufferList.errorCode == SourceDataBufferListErrorCode.Ok)
				{
					currentAnnotaionStats.addAll(getStatsForGivenTime(reqStartRecNumber, reqEndRecordNumber, dataBufferList, includeHeaders));
					
					String annotationText = myAnnotations.get(i).getText().toString();//drop the enclosing quote characters
					annotationText = annotationText.substring(1, annotationText.length()-1);
					annotationText = annotationText.replace(",", " ");
					annotationText = multiAnnotationSameTimeTitle + annotationText;
					multiAnnotationSameTimeTitle = "";
					
					// Only the first written row carries the header and units lines. The extra
					// Text column is added to all three lines so every row keeps the same column
					// count.
					if (includeHeaders)
					{
						currentAnnotaionStats.set(0, "Text" + delim + currentAnnotaionStats.get(0));
						currentAnnotaionStats.set(1, "NA" + delim + currentAnnotaionStats.get(1));
						currentAnnotaionStats.set(2, annotationText + delim + currentAnnotaionStats.get(2));
					}
					else
					{
						currentAnnotaionStats.set(0, annotationText + delim + currentAnnotaionStats.get(0));
					}
					
					includeHeaders = false;
					
					for (String s : currentAnnotaionStats)
					{
						retVal += s;
					}
				}
			}
		}
		
		return retVal;
	}
	
	@Override
	public String getCustomStatsRange(GroupedSourceDataBufferLists dataBufferGroupList) 
	{
		// The range comes from the first buffer of the first group.
		SourceDataBuffer_double bufferList = dataBufferGroupList.get(0).bufferList.get(0);
		
		ArrayList<String> returnedStats = getStatsForGivenTime(bufferList.getStartRecNumber(),bufferList.getEndRecNumber(), dataBufferGroupList, true);
		
		String retVal = new String();
		
		for (String s : returnedStats)
		{
			retVal += s;
		}
		
		return retVal;
	}
	
	/**
	 * Builds the statistics lines for one record range: a header line and a units line when
	 * inlcudeHeaders is true, then one data line, each ending in CRLF. Callers that pass true rely
	 * on the header, units and data lines being at indexes 0, 1 and 2. The group list must not be
	 * empty, or trimming the trailing delimiter would set a negative length.
	 */
	private ArrayList<String> getStatsForGivenTime(long reqStartRecNumber, long reqEndRecordNumber, GroupedSourceDataBufferLists dataBufferGroupList, boolean inlcudeHeaders) 
	{
		String delim = ",";
		String lineTerminator = "\r\n";
		
		StringBuffer sb = new StringBuffer();
		StringBuffer headers = new StringBuffer();
		StringBuffer unitHeaders = new StringBuffer();
		
		for (SourceDataBufferList dataBufferList : dataBufferGroupList.getGroupedList())
		{
			headers.append("Start" + delim + "End" + delim);
			unitHeaders.append("uS" + delim + "uS" + delim);
			
			int channelIndex = 0;
			
			//add start and end time to stats
			sb.append((reqStartRecNumber*dataBufferList.bufferList.get(channelIndex).getTimePerCountuS()) + delim + (reqEndRecordNumber * dataBufferList.bufferList.get(channelIndex).getTimePerCountuS()) + delim);

			for ( ; channelIndex < dataBufferList.size(); channelIndex++)
			{
				SourceDataBuffer_double sdb = dataBufferList.bufferList.get(channelIndex);
				
				ChannelInfoRecord cir = sdb.getChanelDefinition();
				
				String name = cir.name;
				
				String group = cir.getGroup();
				
				ScalableUnits units = cir.getScalableUnits();
				String modifier = units.getInitialUnitsModifier();
				String unitBase = units.getUnitsBase();

				BufferDataStatsFull statsProp = (BufferDataStatsFull) sdb.bufferDataStats;
				 // The status channel adds no header, unit or data columns.
				 if(name.equalsIgnoreCase("status") && group.equalsIgnoreCase("status"))
				 {
					 //the status channel gets no stats columns
					 int statusFlag = 1;
				 }
				 else
				 {
					//a min still at Double.MAX_VALUE is shown as 0
					if (statsProp.min == Double.MAX_VALUE)
					{
						// This writes back into the buffer's stats object, so the 0 replaces the
						// untouched min wherever that object is read later.
						statsProp.min = 0.0;
					}
						 
					headers.append(group + " " + name + " " + "Min" + delim 
							 		+ group + " " + name + " " + "Max"+ delim 
							 		+ group + " " + name + " " + "Mean"+ delim 
							 		+ group + " " + name + " " + "RMS"+ delim);

					unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim);

					//add the given time stats to what we have already 
					//(the start and end time for this chunk are already added)
					sb.append(statsProp.min + delim + statsProp.getMeasuredDataMax() + delim + statsProp.getMean() + delim + statsProp.getRMS() + delim);
				 }
			}
		}
		
		// Every column is appended with a trailing delimiter, so one is dropped from the end of
		// each line.
		sb.setLength(sb.length() - delim.length());
		headers.setLength(headers.length() - delim.length());
		unitHeaders.setLength(unitHeaders.length() - delim.length());
		
		ArrayList<String> retVal = new ArrayList<String>();
		
		if (inlcudeHeaders)
			retVal.add(headers.toString() + lineTerminator);
		
		if (inlcudeHeaders)
			retVal.add(unitHeaders.toString() + lineTerminator);
		
		retVal.add(sb.toString() + lineTerminator);
		
		return retVal;
	}

	@Override
	public void exportStatsGridToCSV(String fileName) 
	{
    	hiddenStatsGridWindow();
    	mainfxChart2dOptions.statsGridController.exportStatsGridToCSV(fileName);
	}

	private void showSaveStatus() 
	{   
    	showSaveStatusDialog = new SaveAsProgressDialog(Globals.primaryStage);
    	showSaveStatusDialog.show();
	}
	
	/**
	 * save the recording within the given range into a new archive
	 * @param sourceView
	 * @param range
	 */
	private void saveRange(StreamSourceView sourceView, long[] range)
	{   
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("QPS Recording","*.qps");
		fileChooser.getExtensionFilters().add(extFilter);

	      //Show save dialog
		File selectedFileNanme = fileChooser.showSaveDialog (Globals.primaryStage);
		
		if (selectedFileNanme!= null)
		{
			String dstRecordingName = selectedFileNanme.getName();
			// The archive directory is the chosen name minus ".qps" in the same parent folder:
			// "run1.qps" gives "run1". This assumes the name ends in a dot and three characters.
			File targetDir = new File(selectedFileNanme.getParent()+AppProperties.fileSeparator+dstRecordingName.substring(0, dstRecordingName.length() - "qps".length()-1));
			// An existing directory is never written into; the save is refused instead.
			if (targetDir.exists() == false)
			{
				boolean retVal = targetDir.mkdirs();
				if (retVal)
				{
					SaveDataStructList saveDataStructList = new SaveDataStructList();
					int nFileSets = sourceView.roFileSource.fileSet.indexedFileSets.size();
					// One SaveDataStruct is made per indexed file set, all over the same range and
					// target.
					for (int i=0; i<nFileSets; i++)
					{
						SaveDataStruct sds = new SaveDataStruct(range[0], range[1], targetDir, dstRecordingName, getAnnotations());
						saveDataStructList.addSaveDataStruct(sds);
					}
					
					// The listeners and the timer must exist before saving starts, so progress and
					// completion are not missed. The timer is created here and started only after
					// the save is issued.
					initUIFeedback(saveDataStructList);
					
					
					showSaveStatus();
					
					sourceView.saveRangeAs(saveDataStructList);
					
					saveAsAnimationTimer.start();
				}
				else
				{
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Save Error");
					alert.setHeaderText("");
					alert.setContentText("Unable to Create Save Directory");
					alert.showAndWait();
				}
				
			}
			else
			{
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Save Error");
				alert.setHeaderText("");
				alert.setContentText("Archive by That Name Already Exists");
				alert.showAndWait();
			}
			
			
		}
	}
	
	private String exportRange(long[] range)
	{
		CSVOptions csvOptions = new CSVOptions();
		csvOptions.dataSetLines = range[1]-range[0];
		//Show save dialog
		@SuppressWarnings("unused")
		CSVSave csvSave = new CSVSave(Globals.primaryStage, csvOptions, true);
				
		// CSVSave fills csvOptions from its dialog; a cancel there ends the export before any file
		// work.
		if (csvOptions.canceled)
			return "Canceled";
		
		return exportRange(csvOptions, range,false);
	}
	
	private String exportRange(CSVOptions csvOptions, long[] range, boolean runAsSync)
	{
		csvOptions.dataSetLines = range[1]-range[0];
		String retVal = saveToCSV(csvOptions, range, runAsSync);
		return retVal;
	}
	
	private String saveToCSV(CSVOptions csvOptions, long[] range, boolean runAsSync)
	{   
		File selectedFileNanme = csvOptions.csvFile;
		boolean saveError = false;
		
		// Only one CSV save runs at a time; a second caller gets a message back and does not wait.
		if (csvSaveInProgress.compareAndSet(false, true)==false)
		{
			return "Cannot Save while Another Save is in Progress";
		}
		
		try
		{
			if (selectedFileNanme!= null)
			{
				String dstRecordingName = selectedFileNanme.getName();
				
				String directoryName = "";
				int extPos = dstRecordingName.lastIndexOf(".");
				// The extension is cut at the last dot. extPos > 0 keeps a name that starts with
				// its only dot whole: "out.csv" gives "out", ".csv" stays ".csv".
				if (extPos > 0)
					directoryName = dstRecordingName.substring(0, extPos);//this is only the name without any path and without the extension
				else
					directoryName = dstRecordingName;
				
				File targetDir = new File(selectedFileNanme.getParent() + AppProperties.fileSeparator + directoryName);
				
				saveDataStruct = new SaveDataStruct(range[0], range[1], targetDir, dstRecordingName, this.getDeviceChannelsRef(), getAnnotations());
				saveDataStruct.linesPerFile = csvOptions.linesPerFile;
				saveDataStruct.useOneFile = csvOptions.forceOneFile;
				
				initUIFeedback(saveDataStruct);
				
				// The dialog is opened through runLater because this method may run off the FX
				// application thread.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						showSaveStatus();
					}
				});
				StreamSourceView sourceView = this.getStreamSource().createView(0);
				@SuppressWarnings("unused")
				DataCSVExporter dataCVSExporter = new DataCSVExporter(sourceView, saveDataStruct, csvOptions);
				
				if (saveAsAnimationTimer != null)
				{
					saveAsAnimationTimer.start();
					// Sync mode polls every 50 ms until the completion listener sets the timer to
					// null. That happens in a runLater, so a sync call must not be made on the FX
					// application thread.
					if (runAsSync == true)
					{
						//the timer is cleared once the save completes
						while(saveAsAnimationTimer != null)
							Thread.sleep(50);
					}
				}
			}
		}catch(Exception e)
		{
			saveError = true;
		}
		// The flag is cleared after any exception as well, because every exception is caught
		// above.
		csvSaveInProgress.set(false);
		if (saveError)
		{
			return "Error During Save";
		}
		return "OK";
	}
	
	private void initUIFeedback(SaveDataStructList saveDataStructList)
	{
		StringProperty currentDestFileNameProperty = saveDataStructList.getCurrentDestFileNameProperty();
		BooleanProperty completeProperty = saveDataStructList.getCompleteProperty();
		saveDataStructList.getNumberOfFiles();
		
		initUIFeedback(
				currentDestFileNameProperty, 
				completeProperty, 
				saveDataStructList.fileCopyPercent,
				saveDataStructList.fileCount,
				saveDataStructList.numberOfFiles);
	}
	@Deprecated
	private void initUIFeedback(SaveDataStruct saveDataStruct)
	{
		StringProperty currentDestFileNameProperty = saveDataStruct.currentDestFileName;
		BooleanProperty completeProperty = saveDataStruct.complete;
		saveDataStruct.getNumberOfFiles();
		
		//link the struct's atomics before handing them on
		saveDataStruct.linkAtomics();
		
		initUIFeedback(
				currentDestFileNameProperty, 
				completeProperty, 
				saveDataStruct.linkedFileCopyPercent,
				saveDataStruct.linkedFileCount,
				saveDataStruct.linkedNumberOfFiles);
	}
	
	private void initUIFeedback(
		StringProperty currentDestFileNameProperty,
		BooleanProperty completeProperty,
		AtomicInteger fileCopyPercent,
		AtomicInteger fileCount,
		AtomicInteger numberOfFilesValue)
	{
		//***Set save file activity details
		currentDestFileNameProperty.addListener(new ChangeListener<String>() {
	
			@Override
			public void changed(ObservableValue<? extends String> observable,
					String oldName, String newName) {
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() 
					{
						if (showSaveStatusDialog != null)
						{
							showSaveStatusDialog.updateLastFileName(newName);
						}
					}
				});
				
				try {
					// This sleep runs on whichever thread changed the name, so each new file holds
					// up that thread by 200 ms.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	
		completeProperty.addListener(new ChangeListener<Boolean>() {
			
					@Override
					public void changed(
							ObservableValue<? extends Boolean> observable,
							Boolean oldValue, Boolean newValue) {
						if (newValue == true)
						{
							Platform.runLater(new Runnable() {
								
								@Override
								public void run() 
								{
									// Setting the timer to null is the signal a sync saveToCSV
									// waits for.
									showSaveStatusDialog.close();
									showSaveStatusDialog = null;
									saveAsAnimationTimer.stop();
									saveAsAnimationTimer = null;
								}
							});
						}
					}
				});
		
			
		//**************
			
		//show the current copy percentage on the current file being saved	
		saveAsAnimationTimer = new AnimationTimer() {
			public void handle(long now) 
			{
				if (showSaveStatusDialog != null)
				{
					showSaveStatusDialog.setCurrentFilePercentage(fileCopyPercent.get());
					showSaveStatusDialog.setFileProgress(fileCount.get(), numberOfFilesValue.get());
				}
			}};
	}
	
	private void initDiskSpaceDisplay()
	{
		Timeline diskSpacePoll = new Timeline();
		 
		// The free space is polled every 2000 ms for as long as the application runs.
		diskSpacePoll.setCycleCount(Animation.INDEFINITE);
		diskSpacePoll.setAutoReverse(false);
		 
		KeyFrame kf = new KeyFrame
		  (
		  Duration.millis(2000),
		          new EventHandler<ActionEvent>()
		          {
		              @Override
		              public void handle(ActionEvent ae)
		              {
		            	  displayFreeDiskSpace();
		              }
		          }
		  );
		diskSpacePoll.getKeyFrames().add(kf);
		diskSpacePoll.play();
	}
	
	/**
	 * Get free disk space information and display it.
	 * A running stream is stopped once the free space limit is reached.
	 */
	private void displayFreeDiskSpace()
	{
		AppProperties appProperties = AppProperties.getInstance();
		File f = new File(appProperties.getArchiveRoot());
		if (f.exists())
		{
		    /* Get free space of partition */
		    long freeBytes = f.getUsableSpace();
		    DataSize freeSpace = new DataSize(freeBytes);
		    
		    DataSize totalDiskSize = new DataSize(f.getTotalSpace());
		    
		    String diskInfo;
		    // Below the minimum the limit is reached; below 110% of it only a warning is shown.
		    // With a 10 GB minimum, 9 GB reports the limit and 10.5 GB reports low space.
		    boolean lowSpace =  freeBytes < AppProperties.getInstance().getMinimumFreeSpace();
		    
		    diskInfo = "Available Disk Space: " + freeSpace.valueStr + freeSpace.units + " of " + totalDiskSize.valueStr + totalDiskSize.units ;
		    if (lowSpace)
		    {
		    	diskInfo += " [Warning: Disk Space Limit Reached]";
		    }
		    else if (freeBytes < (AppProperties.getInstance().getMinimumFreeSpace()*1.1))
		    {
		    	diskInfo += " [Warning: Low Disk Space]";
		    }

		    lbFreeSpace1.setText(diskInfo);
		    // A stream is stopped only when the limit is reached and it is running; the low space
		    // warning alone stops nothing.
		    if (lowSpace && isStreamRunning.get() == true)
		    	stopStream();
		    
		}
		else
		{
		   lbFreeSpace1.setText("Directory [" + AppProperties.getInstance().getArchiveRoot() + "] is Not Accessable.");
		}
	}
	
	/**
	 * Drops the reference to the statistics view
	 */
	private void shutdownStatisticsWindowView() 
	{

		seriesStatisticsView = null;

	}

	/**
	 * Initializes the annotations navigation panel
	 */
	private void initAnnoNavigationTab()
	{
		annotationsNavigation = new AnnotationsNavigation (hbTabAnnotations, annotations_2);
		// Selecting an annotation in the panel moves the chart to that record number.
		annotationsNavigation.userSelectedRecordNumber.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				long clickRecNo = newValue.longValue();
				gotoRecNumber(clickRecNo);
				
			}
		});
	}
}
