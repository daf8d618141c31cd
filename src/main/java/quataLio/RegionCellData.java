/*
 * Holds one row of a region table: it wraps an Annotation whose start record number marks a
 * boundary, and copies that annotation's start, deletion and text changes into JavaFX properties
 * that GUI cells can bind to. It can be set up in three ways. init uses an existing annotation,
 * initDefaultStart builds a "Recording Start" annotation at the dataset's first record, and
 * initDefaultEnd builds a "Recording End" annotation whose start follows an outside end-record
 * property. Record numbers become times through recordNumberFormat and the annotations' sample
 * period, so both must be set before any time string is asked for. unbindProperties detaches the
 * end-record listener and unbinds the row's own properties.
 */
package quataLio;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import dataSource.SourceDataBufferList;

import java.util.Iterator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import src.com.quarch.utils.UnitsFormatRecord;

public class RegionCellData extends CellDataBase {
	
	public static final String textStyle = "-fx-alignment: CENTER-LEFT;";
	
	/**
	 * Copies each new end record number into the dummy annotation's start. It then increments the
	 * shared changed counter, so listeners on that counter fire once per update.
	 */
	class EndRecNoListener implements ChangeListener<Number> {
		private final Annotation dummyAnno;
		private final IntegerProperty changed;
		
		public EndRecNoListener( Annotation dummyAnno, IntegerProperty changed ) {
			this.dummyAnno = dummyAnno;
			this.changed = changed;
		}
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			dummyAnno.setStartRecordNumber( newValue.longValue());
			this.changed.set( this.changed.get() + 1 );
		}

	}

	// the dummy annotation that is used to describe the range
	public Annotation dummyAnno = null;
	/**
	 * Supplies the sample period for every time conversion, so it must be set by a constructor or
	 * an init method before any time string is built.
	 */
	public Annotations annotations = null;
	private boolean defaultStart = false;
	private boolean defaultEnd = false;
	/**
	 * Used as a change counter, not a value: only the fact that it changed matters, and
	 * EndRecNoListener raises it by one on each end-record update.
	 */
	public IntegerProperty changed = new SimpleIntegerProperty(0);
	private BooleanProperty deletedProperty = new SimpleBooleanProperty(false);
	/**
	 * Stays at -1 until an init method sets it. In init and initDefaultEnd it is then bound to the
	 * annotation's start.
	 */
	private LongProperty startRecordNumberProperty = new SimpleLongProperty(-1);
	/**
	 * A value of -1 means no range end is known; invalidate puts it back to -1.
	 */
	private LongProperty rangeEndRecordNumberProperty = new SimpleLongProperty(-1);
	private IntegerProperty dataReadCompleteProperty = new SimpleIntegerProperty(0);
	private IntegerProperty textChangedProperty = new SimpleIntegerProperty(0);  // follows the annotation's text change counter
	public RecordNumberFormat recordNumberFormat;
	
	private boolean readRequired = true;
	private SourceDataBufferList readDataBufferList = null;
	public boolean taskTerminate = false;
	private EndRecNoListener endRecNoListener = null;
	/**
	 * Kept so that unbindProperties can remove endRecNoListener from the same property it was
	 * added to.
	 */
	private LongProperty endRecNo;

	// property version of text strings obtained from methods - so we can data bind to them in the GUI
	private StringProperty observableStartTimeProperty = new SimpleStringProperty();
	private StringProperty observableEndTimeProperty = new SimpleStringProperty();
	private StringProperty observableTextProperty = new SimpleStringProperty();
	
	public RegionCellData(RecordNumberFormat recordNumberFormat) {
		super();
		this.recordNumberFormat = recordNumberFormat;
	}
	
	public RegionCellData(RecordNumberFormat recordNumberFormat, Annotations annotations, Annotation anno ) {
		super();
		this.recordNumberFormat = recordNumberFormat;
		this.init(annotations, anno);
	}
	
	/**
	 * recordNumberFormat stays null here, so the public field must be assigned before any
	 * formatted time string is requested.
	 */
	public RegionCellData() {
		super();
	}
	
	/**
	 * The start property is set before addHandlers because addHandlers binds it, and a bound
	 * JavaFX property cannot be set. The start time string is filled in by hand because the
	 * listener added by addHandlers only fires on later changes.
	 */
	public void init(Annotations annotations, Annotation anno) {
		this.annotations = annotations;
		this.dummyAnno = anno;
		getStartRecordNumberProperty().set(this.dummyAnno.getStartRecordNumber());
		this.addHandlers();
		this.observableStartTimeProperty.set(getRecNoAsTimeString(this.dummyAnno.getStartRecordNumber()));
	}
	
	public void initTaskTerminate( ) {
		this.taskTerminate = true;
	}
	
	/**
	 * Adds no handlers, so the start property keeps datasetStartRecNo unbound and the start time
	 * string is not filled in. The annotation is built with -1 as its second record argument.
	 */
	public void initDefaultStart(Annotations annotations, long datasetStartRecNo) {
		this.annotations = annotations;
		setDefaultStart(true);
		getStartRecordNumberProperty().set( datasetStartRecNo);
		this.dummyAnno = new Annotation( AnnotationTypes.ANNOTATION, datasetStartRecNo, -1, "Recording Start");
	}
	
	/**
	 * The annotation's start follows endRecNo through EndRecNoListener. The start property is
	 * bound to the annotation so the start time string updates too. Deletion and text listeners
	 * are not attached for this row.
	 */
	public void initDefaultEnd(Annotations annotations, LongProperty endRecNo) {
		this.annotations = annotations;
		setDefaultEnd(true);
		this.endRecNo = endRecNo;
		this.dummyAnno = new Annotation( AnnotationTypes.ANNOTATION, endRecNo.get(), -1, "Recording End");
		this.endRecNoListener = new EndRecNoListener(this.dummyAnno, this.changed);
		endRecNo.addListener( endRecNoListener);
		this.addStartRecNoHandler();
	}
	
	private String getRecNoAsTimeString(long recNo) {
		return this.recordNumberFormat.format(recNo, this.annotations.getSmaplePeriodUS());
	}

	
	public String getRecNoAsTimeString() {
		return getRecNoAsTimeString(this.dummyAnno.getStartRecordNumber());
	}
	
	/**
	 * Multiplies the record number by the sample period in microseconds; for example, record 2000
	 * with a 500 µs period gives "1000000".
	 */
	private String getRecNoAsTimeStringRaw(long recNo ) {
		return Long.toString( recNo * this.annotations.getSmaplePeriodUS());
	}

	public String getRecNoAsTimeStringRaw(  ) {
		return getRecNoAsTimeStringRaw(this.dummyAnno.getStartRecordNumber());
	}

	@Override
	public String getFormattedValueString() {
		return getValueString("\n");
	}

	/**
	 * Joins the formatted start time and the first non-empty text line, for example "12.5 ms" +
	 * "\n" + "Spike". Without an annotation it gives "?" on both sides of the separator.
	 */
	public String getValueString(String seperator) {
		if (this.dummyAnno == null) {
			return "?" + seperator + "?";
		}
		return getRecNoAsTimeString() + seperator + getAnnotationSummary();		
	}

	public String getStartRecNoAsTimeRaw() {
		if (this.dummyAnno == null) {
			return "?";
		}
		return this.getRecNoAsTimeStringRaw(); 
	}
	
	/**
	 * A default-end row has no range end of its own, so it returns a fixed dash string instead of
	 * a time.
	 */
	public String getEndRecNoAsTimeRaw() {
		if (this.dummyAnno == null) {
			return "?";
		}
		if (isDefaultEnd()) {
			return "-----";
		}
		return this.getRecNoAsTimeStringRaw( getRangeEndRecordNumber()); 
	}
	
	
	/**
	 * Returns the first non-empty text line, or "?" if there is no annotation or every line is
	 * empty.
	 */
	public String getAnnotationSummary( ) {
		String retVal = "?";
		if (this.dummyAnno != null) {
			for (String line : this.dummyAnno.getText()) {
				if (!line.isEmpty()) {
					retVal = line;
					break;
				}
			}
		}
		return retVal;
	}
	
	
	@Override
	public double getValue() {
		// Rows without an annotation count as record 0, so they sort before any real start record.
		return this.dummyAnno == null ? 0 : this.dummyAnno.getStartRecordNumber();
	}
	
	@Override
	public int compareTo(CellDataBase arg0) {
		return Double.compare( this.getValue(), arg0.getValue());
	}


	public long getRangeStartRecordNumber() {
		return this.dummyAnno.getStartRecordNumber(); 
	}


	/**
	 * Rows that are not the default end ignore this call. The dummy annotation's start property
	 * drives the bound start property, and that property's listener rewrites the same time string.
	 */
	public void setRangeStartRecordNumber(long value) {
		// only the default end annotation may be changed here

		if (this.defaultEnd) {
			// change the default end to match the new start
			this.observableStartTimeProperty.set(getRecNoAsTimeString(value));
			this.dummyAnno.setStartRecordNumber(value);
		}
	}



	/**
	 * Copies the annotation's deletion flag and its text-change counter into this row's
	 * properties. On each text change the summary string is rebuilt, so bound cells show the
	 * current first line.
	 */
	private void addHandlers() {
		this.addStartRecNoHandler();
		this.dummyAnno.getDeletedProperty().addListener( new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> value, Boolean oldval, Boolean newval) {
				getDeletedProperty().set(newval);
			}
		});

		this.dummyAnno.getTextChangedProperty().addListener( new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> value, Number oldval, Number newval) {
				getTextChangedProperty().set(newval.intValue());
				RegionCellData.this.observableTextProperty.set(getAnnotationSummary());
			}
		});
	}


	private void addStartRecNoHandler() {
		// After the bind, the start property follows the annotation and can no longer be set
		// directly. The listener turns each new value into the start time string.
		getStartRecordNumberProperty().bind( this.dummyAnno.getStartRecordNumberProperty());
		getStartRecordNumberProperty().addListener( new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> arg0,
					Number arg1, Number arg2) {
				RegionCellData.this.observableStartTimeProperty.set(getRecNoAsTimeString(arg2.longValue()));
			}
		});
	}


	/**
	 * Resets the range end to -1; setRangeEndRecordNumber also formats -1 into the end time
	 * string.
	 */
	public void invalidate() {
		this.setRangeEndRecordNumber(-1); 
	}

	public BooleanProperty getDeletedProperty() {
		return deletedProperty;
	}

	public void setDeletedProperty(BooleanProperty deletedProperty) {
		this.deletedProperty = deletedProperty;
	}

	public LongProperty getStartRecordNumberProperty() {
		return startRecordNumberProperty;
	}

	public void setStartRecordNumberProperty(LongProperty startRecordNumberProperty) {
		this.startRecordNumberProperty = startRecordNumberProperty;
	}

	public	 IntegerProperty getTextChangedProperty() {
		return textChangedProperty;
	}

	public void setTextChangedProperty(IntegerProperty textChangedProperty) {
		this.textChangedProperty = textChangedProperty;
	}

	public StringProperty getObservableStartTimeProperty() {
		return observableStartTimeProperty;
	}

	public void setObservableStartTimeProperty(StringProperty observableStartTime) {
		this.observableStartTimeProperty = observableStartTime;
	}

	public StringProperty getObservableEndTimeProperty() {
		return this.observableEndTimeProperty;
	}

	public void setObservableEndTime(StringProperty observableEndTime2) {
		this.observableEndTimeProperty = observableEndTime2;
	}

	
	public StringProperty getObservableTextProperty() {
		return observableTextProperty;
	}

	public void setObservableTextProperty(StringProperty observableText) {
		this.observableTextProperty = observableText;
	}

	public boolean isDefaultStart() {
		return defaultStart;
	}

	private void setDefaultStart(boolean defaultStart) {
		this.defaultStart = defaultStart;
	}

	public boolean isDefaultEnd() {
		return defaultEnd;
	}

	private void setDefaultEnd(boolean defaultEnd) {
		this.defaultEnd = defaultEnd;
	}
	
	public boolean isReadRequired() {
		return readRequired;
	}

	public void setReadRequired(boolean readRequired) {
		this.readRequired = readRequired;
	}

	public LongProperty getRangeEndRecordNumberProperty() {
		return rangeEndRecordNumberProperty;
	}

	public void setRangeEndRecordNumberProperty(
			LongProperty rangeEndRecordNumberProperty) {
		this.rangeEndRecordNumberProperty = rangeEndRecordNumberProperty;
	}

	public long getRangeEndRecordNumber() {
		return getRangeEndRecordNumberProperty().get();
	} 
	
	/**
	 * The end time string is written before the end property, so listeners on the property already
	 * see the matching string.
	 */
	public void setRangeEndRecordNumber(long value) {
		this.observableEndTimeProperty.set(getRecNoAsTimeString(value));
		getRangeEndRecordNumberProperty().set(value);
	}
	
	
	
	public IntegerProperty getDataReadCompleteProperty() {
		return dataReadCompleteProperty;
	}

	public void setDataReadCompleteProperty(IntegerProperty dataReadCompleteProperty) {
		this.dataReadCompleteProperty = dataReadCompleteProperty;
	}
	
	/**
	 * call this to mark that the data read has completed.  This increments the property value,
	 * which fires a property change to let listeners know.
	 */
	public void setDataReadComplete() {
		// Incrementing always changes the value, so each completion fires the listeners even when
		// one read follows another.
		getDataReadCompleteProperty().set(getDataReadCompleteProperty().get()+1);
	}

	protected SourceDataBufferList getReadDataBufferList() {
		return readDataBufferList;
	}

	protected void setReadDataBufferList(SourceDataBufferList readDataBufferList) {
		this.readDataBufferList = readDataBufferList;
		// Storing a buffer list also counts as a completed read and notifies listeners.
		setDataReadComplete();
	}

	/**
	 * Removes the end-record listener if one was added, then unbinds each property, which releases
	 * the start property from the annotation. Unbinding a property that is not bound does nothing.
	 */
	public void unbindProperties() {
		if (this.endRecNo != null) {
			this.endRecNo.removeListener(this.endRecNoListener);
		}
		getDataReadCompleteProperty().unbind();
		getDeletedProperty().unbind();
		getRangeEndRecordNumberProperty().unbind();
		getStartRecordNumberProperty().unbind();
		getTextChangedProperty().unbind();
	}

	
	// methods to return time as specific units - either the scalable default {"s", "ms"...etc} or units specific {"us", "h"...etc}
	
	public long getRecNoAsTimeLong(long recNo ) {
		// Gives the time in microseconds as the record number times the sample period; for
		// example, 1000 × 20 µs = 20000.
		return recNo * this.annotations.getSmaplePeriodUS(); 
	}
	
	/**
	 * With no units record this falls back to the raw microsecond string. Otherwise the
	 * microsecond value is passed as a double to the units formatter.
	 */
	public String getStartRecNoAsTimeRaw(UnitsFormatRecord unitsFormatRecord) {
		if (unitsFormatRecord == null) {
			return getStartRecNoAsTimeRaw();
		} else {
			if (this.dummyAnno == null) {
				return "?";
			}
			double rn = getRecNoAsTimeLong(this.dummyAnno.getStartRecordNumber()); 
			return unitsFormatRecord.format(rn);
		}
	}
	
	public String getEndRecNoAsTimeRaw(UnitsFormatRecord unitsFormatRecord) {
		if (unitsFormatRecord == null) {
			return getEndRecNoAsTimeRaw();
		} else {
			if (this.dummyAnno == null) {
				return "?";
			}
			if (isDefaultEnd()) {
				return "-----";
			}
			double rn = getRecNoAsTimeLong( getRangeEndRecordNumber());
			return unitsFormatRecord.format(rn);
		}
	}

}
