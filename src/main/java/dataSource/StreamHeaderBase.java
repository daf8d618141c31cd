/*
 * Wraps a StreamHeaderBaseData and exposes its period, legacy fields and channel groups, while
 * also collecting StreamDataGroup_V2 groups separately. initFromDataGroups turns the collected
 * groups into header channel groups and takes the device period from the first group, so groups
 * must be added before it is called.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.List;

public class StreamHeaderBase
{
	public StreamHeaderBaseData data = new StreamHeaderBaseData();
	
	private ArrayList<StreamDataGroup_V2> dataGroups = new ArrayList<StreamDataGroup_V2>();
	public List<String> origHeader = new ArrayList<String>();  
	public boolean isValid = false;
	public List<String> indexFileNames = new ArrayList<String>();

	public void addDataGroup(StreamDataGroup_V2 dataGroup)
	{
		getDataGroups().add(dataGroup);
	}
	public int getSamplePeriod()
	{
		return data.samplePeriodInt;
	}
	public int getSamplePeriod_ms()
	{
		// Integer division, so 2000 gives 2 and 999 gives 0; the stored value is thus treated as
		// microseconds.
		return getSamplePeriod()/1000;
	}
	public int getVersion() {
		return data.version;
	}
	public void setVersion(int version) {
		this.data.version = version;
	}
	public int getAverage() {
		return data.average;
	}
	public void setAverage(int average) {
		this.data.average = average;
	}
	public int getLegacyChannels() {
		return data.channels;
	}
	public void setLegacyChannels(int channels) {
		this.data.channels = channels;
	}
	protected void setSamplePeriod(int samplePeriod)
	{
		data.samplePeriodInt = samplePeriod;
	}

	public   ArrayList<StreamDataGroup_V2> getDataGroups()
	{
		return dataGroups;
	}
	private   void setDataGroups(ArrayList<StreamDataGroup_V2> dataGroups)
	{
		this.dataGroups = dataGroups;
	}

	public int getChannelGroupCount()
	{
		return data.channelGroupList.size();
	}
	
	public ArrayList<ChannelInfoRecord> getDetailsList(int groupId)
	{
		return data.channelGroupList.get(groupId).detailsList;
	}
	
	public ArrayList<ChannelInfoRecord> getDetailsList() 
	{
		// Returns only group 0; getAllDetailsList gives every group.
		return getDetailsList(0);
	}
	public ArrayList<ChannelInfoRecord> getAllDetailsList()
	{
		ArrayList<ChannelInfoRecord> retVal = new ArrayList<ChannelInfoRecord>();
		
		for (int i=0;i<data.channelGroupList.size();++i)
		{
			// Channels are concatenated in group order, so the result's indices run across group
			// boundaries.
			retVal.addAll(data.channelGroupList.get(i).detailsList);
		}
		return retVal;
	}
	public ArrayList<StreamHeaderBaseData.ChannelGroup> getGroupList ()
	{
		return data.channelGroupList;
	}
	public String getDevicePeriod()
	{
		return data.getDevicePeriod();
	}
	
	public String getMainPeriod()
	{
		return data.getMainPeriod();
	}
	
	/**
	 * Leaves exactly one empty channel group in place of any existing ones.
	 */
	protected void initialiseHeader()
	{
		data.initialise();
	}
	protected void initFromDataGroups()
	{
		// With no groups, the header's period and channel groups are left unchanged.
		if (getDataGroups().size()==0)
			return;
		
		StreamDataGroup_V2 firstDataGroup = getDataGroups().get(0);
		data.setDevicePeriod(firstDataGroup.samplePeriod);
		// Appends to the current channel group list rather than replacing it.
		data.initFromDataGroups(getDataGroups());
	}
}
