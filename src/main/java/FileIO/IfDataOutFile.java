package FileIO;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A channel data file written as raw blocks or as (record, value) pairs.
 */
public interface IfDataOutFile {
	void write(ByteBuffer buff) throws IOException;
	/**
	 * recNumber is the record that the value belongs to.
	 */
	void write(long recNumber, double value) throws IOException;
}
