package FileIO;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A channel data file read from a byte position.
 */
public interface IfDataInFile {
	/**
	 * position() returns the current byte offset; position(long) moves it.
	 */
	long position();
	boolean position(long pos);
	int read(ByteBuffer bBuffer) throws IOException;
}
