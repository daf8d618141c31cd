/*
 * Declares the time-axis display options a record exposes: the x-axis mode and an HH:MM:SS flag,
 * each readable, settable and bindable as a JavaFX property, plus setters for time base and
 * fraction digits.
 */
package src.com.quarch.utils;

import telvaLio.XAxisModes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

public interface IFTimeFormatRecordOptions {
	
	public XAxisModes getxAxisMode();

	public void setxAxisMode(XAxisModes xAxisMode);
	
	public ObjectProperty<XAxisModes> getxAxisModeProperty();

	public boolean isUseHHMMSS();

	public void setUseHHMMSS(boolean useHHMMSS);
	
	public BooleanProperty getUseHHMMSSProperty();
	
	public void setTimeBase(Long timeBase);
	
	public void setFractionDigits(int fractionDigits);
}
