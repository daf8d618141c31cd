package dataSource;

/**
 * States of the stream state machine in StreamSource.
 */
public enum StreamStates {
	STOPPED, WAITHEADER, HEADERREAD, RUNNING
}
