/*
 * Holds a per-channel settings map and a statistics flag map for JAXB binding under the elements
 * statistics and channels.
 */
package properties;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class StatsGridProperties {

	private Map<String, Boolean> statistics;

	private Map<String, ChannelProperties> channels;

	public StatsGridProperties() {
		initStatistics();
		initChannels();
	}

	/**
	 * Copies the source's channel entries into a new HashMap, so later puts on either map stay
	 * separate while ChannelProperties values are shared; statistics stays null.
	 */
	public StatsGridProperties(StatsGridProperties statsGridProperties) {
		channels = new HashMap<>();
		if (statsGridProperties.channels != null) {
			channels.putAll(statsGridProperties.channels);
		}
	}

	/**
	 * Merges rather than replaces: source keys overwrite matching keys and other existing keys
	 * remain.
	 */
	public void setFrom(StatsGridProperties srcStatsGridProperties) {
		channels.putAll(srcStatsGridProperties.channels);
	}

	/**
	 * Leaves statistics null, so getStatistics returns null until setStatistics runs.
	 */
	private void initStatistics() {
		
	}

	private void initChannels() {
		channels = new HashMap<>();
	}

	@XmlElement(name = "statistics")
	public Map<String, Boolean> getStatistics() {
		return statistics;
	}

	public void setStatistics(Map<String, Boolean> statistics) {
		this.statistics = statistics;
	}

	@XmlElement(name = "channels")
	public Map<String, ChannelProperties> getChannels() {
		return channels;
	}

	public void setChannels(Map<String, ChannelProperties> channels) {
		this.channels = channels;
	}
}
