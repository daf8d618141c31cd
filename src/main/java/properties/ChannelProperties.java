/*
 * Holds per-channel records keyed by string in a mutable HashMap that the accessors expose and
 * replace directly.
 */
package properties;

import java.util.HashMap;
import java.util.Map;

public class ChannelProperties {

	private Map<String, ChannelPropertyRecord>	statistics		= new HashMap<String, ChannelPropertyRecord>();

	public Map<String, ChannelPropertyRecord> getStatistics() {
		return statistics;
	}

	public void setStatistics(Map<String, ChannelPropertyRecord> statistics) {
		this.statistics = statistics;
	}
}
