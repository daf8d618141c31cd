/*
 * Holds the application's single shared list of annotations together with the user-defined types,
 * the sample period and the XML version, and forms the root element of the annotation XML.
 * getInstance creates the object lazily, using double-checked locking on a volatile field.
 */
package annotations;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import properties.AppProperties;

/**
 * When reading the XML, JAXB obtains the object to fill by calling createMyParams on
 * MyParamsFactory.
 */
@XmlRootElement(name = "dataAnnotations")
@XmlType(factoryClass = MyParamsFactory.class, factoryMethod="createMyParams")

public class AnnotationData {
	private static volatile AnnotationData instance = null;
	public String lastModified;
	public int samplePeriodUS = 0;
	private double annotationXMLVersion;
	@XmlElement(name = "userType")
	public UserTypes userTypes = new UserTypes();


	@XmlElementWrapper(name = "annotations")
	@XmlElement(name = "annotation")
	public ObservableList<Annotation> observableAnnotationList = FXCollections.observableArrayList();

	public static AnnotationData getInstance() {
		if (instance == null) {
			// The lock is taken on AppProperties.class; the second null check stops two threads
			// that both saw null from each creating an instance.
			synchronized (AppProperties.class) {
				// Double check
				if (instance == null) {
					instance = new AnnotationData();
				}
			}
		}
		return instance;
	}

	public double getAnnotationXMLVersion() {
		return annotationXMLVersion;
	}

	public void setAnnotationXMLVersion(double annotationXMLVersion) {
		this.annotationXMLVersion = annotationXMLVersion;
	}
}
