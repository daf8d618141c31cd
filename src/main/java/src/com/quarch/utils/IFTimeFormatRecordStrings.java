package src.com.quarch.utils;

/**
 * Strings a time axis format record produces.
 */
public interface IFTimeFormatRecordStrings {

	public String[] getFormattedStrings();

	public String getFormattedTimeString(long time);

	/**
	 * Same label role as getFormattedTimeString, but from a record number.
	 */
	public String getFormattedRecNoString(long recdNo);
}
