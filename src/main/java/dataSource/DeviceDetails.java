/*
 * Derives a device's capability flags from its name, given either directly or taken from the
 * key/value lines of an identification reply. The flags are JavaFX boolean properties, so their
 * getters expose live properties that callers can bind to or observe. The parsed reply stays
 * available by key through getIDNValue.
 */
package dataSource;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class DeviceDetails {
	
	private Map<String, String> idnResponseMap = new HashMap<String,String>();
	private boolean idnCommandGoodReply = false;
	private BooleanProperty isVoltageSourceProperty = new SimpleBooleanProperty();
	private BooleanProperty isVoltageSwitchProperty = new SimpleBooleanProperty();
	private BooleanProperty isVoltageConfigurableProperty = new SimpleBooleanProperty();
	private BooleanProperty hasSimpleStatsWindow = new SimpleBooleanProperty();
	
	public DeviceDetails(String deviceName, String fixtureName){
		decodeDevice(deviceName, fixtureName);
	}
	
	private boolean decodeDevice(String deviceName, String fixtureName){
		
		// A null name clears the three voltage flags but leaves hasSimpleStatsWindow unchanged and
		// reports failure.
		if (deviceName == null) {
			setVoltageSource(false);
			setVoltageSwitch(false);
			setVoltageConfigurable(false);
		}
		
		
		if (deviceName == null) return false;
		
		// Case-insensitive prefix match: names starting with either listed code get a switch only,
		// with no source, configuration or simple stats window; any other name gets all four.
		if ((deviceName.toUpperCase().startsWith("QTL2098"))
				||
			(deviceName.toUpperCase().startsWith("QTL2312"))) {

			setVoltageSource(false);
			setVoltageSwitch(true);
			setVoltageConfigurable(false);
			setHasSimpleStatsWindow(false);
		} else {
			
			setVoltageSource(true);
			setVoltageSwitch(true);
			setVoltageConfigurable(true);
			setHasSimpleStatsWindow(true);
		}
		return true;
	}
		
	
	public DeviceDetails(String[] idnResponse){
		decodeIDNResponse(idnResponse);
	}
	
	
	private void decodeIDNResponse(String[] idnResponse){
		// Two lines or fewer count as a bad reply, leaving the map and flags as they were.
		if (idnResponse.length <= 2) {
			idnCommandGoodReply = false;
			return;
		}
		idnResponseMap.clear();
		for (String s : idnResponse) {
			int pos;
			// Splits at the first colon and trims both sides, e.g. "Part# : X1" gives key "Part#"
			// and value "X1"; lines with no colon or a leading colon are skipped, and a repeated
			// key keeps its last value.
			pos = s.indexOf(":");
			if (pos > 0) {
				String key = s.substring(0, pos).trim();
				String value = s.substring(pos+1).trim();
				idnResponseMap.put(key, value);
			}
		}
		
		
		// Prefers the serial entry as the device name and uses the part entry only when no serial
		// entry was parsed; if neither exists the name is null and the reply counts as bad.
		if (idnResponseMap.get("Serial#") == null) {
			idnCommandGoodReply = decodeDevice(idnResponseMap.get("Part#"), idnResponseMap.get("Fixture"));
		} else {
			idnCommandGoodReply = decodeDevice(idnResponseMap.get("Serial#"), idnResponseMap.get("Fixture"));
		}
		
	}


	public boolean isVoltageSource() {
		return isVoltageSourceProperty.get();
	}

	public void setVoltageSource(boolean isVoltageSource) {
		this.isVoltageSourceProperty.set(isVoltageSource);
	}

	public boolean isVoltageSwitch() {
		return isVoltageSwitchProperty.get();
	}

	public void setVoltageSwitch(boolean isVoltageSwitch) {
		this.isVoltageSwitchProperty.set(isVoltageSwitch);
	}

	public boolean isVoltageConfigurable() {
		return isVoltageConfigurableProperty.get();
	}

	public void setVoltageConfigurable(boolean isVoltageConfigurable) {
		this.isVoltageConfigurableProperty.set(isVoltageConfigurable);
	}

	public BooleanProperty getIsVoltageSourceProperty() {
		return isVoltageSourceProperty;
	}

	private void setIsVoltageSourceProperty(BooleanProperty isVoltageSourceProperty) {
		this.isVoltageSourceProperty = isVoltageSourceProperty;
	}

	public BooleanProperty getIsVoltageSwitchProperty() {
		return isVoltageSwitchProperty;
	}

	private void setIsVoltageSwitchProperty(BooleanProperty isVoltageSwitchProperty) {
		this.isVoltageSwitchProperty = isVoltageSwitchProperty;
	}

	public BooleanProperty getIsVoltageConfigurableProperty() {
		return isVoltageConfigurableProperty;
	}

	private void setIsVoltageConfigurableProperty(BooleanProperty isVoltageConfigurableProperty) {
		this.isVoltageConfigurableProperty = isVoltageConfigurableProperty;
	}
	
	public String getIDNValue(String key){
		String retVal = idnResponseMap.get(key);
		// Missing keys read as an empty string rather than null.
		if (retVal == null) return "";
		return retVal;
	}

	public boolean isIdnCommandGoodReply() {
		return idnCommandGoodReply;
	}

	public void setIdnCommandGoodReply(boolean idnCommandGoodReply) {
		this.idnCommandGoodReply = idnCommandGoodReply;
	}

	public boolean getHasSimpleStatsWindow() {
		return hasSimpleStatsWindow.get();
	}

	public void setHasSimpleStatsWindow(boolean hasSimpleStatsWindow) {
		this.hasSimpleStatsWindow.set(hasSimpleStatsWindow);
	}
	
	
	

}
