package dataSource;

import src.com.quarch.utils.DebugUtil;

/**
 * Adds count, sum and sum of squares to min/max tracking so that mean and RMS can be derived;
 * non-finite samples are left out of all three.
 */
public class BufferDataStatsFull extends BufferDataStatsMinMax {



	private long count;
	private double total;
	private double totalSq;
	
	@Override
	public void clearStats()
	{
		super.clearStats();
		count = 0;
		total = 0.0d;
		totalSq = 0.0d;
	} 
	
	@Override
	public void clearAll()
	{
		super.clearAll();
		// clearStats runs twice through this path (once via super.clearAll), which does no harm
		// because resetting is idempotent.
		clearStats();
	} 

	//simple wrappers around methods to use locking on this stats object
	
	@Override
	public synchronized void calcStats(double[] data, int offset, int len) {
		calculate(data, offset, len);
	}
	
	@Override
	public synchronized void calcStats(double[] data, int len) {
		calculate(data, 0, len);
	}
	
	@Override
	public synchronized void calcStats(double[] data) {
		calculate(data, 0, data.length);
	}

	private void calculate (double[] data, int offset, int len){
		
		if (data == null ) return;
		// At least two elements must remain after offset; a single trailing value is ignored even
		// when len is 1.
		if (((data.length - offset) < 2) || (len <=0) ) return;
		
		//initialise min and max if this is the first dataset to be calculated
		if (isEmpty) {
			double d = data[offset];
			setWorkingDataMin(d);
			setWorkingDataMax(d);
			isEmpty = false;
		} else {
			// Seeds the working range from the previous result so that successive frames
			// accumulate into one range.
			setWorkingDataMin(min);
			setWorkingDataMax(max);
		}

		//form the composite min and max for this frame of data
		try {
			// Each value is checked against both min and max, also beside a record that has none
			// (non-finite).
			for (int pIdx=0; pIdx < len; pIdx++){
				double d = data[offset+pIdx];
				setWorkingDataMin(d, workingDataMin);
				setWorkingDataMax(d, workingDataMax);
				addDatum(d);
			}
		} catch (ArrayIndexOutOfBoundsException e){
			DebugUtil.debugMsgln(Integer.toString(data.length)+" "+Integer.toString(offset)+" "+Integer.toString(len));
		}
		
		min = workingDataMin;
		calculatedMax = workingDataMax;
		if (isPreSet){
			// A preset max can only be widened by data, never shrunk; calculatedMax still holds
			// the true data maximum.
			max = Math.max(workingDataMax, max);
		} else {
			max = workingDataMax;
		}
	} //end of calculate
	
	
	private void addDatum(double x){
		if (Double.isFinite(x)) {
			count++;
			total += x;
			totalSq += x*x;
		} 
	}
	
	public long getCount(){
		return count;
	}

	/**
	 * With count zero this returns NaN (0/0) rather than throwing an exception.
	 */
	public double getMean(){
		return total / count;
	}
	
	public double getRMS(){
		return Math.sqrt(totalSq / count);
	}

	/**
	 * Double.MAX_VALUE is only replaced when it was set via initialise; the default initial min is
	 * positive infinity, which is left untouched.
	 */
	public void normaliseMin(){
		if (min == Double.MAX_VALUE) {
			min = 0.0d;
		}
	}
	
} //end of class BufferDataStatsFull
