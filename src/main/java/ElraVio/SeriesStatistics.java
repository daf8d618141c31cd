package ElraVio;

import dataSource.BufferDataStatsFull;

import java.util.Arrays;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * Count, min, max, mean, median and RMS of one series, written into properties that views may
 * replace with their own. Non-finite samples are left out, as in BufferDataStatsFull.
 */
public class SeriesStatistics {
	private LongProperty countProperty = new SimpleLongProperty();
	private DoubleProperty minProperty = new SimpleDoubleProperty();
	private DoubleProperty maxProperty = new SimpleDoubleProperty();
	private DoubleProperty meanProperty = new SimpleDoubleProperty();
	private DoubleProperty medianProperty = new SimpleDoubleProperty();
	private DoubleProperty rmsProperty = new SimpleDoubleProperty();

	/**
	 * @param end index of the last sample, inclusive
	 */
	public void calcFromData(double[] data, int start, int end) {
		// With null data or an empty range, every property keeps its old value.
		if (data == null || end < start) return;
		// end is inclusive, so end + 1 is the stream's exclusive bound, and an end past the array
		// throws. Sorting lets min, max and median be read by position.
		double[] v = Arrays.stream(data, start, end + 1).filter(Double::isFinite).sorted().toArray();
		int n = v.length;
		// If every sample is non-finite, the properties keep their old values rather than being
		// zeroed.
		if (n == 0) return;
		double total = 0.0;
		double totalSq = 0.0;
		for (double d : v) {
			total += d;
			totalSq += d * d;
		}
		countProperty.set(n);
		minProperty.set(v[0]);
		maxProperty.set(v[n - 1]);
		meanProperty.set(total / n);
		// An even count averages the two middle values: {1, 2, 4, 9} gives (2 + 4) / 2 = 3.
		medianProperty.set((n % 2 == 1) ? v[n / 2] : (v[n / 2 - 1] + v[n / 2]) / 2.0);
		// Example: the RMS of {3, 4} is sqrt((9 + 16) / 2), about 3.54.
		rmsProperty.set(Math.sqrt(totalSq / n));
	}

	/**
	 * Takes the figures already computed for a buffer; the median is not among them and is kept.
	 */
	public void setStats(BufferDataStatsFull stats) {
		countProperty.set(stats.getCount());
		minProperty.set(stats.getMeasuredDataMin());
		maxProperty.set(stats.getMeasuredDataMax());
		meanProperty.set(stats.getMean());
		rmsProperty.set(stats.getRMS());
	}

	public DoubleProperty getMinProperty() { return minProperty; }
	public DoubleProperty getMaxProperty() { return maxProperty; }
	public DoubleProperty getMeanProperty() { return meanProperty; }
	public DoubleProperty getRmsProperty() { return rmsProperty; }

	/**
	 * These setters swap in a view's property; later calculations write to it, not to the one it
	 * replaced.
	 */
	public void setCountProperty(LongProperty p) { countProperty = p; }
	public void setMinProperty(DoubleProperty p) { minProperty = p; }
	public void setMaxProperty(DoubleProperty p) { maxProperty = p; }
	public void setMeanProperty(DoubleProperty p) { meanProperty = p; }
	public void setMedianProperty(DoubleProperty p) { medianProperty = p; }
	public void setRmsProperty(DoubleProperty p) { rmsProperty = p; }
}
