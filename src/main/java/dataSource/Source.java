/*
 * Base data source that holds channel definitions, an optional stream header, a record mode,
 * device details and a list of channel-added handlers. The command, mode and control methods here
 * return null or false or do nothing, so callers get those values unless a subclass overrides
 * them. getDeviceChannels hands out the held channel object itself. setDeviceChannels and
 * initFromHeader change that object in place or swap it, so other holders of it see those changes.
 * addFileInChannel calls the handlers added to channelAddedEventHandlerList.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import RenlaTra.CmdStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sparseData.SparseDataInFile;

//base data source; the command and control methods are stubs for subclasses to override
public class Source implements cmdPatternIf {

    /**
     * Both flags start false, and nothing in this class writes them.
     */
    protected boolean isLiveMode = false;
    protected boolean isLiveConnection = false;
    /**
     * Stays null until assigned, and initFromHeader reads it without a check, so it must be set
     * first.
     */
    public StreamHeader_V2 streamHeader = null;

    /**
     * Written by setDeviceChannels and never read in this class.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private DeviceChannels deviceChannels = null;   //channels sent to source

    //DeviceChannels(Arraylist<ChannelInfoRecord>) locally allocated reference
    @SuppressWarnings("FieldCanBeLocal")
    private DeviceChannels sourceDeviceChannels = new DeviceChannels();

    /**
     * Null until setStreamRecordMode is called.
     */
    private StreamRecordModes streamRecordMode;

    protected DeviceDetails deviceDetails;

    public Source(DeviceChannels deviceChannels) {
        if (deviceChannels == null) {
            return;
        }
        if (getDeviceChannels() == null) {
            setDeviceChannels(deviceChannels);
        }
    }

    /**
     * Public, so callers add handlers directly; handlers are called in the order they were added.
     */
    public List<IFChannelAddedEvent> channelAddedEventHandlerList = new ArrayList<>();

    /**
     * Has a single method, so handlers can be lambdas or method references.
     */
    @FunctionalInterface
    public interface IFChannelAddedEvent {
        void execute(SparseDataInFile sdif);
    }

    /**
     * Hands the same SparseDataInFile to each handler in turn. With no handlers it does nothing,
     * and an exception from one handler stops the rest from running.
     */
    public void addFileInChannel(SparseDataInFile sdif) {
        for (IFChannelAddedEvent e : channelAddedEventHandlerList) {
            e.execute(sdif);
        }
    }

    /**
     * Empties the current channel list, then adds each header record in the order the header
     * returns them. Because the same list object is kept, anyone holding it sees the new contents.
     */
    public void initFromHeader() {
        getDeviceChannels().clear();
        for (ChannelInfoRecord ci : streamHeader.getAllDetailsList()) {
            this.getDeviceChannels().addInfoRecord(ci);
        }
    }

    /**
     * The mode switches and shutdown do nothing in this base class.
     */
    public void setLiveMode() {

    }

    public void setArchiveMode() {

    }

    public void shutdown() {

    }

    /**
     * Returns null here, so callers must handle null unless a subclass overrides it.
     */
    public List<String> queryQisStream() {
        return null;
    }
    public List<String> getRecStream() { return null; }

    /**
     * Returns false because this base class has no stream to start or stop.
     */
    public boolean cmdStartStream() {
        boolean retVal = false;
        return retVal;
    }
    public boolean cmdStopStream() {
        boolean retVal = false;
        return retVal;
    }
    public CmdStruct cmdQueryStream() { return null; }

    public CmdStruct cmdReadStreamHeader() {  return null;   }

    public CmdStruct cmdReadStreamData() { return null;  }

    public String cmdGetAveraging() {  return null;  }
    public String cmdSetAveraging(String param) {  return null;  }

    public String cmdGetRecTriggerMode() {   return null;  }
    public String cmdSetRecTriggerMode(String param64) {  return null;  }

    public String cmdGetChannelRecordEnable(String param5) {  return null;  }
    public String cmdSetChannelRecordEnable(String param5, String p2) {  return null;  }

    public String cmdPatternAdd(String name, String pat) { return null; }
    public String cmdPatternDelete(String name, String pat) {    return null;   }
    public String cmdPatternClear(String name) {    return null;   }
    public String[] cmdPatternDump(String name) {   return null;   }
    public String cmdRunPattern(String opt) { return null; }
    public String cmdGetRunPattern() { return null; }

    /**
     * Stores nothing here and returns false.
     */
    public boolean saveHeaderFromCmd(List<String> headerList) { return false; };

    //source control
    public boolean startDataSource(ArrayList<ChannelInfoRecord> deviceChannels) throws IOException {
        // Each startDataSource overload ignores its arguments and returns false. Declaring
        // IOException lets overrides throw it.
        return false;
    }
    public boolean startDataSource(String dataPath, String recordingName,
                                   ArrayList<ChannelInfoRecord> deviceChannels) throws IOException {
        return false;
    }
    public boolean startDataSource(String dataPath, String recordingName,
                                   ArrayList<StreamHeaderBaseData.ChannelGroup> deviceChannels,
                                   DeviceDetails deviceDetails) throws IOException {
        return false;
    }

    /**
     * Returns false, since nothing was started.
     */
    public boolean stopDataSource() {
        return false;
    }

    /**
     * The navigation methods below return null instead of a SourceControlBlock and leave newData
     * untouched.
     */
    public SourceControlBlock getMostRecent(ArrayList<double[]> newData) {
        return null;
    }

    public SourceControlBlock getMostRecentSince(ArrayList<double[]> newData, SourceControlBlock newSCB) {
        return null;
    }

    public SourceControlBlock getLeastRecent(ArrayList<double[]> newData) {
        return null;
    }

    public SourceControlBlock getNext(ArrayList<double[]> newData, SourceControlBlock newSCB, long newTicksPerPixel) {
        return null;
    }

    /**
     * Like the other command methods, these return false or null here.
     */
    public boolean cmdTerminateStream() { return false; }
    public String cmdStopPattern() {  return null; }
    public String cmdGetPatTriggerExt() { return null; }
    public String cmdSetPatTriggerExt(boolean param) { return null; }
    public String cmdGetPatTriggerExtType() { return null; }
    public String cmdSetPatTriggerExtType(boolean param64) { return null; }
    public String cmdGetPatRepeatCount() { return null; }
    public String cmdSetPatRepeatCount(int param) { return null; }

    public String cmdSetConfRunTrigMode(String modeStr) {
        return null;
    }
    public String cmdGetConfRunTrigMode() {
        return null;
    }

    public String cmdSetConfOutMode(String modeStr) {
        return null;
    }
    public String cmdGetConfOutMode() {
        return null;
    }

    public String cmdSetRunPower(String modeStr) {
        return null;
    }
    public String cmdGetRunPower() {
        return null;
    }

    public String cmdSetConfOutLimit(String current, String voltage) {
        return null;
    }
    public String cmdGetConfOutLimit(String current) {
        return null;
    }

    public String cmdSetSignalVoltage(String channel, String levelStr) {
        return null;
    }
    public String cmdGetSignalVoltage(String channel) {
        return null;
    }

    public StreamRecordModes getStreamRecordMode() {
        return streamRecordMode;
    }
    public void setStreamRecordMode(StreamRecordModes streamRecordMode) {
        this.streamRecordMode = streamRecordMode;
    }

    public String cmdSetStreamResample(String resampleStr) {
        return null;
    }

    public String cmdGetStreamResample() {
        return null;
    }

    public String cmdSetConfOutPortPull(String portStr, String levelStr) {
        return null;
    }

    public String cmdGetConfPortPull(String portStr) {
        return null;
    }

    public String cmdSetTrigOutMode(String levelStr) {
        return null;
    }

    public String cmdGetTrigOutMode() {
        return null;
    }

    public String cmdSetTrigOutThresholdCurrent(String portStr, String levelStr) {
        return null;
    }

    public String cmdGetTrigOutThresholdCurrent(String portStr) {
        return null;
    }

    public String cmdSetTrigOutThresholdPower(String portStr, String levelStr) {
        return null;
    }

    public String cmdGetTrigOutThresholdPower(String portStr) {
        return null;
    }

    public String cmdSetStreamModePower(String levelStr) {
        return null;
    }

    public String cmdGetStreamModePower() {
        return null;
    }

    public String cmdGetRecTriggerType() {
        return null;
    }

    public String cmdSetRecTriggerType(String levelStr) {
        return null;
    }

    public String cmdGetRunInt() {
        return null;
    }

    public String cmdSetFaultReset() {
        return null;
    }

    public String cmdGetTest() {
        return null;
    }

    public String[] cmdGetIDN() {
        return null;
    }


    public DeviceDetails getDeviceDetails() {
        return deviceDetails;
    }
    /**
     * Protected, so only this package and subclasses can set the details.
     */
    protected void setDeviceDetails(DeviceDetails deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    /**
     * Returns the held list object, not a copy, so changes made through it affect this source.
     */
    public DeviceChannels getDeviceChannels() {
        return sourceDeviceChannels;
    }

    /**
     * Keeps the given reference, then clears the list currently held before swapping. After an
     * earlier call, that list is the caller's previous object, which is emptied. Passing null
     * leaves the current list in place but empty.
     */
    public void setDeviceChannels(DeviceChannels deviceChannels) {
        this.deviceChannels = deviceChannels;
        sourceDeviceChannels.clear();

        if (deviceChannels != null) {
            sourceDeviceChannels = deviceChannels;
        }
    }
}
