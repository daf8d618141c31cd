/*
 * Dispatches text commands from an external interface: strings starting with "$" are looked up in
 * a table of handlers built in the constructor, and any other non-empty text is passed through to
 * the QIS server. execute(String) lowercases the input, splits it into words and tries the longest
 * word prefix first, handing each handler the rest of the original, case-preserved text. Handlers
 * build CmdStruct replies whose last line is ">" and whose failures start with "Fail:". Shared
 * state is the command table, the attached QIS server, a lazily created data view and one reply
 * queue used by the read-style commands. GUI work is posted with Platform.runLater, and a
 * CountDownLatch makes the calling thread wait for the result.
 */
package externalInterface;

import Channels.ChannelInfoRecord;

import IO.QISIOServer;

import RenlaTra.CmdStruct;
import RenlaTra.CmdStructResponseCodes;

import annotations.AnnotationTypes;

import application.ChartWindowController;
import application.Globals;

import csvUtils.CSVDelimiters;
import csvUtils.CSVLineTerminators;
import csvUtils.CSVOptions;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFactory;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Holds no device state of its own. It reads and drives the chart window through Globals, so
 * Globals.chartWindowGardaNix must already exist when the constructor runs.
 */
public class EICommandHandler {

	// QPS Extension Commands
	private final static String cmdSuccessText	= "OK";
	/**
	 * Command keys must stay lowercase and use single spaces between words, because
	 * execute(String) lowercases the input and rejoins the split words with one space before the
	 * lookup.
	 */
	private final static String cmd$SHUTDOWN				= "$shutdown";
	//
	// QIS Commands
	private final static String cmd$SCAN						= "$scan";
	private final static String cmd$QIS_STATUS			= "$qis status";
	private final static String cmd$QIS_OPEN					= "$qis open";
	private final static String cmd$QIS_CLOSE			= "$qis close";
	/**
	 * Shares its first word with "$list". The longest-prefix loop in execute(String) tries "$list
	 * -details" first, so both can be registered.
	 */
	private final static String cmd$LIST_DETAILS			= "$list -details";
	private final static String cmd$LIST					= "$list";
	//
	private final static String cmd$GUI_HIDE				= "$gui hide";
	private final static String cmd$GUI_SHOW				= "$gui show";
	private final static String cmd$DISCONNECT				= "$disconnect";
	private final static String cmd$CONNECT					= "$connect";
	private final static String cmd$CONNECTED				= "$connected";
	private final static String cmd$START_STREAM			= "$start stream";
	private final static String cmd$STOP_STREAM				= "$stop stream";
	private final static String cmd$STREAM_STATE				= "$stream state";
	private final static String cmd$CHANNELS				= "$channels";
	private final static String cmd$CREATE_CHANNEL				= "$create channel";
	private final static String cmd$LOG				= "$log";
	
	private final static String cmd$READ				= "$read";
	
	private final static String cmd$ANNOTATE				= "$annotate";
	private final static String cmd$COMMENT				= "$comment";
	private final static String cmd$SHOW_CHANNEL			= "$show channel";
	private final static String cmd$HIDE_CHANNEL			= "$hide channel";
	private final static String cmd$ECHO					= "$echo";
	private final static String cmd$SAVE_CSV				= "$save csv";
	private final static String cmd$STATS_TO_CSV				= "$stats to csv";
	private final static String cmd$GET_STATS				= "$get stats";
	private final static String cmd$GET_CUSTOM_STATS_RANGE				= "$get custom stats range";		
	private final static String cmd$TAKE_SNAPSHOT			= "$take snapshot";		
	
	/**
	 * Created lazily by $read and $get custom stats range. $start stream replaces it, and the
	 * stream source listener clears it so the next use builds a fresh one. Annotation, comment and
	 * wall-clock log times read the latest record from it.
	 */
	private StreamSourceView dataView = null;

	  @FunctionalInterface
	  public static interface IFQPSCommand {
	    /**
	     * Receives the remainder of the original input after the matched command text, so it
	     * usually begins with the separating space and keeps the caller's letter case.
	     */
	    CmdStruct execute(String s);
	  }
	  
	  /**
	   * With no attached server, the reply is filled here with a failure line, the ">" prompt and
	   * a FAIL code. Otherwise the same CmdStruct is handed to the server to fill. Either way, the
	   * object passed in is the one returned.
	   */
	  private CmdStruct ecxcuteQISCommand(CmdStruct cmd) {

		  if(this.qisServer == null) {
			  cmd.response.add("Fail: No QIS Connection Found");
			  cmd.response.add(">");
			  cmd.internalResponseCode = CmdStructResponseCodes.FAIL;
		  } else 
			qisServer.executeCommand(cmd);
		return cmd;
	  }
	  
	  /**
	   * Builds a reply in one step: a new CmdStruct for the command, then the optional text and
	   * the prompt line.
	   */
	  private CmdStruct createCmdResponseString(String cmdStr, String response) {
		  
		  CmdStruct retVal = new CmdStruct(cmdStr);
		return appendCmdResponseString(retVal, response);
		  
	  }
	  
	  /**
	   * A null or empty response adds nothing, but ">" is always appended. So append(cmd, null)
	   * only closes the reply, which is how $read ends its data rows.
	   */
	  private CmdStruct appendCmdResponseString(CmdStruct cmd, String response) {
		  
		  if(response != null && !response.isEmpty()) {
			  cmd.response.add(response);
		  }
		  cmd.response.add(">");
		  
		  return cmd;
	}

	  /**
	   * Shared reply for registered commands that do nothing yet, so they answer with a failure
	   * rather than "not recognised".
	   */
	  private CmdStruct notImplemented(String command) {
	    return createCmdResponseString(command, "Fail: Command not implemented");
	  }

	  /**
	   * Registers every handler once. Several handlers are built by factory methods that capture
	   * this instance, so they see the current qisServer and dataView when they run, not at
	   * registration time.
	   */
	  public EICommandHandler() {

		  addCommand(cmd$CONNECT, this.cmdConnect());
	    // Fetches the current connected device
	    addCommand(cmd$CONNECTED, params -> createCmdResponseString(cmd$CONNECTED, Globals.chartWindowGardaNix.getConnectedDevice()));

	    addCommand(cmd$DISCONNECT, params -> notImplemented(cmd$DISCONNECT));

	    addCommand(cmd$GUI_SHOW, params -> notImplemented(cmd$GUI_SHOW));
	    addCommand(cmd$GUI_HIDE, params -> notImplemented(cmd$GUI_HIDE));

	    addCommand(cmd$LIST, params -> this.ecxcuteQISCommand(new CmdStruct(cmd$LIST)));
	    addCommand(cmd$LIST_DETAILS, params -> this.ecxcuteQISCommand(new CmdStruct(cmd$LIST_DETAILS)));
	    
	    addCommand(cmd$QIS_CLOSE, params -> notImplemented(cmd$QIS_CLOSE));
	    addCommand(cmd$QIS_OPEN, params -> notImplemented(cmd$QIS_OPEN));
	    // Reports "Connected" only when a server is attached and says it is connected; a missing
	    // server counts as not connected.
	    addCommand(cmd$QIS_STATUS, params -> {
	    	if(this.qisServer == null || !this.qisServer.isConnected()) return createCmdResponseString(cmd$QIS_STATUS, "Not Connected");
	    	return createCmdResponseString(cmd$QIS_STATUS, "Connected");
	    });
	    
	    addCommand(cmd$SCAN, params -> this.ecxcuteQISCommand(new CmdStruct(cmd$SCAN)));
	    addCommand(cmd$SHUTDOWN, cmdShutdown());

	    // Register the stream commands
		addCommand(cmd$START_STREAM,  this.cmdStartStream());
		addCommand(cmd$STOP_STREAM, this.cmdStopStream());
	    // Uses the text of the status field as the state. Any exception while reaching it leaves
	    // the default "Stopped".
	    addCommand(cmd$STREAM_STATE, params -> {
	    	String state = "Stopped";
	    	try {
	    	state = Globals.chartWindowGardaNix.getTfStreamingStatus().getTextField().getText();
	    	} catch(Exception e) {}
	    	return createCmdResponseString(cmd$STREAM_STATE,state);
	    });

	    addCommand(cmd$CHANNELS,  this.cmdChannels());
	    addCommand(cmd$CREATE_CHANNEL,  this.cmdCreateChannel());
	    addCommand(cmd$LOG,  this.cmdLogChannelData());
	    
	    addCommand(cmd$READ, this.cmdRead());
	    
	    addCommand(cmd$ANNOTATE, this.cmdAnnotateAndComment(cmd$ANNOTATE, AnnotationTypes.ANNOTATION));
	    addCommand(cmd$COMMENT, this.cmdAnnotateAndComment(cmd$COMMENT, AnnotationTypes.COMMENT));
	    
	    addCommand(cmd$SHOW_CHANNEL,  this.cmdShowChannel());
	    addCommand(cmd$HIDE_CHANNEL,  this.cmdHideChannel());

	    addCommand(cmd$ECHO,  this.cmdEcho());
	    
	    addCommand(cmd$SAVE_CSV,  this.cmdSaveCSV());
	    addCommand(cmd$STATS_TO_CSV,  this.cmdStatsToCSV());
	    addCommand(cmd$GET_STATS,  this.cmdGetStats());
	    
	    addCommand(cmd$GET_CUSTOM_STATS_RANGE,  this.cmdGetCustomStatsRange());
	    
	    addCommand(cmd$TAKE_SNAPSHOT,  this.cmdTakeSnapshot());
	    


		// A new stream source makes the cached view stale. Clearing it here lets $read and $get
		// custom stats range recreate it from the new source.
		Globals.chartWindowGardaNix.getStreamSourceProperty().addListener(new ChangeListener<StreamSource>() {

			  @Override 
			  public void changed(ObservableValue<? extends StreamSource> observable, 
					  	StreamSource oldValue, StreamSource newValue) {
				  
				  dataView = null;
		
			  }
		});
	    
	    

	  }
	  
		private IFQPSCommand cmdEcho() {
			return params -> {
				
		    	// Only the first space is removed. For "$echo Hello World", params is " Hello
		    	// World" and the reply is "[Hello World]"; further spaces and the original case
		    	// are kept.
		    	String returnString = new StringBuilder("[").append(params.replaceFirst(" ", "")).append("]").toString();
		    			    	
				return createCmdResponseString(cmd$ECHO, returnString);
				
			};
		}

		/**
		 * The close request is queued on the FX thread and "OK" is returned at once, so the reply
		 * goes out before any window has closed.
		 */
		private IFQPSCommand cmdShutdown() {
			return params -> {
				
				Platform.runLater(new Runnable() {
				    
					public void run() {
					    
				        Globals.exitRequested = true;
				
					    // Closes the first showing stage of the two. If neither is showing, it
					    // calls Platform.exit() directly.
					    if(Globals.ccsStage.isShowing()) {  
					    	Globals.ccsStage.close();
					    }else if(Globals.primaryStage.isShowing()) {
				        	Globals.primaryStage.close();
				        }else {
				        	// With -ccs the main stage may never have been shown: closing it would end nothing.
				        	Platform.exit();
				        }   
					}
					 
				
				});	        
		    	    
		    	return createCmdResponseString(cmd$SHUTDOWN, "OK");
				
			};
		}

		/**
		 * Probes the device by sending "<device> hello?" through QIS. It treats the device as
		 * present only when the reply has more than one line, a server is attached and connected,
		 * and the first line does not start with "fail:".
		 */
		private IFQPSCommand cmdConnect() {
			return params -> {
				    	
				String deviceStr = params.trim();
				if(Globals.chartWindowGardaNix.isValidDeviceString(deviceStr)) {
				
					
					CmdStruct cmd = new CmdStruct(deviceStr + " hello?");
					this.ecxcuteQISCommand(cmd);
					if ( cmd.response.size() <= 1 || this.qisServer == null || !this.qisServer.isConnected() ) {
						return createCmdResponseString(cmd$CONNECT, "Fail: Device not found");
					}
					if ( ! cmd.response.get(0).toLowerCase().startsWith("fail:") ) {

						// We have a device that responds to hello : run CCS 
						Globals.chartWindowGardaNix.setConnectedDevice("");
						Globals.chartWindowGardaNix.setConnectedDevice(deviceStr);

						// Counted down by the FX thread once checkCCSData has run, so this thread
						// waits for that check before waiting on the GUI latch.
						final CountDownLatch latch = new CountDownLatch(1);

						// Trigger new CCS data
						Platform.runLater(new Runnable() {
							
							public void run() {
								
								Globals.qpsMainController.checkCCSData();

								latch.countDown();							
							}
							
						});
						
						// Wait until CCS data has been checked and the GUI has initialised
						try {
							latch.await();
							// Waits at most 10 seconds. The boolean returned by the timed wait is
							// not used, and the OK reply follows either way.
							Globals.chartWindowGardaNix.getGuiInitialiseCompleteLatch().await(10, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							// A non-zero count on the first latch shows the interrupt came during
							// the CCS check; otherwise it came during the GUI wait.
							if(latch.getCount() != 0) return createCmdResponseString(cmd$CONNECT, "Fail: InterruptedException (Start GUI)");
							return createCmdResponseString(cmd$CONNECT, "Fail: InterruptedException (GUI Start Timeout)");
						}


						return createCmdResponseString(cmd$CONNECT, "OK");

					} 
					
				} 
				
				// Also reached when QIS answered with a line starting with "fail:". That case
				// falls out of the success branch to this reply.
				return createCmdResponseString(cmd$CONNECT, "Fail: Invalid device Id");
				

			};

		}

		/**
		 * Create an annotation or comment at the given time. A literal "\n" in the text splits it into
		 * multiple lines; text starting with '<' is passed on as XML.
		 * 
		 * @param cmdString - command string to add to EI message
		 * @param annotationType - create an annotation or a comment
		 * @return - return call : fail or ok
		 */
		private IFQPSCommand cmdAnnotateAndComment(String cmdString, AnnotationTypes annotationType) {
			// Expects "<time> <text>". The time is decoded by decodeTimeString, and the text is
			// either sent as XML or split into lines before being added to Globals.annotations.
			return params -> {

				String stringTime = new String();

				CmdStruct errorRet = validateDataSource(cmdString);
				if (errorRet != null) return errorRet;

				// A live data view is needed because wall-clock times are mapped against its last
				// record.
				if (Globals.annotations == null || this.dataView == null) {
					return createCmdResponseString(cmdString, "Fail: No data available for item");
				}

				// Set a time based on the latest data frame, or elapsed time from start of recording
				long timeUS = Long.MIN_VALUE;

				// First word is the time string
				String str = params.trim();

				int spacePos = str.indexOf(" ");

				// If we have more than 1 word: time : text
				if (str.length() > spacePos + 1) {
					// For "e1:30 Start run", spacePos is 5 and stringTime becomes "e1:30".
					stringTime = str.substring(0, spacePos);
				}

				if (str.isEmpty()) {
					// Thrown outside the try below, so it reaches the catch in execute(String,
					// String), which returns the generic "Error executing command" failure.
					throw new NumberFormatException();
				}

				// Convert the 'stringTime' to timeUS
				try {
					timeUS = this.decodeTimeString(stringTime);
				} catch (NumberFormatException e) {
					return createCmdResponseString(cmdString,
							"Fail: Bad time format, UNIX time or xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
				}

				// String text fragment within the commands
				String newstr = "";

				if (str.length() > spacePos + 1) {
					newstr = str.substring(spacePos + 1, str.length());
				}

				//
				// Detect XML text, use different logic 
				if(newstr.startsWith("<")) {
					List<String> passList = new ArrayList<>();
					passList.add(newstr);
					
					try {
						String xmlReturn = Globals.annotations.addAtXml(annotationType, timeUS, passList);
						if(xmlReturn != null) return createCmdResponseString(cmdString, xmlReturn);
						return createCmdResponseString(cmdString, "OK");
					} catch(Exception ex) {
						ex.printStackTrace();
						return createCmdResponseString(cmdString, "Fail: Internal error setting item");
					}
				}
				
				//
				// Split the remaining string if "\\n" found. Creates multi line text
				String[] lines = null;

				if (str.length() > spacePos + 1) {
					// The regex matches a backslash followed by "n", the two characters typed, not
					// a newline. For example, "first\nsecond" becomes the lines "first" and
					// "second".
					lines = str.substring(spacePos + 1, str.length()).split("\\\\n");
				}

				List<String> anoText = new ArrayList<>();

				if (lines != null) {
					for (String s : lines) {
						anoText.add(s);
					}
				}

				// Catch this right at the end, which means an internal error happened
				try {
					Globals.annotations.addAtTimeUS(annotationType, timeUS, anoText);
				} catch (Exception ex) {
					return createCmdResponseString(cmdString, "Fail: Internal error setting item");					
				}

				return createCmdResponseString(cmdString, "OK");

			};
		} 

		/**
		 * @param str - time string specifier
		 * @return - timeUS
		 * @throws NumberFormatException - if the string cannot be parsed to a number
		 */
		private long decodeTimeString(String str) throws NumberFormatException {

			// A leading "e" means elapsed time from the start of the recording. Anything else is
			// parsed as a millisecond wall-clock value and converted to a recording offset in
			// microseconds. Negative results are clamped to 0.
			long timeUS = Long.MIN_VALUE;

			int spacePos = str.indexOf(" ");

			// Swap out to handling an elapsed time
			int skipElapsed = this.isElapsedTime(str);

			// If not > 0 then the time is a wall clock time, aligned to the last record of the live chart
			if (skipElapsed == 0) {

				// Index 0 is used as the wall-clock time in milliseconds of the latest record, and
				// index 1 as that record's number.
				long[] lastRecordStamp = this.dataView.getLastRecNoStamp();
				long lastRecord = lastRecordStamp[1];
				long localDateTimeMs = lastRecordStamp[0];
				int sampleTime = this.dataView.getSamplePeriodUS();

				// Map dateTime to recordNumber
				String sa;

				if (spacePos >= 0) {
					sa = str.substring(0, spacePos);
				} else {
					sa = str;
				}

				long requestedDateTimeMs = Long.parseLong(sa);

				// +-ve : where we want to label for 'line' to extend to, front of display
				long timeDifference = localDateTimeMs - requestedDateTimeMs;
				// Worked example: last stamp 1,000,000 ms at record 5000 with a 1000 us period;
				// asking for 999,000 ms gives a 1000 ms difference, 1000 records back, so timeUS =
				// 4000 × 1000 = 4,000,000. The integer division truncates toward zero.
				long lastRecordAdjust = (timeDifference * 1000L) / sampleTime;
				timeUS = (lastRecord - lastRecordAdjust) * sampleTime;

			} else {

				// With no space, the whole string is the time. "e1:00" skips the "e", parses
				// "1:00" as 60 seconds and yields 60,000,000 us.
				if (spacePos <= 0) {
					spacePos = str.length();
				}

				timeUS = timePeriodStringToLong(str.substring(skipElapsed, spacePos).trim());

			}

			if (timeUS < 0) timeUS = 0;
			return timeUS;
		}

		/**
		 * Returns a ready failure reply, or null when a stream source is attached. Callers return
		 * any non-null result at once.
		 */
		public CmdStruct validateDataSource(String cmd$) {

			if (Globals.chartWindowGardaNix.getStreamSource() == null) {
				return createCmdResponseString(cmd$, "Fail: No attached data source");
			}
			return null;
		}

		/**
		 * Dereferences the stream source without a null check, so callers run validateDataSource
		 * first.
		 */
		public CmdStruct validateChannels(String cmd$) {

			if (Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels().size() == 0) {
				return createCmdResponseString(cmd$, "Fail: No channel information available");
			}
			return null;
		}

		/**
		 * Lists one "name:group:units" line per channel, then "OK" and the prompt. Iterating over
		 * a copy keeps the loop independent of later changes to the live channel list.
		 */
		private IFQPSCommand cmdChannels() {
			return params -> {

				CmdStruct errorRet = this.validateDataSource(cmd$CHANNELS);
				if (errorRet != null) return errorRet;

				errorRet = this.validateChannels(cmd$CHANNELS);
				if (errorRet != null) return errorRet;

				CmdStruct retVal = new CmdStruct(cmd$CHANNELS);

				final DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
				for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(deviceChannels)) {

					String line = "";

					line = cir.name + ":" + cir.getGroup() + ":" + cir.getUnits();

					retVal.response.add(line);
				}

				return this.appendCmdResponseString(retVal, cmdSuccessText);

			};
		}

		/**
		 * Expects "name:group". Matching is case-insensitive containment, so the first channel
		 * whose name and group contain the given parts is chosen. If that channel is already
		 * hidden, the reply is a failure even when other channels would also match.
		 */
		private IFQPSCommand cmdHideChannel() {
			return params -> {

				CmdStruct errorRet = this.validateDataSource(cmd$HIDE_CHANNEL);
				if (errorRet != null) return errorRet;

				errorRet = this.validateChannels(cmd$HIDE_CHANNEL);
				if (errorRet != null) return errorRet;

				String channelString = params.trim();

				String[] channelInfo = channelString.split(":");

				boolean hideChannel = false;
				for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels())) {

					// A parameter without ":" has no second element, so indexing it throws.
					// execute(String, String) turns that into its generic failure.
					if (cir.name.toLowerCase().contains(channelInfo[0].toLowerCase()) && cir.getGroup().toLowerCase().contains(channelInfo[1].toLowerCase())) {
						
						if(!cir.isEnabled()) return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Channel already hidden");
						
						
						cir.setEnabled(false);
						hideChannel = true;
						break;
					}
				}
				
				if(!hideChannel) return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Invalid Channel name / groupName");
				

				return createCmdResponseString(cmd$HIDE_CHANNEL, "OK");

			};
		}

		/**
		 * Unlike $hide channel, name and group must equal the given parts, ignoring case. Partial
		 * names do not match.
		 */
		private IFQPSCommand cmdShowChannel() {
			return params -> {

				CmdStruct errorRet = this.validateDataSource(cmd$SHOW_CHANNEL);
				if (errorRet != null) return errorRet;

				errorRet = this.validateChannels(cmd$SHOW_CHANNEL);
				if (errorRet != null) return errorRet;

				String paramStrings = params.trim();

				String[] channelInfo = paramStrings.split(":");

				boolean openChannel = false;
				for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels())) {

					if (cir.name.equalsIgnoreCase(channelInfo[0]) && cir.getGroup().equalsIgnoreCase(channelInfo[1])) {
						
						if(cir.isEnabled()) return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Channel already showing");
						
						cir.setEnabled(true);
						openChannel = true;
						break;
					}
				}
				
				if(!openChannel) return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Invalid Channel name / groupName");

				return createCmdResponseString(cmd$SHOW_CHANNEL, "OK");

			};
		}
		
		/**
		 * Expects exactly four space-separated words: name, group, base units and yes/no for
		 * prefix use. They are passed unchanged to createSparseChannel, and the chart is marked
		 * for refresh only on success.
		 */
		private IFQPSCommand cmdCreateChannel() {
			return params -> {

				CmdStruct errorRet = this.validateDataSource(cmd$CREATE_CHANNEL);
				if (errorRet != null) return errorRet;

				errorRet = this.validateChannels(cmd$CREATE_CHANNEL);
				if (errorRet != null) return errorRet;

				// Split on single spaces, so two spaces between words produce an empty token and
				// the count check fails.
				String []paramArray = params.trim().split(" ");
				if(paramArray.length != 4) {
					return createCmdResponseString(cmd$CREATE_CHANNEL, "Fail: Bad channel format (channelName channelGroup baseUnits yes/no(usePrefix))");
				}


				if(Globals.chartWindowGardaNix.getStreamSource().createSparseChannel(paramArray[0], paramArray[1], paramArray[2], paramArray[3])) {
					Globals.chartWindowGardaNix.setRefreshNeeded();
					return createCmdResponseString(cmd$CREATE_CHANNEL, "OK");
				}

				return createCmdResponseString(cmd$CREATE_CHANNEL, "Fail: Error creating channel");

			};
		}
		
		/**
		 * Expects "name group time value". The time goes through decodeTimeString, so an "e"
		 * prefix gives elapsed time and any other value needs the data view for wall-clock
		 * mapping. The channel must match name and group exactly, ignoring case.
		 */
		private IFQPSCommand cmdLogChannelData() {
			return params -> {

				CmdStruct errorRet = this.validateDataSource(cmd$CHANNELS);
				if (errorRet != null) return errorRet;

				errorRet = this.validateChannels(cmd$CHANNELS);
				if (errorRet != null) return errorRet;

				String []paramArray = params.trim().split(" ");
				if(paramArray.length != 4) {
					return createCmdResponseString(cmd$LOG, "Fail: Bad command format (channelName channelGroup time value)");
				}
				
				String channel = paramArray[0];
				String group = paramArray[1];
				String timeStr = paramArray[2];
				String valueStr = paramArray[3];
				
				long timeUS = Long.MIN_VALUE;
				try {
					timeUS = this.decodeTimeString(timeStr);
				} catch (NumberFormatException e) {
					return createCmdResponseString(cmd$ANNOTATE,
							"Fail: Bad time format, UNIX time or exxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
				}
				
				double value;
				try {
					// The word "endSeq", in any case, is passed to logValue as negative infinity
					// instead of a number.
					if(valueStr.equalsIgnoreCase("endSeq")) value = Double.NEGATIVE_INFINITY;
					else value = Double.parseDouble(valueStr);
					
				} catch ( NumberFormatException e) {
					return createCmdResponseString(cmd$LOG, "Fail: Bad numeric value");
				}
				
				ChannelInfoRecord found = null;
				for(ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels())) {
					if(cir.name.equalsIgnoreCase(channel)) {
						if(cir.getGroup().equalsIgnoreCase(group)) {
							found = cir;
							break;
						}
					}
				}
				
				if(found == null) return createCmdResponseString(cmd$LOG,"Fail: Channel [" + channel + "," + group + "] not found");
				
				if(Globals.chartWindowGardaNix.getStreamSource().logValue(found, timeUS, value)) {
					Globals.chartWindowGardaNix.setRefreshNeeded();
					return createCmdResponseString(cmd$LOG, "OK");
				}

				return createCmdResponseString(cmd$LOG, "Fail: Error logging value");

			};
		}
		
		
		/**
		 * One reply queue shared by $read and $get custom stats range. Each handler submits one
		 * request to the view and then blocks on take() for one reply.
		 */
		private LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<>();
		
		/**
		 * Takes "start end" or "start l<count>". Times use [daysD][[hours:]minutes:]seconds with
		 * no "e" prefix. For a 1000 us period, "0:01 0:02" gives startRecNo 1000 and len 1000
		 * records. Requests of 4096 or more records are refused.
		 */
		private IFQPSCommand cmdRead() {
			return params -> {

				if(dataView == null) {
					dataView = Globals.chartWindowGardaNix.createDataView();
				}

				int sampleTime = dataView.getSamplePeriodUS();
		

				String []paramArray = params.trim().split(" ");
				if(paramArray.length != 2) {
					return createCmdResponseString(cmd$READ, "Fail: Try startTime [endTime | lnumber of records]");
				}

				long startRecNo = 0;
				long len = 1;
				long startTimeUs;
				try {
					
					startTimeUs = timePeriodStringToLong(paramArray[0].trim());
					// Integer division maps the time down to the record at or before it.
					startRecNo = startTimeUs / sampleTime;
					
					String p1 = paramArray[1].trim();
					if(p1.startsWith("l")) {
						len = Long.valueOf(p1.substring(1));	
					}else {
						long endTimeUs = timePeriodStringToLong(p1);
						len = endTimeUs - startTimeUs;
						len /= sampleTime;
					}
					
					
				} catch (NumberFormatException e) {
					return createCmdResponseString(cmd$READ,"Fail: Bad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
				}

				// Fewer than 4096 records per read
				if(len >= 4096 ) return createCmdResponseString(cmd$READ, "Fail: Attempt to read too many records (>=4096)");
				
				//This will push onto the readReplyQ
				DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
				
				BufferDataStats[] bufferDataStats = BufferDataStatsFactory.makeArrayBufferDataStatsFull(deviceChannels.size());
				
				// Asks for len records starting at startRecNo, with results posted to readReplyQ,
				// the queue the take() below waits on.
				ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, (int)len, 1.0, deviceChannels, startRecNo, -1, bufferDataStats, null);

				dataView.readData(rrb);
				
		    	try {

		    		GroupedSourceDataBufferLists dataBufferGroupList = readReplyQ.take();
		    		int nGroups = dataBufferGroupList.size();

		    		int groupIndex = 0;
		    		// An empty first group means no samples. The list's error code picks which
		    		// failure text to send.
		    		if(dataBufferGroupList.get(groupIndex).bufferList.size() == 0) {
		    			if(dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
		    				return createCmdResponseString(cmd$READ, "Fail: Zero data recieved");
		    			}else if(dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.DummyData) {
		    				return createCmdResponseString(cmd$READ, "Fail: Bad read");
		    			}else {
		    				return createCmdResponseString(cmd$READ, "Fail: Termination code received");
		    			}
		    		}
		    		
					CmdStruct retVal = new CmdStruct(cmd$READ);

					if(dataBufferGroupList.get(groupIndex).bufferList.size() > 0) {
						//Note that any subsample indices within the ReadRequestBlock will
						//affect the lengths of the returned buffers
						long nRecords = dataBufferGroupList.get(groupIndex).bufferList.get(0).getValidDataElementLen();
						// Each row is the computed time startTimeUs + row × period, then every
						// buffer's value truncated to long. Group 0 starts at column 1 after its
						// first buffer, later groups from column 0. Groups A,B and C give "t A B
						// C". groupIndex is reset after each row.
						for(int row=0; row<nRecords; row++) {
							StringBuilder sb = new StringBuilder();
							sb.append(Long.toString(startTimeUs + (row*sampleTime)));
							sb.append(" ");
							sb.append(Long.toString((long)(dataBufferGroupList.get(groupIndex).bufferList.get(0).getData()[row])));
							for(; groupIndex<nGroups; groupIndex++) {
								int startCol = 1;
								if(groupIndex > 0) {
									startCol = 0;
								}
								for(int col=startCol; col<dataBufferGroupList.get(groupIndex).bufferList.size(); col++) {
									sb.append(" ");
									sb.append(Long.toString((long)(dataBufferGroupList.get(groupIndex).bufferList.get(col).getData()[row])));
								}
							}
							groupIndex = 0;
							retVal.response.add(sb.toString());
						}
					}
					// Passing null adds only the closing ">" after the data rows.
					return appendCmdResponseString(retVal, null);

				} catch (InterruptedException e) {
					return createCmdResponseString(cmd$READ, "Fail: Error reading data");
				}
				
				

			};
		}
		
		/*  $save csv "file path/file name" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]
		 *  -l[ALL|n] is the number of lines per file, or ALL for just one file.
		 *  -c[yes/no] selects CrLf (yes) or Lf (no) line terminators.
		 *  -s[\",\", \"\\t\", \";\", \" \"] is the field delimiter.
		 * */
		private IFQPSCommand cmdSaveCSV() {
			// Takes a quoted file path followed by up to three options. Without -l, everything
			// goes to one file.
			return params -> {
				String notAvailable = " CSV Save is Not Available at This Time.";
				String badParameters = " Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]";

				if (Globals.csvExportDisabledProperty.get()) {				
					return createCmdResponseString(cmd$SAVE_CSV, "Fail: CSV Save is Not Available at This Time. Recording" + " in Progress.");
				}

				String str = params.trim();

				if (str.isEmpty()) {
					return createCmdResponseString(cmd$SAVE_CSV, "Fail: Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
				}
				
				// The lookahead split keeps the option text and breaks only before whitespace
				// followed by "-". For example, "\"out/run1\" -l1000 -cyes" becomes
				// ["\"out/run1\"", " -l1000", " -cyes"], and each piece is trimmed later.
				String []paramArray = params.trim().split("(?=\\s-)");
				
				if(paramArray.length > 4) {
					return createCmdResponseString(cmd$SAVE_CSV, "Fail: Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
				}

				if(!paramArray[0].startsWith("\"")) {
		        	return createCmdResponseString(cmd$SAVE_CSV, "Fail: Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
				}

		        CSVOptions cSVOptions = new CSVOptions();
		        
		        //
		        // File Path check.
		        String[] quoteParts = paramArray[0].split("\"");
		        
		        if(quoteParts.length < 2) {
		        	return createCmdResponseString(cmd$SAVE_CSV, "Fail: Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
		        }
		        
		        // The name is the text between the first pair of quotes. ".csv" is added when
		        // missing, so "out/run1" becomes "out/run1.csv".
		        String filePath = quoteParts[1];  // fetch part between quotes
		        
		        if (!filePath.toLowerCase().endsWith(".csv")) {
		            filePath = filePath + ".csv";
		        }
		        
		        File f = new File(filePath);
		        
		        String path = f.getParent();
		        // null means current dir
		        if (path != null) {
		            // We are going to need a directory to house the *.csv files.
		            File dirCheck = new File(path);
		            // With sub-dirs
		            dirCheck.mkdirs();

		            // mkdirs() returns false when the folder already exists, so the check uses
		            // exists() afterwards.
		            if (!dirCheck.exists()) {
			        	return createCmdResponseString(cmd$SAVE_CSV, "Fail: Could Not Create Directory");
		            }
		        }
		        
		        cSVOptions.csvFile = f;
		        cSVOptions.forceOneFile = true;
		        
		        //
		        // Check for parameters 
		        boolean invalidOption;
		        for (int i = 1; i < paramArray.length; i++) {
		        	invalidOption = true;
		        	paramArray[i] = paramArray[i].trim();
		        	// Rejects bare flags such as "-l" or "-c", which have no value.
		        	if(paramArray[i].length() < 3) {
						return createCmdResponseString(cmd$SAVE_CSV, "Fail: Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
		        	}
		        
		            if (paramArray[i].startsWith("-l")) {
		            	try {
		            		invalidOption = false;
		            		// "-lall", in any case, keeps a single file. Any other "-l" value must
		            		// parse as an integer line count, or the request fails.
		            		if (paramArray[i].equalsIgnoreCase("-lall")) {
		            			
		            			cSVOptions.forceOneFile = true;
		            			
		            		} else {
		            			
		            			cSVOptions.forceOneFile = false;
		            			cSVOptions.linesPerFile = Integer.parseInt(paramArray[i].substring(2).trim());
		            			
		            		}
		            	} catch (Exception e) {
		
							return createCmdResponseString(cmd$SAVE_CSV, "Fail: Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
	            		}
		            }
		        	
		            if (paramArray[i].startsWith("-c")) {
		        		invalidOption = false;
		        		if (paramArray[i].substring(2).trim().equalsIgnoreCase("yes")) {
		        			
		        			cSVOptions.lineTerminator = CSVLineTerminators.CrLf;
		        			
		        		} else if (paramArray[i].substring(2).trim().equalsIgnoreCase("no")) {
		        			
		        			cSVOptions.lineTerminator = CSVLineTerminators.Lf;
		
		        		} else {
		        			
		        			return createCmdResponseString(cmd$SAVE_CSV, "Fail: Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
		        			
		        		}
		            } 
		           
		            if (paramArray[i].startsWith("-s")) {
		        		invalidOption = false;
		        		String seperator = ",";
		        		// Quotes are removed and a typed "\t" becomes a real tab before the
		        		// delimiter lookup. So -s"," and -s"\t" map to comma and tab.
		        		seperator = paramArray[i].substring(2).trim().replace("\"", "").replace("\\t", "\t");  // We don't want dquotes; "\t" as typed is a tab
		
		        		CSVDelimiters dl = CSVDelimiters.fromString(seperator);
		
		        		// Only recognised delimiters are accepted; both an unknown string and the
		        		// OTHER value are rejected.
		        		if (dl == null || dl == CSVDelimiters.OTHER) {
		        			return createCmdResponseString(cmd$SAVE_CSV, "Fail: Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
		        		}
		        		cSVOptions.delimiter = dl;
		        		
		        	}
		           
		            // Reached when an option starts with none of -l, -c or -s.
		            if(invalidOption) return createCmdResponseString(cmd$SAVE_CSV, "Fail: Bad Parameters. \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
		            
		        }
		        
				if(Globals.exportToCSVClass != null) {
					String retStatus = Globals.exportToCSVClass.exportAllToCSV(cSVOptions, true);
	
					// The exporter's status text decides the reply: "ok" in any case means
					// success, and any other text is appended to "Fail:".
					if(retStatus.equalsIgnoreCase("ok")) return createCmdResponseString(cmd$SAVE_CSV, "OK");
					
					return createCmdResponseString(cmd$SAVE_CSV, "Fail:" + retStatus);
				} else {
					return createCmdResponseString(cmd$SAVE_CSV, "Fail: CSV Save is Not Available at This Time. Error Accessing Statistics.");
				}
				
			};
		}
		
		/*  $stats to csv "file path/file name"
		 *  
		 *  Without a file name the stats are saved to statsGrid<yyyyMMddHHmmss>.csv
		 * */
		private IFQPSCommand cmdStatsToCSV() {
			// Without a name, or with an empty pair of quotes, the file is statsGrid followed by
			// the local time as yyyyMMddHHmmss, with ".csv". The export is queued on the FX
			// thread, so the reply reports the target path rather than a finished write.
			return params -> {
				String badParameters = " Bad Parameters. \"file path/file name\" ";

				//
				// Make a default filename to save to
				String str = params.trim();

				if (str.isEmpty() || str.contains("\"\"")) {
					final String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			        
					final String fileName = "statsGrid" + date + ".csv";
					params = "\"" + fileName +"\"";
				}
				
				String []paramArray = params.trim().split("(?=\\s-)");

		        String[] quoteParts = paramArray[0].split("\"");
		        
		        if(quoteParts.length < 2) {
					return createCmdResponseString(cmd$SAVE_CSV, "Fail:" + badParameters);
		        }
		        
		        String filePath = quoteParts[1];  // fetch part between quotes
		        
		        if (!filePath.toLowerCase().endsWith(".csv")) {
		            filePath = filePath + ".csv";
		        }
		        
		        final File f = new File(filePath);
		        
		        String path = f.getParent();
		        // null means current dir
		        if (path != null) {
		            // We are going to need a directory to house the *.csv files.
		            File dirCheck = new File(path);
		            // With sub-dirs
		            dirCheck.mkdirs();

		            if (!dirCheck.exists()) {
			        	return createCmdResponseString(cmd$SAVE_CSV, "Fail: Could Not Create Directory");
		            }
		        }
				
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						Globals.exportToCSVClass.exportStatsGridToCSV(f.getAbsolutePath());							
					}
					
				});

				return createCmdResponseString(cmd$STATS_TO_CSV, "ok, Saving stats to : " + f.getAbsolutePath());

			};
		} 
		
		/**
		 * Reads the stats grid text on the FX thread and blocks until it is available.
		 */
		private IFQPSCommand cmdGetStats() {
			return params -> {
				
				final CountDownLatch latch = new CountDownLatch(1);
				StringProperty retString = new SimpleStringProperty();

				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							retString.set(Globals.exportToCSVClass.getStatsGrid());
						} finally {
							// Counting down in finally releases the waiting thread even if
							// getStatsGrid throws; otherwise await() would block with no timeout.
							latch.countDown();
						}
					}
					
				});
				
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// If the wait is interrupted the property may still be null.
				// createCmdResponseString then adds only the prompt line.
				return createCmdResponseString(cmd$GET_STATS, retString.get());

			};
		} 
		
		/**
		 * Parses start and end or count the same way as $read, but with no record limit. It
		 * requests a statistics read and has the exporter summarise the returned buffers on the FX
		 * thread.
		 */
		private IFQPSCommand cmdGetCustomStatsRange() {
			return params -> {

				if(dataView == null) {
					dataView = Globals.chartWindowGardaNix.createDataView();
				}

				int sampleTime = dataView.getSamplePeriodUS();
		

				String []paramArray = params.trim().split(" ");
				if(paramArray.length != 2) {
					return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Try startTime [endTime | lnumber of records]");
				}

				long startRecNo = 0;
				long len = 1;
				try {
					
					long startTimeUs = timePeriodStringToLong(paramArray[0].trim());
					startRecNo = startTimeUs / sampleTime;
					
					String p1 = paramArray[1].trim();
					if(p1.startsWith("l")) {
						len = Long.valueOf(p1.substring(1));	
					}else {
						long endTimeUs = timePeriodStringToLong(p1);
						len = (endTimeUs - startTimeUs) / sampleTime;
					}
					
					
				} catch (NumberFormatException e) {
					return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE,"Fail: Bad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
				}
				
				
				// Work out how many buffer sized chunks the read spans
				// Divide by transmission buffer size
				
				StreamSource streamSource = Globals.chartWindowGardaNix.getStreamSource();
				DeviceChannels deviceChannels = streamSource.getDeviceChannels();
				
				BufferDataStats[] bufferDataStats = BufferDataStatsFactory.makeArrayBufferDataStatsFull(deviceChannels.size());
				
				int buffSize = 1024;

				// The span is requested as 1024 output points with a zoom factor of len/1024. For
				// example, 4096 records gives a zoom of 4.0.
				double zoomLevel = (double)len / buffSize;
				
				ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoomLevel, deviceChannels, startRecNo, -1, bufferDataStats, null);
				// Set after construction so the reply carries what the exporter needs for its
				// range statistics.
				rrb.statsFlag = true;
				
				dataView.readData(rrb);

				final StringProperty retString = new SimpleStringProperty();

		    	try {
		    		int groupIndex = 0;
		    		final GroupedSourceDataBufferLists dataBufferList = readReplyQ.take();
		    		
		    		// The same empty-result mapping as $read, checked on the first group.
		    		if(dataBufferList.get(0).bufferList.size() == 0) {
		    			if(dataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
		    				return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Zero data recieved");
		    			}else if(dataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
		    				return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Bad read");
		    			}else {
		    				return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Termination code received");
		    			}
		    		}else {

						final CountDownLatch latch = new CountDownLatch(1);

						Platform.runLater(new Runnable() {
							
							@Override
							public void run() {
								
								System.out.println("Debug Point 1");
								try {
									retString.set(Globals.exportToCSVClass.getCustomStatsRange(dataBufferList));
								} finally {
									latch.countDown();
								}
							}

							
						});
						
						try {
							latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

		    		}
		    		
		    	} catch (InterruptedException e) {
					return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Error reading data");
		    	}

				return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, retString.get());
			};
		} 
	
		/**
		 * Takes a snapshot on the FX thread and returns the text it reports.
		 */
		private IFQPSCommand cmdTakeSnapshot() {
			return params -> {

				final CountDownLatch latch = new CountDownLatch(1);
				StringProperty retString = new SimpleStringProperty();

				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						retString.set(ChartWindowController.commandTakeSnapshot(true));
						
						latch.countDown();
					}
					
				});
				
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return createCmdResponseString(cmd$GET_STATS, retString.get().toString());
			};
		} 
	
		/**
		 * Returns how many leading characters to skip before the time: 1 when the string starts
		 * with "e" or "E", otherwise 0, meaning wall-clock time.
		 */
		private int isElapsedTime(String str) {
			if (str.toLowerCase().startsWith("e")) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * @param params
		 *            - time string specifier, [daysD][[hours:]minutes:]seconds
		 * @return - time in microseconds
		 * @throws NumberFormatException
		 */
		private long timePeriodStringToLong(String params) throws NumberFormatException {

			params = params.trim().toLowerCase();

			String[] strDays = params.split("d");

			String[] strTime;

			int days = 0;
			double retVal = 0;

			// An input made only of "d" characters splits into no elements, because trailing empty
			// strings are dropped.
			if (strDays.length == 0) {
				throw new NumberFormatException();
			} else if (strDays.length > 1) {

				days = Integer.parseInt(strDays[0]);
				strTime = strDays[1].split(":");

			} else {
				strTime = strDays[0].split(":");
			}

			int idx = strTime.length;
			if (--idx >= 0) {
				retVal = Double.parseDouble(strTime[idx]);
			}
			if (--idx >= 0) {
				retVal += Integer.parseInt(strTime[idx]) * 60;
			}
			if (--idx >= 0) {
				retVal += Integer.parseInt(strTime[idx]) * 60 * 60;
			}
			if (--idx >= 0) {
				throw new NumberFormatException();
			}

			retVal += (days * 24 * 60 * 60);

			// The cast truncates any part below one microsecond.
			return (long) (retVal * 1000000L);

		}

		/**
		 * Needs a connected device and a stopped stream (state 0). It checks the destination
		 * folder, records its name and parent path, presses the start button, then waits for
		 * streaming to begin before building a new data view.
		 */
		private IFQPSCommand cmdStartStream() {
			return params -> {
				
		    	if(Globals.chartWindowGardaNix.isNullDevice()) {
		    		return createCmdResponseString(cmd$START_STREAM, "Fail: No connected device");
		    	}

		    	if(Globals.chartWindowGardaNix.getTfStreamingStatus().getState() == 0 ) {

		    		String error = "";
		    		
		    		if(this.dataView != null) {
		    			this.dataView.shutdown();
		    			this.dataView = null;
		    		}
		    		
		    		// Backslashes become "/" so Windows-style paths are checked by the same rules.
		    		String dest = params.trim().replace("\\", "/");

		    		if( dest.length() == 0 )  {
			    		return createCmdResponseString(cmd$START_STREAM, "Fail: Destination file must be specified");
		    		}

		    		// Confidence checks
		    		int pos = dest.lastIndexOf("/");

		    		// The path needs a "/" after its first character; "rec001" or "/rec001" are
		    		// refused.
		    		if(pos <= 0) {
		    			error = "Fail: Invalid file path (eg /user/data/recording001)";
		    		} else {


		    			// For "/user/data/rec001", pos becomes 11, giving name "rec001" and path
		    			// "/user/data/".
		    			pos++;
		    			try {
		    				
		    				File f = new File(dest);
		    				if(f.exists()) {
		    					error = "Fail: Recording directory already exists";
		    				} else if (!f.mkdirs()) {
		    					error = "Fail: Could not create file path";
		    				} else if (f.delete()) {
		    					Globals.chartWindowGardaNix.setRecordingName(dest.substring(pos));
		    					Globals.chartWindowGardaNix.setRecordingPath(dest.substring(0, pos));
		    				} else {
		    					error = "Fail: Insufficient access rights (delete)";
		    				}
		    			} catch (Exception e) {
		    				error = "Fail: Invalid file path";
		    			}
		    					
		    		}

		    		if(!error.isEmpty()) {
		    			return createCmdResponseString(cmd$START_STREAM, error);
		    		}

					// Marked as an external start before the button press runs its action.
					Globals.chartWindowGardaNix.setExternalStreamStart(true);
					
					Globals.chartWindowGardaNix.getBtnStartStop().fireCmdAction();
					
					// Confirm we started our streaming request
					int streamState = 0;
					Integer timeoutMilliSec = 10000;
					long startTime = System.currentTimeMillis();
					// Polls every 500 ms until the state leaves 0. It gives up with a failure
					// after 10 seconds.
					do {
						streamState = Globals.chartWindowGardaNix.getTfStreamingStatus().getState();
						if(( System.currentTimeMillis() - startTime) > timeoutMilliSec) {
							return createCmdResponseString(cmd$START_STREAM, "Fail: Stream did not start within " + Integer.toString( timeoutMilliSec / 1000 ) + " seconds. Check device supports streaming with QPS.");
						} 
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while(streamState == 0);
						
					// Keeps polling, without sleeping, until the state settles at 0 or 2.
					do {
						streamState = Globals.chartWindowGardaNix.getTfStreamingStatus().getState();
					} while(( streamState != 0 ) && ( streamState != 2));
					

					

		    		// A view is built only for state 2, the same state $stop stream treats as
		    		// running.
		    		if(streamState == 2) {
			    		this.dataView = Globals.chartWindowGardaNix.createDataView();
		    		} else {
		    			this.dataView = null;
		    		}
		    		
		    		if(this.dataView != null) return createCmdResponseString(cmd$START_STREAM, "OK. Streaming to [" + dest + "]");
		    		return createCmdResponseString(cmd$START_STREAM, "Fail: Stream did not start");

		    		
		    	}
		    		
		    	return createCmdResponseString(cmd$START_STREAM, "Fail: Stream already running");

			};
		};
	  
	 
	  /**
	   * Fires the same start/stop button only while the state is 2 and returns OK at once, without
	   * waiting for the stream to stop.
	   */
	  private IFQPSCommand cmdStopStream() {
		  return params ->	  {
		    	if(Globals.chartWindowGardaNix.getTfStreamingStatus().getState() == 2) {
		    		
		    		Globals.chartWindowGardaNix.getBtnStartStop().fireCmdAction();

		    		return createCmdResponseString( cmd$STOP_STREAM, "OK");
		    	}
		    		
		    	return createCmdResponseString(cmd$STOP_STREAM, "Fail: Stream not running");

		  };
	  }

	  /**
	   * Registering a name twice keeps only the later handler.
	   */
	  private void addCommand(String name, IFQPSCommand command) {
	    commands.put(name, command);
	  }

	  /**
	   * Returns null for an unknown name so execute(String) can try a shorter prefix. Any
	   * exception from a handler becomes a failure reply with an empty command field.
	   */
	  public CmdStruct execute(String name, String params) {
	    if (commands.containsKey(name)) {
	      try {
	        return commands.get(name).execute(params);
	      } catch (Exception e) {
	        return createCmdResponseString("", "Fail: Error executing command [" + name + " " + params + "]");
	      }
	    }
	    return null;
    }


    /**
     * Example: "$echo Hi" first tries "$echo hi", which is unknown, then "$echo", which matches
     * with params " Hi". "$list -details" matches on the first try.
     */
    public CmdStruct execute(String str) {

		 CmdStruct cmdStruct = null;
			String origStr = new String(str);

			System.out.println("Start Executing Command: " + str);
			
			if (str.startsWith("$")) {

				// The lowercased copy is used only to find the command. Handler parameters are cut
				// from origStr, so paths and text keep their case.
				str = str.toLowerCase();

				String[] strings = str.split("\\s+");
				
				// Longest registered prefix first, so "$list -details" is not taken by "$list"
				for(int i=strings.length; i>0; i--) {
					String cmdStr = String.join(" ", Arrays.copyOf(strings, i));

					// Do command processing
					cmdStruct = execute(cmdStr, origStr.substring(cmdStr.length()));
					// Loop around to try / construct again
					if(cmdStruct != null) {
						System.out.println("Command: " + cmdStruct.command);
						System.out.println("Response: " + cmdStruct.response);
						return cmdStruct;
					}
				}
				

			} else if (str.equals("")) {
				// An empty line leaves cmdStruct null, so it gets the "not recognised" reply
				// below.
				; // Space
			} else {
				// Anything else is passed straight to QIS
				cmdStruct = new CmdStruct(str);
				ecxcuteQISCommand(cmdStruct);
			}


			if (cmdStruct == null) {
				cmdStruct = createCmdResponseString("", "Fail: Command not recognised");
			}
			System.out.println("Command: " + cmdStruct.command);
			System.out.println("Response: " + cmdStruct.response);


	    
	    return cmdStruct;

    }

	  /**
	   * Filled only in the constructor. The keys are the lowercase command strings.
	   */
	  private final Map<String, IFQPSCommand> commands = new HashMap<>();

	  /**
	   * Null means no QIS connection. The QIS commands and the $connect probe check for this
	   * before using it.
	   */
	  private QISIOServer qisServer = null;

	  public boolean attachDevice() {

			// Always returns false.
			return false;
		  }


	public QISIOServer getQisServer() {
		return qisServer;
	}


	public void setQisServer(QISIOServer qisServer) {
		this.qisServer = qisServer;
	}

	
	/**
	 * Detaches the server. Later QIS commands then get the "No QIS Connection Found" reply.
	 */
	public void invalidateQisServer() {
		this.setQisServer(null);
	}
	

}
