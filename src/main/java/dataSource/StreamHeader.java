package dataSource;

import Channels.ChanelDetails;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The old stream header, stored serialised in version 1 index files.
 */
public class StreamHeader implements Serializable {
	/**
	 * Old index files are read back by Java serialisation, so these field names and types must
	 * stay.
	 */
	public int version;
	public int average;
	public int channels;
	public ArrayList<ChanelDetails> detailsList = new ArrayList<ChanelDetails>();
}
