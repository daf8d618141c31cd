/*
 * Keeps one channel's points as (record number, value) pairs and rebuilds a dense series of
 * doubles from them. The points load from a binary file next to a text header, and they live in a
 * static map keyed by lower-cased name and group, so every instance for that channel shares one
 * sorted set and one fair semaphore. adjustPair stores the slope and span between neighbours, and
 * getData uses these to interpolate between points and hold the last value after the final one.
 * End markers turn a point into a negative-infinity gap. save and saveTo write the same layout: a
 * 16-byte placeholder, then a long and a double per point.
 */
package sparseData;

import Channels.ChannelInfoRecord;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.DoubleBuffer;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Semaphore;

public class SparseDataSet {
	
	/*******************************************
	 * The class MapSharedDataEntry is used to assure a single read / 
	 * write mechanism for each channel name / group combination.
	 *
	 */
	private class MapSharedDataEntry {
		/**
		 * Set only on the first load of a name/group key; later instances copy these references
		 * rather than rebuilding them.
		 */
		ChannelInfoRecord channelInfoRecord = null;
		ConcurrentSkipListSet<SparseDataRecord> dataRecordList = null;
		private Semaphore lockSemaphore = new Semaphore(1, true);
	}

	/**
	 * Orders by record number alone, so two records with the same number count as equal and the
	 * set keeps whichever was added first.
	 */
	private class SparseDataRecordComparator implements Comparator<SparseDataRecord> {

		@Override
		public int compare(SparseDataRecord o1, SparseDataRecord o2) {
			// The sign is returned rather than casting the long difference to int: 5 - 12 = -7
			// gives -1.
			long workVar = o1.recordNumber - o2.recordNumber;
			if (workVar < 0) {
				return -1;
			} else if (workVar > 0) {
				return +1;
			} else {
				return 0;
			}
		}
	}

	private volatile Semaphore sharedLock = null;
	/**
	 * Static, so every instance in the JVM that opens the same name/group shares one entry.
	 */
	private static final Map<String,MapSharedDataEntry> channelInfoDataMap = new ConcurrentHashMap<String, MapSharedDataEntry>();
	private ConcurrentSkipListSet<SparseDataRecord> dataRecordList = null; // data for this entry
	/**
	 * Index 0 formats as "000000000"; all reads and writes use only index 0.
	 */
	static final String fileIndexFormat = "%09d";

	private String basePath;
	private String headerName;
	private String headerExtension;
	private ChannelInfoRecord channelInfoRecord;

	private File[] dataFiles;

	public SparseDataSet(String basePath, String headerName, String headerExtension) throws IOException {
		this.basePath = basePath;
		this.headerName = headerName;
		this.headerExtension = headerExtension;
		try {
			load();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public void save() {
		if (dataRecordList.size() == 0) {
			return;
		}
		try {
			lockData();
			try {
				// Points are written in ascending record order, since the skip-list set iterates
				// sorted.
				File out = new File(this.basePath + this.headerName + "_" + String.format(fileIndexFormat, 0));
				FileOutputStream fos = new FileOutputStream(out);
				DataOutputStream dos = new DataOutputStream(fos);
				saveHeader(dos);
				for (SparseDataRecord sdr: dataRecordList) {
					saveDataRecord(dos, sdr);
				}
				dos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				releaseData();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	private void saveDataRecord(DataOutputStream dos, SparseDataRecord sdr) throws IOException {
		if (sdr.endMarker) {
			// Negative numbers mark end markers, and the SparseDataRecord constructor turns them
			// back on load. For record 0, -0 is 0, but the sentinel's negative-infinity value
			// still restores the marker.
			dos.writeLong(-sdr.recordNumber);
		} else {
			dos.writeLong(sdr.recordNumber);
		}
		dos.writeDouble(sdr.value);
	}
	
	private void saveHeader(DataOutputStream dos) throws IOException {
		// leading placeholder record, skipped when loading
		dos.writeLong(0);
		dos.writeDouble(0.0);
	}
	
	public void load() throws IOException {
		File header = new File(basePath + headerName + headerExtension);
		FileReader headerReader = new FileReader(header);
		BufferedReader bfr = new BufferedReader(headerReader);
		String in = bfr.readLine();  // this is the header
		bfr.close();
		// Everything after the first comma is the channel description; with no comma, indexOf
		// gives -1 and the whole line is used.
		int pos = in.indexOf(",");
		// True only when this instance created the map entry; later instances reuse the already
		// loaded set instead of reading the file again.
		boolean needLoad = setChannelInfoRecord(new ChannelInfoRecord(in.substring(pos+1)));
		// now populate the dataFiles list
		File f = new File(basePath);   // get a file object representing the 'path' portion passed to the constructor
		// A case-insensitive prefix match on headerName plus "_"; the list is only checked for
		// being non-empty before loading.
		dataFiles = f.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().startsWith((SparseDataSet.this.headerName + "_").toLowerCase());
			}
		});
		if (needLoad && (dataFiles.length > 0)){
				loadData();
		}
		if (this.dataRecordList.size() == 0) {
			// An empty set gets a negative-infinity end marker at record 0, so getData always
			// finds at least one record and fills with negative infinity.
			this.dataRecordList.add(new SparseDataRecord(0, Double.NEGATIVE_INFINITY));
		}
	}

	private void loadData() {
		File in = new File(basePath + headerName + "_" + String.format(fileIndexFormat, 0)); // only one data file is used
		dataRecordList.clear();
		try {
			FileInputStream fis = new FileInputStream(in);
			DataInputStream dis = new DataInputStream(fis);
			
			// skip the leading header record
			long recNo = dis.readLong();
			double value = dis.readDouble();
			// Skips a point only when it repeats the record number just read; the set drops any
			// other duplicate.
			long prevRecNo = -1;
			while (dis.available() > 0) {
				recNo = dis.readLong();
				value = dis.readDouble();
				if (prevRecNo != recNo) {
					dataRecordList.add(new SparseDataRecord(recNo, value));
				}
				prevRecNo = recNo;
			}
			dis.close();
			// Slopes need at least one pair, so a single point keeps zero slopes and spans.
			if (dataRecordList.size() > 1) {
				postProcessRecordList();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * recalculate up and down slopes for the whole record list
	 */
	private void postProcessRecordList() {
		// Walks neighbours in ascending order, so each record's forward values and the next
		// record's backward values come from the same pair.
		Iterator<SparseDataRecord> it = dataRecordList.iterator();
		
		SparseDataRecord prev = it.next(); // previous is the leftmost, next will be the from
		while (it.hasNext()) {
			SparseDataRecord curr = it.next(); // curr is the rightmost entry
			adjustPair(prev, curr);  // calculate updated slopes
			prev = curr;  //prev becomes curr
		}
	}

	private void adjustPair(SparseDataRecord prev, SparseDataRecord curr) {
		long recordRange = curr.recordNumber - prev.recordNumber;
		double dataRange;
		if (prev.endMarker || curr.endMarker) {
			dataRange = Double.NEGATIVE_INFINITY;
		} else {
			dataRange = curr.value - prev.value;
		}
		// For (10, 2.0) and (14, 4.0): range 4, slope 0.5, so 10 gets forwardSlope 0.5 and
		// spanForwards 4, and 14 gets backwardsSlope -0.5 and spanBackwards 4. A marker on either
		// side makes the slope negative infinity.
		double slope = dataRange / recordRange;
		
		prev.forwardSlope = slope;
		prev.spanForwards = recordRange;
		if (slope == Double.NEGATIVE_INFINITY) {
			curr.backwardsSlope = Double.NEGATIVE_INFINITY;
		} else {
			curr.backwardsSlope = -slope;
		}
		curr.spanBackwards = recordRange;
	}

	private void adjustTriplet(SparseDataRecord centre) {
		// lower and higher are strict, so only the two neighbours are found, and a missing side is
		// left alone.
		SparseDataRecord left = dataRecordList.lower(centre);
		SparseDataRecord right = dataRecordList.higher(centre);
		
		if (left != null) {
			adjustPair(left, centre);
		}
		if (right != null) {
			adjustPair(centre, right);
		}
	}

	private void lockData() throws InterruptedException {
		// Blocks until every other holder of this name/group has released it.
		sharedLock.acquire();
	}

	private void releaseData() {
		sharedLock.release();
	}	


	/**************************
	 * 
	 *         PUBLIC API
	 *         
	 **************************/

	public void addRecord(long recNo, double value) {
		try {
			lockData();
			try {
				// The flag lives on the shared ChannelInfoRecord, so a close on any instance for
				// this channel sees it.
				this.setModified(true);  // changes are being made, data flush will be required
				SparseDataRecord newRecord = new SparseDataRecord(recNo, value);
				// A negative number or a non-finite value inserts nothing; it flags the nearest
				// record at or below that number as an end marker, and no slopes are recomputed
				// here.
				if (newRecord.endMarker) {
					// find the existing dataRecord with recordNumber <= newRecord.recordNumber
					SparseDataRecord closestMatch = dataRecordList.floor(newRecord);
					closestMatch.endMarker = true;
				} else {
					// A record number already present is rejected by the set, which keeps the
					// existing record.
					dataRecordList.add(newRecord);
					adjustTriplet(newRecord);
				}
			} finally {
				this.releaseData();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private NavigableSet<SparseDataRecord> spanOverRange(long start, long end) {
		SparseDataRecord requiredStart = new SparseDataRecord(start, -1.0);
		SparseDataRecord requiredEnd = new SparseDataRecord(end, -1.0);
		
		// Records 0, 10, 20, 30 with start 12 and end 18 give floor 10 and ceiling 20. Missing
		// ends fall back to first or last, so the subset brackets the range.
		SparseDataRecord startRecord = dataRecordList.floor(requiredStart);
		SparseDataRecord endRecord = dataRecordList.ceiling(requiredEnd);

		if (startRecord == null) {
			startRecord = dataRecordList.first();
		}
		if (endRecord == null) {
			endRecord = dataRecordList.last();
		}
		NavigableSet<SparseDataRecord> retVal = dataRecordList.subSet(startRecord, true, endRecord, true);
		return retVal;
	}

	public void getData(long start, DoubleBuffer dBuffer) {
		// always gets as much data as required
		long end = start + dBuffer.limit();
		if (dataRecordList.isEmpty()) {
			fillValue(dBuffer, 0);
			dBuffer.rewind();
			return;
		}
		
		NavigableSet<SparseDataRecord> spanList = spanOverRange(start, end);
		
		dBuffer.clear();
		Iterator<SparseDataRecord> it = spanList.iterator();
		
		SparseDataRecord left = it.next();
		if (!it.hasNext()) {
			// only one entry, just fill with that
			fillValue(dBuffer, left.getAsLeftWorkingValue());
			dBuffer.rewind();
			return;
		}
		// left definitely exists, has right, recordNumber can go ahead the current start
		long position = start;
		double valueAtPosition;
		if (start == left.recordNumber) {
			// a read that starts on a record gives its own value, whatever its slope
			valueAtPosition = left.getAsLeftWorkingValue();
		} else if (Double.isFinite(left.getAsLeftWorkingValue())) {
			// For left (10, 2.0), slope 0.5 and start 12, this gives 2.0 + 0.5 * 2 = 3.0.
			valueAtPosition = left.getAsLeftWorkingValue() + left.forwardSlope * (start - left.recordNumber);
		} else {
			valueAtPosition = Double.NEGATIVE_INFINITY;
		}
		// Continuing the example with a next record (14, 4.0) and end 16: slopeOver writes 3.0 and
		// 3.5 up to 14, then the last record fills 4.0 and 4.0.
		while (it.hasNext()) {
			// perform a slope extrapolation along a range
			// this covers both interpolating within a range, and spanning empty ranges
			position = slopeOver(dBuffer, position, valueAtPosition, end, left);
			left = it.next();
			if (it.hasNext()) { 
				valueAtPosition = left.getAsLeftWorkingValue();
			} else {
				// left is rightmost
				fillValue(dBuffer, left.getAsLeftWorkingValue());
				position = end;
			}
		}
		dBuffer.rewind();
	}

	private long slopeOver(DoubleBuffer dBuffer, long position, double valueAtPosition, long end,
			SparseDataRecord sparseDataRecord) {
		// Stops at the next record (recordNumber + spanForwards) or at the end, whichever comes
		// first.
		long stop = (sparseDataRecord.recordNumber + sparseDataRecord.spanForwards) < end ? 
				(sparseDataRecord.recordNumber + sparseDataRecord.spanForwards) : end;
		while (position < stop) {
			dBuffer.put(valueAtPosition);
			// A gap's negative infinity is written unchanged instead of having the slope added to
			// it.
			if (Double.isFinite(valueAtPosition)) {
				valueAtPosition = valueAtPosition + sparseDataRecord.forwardSlope;
			}
			position++;
		}
		return position;
	}

	private void fillValue(DoubleBuffer dBuffer, double value) {
		// Fills from the current position to the limit, so after partial writes it pads only the
		// tail.
		while (dBuffer.remaining() > 0) {
			dBuffer.put(value);
		}
	}

	public ChannelInfoRecord getChannelInfoRecord() {
		return channelInfoRecord;
	}

	private String getMapKey(ChannelInfoRecord channelInfoRecord) {
		// Case-insensitive, so "Temp"/"A" and "temp"/"a" share one entry.
		return channelInfoRecord.name.toLowerCase() + ":" + channelInfoRecord.getGroup().toLowerCase();
	}

	private boolean setChannelInfoRecord(ChannelInfoRecord channelInfoRecord) {
		//first see if channel info data is available for the name/group combo
		String mapKey = getMapKey(channelInfoRecord);
		boolean retVal = false;
		// Holding the map's monitor makes the check and insert one step, so two instances for the
		// same key can't both create an entry.
		synchronized (channelInfoDataMap) {
		if (channelInfoDataMap.containsKey(mapKey)) {
			try {
				MapSharedDataEntry me = channelInfoDataMap.get(mapKey);
				me.lockSemaphore.acquire();
				this.channelInfoRecord = me.channelInfoRecord;
				this.dataRecordList = me.dataRecordList;
				this.sharedLock = me.lockSemaphore;
				retVal = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// releaseData uses sharedLock, which by now refers to the semaphore acquired just
				// above.
				releaseData();
			}
		} else {
			MapSharedDataEntry msde = new MapSharedDataEntry();
			try {
				msde.lockSemaphore.acquire();
				msde.channelInfoRecord = channelInfoRecord;
				msde.dataRecordList = new ConcurrentSkipListSet<SparseDataRecord>(new SparseDataRecordComparator());
				channelInfoDataMap.put(mapKey, msde);
				this.channelInfoRecord = msde.channelInfoRecord;
				this.channelInfoRecord.setMaxLowerLimit(1.0);
				this.dataRecordList = msde.dataRecordList;
				this.sharedLock = msde.lockSemaphore;
				retVal = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				msde.lockSemaphore.release();
			}
		}
		}
		return retVal;
	}

	public boolean isModified() {
		// The flag is on the shared channel record, so all instances for this name/group see the
		// same value.
		return channelInfoRecord.sparseDataModified;
	}

	public void setModified(boolean modified) {
		this.channelInfoRecord.sparseDataModified = modified;
	}

	public void clear() {
		String mapKey = getMapKey(channelInfoRecord);
		// The next construction for this key creates a fresh entry and reads the file again; other
		// instances keep their references to the old set.
		if (channelInfoDataMap.containsKey(mapKey)) {
			channelInfoDataMap.remove(mapKey);
		}
		this.dataRecordList = null;
	}

	public void saveTo(String filePath, long rangeStart, long rangeEnd) {
		try {
			lockData();
			NavigableSet<SparseDataRecord> saveSet = spanOverRange(rangeStart, rangeEnd);
			try {
				File file = new File(filePath + headerName + "_" + String.format(fileIndexFormat, 0));
				FileOutputStream fos = new FileOutputStream(file);
				DataOutputStream dos = new DataOutputStream(fos);
				saveHeader(dos);
				// With points 90, 110, 130 and range 100 to 120, point 90 comes before the start,
				// so a negative-infinity marker is written at 0 ahead of 110→10 and 130→30.
				if (saveSet.first().recordNumber < rangeStart) {
					SparseDataRecord out = new SparseDataRecord(0, Double.NEGATIVE_INFINITY);
					saveDataRecord(dos, out);
				}
				for (SparseDataRecord sdr: saveSet) {
					if (sdr.recordNumber >= rangeStart) {
						SparseDataRecord out = new SparseDataRecord(sdr); // copy constructor
						// Rebases the copy so rangeStart becomes record 0; the shared record
						// itself is left unchanged.
						out.recordNumber -= rangeStart; // adjust recordNumber
						saveDataRecord(dos, out); // out is now rebased
					}
				}
				dos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				releaseData();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
}
