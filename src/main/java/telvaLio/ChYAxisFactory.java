/*
 * Picks the y-axis class for a channel: digital unit types get a ChYAxisDigital, all others a
 * ChYAxis.
 */
package telvaLio;

import Channels.ChannelInfoRecord;

import ElraVio.ChartColorMap;

import javafx.scene.layout.Pane;

public class ChYAxisFactory {
	public static ChAxis newChYAxis( ChannelInfoRecord cir,
			Pane pane,
			boolean noLabels,
			ChartColorMap cMap) {
		if (cir.getScalableUnits().isTypeDigital) {
			return new ChYAxisDigital(pane, noLabels, cMap);
		}
		else {
			return new ChYAxis(pane, noLabels, cMap);
		}
	}
}
