package Channels;

import java.io.Serializable;

/**
 * Name and units of one channel, as held by the old serialised stream header.
 */
public class ChanelDetails implements Serializable {
	/**
	 * Old index files are read back by Java serialisation, so these field names and types must
	 * stay.
	 */
	public String channelName;
	public String channelUnits;

	public ChanelDetails(String channelName, String channelUnits, int channelIndex) {
		this.channelName = channelName;
		this.channelUnits = channelUnits;
	}
}
