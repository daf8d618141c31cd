package FileIndex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides a mechanism to map and index the data files of a stream.  IndexFileRecord_V1s access the {@code IndexFile}
 * records that allow the retrieval of any given time range from within the stream.  The {@code IndexFile} will
 * comprise of one record for each file in the stream data fileNameStrs stored on the server.  The attributes of the file name,
 * start and end time stamp, start and end record index and record count are maintained as the data files are opened
 * and closed.
 *
 */
public class IndexFileRecord_V1 {
    /**
     * This generates a fixed length record, the maximum number of {@link IndexFileRecord#fileNameStrs fileNameStrs} is calculated and fixed in the constructor.
     * {@code fileNameMaxLength} is the maximum number of character that may be used to store a file name.
     */
    final static int fileNameMaxLength = 32;
    
   
    /** 
     * The unix-time timestamp the last record store was written.
     */
    long timeStamp;
   
    
    /**
     * complete is set to true if this file is part of a contiguous store.
     */
    boolean complete = false;
    
    /**
     * Type flag to indicate whether, this record references buffer file (Without Header, Index and Param Files),
     * Primary File (with Header, Index and Param Files), or Data Files.
     */
    StreamFileIndexType type;
    
    /**
     * Number of records in the record store for the current, unprocessed buffer.
     */
    private final AtomicInteger nRecords = new AtomicInteger(0);
    
    /**
     * First record number for the referenced file.
     */
    private final AtomicLong firstRecNo = new AtomicLong();
    
    
    /**
     * Last recorded read from the referenced file
     */
    private final AtomicLong lastRecNo = new AtomicLong();
   
    /**
     * Length of the {@code IndexFileRecord_V1} in bytes NOT including the {@code fileNameStrs} array.
     */
    static final int fixedRecordSize  = 30;
    
    /**
     * Length of the {@code IndexFileRecord_V1} in bytes including the {@code fileNameStrs} array.
     */
    public int fullRecordSize = -1;
    
    /**
     * Byte array of packed null-terminated Strings describing the file name(s) that represent the given IIR.
     */
    byte[] fileNames;
    private String[] fileNameStrs;
    
    private long lastRecrodNoSetTimeStamp;
    
    /**
     * Constructor -- Used when creating a new index file from scratch.
     * 
     * @param fileNameStrs Array of non-zero length File list
     * @param timestamp Unix-time time stamp when the file was opened
     * @param type One of BUFFER, MAINDATA, SECONDARYDATA
     * @param firstRecNo Record number of the first record
     * 
     * @throws StringIndexOutOfBoundsException Thrown if the length of one of the {@code fileNames} exceeds {@link #fileNameMaxLength}
     * 
     */
    public IndexFileRecord_V1(String[] fileNameStrs, long timestamp, StreamFileIndexType type, long firstRecNo)
            throws StringIndexOutOfBoundsException {
        
        complete = false;
        
        this.timeStamp = timestamp;
        this.type = type;
        
        this.firstRecNo.set(firstRecNo);
        this.lastRecNo.set(this.firstRecNo.get() - 1);
        
        // Each file name gets its own fixed slot of fileNameMaxLength bytes, so two names take 2 *
        // 32 = 64 bytes and the record is 30 + 64 = 94 bytes.
        this.fileNames = new byte[fileNameStrs.length * fileNameMaxLength];
        
        this.fullRecordSize = fixedRecordSize + this.fileNames.length;

        this.setFileNameStrs(fileNameStrs);
        
        for (int strIdx = 0; strIdx < fileNameStrs.length; strIdx++) {
            int offset = strIdx * fileNameMaxLength;
            int i = 0;
            
            String fileName = this.getFileNameStrs()[strIdx];
            // A name must leave room for at least one terminating zero in its 32-byte slot, so 31
            // characters is the longest name accepted here; on rejection the type is left as ERROR
            // before the throw.
            if (fileName.length() >= fileNameMaxLength) {
                this.type = StreamFileIndexType.ERROR;
                throw new StringIndexOutOfBoundsException();
            } else {
                // The length test above counts chars, but the slot is filled with UTF-8 bytes, so
                // a name with multi-byte characters can write more bytes than its char count.
                for (byte c : new String(fileName).getBytes(StandardCharsets.UTF_8)) {
                    this.fileNames[offset + i] = c;
                    i++;
                }
                if (i < fileName.length()) {
                    this.fileNames[offset+i] = 0;
                }
                // The terminator is placed at the char count, which for ASCII names is the byte
                // just after the copied bytes; unused slot bytes are already zero from array
                // allocation.
                this.fileNames[offset + fileName.length()] = 0;
            }
        }
    }
    
    
    /**
     * Constructor to load the IIR from a byte buffer.
     * 
     * @param bBuff Byte buffer read from the index file
     * @param nElements Number of elements in the {@code fileNameStrs} array.
     */
    public IndexFileRecord_V1(ByteBuffer bBuff, int nElements) {
        int i = 0;
        
        // Fields are read from position zero regardless of where the caller left the buffer, so
        // the buffer must start with this record.
        bBuff.rewind();
        
        // Must match recordSize(nElements) so that toByteBuffer writes the same number of bytes
        // that were read.
        this.fullRecordSize = fixedRecordSize + nElements * fileNameMaxLength;
        
        // Field order and widths here must mirror toByteBuffer: timestamp 8, complete 1, type 1,
        // nRecords 4, firstRecNo 8, lastRecNo 8, giving the 30-byte fixedRecordSize.
        this.timeStamp = bBuff.getLong();
        byte bIn = bBuff.get();
        // Any non-zero byte reads as complete, although toByteBuffer writes 0xff.
        if (bIn != 0) {
            this.complete = true;
        } else {
            this.complete = false;
        }
        bIn = bBuff.get();
        switch (bIn) {
        case 0:
            this.type = StreamFileIndexType.ERROR;
            break;
        case 1:
            this.type = StreamFileIndexType.BUFFER;
            break;
        case 2:
            this.type = StreamFileIndexType.MAINDATA;
            break;
        case 3:
            this.type = StreamFileIndexType.SECONDARYDATA;
            break;
        // Any unknown type byte, including the 0xff written for DATAERROR, is read back as
        // DATAERROR.
        default:
            this.type = StreamFileIndexType.DATAERROR;
        }
        this.nRecords.set(bBuff.getInt());
        this.firstRecNo.set(bBuff.getLong());
        this.lastRecNo.set(bBuff.getLong());
        
        this.fileNames = new byte[nElements * fileNameMaxLength];
        bBuff.get(this.fileNames, 0, nElements*fileNameMaxLength);
        
        this.setFileNameStrs(new String[nElements]);
        
        for (int strIdx = 0; strIdx < nElements; strIdx++) {
            i = 0;
            int offset = strIdx*fileNameMaxLength;
            // Scans for the zero terminator within the slot; a slot with no zero byte runs past
            // its 32 bytes into the next slot or the array end.
            while (fileNames[offset + i] != 0) {
                i++;
            }
            // Caps the decoded length at one slot so a name never spans into its neighbour.
            if (i > fileNameMaxLength) i = fileNameMaxLength;
            this.getFileNameStrs()[strIdx] = new String(fileNames, offset, i, StandardCharsets.UTF_8);
        }
    }
    
    /**
     * General Constructor -- Used to generate an {@code IndexFileRecord} from an existing one
     * 
     * @param baseIIR {@code IndexFileRecord} from which the new file is derived
     */
    public IndexFileRecord_V1(IndexFileRecord_V1 baseIIR) {
        
        this.complete = baseIIR.complete;
        this.timeStamp = baseIIR.timeStamp;
        this.type = baseIIR.type;
        this.nRecords.set(baseIIR.nRecords.get());
        this.firstRecNo.set(baseIIR.firstRecNo.get());
        
        // Reads the last record number and its set-time together under the base record's lock so
        // the pair is consistent.
        long[] lastRecordStamp = baseIIR.getLastRecNoStamp();
        
        this.lastRecrodNoSetTimeStamp = lastRecordStamp[0];
        this.lastRecNo.set(lastRecordStamp[1]);
        this.fullRecordSize = baseIIR.fullRecordSize;
        
        // The byte and string arrays are copied so later changes to the copy's arrays do not reach
        // the base record.
        this.fileNames = baseIIR.fileNames.clone();
        
        this.setFileNameStrs(baseIIR.getFileNameStrs().clone());
    }
    
    /**
     * @return Number of records in the referenced data file.
     */
    public int getNRecords() {
        return this.nRecords.get();
    }
    
    /**
     * @param nRecords Number of records in the referenced data file.
     */
    public void setNRecords(int nRecords) {
        this.nRecords.set(nRecords);
    }
    
    /**
     * @return First record number of the referenced data file.
     */
    public long getFirstRecNo() {
        return this.firstRecNo.get();
    }
    
    /**
     * @param firstRecNo The first record number in the referenced file.
     */
    public void setFirstRecNo(long firstRecNo) {
        this.firstRecNo.set(firstRecNo);
    }
    
    /**
     * @return The last record read from the referenced file
     */
    public synchronized long getLastRecNo() {
        return this.lastRecNo.get();
    }
    
    /**
     * @param lastRecNo The last record read from the referenced file
     */
    public synchronized void setLastRecNo(long lastRecNo) {
        this.lastRecNo.set(lastRecNo);
        // Stamps the wall-clock time of each update so readers of getLastRecNoStamp can tell how
        // recent the value is.
        this.lastRecrodNoSetTimeStamp = System.currentTimeMillis();
    }
    
    /**
     * @return The time the last record number was set, followed by the last record number
     */
    public synchronized long[] getLastRecNoStamp() {
        // Returned as a pair of {set time in milliseconds, last record number}, taken under one
        // lock.
        long[] retVal = { lastRecrodNoSetTimeStamp, getLastRecNo() };
        return retVal;
    }
    
    /**
     * @return Clone (deep copy) of the {@code IndexFileRecord}
     */
    @Override
    public synchronized IndexFileRecord_V1 clone() {
        IndexFileRecord_V1 retVal = new IndexFileRecord_V1(this);
        
        return retVal;
    }
    
    /**
     * Calculates the length in bytes of an index record with {@code nElements} {@code fileNames}
     * @param nElements Number of elements in the fileNames array
     * @return The length in bytes of the resultant {@code IndexFileRecord}
     */
    public static int recordSize(int nElements) {
        return fixedRecordSize + nElements* fileNameMaxLength;
    }
    
    /**
     * Reformats the {@code IndexFileRecord_V1} as a {@link ByteBuffer}
     * 
     * @return A {@link ByteBuffer} representation of the {@code IndexFileRecord_V1}
     */
    public ByteBuffer toByteBuffer() {
        // Allocated at fullRecordSize, so fileNames must have exactly fullRecordSize - 30 bytes or
        // the puts below overflow or leave trailing zeros.
        ByteBuffer retBuff = ByteBuffer.allocate(this.fullRecordSize);
        
        retBuff.putLong(this.timeStamp);
        
        if (this.complete) {
            retBuff.put((byte) 0xff);
        } else {
            retBuff.put((byte) 0x00);
        }
        
        // These byte codes must stay in step with the switch in the ByteBuffer constructor.
        switch (this.type) {
        case ERROR:
            retBuff.put((byte) 0);
            break;
        case BUFFER:
            retBuff.put((byte) 1);
            break;
        case MAINDATA:
            retBuff.put((byte) 2);
            break;
        case SECONDARYDATA:
            retBuff.put((byte) 3);
            break;
        case DATAERROR:
            retBuff.put((byte) 0xff);
            break;
        }
        
        retBuff.putInt(this.nRecords.get());
        
        retBuff.putLong(this.firstRecNo.get());
        
        retBuff.putLong(this.lastRecNo.get());
        
        retBuff.put(this.fileNames, 0, this.fileNames.length);
        
        // Rewound so the caller can write or read the whole record from position zero.
        retBuff.rewind();
        
        return retBuff;
    }


    protected String[] getFileNameStrs() {
        return fileNameStrs;
    }


    public void setFileNameStrs(String[] fileNameStrs) {
        this.fileNameStrs = fileNameStrs;
    }
    
    
}
