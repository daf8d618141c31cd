package FileIO;

import FileIndex.InternalIndexRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The index records covering a record range, in record order, with the span found in them
 * (findEarliest to findLatest, inclusive) and the first and one-past-last record of the data set.
 */
public class IndexListRangeRecord {
	/**
	 * getRangeList returns this list itself, so callers share it and can change it.
	 */
	private final List<InternalIndexRecord> rangeList = new ArrayList<InternalIndexRecord>();
	private long len;
	private long findEarliest;
	private long findLatest;
	private long datasetStartRecNo;
	/**
	 * One past the last record, so datasetFinalRecNo - datasetStartRecNo is the data set's record
	 * count.
	 */
	private long datasetFinalRecNo;

	public List<InternalIndexRecord> getRangeList() {
		return rangeList;
	}

	public int size() {
		return rangeList.size();
	}

	public InternalIndexRecord get(int idx) {
		return rangeList.get(idx);
	}

	/**
	 * @return findLatest - findEarliest, one less than the number of records found
	 */
	public long getFoundSpan() {
		// Example: findEarliest 100 and findLatest 149 give 49, for 50 records found.
		return findLatest - findEarliest;
	}

	public long getLen() {
		return len;
	}

	public void setLen(long len) {
		this.len = len;
	}

	public long getFindEarliest() {
		return findEarliest;
	}

	public void setFindEarliest(long findEarliest) {
		this.findEarliest = findEarliest;
	}

	public long getFindLatest() {
		return findLatest;
	}

	public void setFindLatest(long findLatest) {
		this.findLatest = findLatest;
	}

	public long getDatasetStartRecNo() {
		return datasetStartRecNo;
	}

	public void setDatasetStartRecNo(long datasetStartRecNo) {
		this.datasetStartRecNo = datasetStartRecNo;
	}

	public long getDatasetFinalRecNo() {
		return datasetFinalRecNo;
	}

	public void setDatasetFinalRecNo(long datasetFinalRecNo) {
		this.datasetFinalRecNo = datasetFinalRecNo;
	}
}
