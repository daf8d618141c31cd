/*
 * Drives one device through a QIS server over its own TCP connection, turning each request into a
 * text command that starts with the device's raw name. Most setters and getters go through
 * do2LineResponseCommand, which expects a two-line reply and resends once when the first line is a
 * fail. cmdStartStream refuses listed models, checks that QIS and the device are both idle, picks
 * a v3 or v2 stream header, sets total power mode and starts recording. The header version it
 * settles on is stored in a field that saveHeaderFromCmd reads later; until cmdStartStream sets
 * it, headers are parsed as V2.
 */
package dataSource;

import IO.QISServerConnectionBlock;
import IO.TCPConnectionNIO;

import RenlaTra.CmdStruct;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class LiveSource extends Source 
{
	private String deviceUser;         // device name as shown to the user
	/**
	 * Device name as sent to QIS; it begins every command this class builds.
	 */
	private String deviceRaw;
	private String recordingPath;
	private String recordingName;
	/**
	 * Matched case-insensitively as substrings of deviceRaw in cmdStartStream; a match stops
	 * streaming before any command is sent.
	 */
	private String calPPMs[] = {"qtl1455",  // if the device name contains any of these then they dont support streaming mode
								"qtl1658",
								"qtl1727",
								"qtl1730"};
	/**
	 * Used by this source alone: every command goes over it, and shutdown force-closes it.
	 */
	private TCPConnectionNIO tcpConnection;
	/**
	 * Opens a new connection to the same QIS server as serverConnection, whose connection field
	 * must be a TCPConnectionNIO or the cast throws.
	 */
	public LiveSource(DeviceChannels deviceChannels,QISServerConnectionBlock serverConnection,String device)
	{
		// each streamer needs its own qis tcp connection to communicate with the qis server
		super(deviceChannels);
		tcpConnection = new TCPConnectionNIO(((TCPConnectionNIO)serverConnection.connection).qisioServer);
		// Only lowercase x is replaced, so "1x2" becomes "1?2" while "1X2" is unchanged.
		deviceRaw = device.replace("x", "?");   // x becomes a wild card sent to qis
		// The test is case-sensitive, so a name holding only lowercase qtl takes the else branch.
		// The replace there acts only on "::", turning "a::b" into "a::QTLb"; a name without "::"
		// is kept as is.
		if (device.contains("QTL")) {
			setDeviceUser(device);
		}else {
			setDeviceUser(device.replace("::", "::QTL"));   // add the QTL prefix to names that lack it
		}

	}

	
	/**
	 * Sends cmd and returns the first line if the reply has exactly two lines, else null. When
	 * that line starts with fail: in any case, the command is sent once more. If the retry's reply
	 * is not two lines, the first attempt's fail line is still returned, so a non-null result can
	 * still be a failure.
	 */
	private String do2LineResponseCommand(CmdStruct cmd) 
	{
		String retVal = null;
		tcpConnection.executeCommand(cmd);
		if (cmd.response.size()==2) {
			retVal = cmd.response.get(0);
		}

		if ((retVal != null) && (retVal.toLowerCase().startsWith("fail:")))  {   // if the first response is a fail, try once more
			// Clearing the list lets the retry's reply be judged by its own size.
			cmd.response.clear();
			tcpConnection.executeCommand(cmd);
			if (cmd.response.size()==2) {
				retVal = cmd.response.get(0);
			}				
		}
		return retVal;
	}
	/**
	 * True when the reply has at least two lines and the first does not start with fail: in any
	 * case; an empty or one-line reply counts as failure.
	 */
	private boolean cmdOk(CmdStruct cmd)
	{
		boolean retVal = false;
		if (cmd.response.size()>=2) {
			if (!cmd.response.get(0).toLowerCase().startsWith("fail:")){
				retVal = true;
			}
		}
		return retVal;
	}
	@Override
	public void shutdown() 
	{
		tcpConnection.forceClose();
		
	}
	/**
	 * Sends stream? once, with no retry, and accepts only a reply of exactly three lines; any
	 * other size gives null. cmdStartStream reads its first line.
	 */
	@Override
	public List<String> queryQisStream() 
	{   
		List<String> retVal = null;
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw+" "+"stream?";
		tcpConnection.executeCommand(cmd);
		if (cmd.response.size()==3) {
			retVal = cmd.response;
		}
		return retVal;
	}
	/**
	 * Returns the whole reply list when do2LineResponseCommand got two lines, else null; a reply
	 * whose first line is a fail still counts.
	 */
	@Override
	public List<String> getRecStream()   // does device report it is streaming
	{
		List<String> retVal = null;
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw+" "+"rec stream?";
		if (do2LineResponseCommand(cmd) != null) {
			retVal = cmd.response;				
		}		
		return retVal;
	}
	/**
	 * Set by cmdStartStream and read by saveHeaderFromCmd to choose how the header is parsed.
	 */
	private String expectedHeaderVersion = "V2";
	/**
	 * Returns true only when rec stream answers with a line starting with ok. Each problem found
	 * along the way goes into errors, and the list is shown to the user in one dialog instead of
	 * being returned.
	 */
	@Override
	public boolean cmdStartStream() 
	{
		boolean retVal = false;
		CmdStruct cmd = new CmdStruct();
		List<String> errors = new ArrayList<String>();
		boolean moduleCanStream = true;
		// A deviceRaw holding QTL1727, for example, matches qtl1727 once both are lowercased, so
		// streaming is refused.
		for (int i=0;i<calPPMs.length;i++)
		{
			if (moduleCanStream && deviceRaw.toLowerCase().contains(calPPMs[i].toLowerCase())) {
				moduleCanStream = false;
				break;
			}
		}
		if (moduleCanStream) {
			List<String> sl = queryQisStream();
			if (sl == null) {
				errors.add("QIS Failed to Respond");
			}else {
				// In this branch both checks run even when the first finds a problem, so one
				// dialog can list both.
				if (!sl.get(0).toLowerCase().startsWith("stopped")) {
					errors.add("QIS Reports Device Already Streaming");
				}
				sl = getRecStream();
				if (sl == null) {
					errors.add("Error Communicating With Device");
				}else {
					if (sl.get(0).toLowerCase().startsWith("running")) {
						errors.add("Device Reports it is Already Streaming");
					}
				}
				if (errors.size() == 0) {  // send stream mode commands, falling back to the v2 header
					cmd.response.clear();
					cmd.command=deviceRaw+" "+"stream mode header v3";
					// Null means the v3 request got no two-line reply; a two-line reply whose
					// first line is a fail is caught by cmdOk below. In both cases the v2 header
					// is requested and its reply is not checked.
					if (do2LineResponseCommand(cmd)==null){
						cmd.response.clear();
						cmd.command=deviceRaw+" "+"stream mode header v2";
						do2LineResponseCommand(cmd);
						expectedHeaderVersion = "V2";
					}else {
						if (cmdOk(cmd)) {
							expectedHeaderVersion = "V3";
						} else {
							cmd.response.clear();
							cmd.command=deviceRaw+" "+"stream mode header v2";
							do2LineResponseCommand(cmd);
							expectedHeaderVersion = "V2";	
						}
					}
					// Only a two-line reply to this command lets rec stream be sent; any other
					// reply leaves the method to return false.
					cmd.response.clear();
					cmd.command=deviceRaw+" "+"stream mode power total";   // set the stream to total power
					if (do2LineResponseCommand(cmd)!=null) {
						cmd.response.clear();
						cmd.command=deviceRaw+" "+"rec stream";  // start the stream
						if (do2LineResponseCommand(cmd)!=null) {
							// A non-null result from do2LineResponseCommand means the list has two
							// lines, so get(0) exists; that line may still be a fail after the
							// retry, hence the ok check.
							if (cmd.response.get(0).toLowerCase().startsWith("ok")) {
								retVal = true;
							}else {
								errors.add("Unable to Start Stream, Device Response "+cmd.response.get(0));
							}
	
						}else {
							errors.add("Unable to Start Stream, Device Failed to Respond");
						}
					} // stream mode power command succeeded
				}  // no errors in stream mode reporting					
			}  // qis stream response valid
		} else {
			errors.add("Unable to Start Stream, CalPPM does not support Streaming");
		} 
		
		if (errors.size()!=0) {
			// Alerts have to be built on the JavaFX application thread, so the dialog is posted
			// there and this method returns without waiting for it to close.
			Platform.runLater( new Runnable() {
				@Override
				public void run() {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Stream Error");
					alert.setHeaderText("");
					String strOut = "";
					for (String s:errors)
					{
						// Each message ends with a carriage return, putting one message per line
						// in the dialog.
						strOut += s+"\r";
					}
					alert.setContentText(strOut);
					alert.showAndWait();					
				}
			});
		}
		
		return retVal;
	}
	/**
	 * True only when rec stop gets a two-line reply whose first line does not start with FAIL: in
	 * capitals; null and fail replies both give false.
	 */
	@Override
	public boolean cmdStopStream() 
	{
		boolean retVal = false;
		CmdStruct cmd = new CmdStruct();
		cmd.command=deviceRaw+" "+"rec stop";
		String response = do2LineResponseCommand(cmd);
		if (response != null) {
			if (response.startsWith("FAIL:")) {   // get upset here if the recorder needs to shutdown
			}else {
				retVal = true;	
			}
		}
		return retVal;
	}
	/**
	 * Returns true on the same terms as cmdStopStream.
	 */
	@Override
	public boolean cmdTerminateStream()    // same as stop but sends rec terminate
	{
		boolean retVal = false;
		CmdStruct cmd = new CmdStruct();
		cmd.command=deviceRaw+" "+"rec terminate";
		String response = do2LineResponseCommand(cmd);
		if (response != null) {
			if (response.startsWith("FAIL:")) {   // get upset here if the recorder needs to shutdown
			}else {
				retVal = true;	
			}
		}
		return retVal;
		
	}
	/**
	 * Unlike queryQisStream, returns the command with whatever reply arrived, leaving any size or
	 * content check to the caller.
	 */
	@Override
	public CmdStruct cmdQueryStream() 
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"stream?";
		tcpConnection.executeCommand(cmd);
		return cmd;
	}
	@Override
	public CmdStruct cmdReadStreamHeader()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"stream text header";
		tcpConnection.executeCommand(cmd);
		return cmd;
	}
	@Override
	public CmdStruct cmdReadStreamData()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"stream bin all";
		// The only command here sent through executeBulkDataCommand instead of executeCommand.
		tcpConnection.executeBulkDataCommand(cmd);
		return cmd;
	}
	/**
	 * From here on, most methods build one command string and return the first line of a two-line
	 * reply, or null, as do2LineResponseCommand decides.
	 */
	@Override
	public String cmdSetStreamModePower(String param)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"stream mode power "+param;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetStreamModePower()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"stream mode power?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetAveraging() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"rec:ave?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetAveraging(String avg) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"rec:ave "+avg;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetRecTriggerMode() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"rec:trig:mode?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetRecTriggerMode(String mode) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"rec:trig:mode "+mode;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetRecTriggerType() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"rec:trig:type?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetRecTriggerType(String type) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"rec:trig:type "+type;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetPatTriggerExt() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"pat:trig:ext?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetPatTriggerExt(boolean On) {
		// true sends ON and false sends OFF.
		String mode = On?"ON":"OFF";
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"pat:trig:ext "+mode;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetPatTriggerExtType() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"pat:trig:ext:type?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetPatTriggerExtType(boolean edge) {
		// true sends EDGE and false sends LEVEL.
		String mode = edge?"EDGE":"LEVEL";
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"pat:trig:ext:type "+mode;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetPatRepeatCount() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"pat:rep?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetPatRepeatCount(int count) {
		String strCount = Integer.toString(count);
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"pat:rep "+strCount;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetChannelRecordEnable(String channel) {
		CmdStruct cmd = new CmdStruct();
		// Builds RECord:<channel>:ENAble? with the channel between the two colons.
		cmd.command =deviceRaw+" "+"RECord:";
		cmd.command +=channel;
		cmd.command +=":ENAble?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetChannelRecordEnable(String channel,String option) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"RECord:";
		cmd.command +=channel;
		cmd.command +=":ENAble ";
		cmd.command +=option;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdPatternAdd(String name,String pattern) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"SIGnal:";
		cmd.command +=name;
		cmd.command +=":PATtern:ADD ";
		cmd.command += pattern;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdPatternDelete(String name,String index) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"SIGnal:";
		cmd.command +=name;
		cmd.command +=":PATtern:DELete ";
		cmd.command += index;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdPatternClear(String name) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"SIGnal:";
		cmd.command +=name;
		cmd.command +=":PATtern:CLEAR";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String[] cmdPatternDump(String name) {
		// Copies each reply line into an array in the same order, with no retry or size check; an
		// empty reply gives a zero-length array.
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"SIGnal:";
		cmd.command +=name;
		cmd.command +=":PATtern:DUMP";
		tcpConnection.executeCommand(cmd);
		String[] retVal = new String[cmd.response.size()];
		int idx = 0;
		for (String s:cmd.response)
		{
			retVal[idx++] = s;
		}
		return retVal;
		
	}
	@Override
	public String cmdRunPattern(String option)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"RUN:PATtern ";
		cmd.command +=option;
		return do2LineResponseCommand(cmd);
		
	}
	@Override
	public String cmdGetRunPattern() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"RUN:PATtern?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdStopPattern() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"RUN:PATtern end";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetConfRunTrigMode(String mode) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"conf:run:trig:mode ";
		cmd.command +=mode;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetConfRunTrigMode() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"conf:run:trig:mode?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetConfOutMode(String mode) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"conf:out:mode ";
		cmd.command +=mode;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetConfOutMode() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"conf:out:mode?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetRunPower(String state) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"run:power ";
		cmd.command +=state;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetConfOutPortPull(String port,String mode) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"conf:out:";
		cmd.command +=port;
		cmd.command +=":pull ";
		cmd.command +=mode;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetConfPortPull(String port) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"conf:out:";
		cmd.command +=port;
		cmd.command +=":pull?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetRunPower() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"run:power?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetConfOutLimit(String channel,String limit)
	{
		CmdStruct cmd = new CmdStruct();
		// Produces conf:out:limit <channel> voltage <limit>, the channel coming before the
		// quantity.
		cmd.command =deviceRaw+" "+"conf:out:limit ";
		cmd.command +=channel;
		cmd.command +=" voltage ";
		cmd.command +=limit;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetConfOutLimit(String channel) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"conf:out:limit ";
		cmd.command +=channel;
		cmd.command +=" voltage?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetSignalVoltage(String channel,String voltage)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"sig:";
		cmd.command +=channel;
		cmd.command +=":voltage ";
		cmd.command +=voltage;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetSignalVoltage(String channel) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"sig:";
		cmd.command +=channel;
		cmd.command +=":voltage?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetTrigOutMode(String mode) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"trig:out:mode ";
		cmd.command +=mode;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetTrigOutMode() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"trig:out:mode?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetTrigOutThresholdCurrent(String name,String value) {
		CmdStruct cmd = new CmdStruct();
		// Threshold commands put the name before the quantity, as in trig:out:thr <name> current
		// <value>.
		cmd.command =deviceRaw+" "+"trig:out:thr ";
		cmd.command +=name;
		cmd.command +=" current ";
		cmd.command += value;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetTrigOutThresholdCurrent(String name) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"trig:out:thr ";
		cmd.command +=name;
		cmd.command +=" current?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdSetTrigOutThresholdPower(String name,String value) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"trig:out:thr ";
		cmd.command +=name;
		cmd.command +=" power ";
		cmd.command += value;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetTrigOutThresholdPower(String name) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"trig:out:thr ";
		cmd.command +=name;
		cmd.command +=" power?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetRunInt() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"run:int?";
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetTest() {
		CmdStruct cmd = new CmdStruct();
		// Returns each reply line that does not start with >, each followed by a carriage return;
		// no reply lines give an empty string.
		cmd.command =deviceRaw+" "+"*tst?";
		tcpConnection.executeCommand(cmd);
		String retVal = "";
		if (cmd.response != null) {
			for (String s:cmd.response)
			{
				if (!s.startsWith(">")) {
					retVal += s+"\r";
				}
			}

		}
		return retVal;
	}
	@Override
	public String cmdSetFaultReset() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"conf:fault reset";
		return do2LineResponseCommand(cmd);
	}
	/**
	 * Parses the header in the format cmdStartStream chose: V3 uses the same class as V2 with its
	 * extra flag set. Derived fields are set from the header only when it reports itself valid,
	 * and the result is that validity.
	 */
	@Override
	public boolean saveHeaderFromCmd(List<String> header) 
	{
		boolean retVal = false;
		if (expectedHeaderVersion.equals("V2")) {
			this.streamHeader = new StreamHeader_V2(header);
		}else if (expectedHeaderVersion.equals("V3")) {
			this.streamHeader = new StreamHeader_V2(header,true);
		}
		retVal = streamHeader.isValid;	
		if (retVal)
		{
		  initFromHeader();
		}
		return retVal;
	}
	@Override
	public String cmdSetStreamResample(String resample) {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"stream mode resample "+resample;
		return do2LineResponseCommand(cmd);
	}
	@Override
	public String cmdGetStreamResample() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"stream mode resample?";
		return do2LineResponseCommand(cmd);
	}
	/**
	 * Like cmdPatternDump, copies every reply line of *idn? into an array with no retry or size
	 * check.
	 */
	@Override
	public String[] cmdGetIDN() {
		CmdStruct cmd = new CmdStruct();
		cmd.command =deviceRaw+" "+"*idn?";
		tcpConnection.executeCommand(cmd);
		String[] retVal = new String[cmd.response.size()];
		int idx = 0;
		for (String s:cmd.response)
		{
			retVal[idx++] = s;
		}
		return retVal;
	}
	/**
	 * Display name set by the constructor, with QTL added where the name lacked it.
	 */
	public String getDeviceUser() {
		return deviceUser;
	}
	public void setDeviceUser(String deviceUser) {
		this.deviceUser = deviceUser;
	}
	/**
	 * Recording path and name are only stored and returned here.
	 */
	public String getRecordingPath() {
		return recordingPath;
	}
	public void setRecordingPath(String recordingPath) {
		this.recordingPath = recordingPath;
	}
	public String getRecordingName() {
		return recordingName;
	}
	public void setRecordingName(String recordingName) {
		this.recordingName = recordingName;
	}


}
