package FileIndex;

/**
 * Kind of data an index record refers to; stored as one byte (0, 1, 2, 3, 0xFF in this order) by
 * IndexFileRecord_V1.
 */
public enum StreamFileIndexType {
	/**
	 * DATAERROR is stored as 0xFF, not 4, so a constant's byte is not always its ordinal.
	 */
	ERROR, BUFFER, MAINDATA, SECONDARYDATA, DATAERROR
}
