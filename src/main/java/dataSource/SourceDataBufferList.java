/*
 * Holds one set of equal-sized double buffers, one per stripe, plus record-range and status
 * fields, and recycles these sets through a static pool keyed by size. The static factories first
 * try to poll a retired list from the pool, reset each of its buffers to the new start record and
 * set the valid lengths. They allocate a new list only when no retired one fits. returnToQ clears
 * the metadata fields and hands the list back to the pool, keyed by its first buffer's backing
 * length. Two special factories build a shutdown marker with no buffers and a no-data marker
 * carrying an error code.
 */
package dataSource;

import pelnoVo.NavigationCommandsList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import src.com.quarch.utils.SizedRetireBuffer;
import src.com.quarch.utils.SizedRetireBufferList;

public class SourceDataBufferList
{
	/**
	 * One pool is shared by every instance; the array is the set of sizes the pool is built with.
	 */
	private static final SizedRetireBufferList<SourceDataBufferList> retireBufferList = 
			new SizedRetireBufferList<SourceDataBufferList>(
					new int[] {256, 512, 1024, 10240, 102400, 1024000, 10240000, 102400000});
	
	public SourceDataBufferListErrorCode errorCode;
	public long datasetStartRecNo=-1;
	public long datasetFinalRecNo=-1;
	public NavigationCommandsList dataCommandsList = null;

	public List<SourceDataBuffer_double> bufferList=null;
	/**
	 * Set only by the constructor and factory overloads that take a queue; returnToQ clears it
	 * rather than using it.
	 */
	LinkedBlockingQueue<SourceDataBufferList> returnQ = null;
	
	
	
	/**
	 * Every stripe gets its own buffer with the same start record, backing length and element
	 * count; a zero or negative stripe count leaves the list empty.
	 */
	public SourceDataBufferList(int elementsPerStripe, long startRecordNum, int backingBufferByteLen, int nElements)
	{
		this.errorCode = SourceDataBufferListErrorCode.Ok;
		bufferList = makeBuffer();
		for (int i = 0; i < elementsPerStripe; ++i)
		{
			bufferList.add(new SourceDataBuffer_double(startRecordNum, backingBufferByteLen, nElements));
		}
	}
	public SourceDataBufferList(int elementsPerStripe, long startRecordNum, int backingBufferByteLen, int nElements, LinkedBlockingQueue<SourceDataBufferList> returnQ)
	{
		this.returnQ = returnQ;
		this.errorCode = SourceDataBufferListErrorCode.Ok;
		bufferList = makeBuffer();
		for (int i = 0; i < elementsPerStripe; ++i)
		{
			bufferList.add(new SourceDataBuffer_double(startRecordNum, backingBufferByteLen, nElements));
		}
	}
	/**
	 * Resets the descriptive fields but leaves the buffers and their data in place, so a reused
	 * list must have its buffers reset separately, as getRetiredBufferList does.
	 */
	private static void initialise(SourceDataBufferList sdbl)
	{
		sdbl.errorCode = SourceDataBufferListErrorCode.Ok;
		sdbl.datasetStartRecNo=-1;
		sdbl.datasetFinalRecNo=-1;
		sdbl.returnQ=null;
		sdbl.dataCommandsList = null;
	}
	/**
	 * A list with no buffers, such as a shutdown marker, has no length to key on and is not
	 * pooled.
	 */
	private static void addToRetireQ(SourceDataBufferList sdbl)
	{
		if (sdbl.bufferList.size() > 0)
			retireBufferList.addToRetireQ(sdbl, sdbl.bufferList.get(0).backingBufferByteLength);
	}

	private static int getModifiedLength(int len)
	{
		return retireBufferList.getModifiedLength(len);
	}
	private static SizedRetireBuffer<SourceDataBufferList> getMatchingRetiredBuffer(int len)
	{
		return retireBufferList.getMatchingRetiredBuffer(len);
	}
	public void returnToQ()
	{
		initialise(this);
		addToRetireQ(this);
	}
	private static SourceDataBufferList getRetiredBufferList(int elementsPerStripe, long startRecordNum, int nElements, int elementByteSize)
	{
		// The bucket is chosen by element count; an absent or empty bucket returns null, and the
		// caller then allocates.
		SizedRetireBuffer<SourceDataBufferList> matchingRetiredBuffer = getMatchingRetiredBuffer(nElements);
		if (matchingRetiredBuffer == null || matchingRetiredBuffer.isQEmpty())
			return null;

		SourceDataBufferList match = matchingRetiredBuffer.poll();

		if (match != null)
		{
			// A polled list with a different stripe count is not reused, so the caller allocates a
			// fresh one instead.
			if (match.bufferList.size() != elementsPerStripe)
				match = null;
			else
			{
				for (SourceDataBuffer sdb: match.bufferList)
				{
					sdb.reset(startRecordNum);
				}
			}
		}

		return match;

	}
	public static SourceDataBufferList newSourceDataBufferList (int elementsPerStripe, long startRecordNum, int nElements, int elementByteSize)
	{
		// For example 1000 doubles at 8 bytes each give 8000 bytes; a new list's backing length is
		// that figure after the pool's getModifiedLength.
		int nBytes = calcNumberOfBytes(nElements, elementByteSize);
		SourceDataBufferList retVal = getRetiredBufferList(elementsPerStripe, startRecordNum, nElements, elementByteSize);
		if (retVal == null)
			return new SourceDataBufferList(elementsPerStripe, startRecordNum, getModifiedLength(nBytes), nElements);
		
			// A reused list's buffers may be larger than this request, so the valid element and
			// byte counts are narrowed to it.
			retVal.setValidDataLengths(nElements, nBytes);
		
		return retVal;
	}
	public static SourceDataBufferList newSourceDataBufferList(int elementsPerStripe, long startRecordNum, int nElements, int elementByteSize, LinkedBlockingQueue<SourceDataBufferList> returnQ)
	{
		int nBytes = calcNumberOfBytes(nElements, elementByteSize);
		
		SourceDataBufferList retVal = getRetiredBufferList(elementsPerStripe, startRecordNum, nElements, elementByteSize);
		
		if (retVal == null)
			return new SourceDataBufferList(elementsPerStripe, startRecordNum, getModifiedLength(nBytes), nElements, returnQ);
		
		// A pooled list had its queue cleared on return, so the caller's queue is set again here.
		retVal.returnQ = returnQ;
	
		retVal.setValidDataLengths(nElements, nBytes);
		
		return retVal;
	}
	private static int calcNumberOfBytes(int nElements, int elementByteSize)
	{
		// Plain int multiplication, so a product above Integer.MAX_VALUE wraps.
		return nElements * elementByteSize;
	}
	public static SourceDataBufferList newShutdownBuffer()
	{
		// With no stripes, size() is 0 and the list holds no buffers.
		return new SourceDataBufferList(0, 0, 0, 0, null);
	}
	public static SourceDataBufferList newNoDataForRangeBuffer()
	{
		// The -1 stripe count skips the buffer loop, leaving an empty list whose meaning is
		// carried by errorCode.
		SourceDataBufferList retVal = new SourceDataBufferList(-1, -1, -1, -1, null); 
		retVal.errorCode = SourceDataBufferListErrorCode.NoDataForRange;
		return retVal;
	}

	
	private List<SourceDataBuffer_double> makeBuffer()
	{
		return new ArrayList<SourceDataBuffer_double>();
	}

	public SourceDataBuffer getSourceDataBuffer(int i)
	{
		return bufferList.get(i);
	}
	public int size()
	{
		return bufferList.size();
	}
	public void setValidDataLengths(int validDataElementLen, int nBytes)
	{
		for (SourceDataBuffer_double sdb: bufferList)
		{
			sdb.setValidDataElementLen(validDataElementLen);
			sdb.setValidDataByteLen(nBytes);
		}
	}
	/**
	 * Numbers the buffers 0, 1, 2 and so on in list order, overwriting any earlier tags.
	 */
	public void setTags()
	{
		int i=0;
		for (SourceDataBuffer_double sdb: bufferList)
		{
			sdb.tag = i++;
		}
	}
	public boolean hasData()
	{
		// Only the first buffer is checked; it has data when it was built with a positive element
		// count, because the double buffer allocates nothing otherwise.
		if (bufferList.get(0).getData() != null) 
			return true;
		else
			return false;
	}
}
