/*
 * Stores the settings a TimeFormatRecord reads: time base, divisor, precision, separator flag,
 * axis mode, HH:MM:SS flag and number format. The setters for divisor, decimal precision,
 * separator and HH:MM:SS increment hasChangedProperty only when the value actually differs. Time
 * base, axis mode, number format and setFractionDigits change state without incrementing it; axis
 * mode can be watched through its own property.
 */
package src.com.quarch.utils;

import telvaLio.XAxisModes;

import java.text.NumberFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * 
 * This class stores the options needed by instances of
 * <code>TimeFormatRecord</code>. 
 * 
 * 
 *
 */
public class TimeFormatRecordOptions  
{
	
	/***
	 * Incremented whenever one of the notifying options changes.
	 * 
	 */
	private IntegerProperty hasChangedProperty = new SimpleIntegerProperty();
	
	/**
	 * Microseconds per record; the default of 1 makes a record number equal to its time in
	 * microseconds.
	 */
	private long timeBaseUS = 1;
	
	// eg 1000 = us -> ms, 1000000 = us -> s
	private long diviser = 1;
	
	/**
	 * Digits kept after the point in HH:MM:SS output; setFractionDigits also applies it to
	 * timeNumberFormat.
	 */
	private int decimalPrecision = 0;
	
	private boolean useSeparator = false;

	private ObjectProperty<XAxisModes> xAxisModeProperty = new SimpleObjectProperty<XAxisModes>();
	
	private BooleanProperty useHHMMSSProperty = new SimpleBooleanProperty();

	/**
	 * A default-locale number format, so decimal and grouping symbols follow the locale.
	 */
	private NumberFormat timeNumberFormat = NumberFormat.getInstance();
	
	public static final String shortHHMMSS = "hms";



	public IntegerProperty getHasChangedProperty() {
		return hasChangedProperty;
	}
	
	private boolean hasChanged(long v1, long v2)
	{
		if (v1 != v2)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true when the two values differ.
	 */
	private boolean hasChanged(boolean v1, boolean v2)
	{
		// XOR is true only when the values differ, for example true ^ false.
		return v1 ^ v2;
	}
	
	
	
	private void notifyChange() {
		// Each change adds one, so an IntegerProperty listener fires once per changed option.
		getHasChangedProperty().set(getHasChangedProperty().get() + 1);
	}

	public long getTimeBaseUS() {
		return timeBaseUS;
	}

	public void setTimeBaseUS(Long  timeBaseUS) {
		
		this.timeBaseUS = timeBaseUS;
		
	}

	public long getDiviser() {
		return diviser;
	}
	
	public void setDiviser(long diviser) {
		
		boolean changed = hasChanged(this.diviser, diviser);
		this.diviser = diviser;
		
		if (changed)
		{
			notifyChange();
		}
		
	}
	

	public boolean isUseHHMMSS() {
		return getUseHHMMSSProperty().get();
	}


	public void setUseHHMMSS(boolean useHHMMSS) {
		
		// The old value must be read before set(), or the comparison would always see equal
		// values.
		boolean changed = hasChanged(getUseHHMMSSProperty().get(), useHHMMSS);
		getUseHHMMSSProperty().set(useHHMMSS);
	
		if (changed)
		{
			notifyChange();
		}
		
	}
	
	
	public BooleanProperty getUseHHMMSSProperty() {
		return useHHMMSSProperty;
	}


	/**
	 * Listeners attached to the previous property object stop seeing changes after replacement.
	 */
	public void setUseHHMMSSProperty(BooleanProperty useHHMMSSProperty) {
		this.useHHMMSSProperty = useHHMMSSProperty;
	}
	
	
	public int getDecimalPrecision() {
		return decimalPrecision;
	}

	public void setDecimalPrecision(int decimalPrecision) {
		
		boolean changed = hasChanged(this.decimalPrecision, decimalPrecision);
		this.decimalPrecision = decimalPrecision;
		
		if (changed)
		{
			notifyChange();
		}
		
	}


	public boolean isUseSeparator() {
		return useSeparator;
	}

	public void setUseSeparator(boolean useseparator) {
		
		boolean changed = hasChanged(this.useSeparator, useseparator);
		this.useSeparator = useseparator;
		
		if (changed)
		{
			notifyChange();
		}
		
	}


	public XAxisModes getxAxisMode() {
		return this.getxAxisModeProperty().get();
	}


	public void setxAxisMode(XAxisModes xAxisMode) {
		// Not followed by notifyChange; observers must listen on xAxisModeProperty.
		this.getxAxisModeProperty().set( xAxisMode );
	}

	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return xAxisModeProperty;
	}


	

	public NumberFormat getTimeNumberFormat() {
		return timeNumberFormat;
	}


	public void setTimeNumberFormat(NumberFormat timeNumberFormat) {
		this.timeNumberFormat = timeNumberFormat;
	}

	
	/**
	 * Sets the precision without notifyChange, and fixes minimum and maximum fraction digits to
	 * the same count: with 2, a value of 2.5 formats as "2.50".
	 */
	public void setFractionDigits(int decimalPrecision) {
		
		this.decimalPrecision = decimalPrecision;
		
		getTimeNumberFormat().setMinimumFractionDigits(decimalPrecision);
		getTimeNumberFormat().setMaximumFractionDigits(decimalPrecision);
	}
	
	
	

}
