/*
 * Fixed-length array of buffer lists plus an optional error code. The two factories build one-slot
 * groups that carry either a no-data-for-range buffer with its error code or a shutdown buffer.
 */
package dataSource;

public class GroupedSourceDataBufferLists {

	private SourceDataBufferList[] groupedList;
	public SourceDataBufferListErrorCode errorCode;
	
	/**
	 * Slots start null until set; clear nulls them again but keeps the length.
	 */
	public GroupedSourceDataBufferLists(int length)
	{
		setGroupedList(new SourceDataBufferList[length]);
	}

	public SourceDataBufferList[] getGroupedList() {
		return groupedList;
	}

	public void setGroupedList(SourceDataBufferList[] groupedList) {
		this.groupedList = groupedList;
	}
	
	public SourceDataBufferList get(int index)
	{
		// An index outside the array throws ArrayIndexOutOfBoundsException.
		return groupedList[index];
	}
	
	public void set(int index, SourceDataBufferList sdbl)
	{
		groupedList[index] = sdbl;
	}
	
	public void clear()
	{
		for (int i=0; i<groupedList.length; i++)
		{
			set(i, null);
		}
	}
	
	public int size()
	{
		return groupedList.length;	
	}

	public static GroupedSourceDataBufferLists createNoDataForRangeBuffer()
	{
		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(1);
		retVal.set(0, SourceDataBufferList.newNoDataForRangeBuffer());
		retVal.errorCode = SourceDataBufferListErrorCode.NoDataForRange;
		return retVal;
	}

	public static GroupedSourceDataBufferLists createShutdownGroup()
	{
		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(1);
		// The shutdown group leaves errorCode null.
		retVal.set(0, SourceDataBufferList.newShutdownBuffer());
		return retVal;
	}
	
}
