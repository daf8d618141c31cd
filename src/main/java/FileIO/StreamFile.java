package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The StreamFiles allows saving raw data into a file and based on it recreate stream.
 * The main feature is that file can be used:
 * <li> as saving the original streamed data
 * <li> as the source that emulates data streaming.
 */  

public class StreamFile extends DataInFileBase{
	protected RandomAccessFile raFile;
	protected FileChannel fChannel;

	/**
	 * Shared by all instances and synchronized, since files may be opened and closed on different
	 * threads.
	 */
	static List<FileTracker> debugOpenFiles = Collections.synchronizedList( new LinkedList<FileTracker>());
	
	class FileTracker {
		String note;
		String name;
		String taskName;
		RandomAccessFile raFile;
		FileChannel fChannel;
		
		public FileTracker(String note, String name, String taskName, RandomAccessFile raFile, FileChannel fChannel) {
			this.note = note;
			this.name = name;
			this.taskName = taskName;
			this.raFile = raFile;
			this.fChannel = fChannel;
		}
	}
	
	public static void sanityCheckClosedFiles () {
	}
	
	@Override
	public void close() {
		try {
	// The channel is closed before its RandomAccessFile, and the tracker is removed only if both
	// closes succeed.
	if (fChannel!= null) fChannel.close();
		if (raFile!= null) raFile.close();
		
		debugOpenFiles.remove(fileTracker);
		
		fChannel = null;
		raFile = null;
		
		// An IOException skips this line, so the file still counts as open and its number stays
		// locked.
		isOpen = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	protected String makeDebugString() {
		// Throws NullPointerException once the file is closed.
		return Thread.currentThread().getName()+" "+raFile.toString();
	}
	
	@Override	
	public void open() throws FileNotFoundException {
	}	


	public FileChannel getFChannel() {
		return fChannel;
	}
	
	FileTracker fileTracker;
}
