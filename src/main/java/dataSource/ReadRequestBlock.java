package dataSource;

import Channels.ChannelInfoRecord;

import pelnoVo.NavigationCommandsList;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * ReadRequestBlock describes a request for historic data for a chart
 */
public class ReadRequestBlock{
    //channels requested
    public ArrayList<ChannelInfoRecord> requestedChannels;

    //requested record number
    public long reqStart;

    //requested record number
    public long reqEnd;

    //minimum pixels required to populate chart
    public int reqLen;

    //how many ticks per pixel
    public double zoomLevel;

    //allow stretching of data to fill plot
    public boolean allowStretchToFill;

    //requested data has to be provided here
    public LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQ;

    //navigation record for chart
    public NavigationCommandsList dcl;

    //identifies who made this request
    public String requester;

    /**
     * One stats entry per buffer, handed back with the reply so the reader can fill them in.
     */
    public BufferDataStats[] bufferDataStats;
    public boolean statsFlag;

    public ReadRequestBlock() {
    }

    /**
     * Builds a ready-to-send request; the result of initialise is dropped, so an empty channel set
     * leaves every field at its default.
     */
    public ReadRequestBlock(LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQl,
                            int length, double zoomLevel, DeviceChannels deviceChannelsRef,
                            long startRecordNo, long endRecordNo, BufferDataStats[] bufferDataStats,
                            NavigationCommandsList dcl) {
        initialise(replyQl, length, zoomLevel, deviceChannelsRef, startRecordNo, endRecordNo, bufferDataStats, dcl);
    }

    /**
     * Fills this block for a new request and returns false, changing nothing, when no channels are
     * given.
     */
    public boolean initialise(LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQl,
                              int length, double zoomLevel, DeviceChannels deviceChannelsRef,
                              long startRecordNo, long endRecordNo, BufferDataStats[] bufferDataStats,
                              NavigationCommandsList dcl) {
        if (deviceChannelsRef.size() == 0) {
            return false;
        } else {
            // The channel list is copied again only when it is missing, differs in size or lacks
            // one of the given channels, so a reused block keeps its list when the set is
            // unchanged.
            if (requestedChannels == null) {
                this.requestedChannels = new ArrayList<>(deviceChannelsRef);
            } else if (requestedChannels.size() != deviceChannelsRef.size()) {
                this.requestedChannels = new ArrayList<>(deviceChannelsRef);
            } else if (!requestedChannels.containsAll(deviceChannelsRef)) {
                this.requestedChannels = new ArrayList<>(deviceChannelsRef);
            }

            this.reqStart = startRecordNo;
            this.reqEnd = endRecordNo;
            this.reqLen = length;
            this.zoomLevel = zoomLevel;
            this.returnQ = replyQl;
            this.dcl = dcl;
            this.bufferDataStats = bufferDataStats;
            // Cleared on every new request so stats left from a previous use are not taken as
            // current.
            this.statsFlag = false;
        }
        return true;
    }
}
