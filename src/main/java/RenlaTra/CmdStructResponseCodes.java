package RenlaTra;

/**
 * Result of a command as set by the program itself, not by the device.
 */
public enum CmdStructResponseCodes {
	FAIL
}
