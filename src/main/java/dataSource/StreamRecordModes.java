package dataSource;

/**
 * PREVIEWSTREAM recordings are deleted when their views close, PERSISTENTSTREAM ones are kept;
 * NONE is an opened recording.
 */
public enum StreamRecordModes {
	NONE, PREVIEWSTREAM, PERSISTENTSTREAM
}
