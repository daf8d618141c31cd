/*
 * Tracks the minimum and maximum of double samples across successive calls, extending earlier
 * results until the record is cleared. Each calculation seeds working bounds from the first sample
 * or from the previous min and max, then folds in finite values through the two-argument setters.
 * It then publishes min, calculatedMax and max. The measured bounds keep the extremes of the
 * finite values actually seen, and initialise stores the values that clearStats and clearAll
 * restore.
 */
package dataSource;

import java.util.Arrays;
import java.util.DoubleSummaryStatistics;

import src.com.quarch.utils.DebugUtil;

public class BufferDataStatsMinMax extends BufferDataStats {

	/**
	 * max can differ from calculatedMax: with isPreSet, max keeps the larger of its preset value
	 * and the computed maximum, e.g. preset 10 and data up to 7 leave max 10 and calculatedMax 7.
	 */
	public double min;
	public double calculatedMax;
	public double max;

	private double initialMin = Double.POSITIVE_INFINITY;
	private double initialMax = Double.NEGATIVE_INFINITY;


	public BufferDataStatsMinMax()
	{
		// Repeats the reset after this class's field initialisers have run, because the superclass
		// constructor's call to the overridden clearAll runs before them, while initialMin and
		// initialMax are still 0.
		clearAll();
	}

	public BufferDataStatsMinMax(double min, double max){
		clearAll();
		initialise(min, max);
	} 

	@Override
	public void initialise(double min, double max) 
	{
		initialMin = min;
		initialMax = max;
		this.min = min;
		this.max = max;
	}

	@Override
	public void clearStats()
	{
		super.clearStats();
		min = initialMin;
		max = initialMax;
	} 

	@Override
	public void clearAll()
	{
		super.clearAll();
		min = initialMin;
		max = initialMax;
		// Only clearAll resets the working and measured bounds; clearStats leaves them, so
		// measured extremes persist across a clearStats.
		initWorkingMeasured();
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
	
	public void calculateDSS(double[] data, int start, int len)
	{
		// Merges the range data[start, start+len) into the current working bounds without checking
		// isEmpty; an empty range gives infinite min and max, which the setters ignore.
		DoubleSummaryStatistics stats = Arrays.stream(data,start,start+len)
				.parallel().summaryStatistics();
		setWorkingDataMin(stats.getMin(), workingDataMin);
		setWorkingDataMax(stats.getMax(), workingDataMax);
		min = workingDataMin;
		calculatedMax = workingDataMax;
		if (isPreSet){
			max = Math.max(workingDataMax, max);
		} else {
			max = workingDataMax;
		}
	}
	
	private void initWorkingMeasured(){
		workingDataMin = Double.POSITIVE_INFINITY;
		workingDataMax = Double.NEGATIVE_INFINITY;
		measuredDataMin = Double.POSITIVE_INFINITY;
		measuredDataMax = Double.NEGATIVE_INFINITY;
	}

	protected double workingDataMin = Double.POSITIVE_INFINITY;
	protected double workingDataMax = Double.NEGATIVE_INFINITY;
	protected double measuredDataMin = Double.POSITIVE_INFINITY;
	protected double measuredDataMax = Double.NEGATIVE_INFINITY;
	
	/**
	 * Falls back to the working minimum when no finite value has yet reached the two-argument
	 * setter.
	 */
	public double getMeasuredDataMin() {
		if (Double.isFinite(measuredDataMin)){
			return measuredDataMin;
		}else{
		return workingDataMin;
		}
	}
	
	public double getMeasuredDataMax() {
		if (Double.isFinite(measuredDataMax)){
			return measuredDataMax;
		}else{
			return workingDataMax;
		}
	}
	
	protected void setWorkingDataMin(double min) {
		if (Double.isFinite(min))
		{
			workingDataMin = min;
		} else {
			min = Double.POSITIVE_INFINITY;
		}
	}

	/**
	 * Non-finite values are ignored; a finite one lowers measuredDataMin and sets workingDataMin
	 * to the smaller of it and the limit.
	 */
	protected void setWorkingDataMin(double min, double minLimitValueTo) {
		if (Double.isFinite(min))
		{
			measuredDataMin = Math.min(min, measuredDataMin);
			workingDataMin = Math.min(minLimitValueTo, min);
		} else {
			min = Double.POSITIVE_INFINITY;
		}
	}


	protected void setWorkingDataMax(double max) { 
		if (Double.isFinite(max))
		{
			workingDataMax = max;
		} else {
			max = Double.NEGATIVE_INFINITY;
		}
	}

	protected void setWorkingDataMax(double max, double maxLimitValueTo) {
		if (Double.isFinite(max))
		{
			measuredDataMax = Math.max(max, measuredDataMax);
			workingDataMax = Math.max(maxLimitValueTo, max);
		} else {
			max = Double.NEGATIVE_INFINITY;
		}
	}

	private void calculate(double[] data, int offset, int len){

		if (data == null ) return;
		// Returns with nothing changed when fewer than two elements lie at or past offset, or when
		// len is not positive.
		if (((data.length - offset) < 2) || (len <=0) ) return;

		//initialise min and max if this is the first dataset to be calculated
		if (isEmpty) {
			double d = data[offset];
			setWorkingDataMin(d);
			setWorkingDataMax(d);
			isEmpty = false;
		} else {
			setWorkingDataMin(min);
			setWorkingDataMax(max);
		}

		// With exactly two values both data[offset] and data[offset+1] contribute.
		if (len == 2) {
			//short cut - two values, output as made
			double d0 = data[offset];
			double d1 = data[offset+1];
			setWorkingDataMin(Math.min(d0, d1), workingDataMin);
			setWorkingDataMax(Math.max(d0, d1), workingDataMax);
		} else {

			//form the composite min and max for this frame of data
			try {
				// Compares each pair once to split it, then checks only the smaller against min
				// and the larger against max; e.g. 3,1,4,1,5 gives pairs (3,1) and (4,1), so min 1
				// and max 4, then the odd last value 5 raises max to 5.
				for (int pIdx=0; pIdx < len-1; pIdx += 2){
					double d0 = data[offset+pIdx];
					double d1 = data[offset+pIdx+1];
					if (d0>d1){
						setWorkingDataMin(d1, workingDataMin);
						setWorkingDataMax(d0, workingDataMax);
					} else {
						setWorkingDataMin(d0, workingDataMin);
						setWorkingDataMax(d1, workingDataMax);
					}
				}
				
				if ((len & 1) == 1) {
					//there's an odd number in total
					setWorkingDataMin(data[offset+len-1], workingDataMin);
					setWorkingDataMax(data[offset+len-1], workingDataMax);
				}
			} catch (ArrayIndexOutOfBoundsException e){
				DebugUtil.debugMsgln(Integer.toString(data.length)+" "+Integer.toString(offset)+" "+Integer.toString(len));
			}
		} //end of if (len == 2) else
		
		min = workingDataMin;
		calculatedMax = workingDataMax;
		if (isPreSet){
			max = Math.max(workingDataMax, max);
		} else {
			max = workingDataMax;
		}
	} //end of calculate



} //end of class BufferDataStatsMinMax
