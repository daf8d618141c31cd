package TelroLor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import properties.AppProperties;

/**
 * Description of device string
 * <pre>
 * {@code TCP LabName::MS8604A IP 203.0.113.10 Port 1024 Stream Yes}
 * {@code USB name::MS8604A Stream No Name Example Device}</pre>
 */
public class CommonConnectionTVEntry {
	
	/**
	 * Original string from *idn command
	 * <pre>
	 * {@code TCP lab::MS8604A IP 203.0.113.20 Port 3043 NBName host01 Stream Yes Name MS8604A,SN0000000001}
     * {@code USB lab::MS8604A Stream No Name MS8604A,SN0000000001}</pre>
	 */
	private String origDeviceString;
	
	/**
	 * Formated string used for device identification and scpi commands
	 * <br>e.g.<br>
	 * {@code tcp::46379}<br>
	 * {@code usb::68EBC0A2}
	 */
	private String deviceSpecifier;
	private StringProperty serialNo;
	private StringProperty description;
	
	// TODO this should be a list of connection options to store what other
	// option this device can connect to, and probably features of each connection
	// option -> TCP streams; USB doesn't
	private StringProperty connection;
	
	/**
	 * Orders options by their index in AppProperties.connectionPriority; an option missing from
	 * that list gets -1 and sorts first.
	 */
	class ConnectionPriorityComparator implements Comparator<ConnectionOptions> {
		@Override
		public int compare(ConnectionOptions o1, ConnectionOptions o2) {
			int ret = 0;
			AppProperties.getInstance();
			int o11 = AppProperties.connectionPriority.indexOf(o1);
			AppProperties.getInstance();
			int o22 = AppProperties.connectionPriority.indexOf(o2);
			if (o11 < o22) {
				ret = -1;
			} else if (o11 == o22) {
				ret = 0;
			} else {
				ret = 1;
			}
			return ret;
		}
	}
	
	private ObservableList<ConnectionOptions> conOptsList = FXCollections.observableArrayList();
	
	/** 
	 * Features that are available for the connection.
	 */
	class ConnectionFeatures {
		public boolean hasStream = false;
	}
	private Map<ConnectionOptions, ConnectionFeatures> conFeatures = new HashMap<ConnectionOptions, ConnectionFeatures>();
	
	private boolean isValid = false;
	
	/** 
	 * Helper class used for decoding device string obtained 
	 * after sending *idn command.
	 */
	class DecodedDeviceString {
		// field accessible for parent class
		String deviceSpecifier;
		String connection;
		String sNo;
		String ipAddress;
		String port;
		String NBName;
		String idnName;
		boolean hasStreaming;
		
		/**
		 * Get response of *idn command as input and parse it.
		 * @param deviceString
		 */
		public DecodedDeviceString(String deviceString) {
			// TCP lab::MS8604A IP 203.0.113.20 Port 3043 NBName host01 Stream No Name MS8604A,SN0000000001
			// USB lab::MS8604A Stream No Name MS8604A,SN0000000001
			
			String parts[] = deviceString.split("\\s|:");
			
			// Any out-of-range index or missing token throws and is caught below, so a short or
			// malformed string leaves isValid false instead of failing the constructor.
			try {
				// Splitting on whitespace and ':' turns "TCP lab::MS8604A" into "TCP", "lab", "",
				// "MS8604A", so index 2 is the empty token between the two colons and that becomes
				// sNo.
				connection = parts[0].toLowerCase();
				sNo = parts[2].toUpperCase().replace("?", "x");
				deviceSpecifier = connection + "::" + sNo;
				int idx = 3;
				// The bound is parts.length + 1, so reading past the last token throws and lands
				// in the catch, marking the entry invalid.
				if (idx < parts.length + 1 && parts[idx].equals("IP")) {
					ipAddress = parts[++idx];
					++idx;
				}
				if (idx < parts.length + 1 && parts[idx].equals("Port")) {
					port = parts[++idx];
					++idx;
				}
				if (idx < parts.length + 1 && parts[idx].equals("NBName")) {
					NBName = parts[++idx];
					++idx;
					// Skips empty tokens left by repeated separators after the NBName value; the
					// emptiness test runs before the bound test.
					while (parts[idx].isEmpty() && idx < parts.length) {++idx;}
				}
				if (idx < parts.length + 1 && parts[idx].equals("Stream")) {
					hasStreaming = parts[++idx].toLowerCase().equals("yes");
					++idx;
				}
				// Everything after "Name" is joined back with single spaces, so a name like
				// "Example Device" stays in one piece.
				if (idx < parts.length + 1 && parts[idx].equals("Name")) {
					idnName = parts[++idx];
					++idx;
					while (idx < parts.length) {
						idnName += " " + parts[idx];
						++idx;
					}
				}
				// This writes the outer entry's flag; the constructor reads it right after
				// building the decoder.
				isValid = true;
			} catch (Exception e) {
				isValid = false;
			}
		}
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so collections and hash maps don't use it;
	 * entries match on raw serial number only.
	 */
	public boolean equals(CommonConnectionTVEntry cctve) {
		// TODO: one thing is equality between CommonConnectionTVEntries 
		// created from different device strings with same SNo / sessions
		// but there might be another equality in case of entries read 
		// from text file (not sure which parameter this might be)
		return cctve.getRawSerialNo().equals(this.getRawSerialNo());
	}
	
	/** 
	 * Create new CommonConnectionTVEntry based on device string obtained 
	 * after sending *idn command.
	 * @param deviceString - *idn command response e.g.
	 * <br>{@code TCP lab::MS8604A IP 203.0.113.20 Port 3043 NBName host01 Stream No Name MS8604A,SN0000000001}
	 */
	public CommonConnectionTVEntry(String deviceString) {
		origDeviceString = deviceString;
		
		DecodedDeviceString ddStr = new DecodedDeviceString(deviceString);
		
		// When decoding fails, serialNo, description and connection stay null, and most getters
		// will then throw NullPointerException.
		if (isValid == true) {
			deviceSpecifier = ddStr.deviceSpecifier;
			serialNo = new SimpleStringProperty(ddStr.sNo);
			description = new SimpleStringProperty(ddStr.idnName);
			connection = new SimpleStringProperty(ddStr.connection);
			
			// Features are recorded per option, so isHasStream follows whichever option is
			// currently the default.
			ConnectionOptions co = decodeConOption(connection.get());
			if (!conFeatures.containsKey(co)) {
				ConnectionFeatures cf = new ConnectionFeatures();
				cf.hasStream = ddStr.hasStreaming;
				conFeatures.put(co, cf);
			}
			
			addConOption(connection.get());
		}
	}
			
	/**
	 * Get device string used for scpi connection.
	 * @param connection - if {@code null} the default 
	 * connecion/1st connection option for this device is used
	 * @return device string used for scpi connection.
	 * <br>(e.g. "tcp::22745" or "usb::44DEFD03").
	 */
	public String getDeviceSpecifier(String connection) {
		if (connection == null) {
			// With null the current default connection is used, e.g. "tcp" and "46379" give
			// "tcp::46379".
			return getConnection() + "::" + getRawSerialNo();
		} else {
			return connection + "::" + getRawSerialNo();
		}
	}
	
	/**
	 * @return serial number without "QTL" e.g. {@code 2211}.
	 */
	private String getRawSerialNo() {
		return serialNo.get();
	}
	
	/**
	 * @return serial number with "QTL" string e.g. {@code QTL2211}.
	 */
	public String getSerialNo() {
		String s = serialNo.get();
		// The match ignores case, so "qtl2211" is returned unchanged, while "2211" becomes
		// "QTL2211".
		if (s.toLowerCase().startsWith("qtl")) {
			return s;
		} else {
			return "QTL" + s;
		}	
	}
	
	public StringProperty getSerialNoProperty() {
		return serialNo;
	}

	/**
	 * @param serialNo - serial number without "QTL"
	 * <br>(e.g. "44DEFD03").
	 */
	public void setSerialNo(String serialNo) {
		if (serialNo == null) {
			// A null is stored as an empty string, so getSerialNo then returns "QTL".
			this.serialNo.set("");
		} else {
			this.serialNo.set(serialNo);
		}
	}
	
	/**
	 * @return device description, initially the name from the *idn response
	 */
	public String getDescription() {
		return description.get();
	}
	
	public StringProperty getDescriptionProperty() {
		return description;
	}
		
	/**
	 * @param description - device description
	 */
	public void setDescription(String description) {
		this.description.set(description);
	}
	
	/**
	 * Default connection option of current device.
	 * @return connection option e.g. "TCP"
	 */
	public String getConnection() {
		return connection.get();
	}
	
	public StringProperty getConnectionProperty() {
		return connection;
	}
	
	/**
	 * Used when manually adding/changing device connection option.
	 * <br><b>Set only one connection option per this method.
	 * Add other connection options by using {@code addConOption}.</b>
	 * @param connection - connection option: e.g. "TCP"
	 */
	public void setConnection(String connection) {
		this.connection.set(connection);
	}
	
	public boolean isHasStream() {
		boolean ret = false;
		String s = getConnection();
		// Returns false when the current connection has no recorded features.
		ConnectionOptions co = decodeConOption(s);
		if (conFeatures.containsKey(co)) {
			ret = conFeatures.get(co).hasStream;
		}
		return ret;
	}
	
	/**
	 * Get connnection option enum type based on given String code
	 * @param code - code used by IDN device response and ConnectionOption enum
	 * @return related connection enum type 
	 */
	private ConnectionOptions decodeConOption(String code) {
		ConnectionOptions ret = ConnectionOptions.getByCode(code);
		return ret;
	}
	
	/**
	 * Add the connection option of other entry, together with its features.
	 * @param cctve - common connection TableView entry
	 */
	public void addConOption(CommonConnectionTVEntry cctve) {
		ConnectionOptions co = decodeConOption(cctve.getConnection());
		// Existing features for an option are kept; the other entry's features are taken only for
		// options not seen yet.
		if (!conFeatures.containsKey(co)) {
			ConnectionFeatures cf = new ConnectionFeatures();
			cf.hasStream = cctve.isHasStream();
			conFeatures.put(co, cf);
		}
		if (!conOptsList.contains(co)){
			// The first option added does not change the connection value; each later addition
			// re-sorts and makes the highest-priority option the default.
			if (conOptsList.size() == 0) {
				conOptsList.add(co);
			} else {
				conOptsList.add(co);
				sortConOptions();
				// getText gives display text such as "ReST", not the lower-case code.
				setConnection(conOptsList.get(0).getText());
			}
		}
	}
	
	/**
	 * Set connection options manually one connection per call of this function.
	 * <br><b>No support for features.</b>
	 * <br>After adding connection options you could select default option using 
	 * {@code setConnection}
	 * @param con - connection option: e.g. "TCP" or "tcp"
	 */
 	public void addConOption(String con) {
		ConnectionOptions conOp = decodeConOption(con);
		// Adds no feature record, so isHasStream stays false for an option added only this way.
		if (!conOptsList.contains(conOp)){
			if (conOptsList.size() == 0) {
				conOptsList.add(conOp);
			} else {
				conOptsList.add(conOp);
				sortConOptions();
				setConnection(conOptsList.get(0).getText());
			}
		}
	}
	
	/**
	 * Update run-time data based on connnection option parameter.
	 * @param code - code based on ConnectionOptions enum
	 * @return true if device data became empty -> connection options 
	 * from connection options list deleted
	 */
	public boolean removeConOption(String code) {
		// Only drops the option from the list; its features and the current connection value are
		// left as they are.
		conOptsList.remove(ConnectionOptions.getByCode(code));
		
		if (conOptsList.isEmpty()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Sort connection options by the priorities defined in AppProperties.
	 */
	public void sortConOptions() {
		Collections.sort(conOptsList, new ConnectionPriorityComparator());
	}
	
	/**
	 * @return List of Connection Options that belongs to this entry
	 */
	ObservableList<ConnectionOptions> getConOptsList() {
		return conOptsList;
	}

	/**
	 * @param conOptsList List of Connection Options that belongs to this entry
	 */
	void setConOptsList(ObservableList<ConnectionOptions> conOptsList) {
		// The list is replaced by reference, so later changes through either holder affect both.
		this.conOptsList = conOptsList;
	}
	
	/**
	 * @return true if Common Connection TableView has successfully 
	 * decoded idn string, false otherwise
	 */
	public boolean isValid() {
		return isValid;
	}
	
}
