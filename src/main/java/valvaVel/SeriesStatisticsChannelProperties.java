/*
 * Links one SeriesStatistics object to six display views: count, min, max, mean, median and rms.
 * assignSeries stores the series and gives it the property of each view, skipping any view field
 * set to null, which leaves that statistic unlinked. isAssigned reports whether a non-null series
 * has been assigned.
 */
package valvaVel;

import ElraVio.SeriesStatistics;

public class SeriesStatisticsChannelProperties {
	
	public SeriesStatisticsLongPropertyView countPropertyView 	= new SeriesStatisticsLongPropertyView();
	public SeriesStatisticsDoublePropertyView minPropertyView 	= new SeriesStatisticsDoublePropertyView();
	public SeriesStatisticsDoublePropertyView maxPropertyView 	= new SeriesStatisticsDoublePropertyView();
	public SeriesStatisticsDoublePropertyView meanPropertyView 	= new SeriesStatisticsDoublePropertyView();
	public SeriesStatisticsDoublePropertyView medianPropertyView 	= new SeriesStatisticsDoublePropertyView();
	public SeriesStatisticsDoublePropertyView rmsPropertyView 	= new SeriesStatisticsDoublePropertyView();
	
	
	
	private SeriesStatistics seriesStatistics = null;

	//--------------------------------------------------------------------------------------------------------

	public void assignSeries(SeriesStatistics ss) {
		// ss must not be null whenever any view field is non-null, as it is by default, because
		// the following lines call methods on it.
		setSeriesStatistics(ss);
		if (countPropertyView!=null) getSeriesStatistics().setCountProperty(countPropertyView.property); 
		if (minPropertyView!=null) getSeriesStatistics().setMinProperty(minPropertyView.property);
		if (maxPropertyView!=null) getSeriesStatistics().setMaxProperty(maxPropertyView.property);
		if (meanPropertyView!=null) getSeriesStatistics().setMeanProperty(meanPropertyView.property);
		if (medianPropertyView!=null) getSeriesStatistics().setMedianProperty(medianPropertyView.property);
		if (rmsPropertyView!=null) getSeriesStatistics().setRmsProperty(rmsPropertyView.property);
	}
	
	public boolean isAssigned() {
		if (getSeriesStatistics()!=null) return true;
		return false;
	}
	
	//--------------------------------------------------------------------------------------------------------
	//getters setters
	
	public SeriesStatistics getSeriesStatistics() { return seriesStatistics; }
	/**
	 * Private, so the series is set only through assignSeries, which also links the properties.
	 */
	private void setSeriesStatistics(SeriesStatistics seriesStatistics) { this.seriesStatistics = seriesStatistics; }

}
