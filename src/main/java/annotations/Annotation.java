/*
 * Models one annotation spanning a range of record numbers, keeping its state in JavaFX properties
 * so views can bind to it and serialising it through JAXB mappings on its getters and setters.
 * Text, additional text, user type and Y position all live in the attached AnnotationTextField,
 * and the accessors here only forward to it. Each setText call bumps a counter property that
 * listeners can watch for text edits, and toString builds a short label from the text, the user
 * type or the base type.
 */
package annotations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

public class Annotation {


	
	@XmlTransient
	private BooleanProperty deletedProperty = new SimpleBooleanProperty(false);
	/**
	 * Both record numbers start at -1 until a constructor or setter assigns them.
	 */
	@XmlTransient
	private LongProperty startRecordNumberProperty = new SimpleLongProperty(-1);
	@XmlTransient
	private LongProperty endRecordNumberProperty = new SimpleLongProperty(-1);
	@XmlTransient
	public double textOffset = 0.0;
	/**
	 * Counts setText calls rather than holding text, so observers react to each increment.
	 */
	@XmlTransient
	private IntegerProperty textChangedProperty = new SimpleIntegerProperty(0);
	/**
	 * Holds the annotation text, additional text, user type and Y position that the forwarding
	 * accessors read and write; the ATF constructor or setAnnotationTextField replaces it as a
	 * whole.
	 */
	private AnnotationTextField ATF = new AnnotationTextField();
	private BooleanProperty visibleProperty = new SimpleBooleanProperty(true);
	@XmlTransient
	private List<String> text;
	private ObjectProperty<AnnotationTypes> 
					annotationTypeProperty = new SimpleObjectProperty<>();
	
	public Annotation(){
		// The no-argument constructor, which JAXB needs, only sets the base type to ANNOTATION;
		// the other values come from the XML setters.
		setAnnotationType(AnnotationTypes.ANNOTATION);
	}
	
	public Annotation(AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, AnnotationTextField ATF) {
		setAnnotationType(annoType);
		setStartRecordNumber(startRecordNumber); 
		setEndRecordNumber(endRecordNumber);
		setText(ATF.getAnnotationText());
		this.ATF = ATF;
	}
	
	public Annotation( AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, List<String> list){
		setAnnotationType(annoType);
		setStartRecordNumber(startRecordNumber); 
		setEndRecordNumber(endRecordNumber);
		setText(list);
	}
	
	/**
	 * Wraps the single string in a fresh one-element list.
	 */
	public Annotation( AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, String text){
		setAnnotationType(annoType);
		setStartRecordNumber(startRecordNumber); 
		setEndRecordNumber(endRecordNumber);
		setText(new ArrayList<String>());
		getText().add(text);
	}

	public boolean isStartInRange( long minXRecNo, long maxXRecNo) {
		long startRecNo = getStartRecordNumber();
		
		// Both bounds are inclusive: with min 10 and max 20, a start of 10 or 20 passes and 21
		// fails.
		if( startRecNo >= minXRecNo && startRecNo <= maxXRecNo)
			return true;
		
		return false;
	}

	/**
	 * Record numbers are written as plain long elements read from the properties, so the property
	 * objects themselves stay out of the XML.
	 */
	@XmlElement(name = "startRecordNumber")
	public long getStartRecordNumber() {
		return getStartRecordNumberProperty().get();
	}
	
	public void setStartRecordNumber(long startRecordNumber) {
		getStartRecordNumberProperty().set(startRecordNumber);
	}
	
	@XmlElement(name = "endRecordNumber")
	public long getEndRecordNumber() {
		return getEndRecordNumberProperty().get();
	}
	
	public void setEndRecordNumber(long endRecordNumber) {
		this.getEndRecordNumberProperty().set(endRecordNumber);
	}
	
	@XmlTransient
	public LongProperty getStartRecordNumberProperty() {	
		return startRecordNumberProperty; 
	}
	
	@XmlTransient
	public LongProperty getEndRecordNumberProperty() {	
		return endRecordNumberProperty; 
	}
	
	@XmlTransient
	public boolean isDeleted() {
		return getDeletedProperty().get();
	}
	
	public void setDeleted(boolean deleted) {
		this.getDeletedProperty().set(deleted);
	}
	
	@XmlTransient
	public BooleanProperty getDeletedProperty() {
		return deletedProperty;
	}
	
	public AnnotationTextField getAnnotationTextField() {
		return ATF; 
	}
	
	/**
	 * The mapping sits on the setter, so the whole text field object is read and written as one
	 * ATF element.
	 */
	@XmlElement(name = "ATF")
	public void setAnnotationTextField(AnnotationTextField newATFObject) {
		this.ATF = newATFObject;
	}
	
	/**
	 * Getting UserType
	 */
	public String getUserType(){
		return getAnnotationTextField().getUserType();
	}
	
	/**
	 * Setting UserType
	 * @param ofType
     */
	@XmlElement(name = "UserType")
	public void setUserType(String ofType){
		getAnnotationTextField().setUserType(ofType);
	}
	
	@XmlElementWrapper(name = "text")
	@XmlElement(name = "line")
	public List<String> getLine() {
		if( getAnnotationTextField().getAnnotationText().isEmpty())
			return getAnnotationTextField().getAnnotationText();
		
		return null;
	}

	public List<String> getText() {
		return getAnnotationTextField().getAnnotationText();
	}
	
	/**
	 * Stores the list in the ATF and then increments the change counter, so setting the same list
	 * twice still signals two changes.
	 */
	@XmlTransient
	public void setText(List<String> text) {
		this.text = text;
		getAnnotationTextField().setAnnotationText(text);
		getTextChangedProperty().set( getTextChangedProperty().get()+1);
	}
	
	/**
	 * Getting Additional Text save in ATF
     */
	public List<String> getAdditionText(){
		return getAnnotationTextField().getAdditionText();
	}

	/**
	 * Setting Additional Text
	 * @param _extraText	: new Additional Text
     */
	@XmlTransient
	public void setAdditionText(List<String> _extraText){
		getAnnotationTextField().setAdditionText(_extraText);
	}
	
	@XmlTransient
	public IntegerProperty getTextChangedProperty() {
		return textChangedProperty;
	}
	
	public void setTextChangedProperty(IntegerProperty textChangedProperty) {
		this.textChangedProperty = textChangedProperty;
	}

	public AnnotationTypes getAnnotationType(){	return getAnnotationTypeProperty().get(); }
	
	@XmlElement(name = "Type")
	public void setAnnotationType(AnnotationTypes annotationType) {
        getAnnotationTypeProperty().set(annotationType);
    }
	
	@XmlTransient
	public ObjectProperty<AnnotationTypes> getAnnotationTypeProperty() {
        return annotationTypeProperty;
    }
	
	
	public void setAnnotationTypeProperty(ObjectProperty<AnnotationTypes> annotationTypeProperty) {
        this.annotationTypeProperty = annotationTypeProperty;
    }

	/**
	 * Getting Y-position from the method in ATF
     */
	public Double getyPosition(){
		return getAnnotationTextField().getyPosition();
	}

	/**
	 * Set Y-position with setter in ATF
	 * @param yPosition		: Y-pos to set
     */
	@XmlElement(name = "yPos")
	public void setyPosition(Double yPosition){
		getAnnotationTextField().setyPosition(yPosition);
	}

	/**
	 * Getting VisibleProperty
     */
	@XmlTransient
	public BooleanProperty getVisibleProperty() {
		return visibleProperty;
	}
	
	public void setVisibleProperty(BooleanProperty visibleProperty) {
		this.visibleProperty = visibleProperty;
	}
	
	/**
	 * Get Visible - Boolean property
     */
	@XmlTransient
	public boolean isVisible() {
		return getVisibleProperty().get();
	}
	
	public void setVisible(boolean visible) {
		getVisibleProperty().set(visible);
	}
	
	/**
	 * Labels longer than this are cut to two fewer characters plus an ellipsis.
	 */
	private int maxToStringLen = 50;
	/**
	 * Converting annotation into String ojbject
     */
	@Override
	public String toString(){
		List<String> tl = getText();
		String txt = "";
		// Takes the first non-empty line, skipping blank leading lines; a null or empty list
		// leaves the label empty.
		if (tl != null && tl.size() >= 1){
			txt = "";
			for(String annoTxt : tl) {
				if (!annoTxt.isEmpty()) {
					txt = annoTxt;
					break;
				}
			}
		}
		
		// With no usable text, falls back to the user type and then to the base type's own text.
		if  (txt.isEmpty() ) {
			txt = getUserType();
			if (txt == null || txt.isEmpty())
				txt = getAnnotationType().getText();
		}
		
		// A 60-character label becomes its first 48 characters plus "...", 51 characters in all.
		if( txt.length() > maxToStringLen)
			txt = txt.substring(0, maxToStringLen-2) + "...";
		
		return txt;
	}
}
