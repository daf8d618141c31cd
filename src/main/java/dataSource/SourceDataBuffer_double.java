/*
 * Stores one stripe of samples as a double array sized from the backing byte length, and reads or
 * writes single values by index.
 */
package dataSource;

import java.nio.ByteBuffer;

public class SourceDataBuffer_double extends SourceDataBuffer implements ISourceDataBuffer
{
	/**
	 * Double.SIZE is 64 bits, so this is 8.
	 */
	public static final int dataElementByteSize = Double.SIZE/8; 
	private double[] data = null;
	
	
	public SourceDataBuffer_double(long recNo, int backingBufferByteLength, int dataLen)
	{
		// The byte length handed to the base class is the element count times 8, so 100 elements
		// give 800.
		super(recNo, backingBufferByteLength, dataLen * dataElementByteSize);
		setValidDataElementLen(dataLen);
		
		// For example a 1024-byte backing length gives 128 doubles; setData then stores
		// data.length, 128, in backingBufferByteLength.
		if (dataLen > 0)
			setData(new double[backingBufferByteLength/dataElementByteSize]);
		else
			setData(null);
	}
	public double[] getData() {
		return data;
	}
	public void setData(double[] data) {
		this.data = data;
		if (data == null)
			backingBufferByteLength = 0;
		else
			backingBufferByteLength = data.length;
		
	}
	public void setElementCount(int n)
	{
		// not used for double
	}
	public int getElementCount()
	{
		return -1;	// not used for double
	}
	@Override
	public void setValue(int idx, ByteBuffer bb)
	{
		// Reads four bytes as an int and widens it to double.
		data[idx] = bb.getInt();
	}
	@Override
	public void setValue(int idx, double v)
	{
		data[idx] = v;
	}
	@Override
	public double getValueAsDouble(int idx)
	{
		return data[idx];
	}
}
