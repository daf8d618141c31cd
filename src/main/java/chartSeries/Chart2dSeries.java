/*
 * Base holder for one chart series: it keeps the channel record the series is tied to, a
 * statistics flag and object, the line style, a capacity and cached min/max. Subclasses fill
 * minMax by overriding calcYMinMax, and getMinMax returns null until that has run.
 */
package chartSeries;

import Channels.ChannelInfoRecord;

import ElraVio.SeriesStatistics;

import dataSource.BufferDataStatsMinMax;

import belbeVel.ChLine;

import javafx.scene.paint.Color;

public class Chart2dSeries {

	/**
	 * Volatile, so a record set by one thread is seen by others without locking.
	 */
	protected volatile ChannelInfoRecord chanelInfoRecord = null;

	private boolean calcStatistics = false;

	public SeriesStatistics seriesStatistics = new SeriesStatistics();

	protected int capacity = 1024;

	protected BufferDataStatsMinMax minMax = null;


	/**
	 * The default line pairs whitesmoke with its inverted colour.
	 */
	private ChLine lineDef = new ChLine(Color.WHITESMOKE,
			Color.WHITESMOKE.invert());

	public void setCapacity(int capacity) {
	}

	public int getCapacity() {
		return capacity;
	}

	/**
	 * This is a no-op here and subclasses override it; getYAsRatioAt reads minMax, so this must
	 * run first or minMax is null.
	 */
	public void calcYMinMax() {
	}

	public BufferDataStatsMinMax getMinMax() {
		return minMax;
	}

	public boolean isCalcStatistics() {
		return calcStatistics;
	}

	/**
	 * Changing the flag also calls unAssignSeries on any assigned channel record.
	 */
	public void setCalcStatistics(boolean calcStatistics) {
		this.calcStatistics = calcStatistics;
		if(chanelInfoRecord != null) {			// check if assoc'd to a fileRecord
			if(chanelInfoRecord.isAssigned()){	// remove existing association 
				chanelInfoRecord.unAssignSeries();		// clear all flags
			}
		}		

	}

	public double getYAsRatioAt(double value) {
		double range = minMax.max - minMax.min;
		double y = value - minMax.min;

		return range / y;
	}

	public ChannelInfoRecord getChanelInfoRecord() {
		return chanelInfoRecord;
	}

	public void setChanelInfoRecord(ChannelInfoRecord chanelInfoRecord) {
		this.chanelInfoRecord = chanelInfoRecord;
	}

	public ChLine getLineDef() {
		return lineDef;
	}

	public void setLineDef(ChLine lineDef) {
		this.lineDef = lineDef;
	}

}
