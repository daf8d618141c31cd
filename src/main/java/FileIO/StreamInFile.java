package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class StreamInFile extends StreamFile{
	CacheRingBuffer cacheRingBuffer;
	private boolean cacheEnabled = false;
	static Map<String, CacheRingBuffer> cacheMap = new HashMap<String, CacheRingBuffer>();
	String dicEntry;
	
	/**
	 * @param fileBaseDir - storagre directory
	 * @param baseFileName
	 * @param fileIndex
	 * @param fileNumber
	 */
	public StreamInFile(String fileBaseDir, String baseFileName, int fileIndex, int fileNumber) {
		this.fileBaseDir = fileBaseDir;
		this.baseFileName = baseFileName;
		this.fileIndex = fileIndex;
		this.fileNumber = fileNumber;
	}

	public StreamInFile(String fileBaseDir, String fileName) {
		this.fileBaseDir = fileBaseDir;
		parseFileName(fileName);
	}
	
	  @Override
  public void setCacheMode(String groupId, boolean cacheOn) {
    if (cacheOn == true) {
      // The key joins group, directory and base name but not index or number, so every file in a
      // series within one group shares one map slot, and opening another file replaces its buffer.
      dicEntry = groupId + "::" + fileBaseDir + baseFileName;
      if (cacheMap.containsKey(dicEntry) && fileName().equals(cacheMap.get(dicEntry).cachedFileName)) {
        cacheRingBuffer = cacheMap.get(dicEntry);
      } else {
        // Each new key, or new file under a key, allocates 16 MiB, and cacheMap keeps the latest
        // one for the life of the process.
        final int cacheSize = 16 * 1024 * 1024;
        cacheRingBuffer = new CacheRingBuffer(cacheSize);
        cacheRingBuffer.cachedFileName = fileName();
        cacheMap.put(dicEntry, cacheRingBuffer);
      }
    } 
    cacheEnabled = cacheOn;
  }
	
	@Override
	public void open() throws FileNotFoundException {
		// The path is plain concatenation, so fileBaseDir needs its own trailing separator.
		raFile = new RandomAccessFile(fileBaseDir+fileName(), "r");
		fChannel = raFile.getChannel();
		isOpen = true;
		
		fileTracker = new FileTracker ("IN", fileBaseDir+fileName(), Thread.currentThread().getName(), raFile, fChannel);
		debugOpenFiles.add(fileTracker);
	}

	@Override
	public long position() {
		try {
			// Returns -1 when the position can't be read.
			return fChannel.position();
		} catch (IOException e) {
			return -1;
		}
	}
	
	@Override
	/**
	 * @param pos - position in bytes.
	 */
	public boolean position(long pos) {
		try {
			fChannel.position(pos);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public int read(final ByteBuffer buff) throws IOException {
		int retVal = 0;
		if (cacheEnabled == true) {
		  retVal = cacheRingBuffer.fillByteBufffer(fChannel, buff);
		} else {
		  retVal = fChannel.read(buff);
		}
		// Rewinds to position 0 so callers read from the start, even if the buffer started at a
		// non-zero position.
		buff.rewind();
		return retVal;   
	}

/**
 * Keeps the bytes read from the file in a fixed array; head and headFilePosition mark how far the
 * file has been read into it.
 */
class CacheRingBuffer {
  final byte[] data;
  final int dataSizeMinusOne;
  int head = 0;
  int tail = 0;
  long headFilePosition = 0;
  long tailFilePosition = 0;
  String cachedFileName;
  
  /**
   * @param size - cache size in bytes
   */
  public CacheRingBuffer(final int size) {
     dataSizeMinusOne = size -1;
    data = new byte[size];
  }
  
  /** 
   * Function reads data to cache (buffer) and fills the byre buffer given as input argument.
   * @param fChannel - inoput file stream channel
   * @param bb - byte buffer given as input argument
   * @return number of bytes placed in the byte buffer, or -1 at end of file
   * @throws IOException
   */
  public int fillByteBufffer(FileChannel fChannel, ByteBuffer bb) throws IOException {
    int retVal = 0;
    final int bbLimitInitial = bb.limit();
    final int bbSizeReq = bb.limit() - bb.position();
    final long positionReq = fChannel.position();
    final long endPositionReq = positionReq + bbSizeReq;
    final int bbPositionInitial = bb.position();
    while (endPositionReq > headFilePosition) {
      // Reads the missing tail of the request in chunks of at most the caller's buffer limit,
      // e.g. request 100..200 with head at 150 reads 50 bytes.
      int bytesToRead = (int)Math.min(endPositionReq - headFilePosition, bbLimitInitial);
      bb.position(0);
      bb.limit(bytesToRead);
      // The read uses an absolute position, so the channel's own position does not move.
      int bytesRead = fChannel.read(bb, headFilePosition);
      bb.rewind();
      if (bytesRead > 0) {
        // Copies into data at head, wrapping to the array start at the array end.
        final int firstPart = Math.min(bytesRead, data.length - head);
        bb.get(data, head, firstPart);
        bb.get(data, 0, bytesRead - firstPart);
        updateHead(bytesRead, headFilePosition + bytesRead);
      }
      bb.position(bbPositionInitial);
      bb.limit(bbLimitInitial);
      if (bytesRead <= 0) {
        break;
      }
    } 
    // Index of the requested position inside the array, measured from the tail.
    final int startIdx = (int)((tail + (positionReq - tailFilePosition)) % data.length);
    final int available = (int)Math.max(0, Math.min(bbSizeReq, headFilePosition - positionReq));
    retVal = (available == 0 && bbSizeReq > 0) ? -1 : available;
    bb.rewind();
    // Reports the bytes available for the request, or -1 at end of file.
    final int outPart = Math.min(available, data.length - startIdx);
    bb.put(data, startIdx, outPart);
    bb.put(data, 0, available - outPart);
    if (retVal > 0) {
      fChannel.position(positionReq + retVal);
    }
    
    return retVal;
  }
  
  private void updateHead(final int bytesRead, final long filePosition) {
    headFilePosition = filePosition;
    head += bytesRead;
    // Wraps head back to the array start once it reaches data.length.
    if (head >= data.length) {
      head -= data.length;
    }
  }

}

}
