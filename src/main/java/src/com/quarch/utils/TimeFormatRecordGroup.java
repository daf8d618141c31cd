/*
 * Creates TimeFormatRecord instances that all hold this group's single TimeFormatRecordOptions,
 * and its setters write to that same object. A change made here or through any record of the group
 * therefore reaches every record. Formatting itself stays in TimeFormatRecord.
 */
package src.com.quarch.utils;

import telvaLio.XAxisModes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

/**
 * 
 * Contains a set of options which are common across a data set
 * 
 * If certain options are not common an instance of 
 * <code>TimeFormatRecordOptions</code>can be used as a one-off...
 * 
 *
 */


public class TimeFormatRecordGroup implements IFTimeFormatRecordOptions {
		
	/**
	 * Created once per group and handed by reference to every record made by
	 * createTimeFormatRecord.
	 */
	private TimeFormatRecordOptions timeFormatRecordOptions = new TimeFormatRecordOptions();
	
	public TimeFormatRecord createTimeFormatRecord()
	{
		// Each call gives a new record bound to the shared options, not to a copy.
		return new TimeFormatRecord(timeFormatRecordOptions);
	}

	
	public void removeTimeFormatRecord(TimeFormatRecord tfr)
	{
	}
	

	@Override
	public void setTimeBase(Long timeBaseUS) {
		// Does not increment the options' hasChangedProperty, unlike setUseHHMMSS.
		timeFormatRecordOptions.setTimeBaseUS(timeBaseUS);
	}

	@Override
	public XAxisModes getxAxisMode() {
		return timeFormatRecordOptions.getxAxisMode();
	}

	@Override
	public void setxAxisMode(XAxisModes xAxisMode) {
		timeFormatRecordOptions.setxAxisMode(xAxisMode);
	}

	@Override
	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return timeFormatRecordOptions.getxAxisModeProperty();
	}

	@Override
	public void setFractionDigits(int timePrecision) {
		timeFormatRecordOptions.setFractionDigits(timePrecision);
	}

	@Override
	public boolean isUseHHMMSS() {
		return timeFormatRecordOptions.isUseHHMMSS();
	}

	@Override
	public void setUseHHMMSS(boolean useHHMMSS) {
		timeFormatRecordOptions.setUseHHMMSS(useHHMMSS);
	}

	@Override
	public BooleanProperty getUseHHMMSSProperty() {
		return timeFormatRecordOptions.getUseHHMMSSProperty();
	}

}
