package devices;

import dataSource.StreamSource;

/**
 * Device settings applied by StreamSource.initiateStream before the stream is started.
 */
public interface IFStreamStartOptions {
	/**
	 * The implementation decides which device settings are sent to the source.
	 */
	void sendOptionsTo(StreamSource streamSource);
}
