/*
 * Builds arrays in which every slot holds its own newly constructed min/max or full statistics
 * record, so no entry starts null, and resets a whole array by calling clearAll on each element in
 * turn.
 */
package dataSource;

public class BufferDataStatsFactory {

	public static BufferDataStatsMinMax[] makeArrayBufferDataStatsMinMax(int size)
	{
		BufferDataStatsMinMax[] retVal = new BufferDataStatsMinMax[size];
		for (int i = 0; i < size; i++)
		{
			retVal[i] = new BufferDataStatsMinMax();
		}
		return retVal;
	}
	public static BufferDataStatsFull[] makeArrayBufferDataStatsFull(int size)
	{
		BufferDataStatsFull[] retVal = new BufferDataStatsFull[size];
		for (int i = 0; i < size; i++)
		{
			retVal[i] = new BufferDataStatsFull();
		}
		return retVal;
	}

	public static void clearAll(BufferDataStats[] bds)
	{
		for (int i = 0; i < bds.length; i++)
		{
			bds[i].clearAll();
		}
	}
}
