/*
 * Base statistics record for a run of double samples that keeps only the empty and
 * calculation-complete flags. Its initialise and calcStats methods do nothing here, so the
 * subclasses that override them supply the results.
 */
package dataSource;

public class BufferDataStats {

	public boolean isPreSet = false; //this is used to set max alone - since initialisation sets both
	protected boolean isEmpty;

	private boolean isCalcComplete = false;

	public boolean isDummy = false;


	public BufferDataStats()
	{
		clearAll();
	}

	public BufferDataStats(double min, double max){
		clearStats();
	} 

	public  void clearStats()
	{
		// A cleared record holds no data, so the next calculation in a subclass seeds min and max
		// from its first sample.
		isEmpty = true;
		setCalcComplete(false);
	} 
	public void clearAll()
	{
		clearStats();
	} 

	public  void initialise(double min, double max){} 
	public synchronized void calcStats(double[] data, int offset, int len){} 
	public synchronized void calcStats(double[] data, int len){} 
	public synchronized void calcStats(double[] data){} 

	private void calculate(double[] data, int offset, int len){
	} 

	public boolean isCalcComplete() {
		return isCalcComplete;
	}

	public void setCalcComplete(boolean isCalcComplete) {
		this.isCalcComplete = isCalcComplete;
	}



} //end of class BufferDataStats
