/*
 * Describes one channel's visibility and default units, saved to XML as one settings string of the
 * form visible,units.
 */
package properties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import src.com.quarch.utils.ScalableUnits;

public class ChannelPropertyRecord {

	private boolean		visible			= true;
	private String		defaultUnitsStr	= "";
	private ScalableUnits scalableUnits ;

	public ChannelPropertyRecord() {
	}


	/**
	 * Only the units text is copied from scalableUnits; the scalableUnits field itself stays null.
	 */
	public ChannelPropertyRecord(boolean visible, ScalableUnits scalableUnits) {
		this.visible = visible;
		if (scalableUnits != null) {
			this.defaultUnitsStr = scalableUnits.getUnits();
		}
	}

	// Serialized as "visible,units"
	@XmlElement(name = "settings")
	public String getSettingsStr() {
		String retVal = Boolean.toString(isVisible()) + ",";
		retVal = retVal + defaultUnitsStr;
		return retVal;
	}


	public void setSettingsStr(String settings) {
		String[] parts = settings.split(",");
		// Case 2 falls through into case 1: two parts set units, then visibility. One part sets
		// only visibility, and three or more change nothing. Example: "true," from empty units
		// splits to one part, so the units stay as they were.
		switch (parts.length) {
			case 2:
				setDefaultUnitsStr(parts[1]);
			case 1:
				setVisible(Boolean.valueOf(parts[0]));
		}
	}

	@XmlTransient
	public boolean isVisible() {
		return visible;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@XmlTransient
	public String getDefaultUnitsStr() {
		return defaultUnitsStr;
	}


	public void setDefaultUnitsStr(String defaultUnitsStr) {
		this.defaultUnitsStr = defaultUnitsStr;
	}
	
	@XmlTransient
	public ScalableUnits getScalableUnits() {
	    return scalableUnits;
	}
	
	public void setScalableUnits( ScalableUnits scalableUnits) {
	    this.scalableUnits = scalableUnits;
	}
}
