package dataSource;

import Channels.ChannelInfoRecord;

import chartSeries.DataToChart;

import java.nio.ByteBuffer;

/**
 * Holds one block of channel data and where it sits in the record stream; -1 marks a start, end or
 * length not yet set.
 */
public class SourceDataBuffer implements ISourceDataBuffer {
    private long startRecNumber = -1;
    //end record number
    private long endRecNumber = -1;

    /**
     * Starts at 1, not 0, so that time calculations by division do not divide by zero.
     */
    private long timePerCountuS = 1;

    //ticks per pixel
    private double zoomLevel;

    //allow stretching of data to fill plot
    private boolean allowStretchTofill = false;
    //will usually be 1
    public double dataPerPixelStripe = 1;

    //calculated pixels required by stripe, usually 1
    public int pixelStripeLength = 1;

    public BufferDataStats bufferDataStats = null;
    public int backingBufferByteLength = -1;

    private int validDataByteLen = -1;

    private ChannelInfoRecord chanelDefinition = null;

    //datum source tag
    public int tag;

    public DataToChart dataToChart = null;

    /**
     * number of valid data elements in this buffer
     */
    private int validDataElementLen;

    /**
     * The end record number is left at -1 until it is set.
     */
    public SourceDataBuffer(long startRecNumber, int backingBufferByteLength, int validDataByteLen) {
        this.setStartRecNumber(startRecNumber);
        this.setValidDataByteLen(validDataByteLen);
        this.backingBufferByteLength = backingBufferByteLength;
    }

    public ChannelInfoRecord getChanelDefinition() {
        return chanelDefinition;
    }

    public void setChanelDefinition(ChannelInfoRecord chanelDefinition) {
        this.chanelDefinition = chanelDefinition;
    }

    public int getValidDataByteLen() {
        return validDataByteLen;
    }

    public void setValidDataByteLen(int validDataByteLen) {
        this.validDataByteLen = validDataByteLen;
    }

    /**
     * valid data length counted in values of the given byte size
     *
     * @param valueByteSize size of one value in bytes
     * @return number of whole values in the valid data
     */
    public int getValidDataByteLenAsType(int valueByteSize) {
        // Integer division drops a partial value; 10 valid bytes with 4-byte values give 2. A
        // length of -1 gives 0, and a size of 0 throws.
        return   validDataByteLen / valueByteSize;
    }

    public int getValidDataElementLen() {
        return validDataElementLen;
    }

    public void setValidDataElementLen(int validDataElementLen) {
        this.validDataElementLen = validDataElementLen;
    }
    /**
     * reset for start of process
     *
     * @param startRecordNo first record number of the buffer
     */
    public void reset(long startRecordNo) {
        this.setStartRecNumber(startRecordNo);
        this.setEndRecNumber(-1);
        this.setTimePerCountuS(1);
        this.setZoomLevel(0);
        this.setAllowStretchTofill(false);
        this.pixelStripeLength = 1;
        this.bufferDataStats = null;
        this.setValidDataByteLen(-1);
        this.setValidDataElementLen(-1);
        this.chanelDefinition = null;
    }

    /**
     * The value accessors do nothing here; getValueAsDouble always returns 0.
     */
    @Override
    public void setValue(int idx, ByteBuffer bb) {

    }

    @Override
    public void setValue(int idx, double val) {

    }

    @Override
    public double getValueAsDouble(int idx) {
        return 0;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public boolean isAllowStretchTofill() {
        return allowStretchTofill;
    }

    public void setAllowStretchTofill(boolean allowStretchTofill) {
        this.allowStretchTofill = allowStretchTofill;
    }

    public long getStartRecNumber() {
        return startRecNumber;
    }

    public void setStartRecNumber(long startRecNumber) {
        this.startRecNumber = startRecNumber;
    }

    public long getEndRecNumber() {
        return endRecNumber;
    }

    public void setEndRecNumber(long endRecNumber) {
        this.endRecNumber = endRecNumber;
    }

    public long getTimePerCountuS() {
        return timePerCountuS;
    }

    public void setTimePerCountuS(long timePerCountuS) {
        this.timePerCountuS = timePerCountuS;
    }
}
