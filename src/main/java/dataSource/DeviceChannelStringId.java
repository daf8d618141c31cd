package dataSource;

/**
 * Identifies a channel by group and name, e.g. to remember disabled channels between windows.
 */
public class DeviceChannelStringId {
	/**
	 * There is no equals or hashCode here, so two ids with the same group and name are different
	 * keys.
	 */
	private final String group;
	private final String name;

	public DeviceChannelStringId(String group, String name) {
		this.group = group;
		this.name = name;
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}
}
