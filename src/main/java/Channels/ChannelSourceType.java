package Channels;

/**
 * Where a channel's data comes from: the device stream or values logged as sparse data.
 */
public enum ChannelSourceType {
	/**
	 * Kept in this order, since code elsewhere may rely on the ordinals.
	 */
	MAINSTREAM, SPARSEDATA
}
