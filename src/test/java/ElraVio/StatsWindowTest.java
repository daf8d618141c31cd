/*
 * Loads the stats window on the FX thread and assigns one 12v voltage series to it. It then clears
 * the assignments and assigns the series again. The test checks that the getVolt12v and getPow5v
 * grids each end with one child; a leftover label set from the first assignment would give two.
 */
package ElraVio;

import static application.FxTestSupport.onFx;
import static application.FxTestSupport.startFx;

import static org.junit.jupiter.api.Assertions.*;


import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.Test;

import Channels.ChannelInfoRecord;
import belbeVel.ChLine;
import chartSeries.Chart2dSeries_double;

class StatsWindowTest {

	/** The stats window loaded as the chart window loads it; its labels are rebuilt after a clear. */
	@Test
	void reassignedSeriesLeaveOneSetOfLabels() throws Exception {
		startFx();
		assertArrayEquals(new int[] { 1, 1 }, onFx(() -> {
			FXMLLoader loader = new FXMLLoader(FXChart2d.class.getResource("StatsWindow.fxml"));
			loader.load();
			StatsWindowController stats = loader.getController();
			Chart2dSeries_double series = new Chart2dSeries_double(16, new ChLine());
			series.setChanelInfoRecord(new ChannelInfoRecord("12v", "V", "voltage", 0, null, false));
			stats.assign(series);
			stats.clearAssignments();
			stats.assign(series);
			// Also counts a grid for a channel that was never assigned.
			return new int[] { stats.getVolt12v().getChildren().size(), stats.getPow5v().getChildren().size() };
		}));
	}
}
