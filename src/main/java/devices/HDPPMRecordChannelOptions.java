package devices;

import dataSource.StreamSource;

/**
 * The record check boxes of the chart window, sent to the device as each channel's record enable.
 */
public class HDPPMRecordChannelOptions implements IFStreamStartOptions {
	/**
	 * The names pair with enables by index, so both must keep the same order and length.
	 */
	private final String[] channels = { "5v voltage", "5v current", "5v power", "12v voltage", "12v current", "12v power", "total power" };
	private final boolean[] enables;

	public HDPPMRecordChannelOptions(boolean v5Voltage, boolean v5Current, boolean v5Power,
			boolean v12Voltage, boolean v12Current, boolean v12Power, boolean totalPower) {
		enables = new boolean[] { v5Voltage, v5Current, v5Power, v12Voltage, v12Current, v12Power, totalPower };
	}

	@Override
	public void sendOptionsTo(StreamSource streamSource) {
		for (int i = 0; i < channels.length; i++) {
			// One command per channel, in array order; every channel is sent, whether on or off.
			streamSource.cmdSetChannelRecordEnable(channels[i], enables[i] ? "on" : "off");
		}
	}
}
