/*
 * Pairs a sample period with the channel records of one data group; StreamHeaderBase copies these
 * into header channel groups.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;

public class StreamDataGroup_V2
{
	public int samplePeriod;
	public ArrayList<ChannelInfoRecord> detailsList;
	
	
	public StreamDataGroup_V2 (int samplePeriod, ArrayList<ChannelInfoRecord> detailsList)
	{
		this.samplePeriod = samplePeriod;
		this.detailsList = detailsList;
	}
}
