package pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.scene.paint.Color;

// PatternDisplayData
// This class holds all of the graphical information needed to draw a pattern on
// on a canvas.
// It allows thread safe storage and retrieval of a pattern
// including adding and removing data points (clear), getting data points (get), 
// and finding minimums and maximums of elements of the displayed data.

public class PatternDisplayData {
	public Color drawColor;
	long baseVoltage;
	long minTimeUS;
	long maxTimeUS;
	long maxVoltage;

	
	/**
	 * A fair single permit, so only one thread at a time touches the list or the time fields, in
	 * arrival order.
	 */
	Semaphore lock = new Semaphore(1, true);
	List<PatternDataPoint> dataPoints = new ArrayList<PatternDataPoint>();

	
	/**
	 * Running level that point offsets are added to; drawing writes to it while repeating.
	 */
	public long workingVoltage;
	
	// constructor
	public PatternDisplayData(long baseVoltage, long maxVoltage) {
		this.baseVoltage = baseVoltage;
		this.maxVoltage = maxVoltage;
	}

	
	
	// **** list access functions with mutex protection ****
	
	public void add(PatternDataPoint point) {
		try {
			lock.acquire();
			dataPoints.add(point);
			// The maximum is simply the last point added, which holds only when points are added
			// in increasing time.
			maxTimeUS = point.uSTime;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.release();
		}
	}
	
	public void clear() {
		try {
			lock.acquire();
			dataPoints.clear();
			minTimeUS = 0;
			maxTimeUS = 0;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.release();
		}
	}
	
	public int size() {
		int retVal = 0;
		try {
			lock.acquire();
			retVal = dataPoints.size();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.release();
		}
		return retVal;
	}

	public long getMinTimeUS() {
		long retVal = 0;
		try {
			lock.acquire();
			retVal = minTimeUS;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.release();
		}
		return retVal;
	}
	
	public long getMaxTimeUS() {
		long retVal = 0;
		try {
			lock.acquire();
			retVal = maxTimeUS;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.release();
		}
		return retVal;
	}
	
	/**
	 * Returns null past the end of the list instead of throwing; drawPattern relies on that null
	 * to detect the end of a pattern.
	 */
	public PatternDataPoint get(int idx) {
		PatternDataPoint retVal = null;
		try {
			lock.acquire();
			if(idx < dataPoints.size()) {
				retVal = dataPoints.get(idx);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.release();
		}
		return retVal;
	}
	
	
}
