/*
 * Holds one SourceDataBufferList per channel group, each with one buffer per channel, and fills
 * them by decoding a packed ByteBuffer of sample records. Each record either starts with a short
 * group id or uses a fixed group, then carries one value per channel of that group. Each group
 * keeps its own row counter. An instance built with no groups serves as a shutdown marker.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class SourceDataGroupList
{
	private final  SourceDataBufferList outerGroupBufferList[];
	private final int groupCount;
	private final ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList;


	/**
	 * The returnQ argument is not stored; the pooled lists are requested with a null queue.
	 */
	public SourceDataGroupList(ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList, long startRecordNum, int[] groupStripes, LinkedBlockingQueue<SourceDataGroupList> returnQ)
	{
		this.channelGroupList = channelGroupList;
		groupCount = channelGroupList.size();

		outerGroupBufferList = new SourceDataBufferList[getGroupCount()];
		
		for (int i=0;i<getOuterGroupBufferList().length;++i)
		{
			// The stripe count is the group's channel count and groupStripes[i] is the element
			// count, so each channel buffer holds groupStripes[i] doubles.
			getOuterGroupBufferList()[i] = SourceDataBufferList.newSourceDataBufferList(channelGroupList.get(i).detailsList.size(), 
					startRecordNum, groupStripes[i], SourceDataBuffer_double.dataElementByteSize, null);
		}
	}
	public static SourceDataGroupList newSourceDataGroupList (ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList, long startRecordNum, int[] groupStripes, LinkedBlockingQueue<SourceDataGroupList> returnQ)
	{
		SourceDataGroupList retVal = new SourceDataGroupList(channelGroupList, startRecordNum, groupStripes, returnQ);
		
		return retVal;
	}

	
	public void setBuffers(ByteBuffer bb)
	{
		
	}
	

	public void copyFromByteBuffer(ByteBuffer bb, int groupId)
	{
		int groupCount = getGroupCount();
		
		
		int[] bufferListIndx = new int[groupCount];
		// A groupId of -1 means each record is prefixed by its own short group id.
		boolean getGroupFromBuffer = (groupId==-1);
		
		while (bb.hasRemaining())
		{
			if (getGroupFromBuffer)
				groupId = bb.getShort();
			// A -1 id read from the buffer stops decoding.
			if (groupId == -1)
			{
				bb.position();
				ByteBuffer debugBB = ByteBuffer.allocate(bb.capacity());
				bb.rewind();
				while (bb.hasRemaining())
					debugBB.put(bb.get());
				break;
			}
			// An out-of-range id is skipped without reading the record's values.
			if (groupId < getGroupCount())
			{
				StreamHeaderBaseData.ChannelGroup channelGroup = channelGroupList.get(groupId);
				ArrayList<ChannelInfoRecord> cirDetailsList = channelGroup.detailsList;
				int noElements = cirDetailsList.size(); 
				for (int elementIdx=0; elementIdx<noElements;++elementIdx)
				{
					// Digital channels take one signed byte and other channels a four-byte int;
					// for a group of one digital and one analogue channel with embedded ids, a
					// record is 2 + 1 + 4 = 7 bytes.
					boolean isDigital = cirDetailsList.get(elementIdx).getScalableUnits().isTypeDigital;
					double value;
					
					if (isDigital)
					{
						value = bb.get();
					}
						
					else
					{	
						// Fewer than four bytes left is treated as trailing padding: one byte is
						// consumed and this channel gets no value.
						if (bb.limit() - bb.position()<4)
						{
							if (bb.hasRemaining())
								bb.get();					// is pad section	

							continue;
						}

						value = bb.getInt();
					}

					getOuterGroupBufferList()[groupId].getSourceDataBuffer(elementIdx).setValue(bufferListIndx[groupId], value);
				}
				// Each group has its own row index, so records of different groups can interleave
				// without overwriting each other.
				bufferListIndx[groupId]++;
			}
		}
	}
	
	public static SourceDataGroupList newShutdownBuffer(ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList)
	{
		int groupCountLocal = channelGroupList.size();
		int[] groupStripes = new int[groupCountLocal];

		// The empty group list gives zero outer lists, which isShutdownList detects.
		SourceDataGroupList outerGroupBufferListLocal = new SourceDataGroupList(
				new ArrayList<StreamHeaderBaseData.ChannelGroup>(), -1, groupStripes, null);
		
		return outerGroupBufferListLocal;

	}
	public boolean isShutdownList()
	{
		if (getOuterGroupBufferList().length == 0)
			return true;
		else
			return false;
	}
	public void returnToQ() {
		
	}
	private int getGroupCount()
	{  
		return groupCount;
	}
	public SourceDataBufferList[] getOuterGroupBufferList()
	{
		return outerGroupBufferList;
	}
}
