/*
 * Holds the stream header as bound to and from XML: legacy fields, period strings with their
 * parsed integer values, and a list of channel groups that each own their channel records. After
 * unmarshalling, postXMLInit must run to stamp each channel with its group id and finish each
 * channel's own setup using the legacy version. Headers can also be built from data groups instead
 * of XML.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="header")
public class StreamHeaderBaseData
{  	
	@XmlElement(name="legacyVersion")
	public int version;
	@XmlElement(name="legacyAverage")
	public int average;
	@XmlElement(name="legacyFormat")
	public int channels;
	
	private String devicePeriod = "";		// of the form digits followed by a two character unit, e.g. 2000uS
	private String mainPeriod = "";			// same form as devicePeriod
	/**
	 * Kept out of the XML; derived from the period strings or set directly.
	 */
	@XmlTransient
	public int devicePeriodInt;
	@XmlTransient
	public int samplePeriodInt;

	static class ChannelGroup
	{
		public int groupId = 0;
		
		@XmlElement(name="channel")
		ArrayList<ChannelInfoRecord> detailsList = new ArrayList<ChannelInfoRecord>();

		/**
		 * Copies this group's id into every channel so each channel knows its group.
		 */
		public void setGroupToChannels()
		{
			for (ChannelInfoRecord cir: detailsList)
			{
				cir.setGroupId(groupId);	
			}
		}
	}
	
	@XmlElement(name="channels")
	public ArrayList<ChannelGroup> channelGroupList = new ArrayList<ChannelGroup>();
	
	public String getDevicePeriod()
	{
		return devicePeriod;
	}
	public void setDevicePeriod(String devicePeriod) 
	{
		this.devicePeriod = devicePeriod;
		// The last two characters are the unit and are dropped, so "2000uS" parses to 2000. A
		// non-numeric prefix throws NumberFormatException, and a string under two characters
		// throws StringIndexOutOfBoundsException.
		String s = devicePeriod.substring(0, devicePeriod.length() - 2);
		devicePeriodInt = Integer.valueOf(s);
	}
	public String getMainPeriod()
	{
		return mainPeriod;
	}
	public void setMainPeriod(String mainPeriod) 
	{
		this.mainPeriod = mainPeriod;
		String s = mainPeriod.substring(0, mainPeriod.length() - 2);
		// The parsed main period feeds samplePeriodInt, which StreamHeaderBase reports as the
		// sample period.
		samplePeriodInt = Integer.valueOf(s);
	}

	public void postXMLInit()	// finishes any setups that cannot be done before Unmarshalling is complete. 
	{
		for (ChannelGroup cg: channelGroupList)
		{
			cg.setGroupToChannels();
			
			ArrayList<ChannelInfoRecord> detailsList = cg.detailsList;
			
			// Group ids are stamped first, then each channel completes its setup using the
			// header's legacy version.
			for (ChannelInfoRecord cir:detailsList)
				cir.postXMLInit(version);
		}
	}
	

	
	public void initialise()
	{
		channelGroupList.clear();
		channelGroupList.add(new ChannelGroup());
	}
	public ArrayList<ChannelInfoRecord> getDetailsList(int idx)
	{
		return channelGroupList.get(idx).detailsList;
	}
	/**
	 * Sets only the integer; the devicePeriod string is left as it was.
	 */
	public void setDevicePeriod(int samplePeriod)
	{
		devicePeriodInt = samplePeriod;
	}
	public void initFromDataGroups(ArrayList<StreamDataGroup_V2> dataGroups)
	{
		// Ids count from 0 in the order given, and the channel records are added by reference, not
		// copied.
		int groupId = 0;
		for (StreamDataGroup_V2 dg: dataGroups)
		{
			ChannelGroup channelGroup = new ChannelGroup();
			channelGroupList.add(channelGroup);
			channelGroup.groupId = groupId++;
			for (ChannelInfoRecord cir: dg.detailsList)
			{
				channelGroup.detailsList.add(cir);
			}
			channelGroup.setGroupToChannels();
		}
	}
}
