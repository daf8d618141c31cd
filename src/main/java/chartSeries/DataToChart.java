/*
 * Maps data values to vertical pixel positions on a chart of given height, using a NiceScale's
 * min, max, tick spacing and scale factor. initialise or the copy constructor must run before
 * mapData, because the no-arg constructor leaves factor and scaleFactor at zero. createMappedData
 * fills a reusable buffer through mapData, and isEqual lets callers compare settings.
 */
package chartSeries;

import belbeVel.NiceScale;

public class DataToChart {
	double rangeMin, rangeMax, range, factor, dashRange, scaleFactor, chartHeight;
	NiceScale niceScale;
	double chartWidth;

	private  double [] mappedData;
	
	public DataToChart() {
		
	}
	
	public DataToChart(NiceScale niceScale, double chartWidth, double chartHeight) {

		initialise(niceScale, chartWidth, chartHeight);
	}

	public DataToChart(DataToChart dtc) {
		initialise(dtc);
	}
	
	
	public void initialise(NiceScale niceScale, double chartWidth, double chartHeight) {
		this.niceScale = niceScale;
		this.chartWidth = chartWidth;
		this.chartHeight = chartHeight;
		rangeMax = niceScale.getNiceMax();
		rangeMin = niceScale.getNiceMin();
		// The range is tick spacing times tick count, not niceMax minus niceMin.
		range = niceScale.getTickSpacing() * niceScale.getMaxTicks();
		factor = (double) chartHeight / (double) range;
		dashRange = (double) range;
		scaleFactor = niceScale.getScaleFactor();
	}
	
	
	public void initialise(DataToChart dtc) {
		niceScale = dtc.niceScale;
		chartWidth = dtc.chartWidth;
		chartHeight = dtc.chartHeight;
		rangeMax = dtc.rangeMax;
		rangeMin = dtc.rangeMin;
		range = dtc.range;
		factor = dtc.factor;
		dashRange = dtc.dashRange;
		scaleFactor = dtc.scaleFactor;
	}
	
	/**
	 * Range, factor and dashRange are not compared, only width, height, min, max and scaleFactor.
	 */
	public boolean isEqual(DataToChart dtc) {
		if( dtc == null)
			return false;
		
		boolean retVal = false;
		
		retVal = 
				(chartWidth == dtc.chartWidth) &&
				(chartHeight == dtc.chartHeight) &&
				(rangeMin == dtc.rangeMin) &&
				(rangeMax == dtc.rangeMax) &&
				(scaleFactor == dtc.scaleFactor);
		
		if(!retVal)
			return false;

		return retVal;
	}

	public double mapData(double data ) {

		if( !Double.isFinite(data))
			return Double.NaN;

		data /= scaleFactor;

		// The y axis is inverted, so larger values give smaller pixel positions; for example, with
		// rangeMin 0, range 100, height 200 (factor 2) and scaleFactor 1, the value 25 maps to
		// (100-25)*2=150.
		double retVal = (dashRange - (data - rangeMin)) * factor;
		return retVal;
	}
	
	
	
	public void createMappedData(double[] data, int validDataLen, boolean isTypeDigital) {		
		int len = validDataLen;
		// The buffer is grown only when it is too short, with 10% headroom (len 1000 gives 1100);
		// entries past len keep old values.
		if(getMappedData() == null || getMappedData().length < len)
			setMappedData(new double[len + len/10]);
		
		// Digital data maps to 0 or 1, not pixels.
		if( isTypeDigital) {
			for(int i = 0; i < len; i++)
				getMappedData()[i] = (double) ( (data[i] <= 0.0) ? 0:1);
		} else {
			for(int i = 0; i < len; i++)
				getMappedData()[i] = mapData(data[i]);			
		}		
	}


	public double [] getMappedData() {
		return mappedData;
	}


	public void setMappedData(double[] mappedData) {
		this.mappedData = null;
		this.mappedData = mappedData;
	}

	
}
