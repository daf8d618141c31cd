/*
 * JAXB maps this bean field by field: the text and additional lines each as a wrapper element
 * holding line elements, and the user type and y position as plain elements named after their
 * fields.
 */
package annotations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The editable text block of one annotation: text lines, additional lines, user type and y position.
 * A null user type means none.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotationTextField {
	@XmlElementWrapper(name = "text")
	@XmlElement(name = "line")
	private List<String> annotationText = new ArrayList<String>();
	@XmlElementWrapper(name = "additionText")
	@XmlElement(name = "line")
	private List<String> additionText;
	private String userType;
	/**
	 * Boxed, so an unset position stays null rather than reading as 0.
	 */
	private Double yPosition;

	public List<String> getAnnotationText() {
		return annotationText;
	}

	public void setAnnotationText(List<String> annotationText) {
		this.annotationText = annotationText;
	}

	public List<String> getAdditionText() {
		return additionText;
	}

	public void setAdditionText(List<String> additionText) {
		this.additionText = additionText;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public Double getyPosition() {
		return yPosition;
	}

	public void setyPosition(Double yPosition) {
		this.yPosition = yPosition;
	}
}
