package quataLio;

/**
 * Formats a record number either as itself or multiplied by the sample period, with a unit suffix
 * chosen by the divider.
 */
public class RecordNumberFormat {
	
	private int divider = 0;
	
	public RecordNumberFormat(int divider) {
		this.divider = divider;
	}
	
	public int getDivider() {
		return divider;
	}
	
	public void setDivider(int divider) {
		this.divider = divider;
	}
	
	public String format(long recNo, long samplePerionUS) {

		switch(divider) {
		case -1:
			return Long.toString(recNo);
		case  0: //us
			// The product is scaled in the ms and s cases, so each case prints the number in the
			// unit of its suffix.
			return Long.toString(recNo * samplePerionUS) + "\u00B5s";
		case  1: //ms
			return Long.toString(recNo * samplePerionUS / 1000L) + "ms";
		case  2: //s
			return Long.toString(recNo * samplePerionUS / 1000000L) + "s";
		}
		return("Bad number format");
	}
}
