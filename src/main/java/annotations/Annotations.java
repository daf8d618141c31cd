package annotations;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import FileIO.AdditionalFiles;

/**
 * The annotations and comments of one recording, kept in annotations.xml in the recording's
 * directory. Record numbers are absolute. Deleted annotations stay in the list, flagged, and are
 * left out of saves, range copies and sorted lists. The user types live in the shared
 * AnnotationData, which is also the XML root.
 */
public class Annotations {
	private static final double XML_VERSION = 1.0;
	private static JAXBContext jaxbContext;

	private final String recordingBasePath;
	private final int samplePeriodUS;
	private final ObservableList<Annotation> annotationList = FXCollections.observableArrayList();
	/** Set when the recording's file could not be read; saveToFile() then leaves it as it is. */
	private boolean fileUnreadable;

	/**
	 * @param recordingBasePath the recording's directory, ending in a separator
	 */
	public Annotations(String recordingBasePath, int samplePeriodUS) {
		this.recordingBasePath = recordingBasePath;
		this.samplePeriodUS = samplePeriodUS;
	}

	/**
	 * The annotations of src that start within the record range, for saving a range of the recording.
	 */
	public Annotations(Annotations src, long rangeStartRecNo, long rangeEndRecNo) {
		this(src.recordingBasePath, src.samplePeriodUS);
		for (Annotation anno : src.annotationList)
			if (!anno.isDeleted() && anno.isStartInRange(rangeStartRecNo, rangeEndRecNo))
				annotationList.add(anno);
	}

	private static synchronized JAXBContext getContext() throws JAXBException {
		if (jaxbContext == null)
			jaxbContext = JAXBContext.newInstance(AnnotationData.class);
		return jaxbContext;
	}

	/**
	 * Adds the file's annotations, and its user types to the shared ones. A missing file means no
	 * annotations yet.
	 */
	public void loadFromFile() {
		File file = new File(recordingBasePath + AdditionalFiles.annotationsXML);
		if (!file.exists())
			return;
		AnnotationData data = AnnotationData.getInstance();
		synchronized (data) {
			UserTypes userTypes = data.userTypes;
			try {
				Unmarshaller u = getContext().createUnmarshaller();
				u.unmarshal(file);
				annotationList.addAll(data.observableAnnotationList);
				// Unmarshalling puts a new UserTypes in place; its types join the existing one,
				// which the lists' users hold.
				if (data.userTypes != userTypes)
					data.userTypes.getUserTypeObjects().forEach(userTypes::AddNewUserType);
			} catch (JAXBException e) {
				e.printStackTrace();
				fileUnreadable = true;
			} finally {
				data.userTypes = userTypes;
				data.observableAnnotationList.clear();
			}
		}
	}

	public void saveToFile() {
		if (fileUnreadable)
			return;
		saveToFile(recordingBasePath + AdditionalFiles.annotationsXML);
	}

	public void saveToFile(String fullPath) {
		AnnotationData data = AnnotationData.getInstance();
		synchronized (data) {
			try {
				data.lastModified = new Date().toString();
				data.samplePeriodUS = samplePeriodUS;
				data.setAnnotationXMLVersion(XML_VERSION);
				for (Annotation anno : annotationList)
					if (!anno.isDeleted())
						data.observableAnnotationList.add(anno);
				Marshaller m = getContext().createMarshaller();
				m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				m.marshal(data, new File(fullPath));
			} catch (JAXBException e) {
				e.printStackTrace();
			} finally {
				data.observableAnnotationList.clear();
			}
		}
	}

	public void clear() {
		annotationList.clear();
	}

	public void add(Annotation anno) {
		annotationList.add(anno);
	}

	public ObservableList<Annotation> getAnnotationList() {
		return annotationList;
	}

	public ObservableList<Annotation> getObservableAnnotationList() {
		return annotationList;
	}

	/**
	 * The annotations and comments that are not deleted, ordered by start record.
	 */
	public SortedList<Annotation> getSortedAnnotationList() {
		return getSortedAnnotationList(true);
	}

	/**
	 * A snapshot of the annotations that are not deleted, ordered by start record; comments only
	 * when withComments is set.
	 */
	public SortedList<Annotation> getSortedAnnotationList(boolean withComments) {
		ObservableList<Annotation> list = FXCollections.observableArrayList();
		for (Annotation anno : annotationList)
			if (!anno.isDeleted() && (withComments || anno.getAnnotationType() != AnnotationTypes.COMMENT))
				list.add(anno);
		return new SortedList<Annotation>(list, Comparator.comparingLong(Annotation::getStartRecordNumber));
	}

	public int getSmaplePeriodUS() {
		return samplePeriodUS;
	}

	public ArrayList<String> getDefaultAnnotationTypes() {
		ArrayList<String> list = new ArrayList<String>();
		for (AnnotationTypes type : AnnotationTypes.values())
			list.add(type.getText());
		return list;
	}

	public ObservableList<String> getUserAnnotationTypesList() {
		return AnnotationData.getInstance().userTypes.getAnnotationUserTypes();
	}

	public ObservableList<String> getUserCommentTypesList() {
		return AnnotationData.getInstance().userTypes.getCommentUserTypes();
	}

	/**
	 * Shows or hides the annotations of a base type (by its text) that have no user type.
	 */
	public void setVisibleDefaultTypes(String type, Boolean visible) {
		for (Annotation anno : annotationList)
			if ((anno.getUserType() == null || anno.getUserType().isEmpty()) && anno.getAnnotationType().getText().equals(type))
				anno.setVisible(visible);
	}

	public void setVisibleUserTypes(String type, Boolean visible) {
		for (Annotation anno : annotationList)
			if (type.equals(anno.getUserType()))
				anno.setVisible(visible);
	}

	/**
	 * Adds an annotation with the given lines at the record of timeUS, on the FX thread.
	 */
	public void addAtTimeUS(AnnotationTypes type, long timeUS, List<String> lines) {
		Annotation anno = new Annotation(type, timeUS / samplePeriodUS, -1L, lines);
		Platform.runLater(() -> add(anno));
	}

	/**
	 * Adds an annotation given as an XML annotation element (text, additional text, user type, y
	 * position) at the record of timeUS, on the FX thread. An unknown user type is added under
	 * the given base type.
	 * @return null on success, else the error text
	 */
	public String addAtXml(AnnotationTypes type, long timeUS, List<String> xml) {
		Annotation anno;
		try {
			anno = getContext().createUnmarshaller().unmarshal(new StreamSource(new StringReader(String.join("", xml))), Annotation.class).getValue();
		} catch (JAXBException e) {
			return "Fail: Invalid annotation XML";
		}
		anno.setAnnotationType(type);
		anno.setStartRecordNumber(timeUS / samplePeriodUS);
		anno.setEndRecordNumber(-1L);
		UserTypes userTypes = AnnotationData.getInstance().userTypes;
		String userType = anno.getUserType();
		Platform.runLater(() -> {
			if (userType != null && userTypes.getSpecificType(userType) == null) {
				UserTypeObject uto = new UserTypeObject();
				uto.setBaseType(type);
				userTypes.AddNewUserType(userType, uto);
			}
			add(anno);
		});
		return null;
	}
}
