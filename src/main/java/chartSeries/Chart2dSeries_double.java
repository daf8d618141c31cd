package chartSeries;

import dataSource.BufferDataStatsFull;
import dataSource.BufferDataStatsMinMax;
import dataSource.SourceDataBuffer_double;

import belbeVel.ChLine;

import javafx.scene.paint.Color;

public class Chart2dSeries_double extends Chart2dSeries {

	public SourceDataBuffer_double yData;

	public double [] mappedData;		// the mapped data for this series

	public Chart2dSeries_double(int capacity) {
		// NOTE: this series and it's contained yData are not assigned
		this.capacity = capacity; // initial size
		// -1L is passed as the buffer's first argument, with capacity used for both sizes.
		this.setyData(new SourceDataBuffer_double(-1L, capacity, capacity));
		setLineDef(new ChLine(Color.color(Math.random(), Math.random(), Math.random()), Color.BLACK));

	}
	public Chart2dSeries_double(int capacity, ChLine line) {
		// NOTE: this series and it's contained dataBuffers are not external sourced
		this.capacity = capacity; // initial size
		this.setyData(new SourceDataBuffer_double(-1L, capacity, capacity));
		setLineDef(line);

	}



	// should only be used when not using 'create with capacity'
	public void setyData(SourceDataBuffer_double yData) {
		this.yData = yData;
		// Clearing minMax forces the next calcYMinMax to take stats from the new buffer.
		this.minMax = null;
	}

	public SourceDataBuffer_double getyData() {
		return yData;
	}

	// use the buffer's own stats unless they are missing or preset, otherwise calculate min/max from the data
	@Override
	public void calcYMinMax() {
		// Stats are computed locally only when the buffer has none or only preset ones; otherwise
		// the buffer's own stats are used as is.
		if (getyData().bufferDataStats == null || getyData().bufferDataStats.isPreSet) {
			if (getyData().bufferDataStats == null)
				this.minMax = new BufferDataStatsMinMax();
			else
				this.minMax = (BufferDataStatsMinMax) getyData().bufferDataStats;

			// A completed calculation is not repeated until the stats are cleared or replaced.
			if (minMax.isCalcComplete() == false) {

				minMax.clearStats();
				if (getyData().getZoomLevel() > 4.0)
					minMax.calcStats(getyData().getData(), getyData().getValidDataElementLen());
				else
					minMax.calcStats(getyData().getData(), getyData().getValidDataElementLen());

				minMax.setCalcComplete(true);
			}
		} else {
			this.minMax = (BufferDataStatsMinMax) getyData().bufferDataStats;
		}
	}

	public void calcStatistics() {
		// The last argument is an inclusive end index, so it is one less than the valid length.
		seriesStatistics.calcFromData(getyData().getData(), 0, getyData().getValidDataElementLen() - 1);
	}

	public void setStats(BufferDataStatsFull bufferDataStats) {
		this.seriesStatistics.setStats(bufferDataStats);

	}



	// now creates and stores the mapped data. 
	public void createMappedData(DataToChart dataToChart) {
		
		// The whole buffer length is mapped, not only the valid elements.
		this.mappedData = new double[this.yData.getData().length];
		
		for( int i = 0; i < this.mappedData.length; i++)
			try {
				this.mappedData[i] = dataToChart.mapData(yData.getData()[i]);
			}catch(Exception e) {
				// On an exception the array is left only partly filled, and later entries remain
				// 0.0.
				return;			// catches any thread concurrency exceptions
			}
	}
	
	
	public double getMappedData(int idx) {
		try {
			// need to check if it's smaller then the data because of length was passed to mapping routine
			if( idx >= this.mappedData.length) 
				return -1.0;

			return this.mappedData[idx];
		}catch(Exception e) {
			return -1;			// catches any thread concurrency exceptions
		}
	}

	// drop the data buffer's chart mapping so it is rebuilt
	public void invalidateDataMap() {
		if(yData!= null)
			yData.dataToChart = null;
	}



}
