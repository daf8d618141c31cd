package dataSource;

import java.nio.ByteBuffer;

/**
 * Element access to the samples of one channel buffer.
 */
public interface ISourceDataBuffer {
	void setValue(int idx, ByteBuffer bb);
	void setValue(int idx, double val);
	double getValueAsDouble(int idx);
}
