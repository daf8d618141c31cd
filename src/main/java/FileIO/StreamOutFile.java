/*
 * Writes raw bytes to a file named by the parent's base name, index and number. open creates or
 * opens the file read-write and adds it to the shared open-file list, which close removes it from.
 */
package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StreamOutFile extends StreamFile implements IfDataOutFile{
	public StreamOutFile (String fileBaseDir, String baseFileName, int fileIndex, int fileNumber) {
		this.fileBaseDir = fileBaseDir;
		this.baseFileName = baseFileName;
		this.fileIndex = fileIndex;
		this.fileNumber = fileNumber;
	}
	
	@Override
	public void open() throws FileNotFoundException {
		raFile = new RandomAccessFile(fileBaseDir+fileName(), "rw");
		
		fChannel = raFile.getChannel();
		
		fileTracker = new FileTracker ("OUT", fileBaseDir+fileName(), Thread.currentThread().getName(), raFile, fChannel);
		debugOpenFiles.add(fileTracker);
		
		isOpen = true;
	}

	@Override
	public void write(ByteBuffer buff) throws IOException {
		// Before open, or after close, fChannel is null, so write discards the buffer without
		// error.
		if (fChannel!= null) {
			fChannel.write(buff);	
		}
		return;
	}
	@Override
	public void write(long recNumber, double value) throws IOException {
	}
}
