package application;

import IO.QISIOServer;

/**
 * The recording and/or device chosen to open; either may be null.
 */
public class SourceInfoBlock {
	public QISIOServer qisIO;
	public String recording;
	public String deviceUser;
	public String deviceRaw;

	/**
	 * The arguments are stored as given, nulls included, because either source may be absent.
	 */
	public SourceInfoBlock(QISIOServer qisIO, String recording, String deviceUser, String deviceRaw) {
		this.qisIO = qisIO;
		this.recording = recording;
		this.deviceUser = deviceUser;
		this.deviceRaw = deviceRaw;
	}
}
