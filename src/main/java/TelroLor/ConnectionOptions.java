package TelroLor;

/**
 * Each option has a lower-case code used when matching device strings and a display text shown in
 * UI controls.
 */
public enum ConnectionOptions {
	TCP ("tcp", "TCP"),
	REST ("rest", "ReST"),
	USB ("usb", "USB");
	
	private String code;
	private String text;
	
	private ConnectionOptions (String code, String text) {
		this.code = code;
		this.text = text;
	}
	
	public String getCode () { return code; }
	public String getText () { return text; }
	
	/**
	 * ConnectionOption enumerator type based on connection code
	 * @param code - connection code used by SCPI device in *idn request 
	 * and CommonConnectionTVEntry
	 * @return matching option, or {@code null} if none matches
	 */
	public static ConnectionOptions getByCode (String code) {
		for (ConnectionOptions co : ConnectionOptions.values()) {
			// The lookup ignores case on the input; a null code throws NullPointerException.
			if (co.code.equals(code.toLowerCase())) {
				return co;
			}
		}
		return null;
	}
	
	/**
	 * Text used in graphics components (ComboBox, TableView etc.).
	 */
	@Override
	public String toString() { return text; }
}
