/*
 * Enum of three result codes for a source data buffer list.
 */
package dataSource;

public enum SourceDataBufferListErrorCode {
	Ok, NoDataForRange, DummyData
}
