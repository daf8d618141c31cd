package sparseData;

public class SparseDataRecord {
	// basic definition for a record
	long recordNumber;
	double forwardSlope;
	double backwardsSlope;
	long spanForwards;
	long spanBackwards;
	double value;
	boolean endMarker = false;

	/**
	 * A negative record number, or a non-finite value, marks the end of a data run. The number is
	 * stored as its absolute value, so -5 becomes record 5 with endMarker set.
	 */
	public SparseDataRecord(long recNo, double value) { // constructor
		if (recNo < 0) {
			this.endMarker = true;
			this.recordNumber = -recNo;
		} else {
			this.recordNumber = recNo;
		}
		this.value = value;
		if (!Double.isFinite(value)) {
			this.endMarker = true;
		}
	}
	
	/**
	 * Slopes and spans are not copied; the copy is only meant for writing out, where just number,
	 * marker and value are stored.
	 */
	public SparseDataRecord(SparseDataRecord sdr) { // copy constructor
		this.recordNumber = sdr.recordNumber;
		this.endMarker = sdr.endMarker;
		this.value = sdr.value;
	}

	/**
	 * 
	 * @return the appropriate left handed double value starting this record
	 */
	public double getAsLeftWorkingValue() {
		if (endMarker) {
			return Double.NEGATIVE_INFINITY;
		} else {
			return value;
		}
	}
}
