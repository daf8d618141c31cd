package annotations;

import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The user-defined types by name, with the names also listed per base type.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class UserTypes {
	/**
	 * The two lists follow the map only when types are added through AddNewUserType.
	 */
	private final ObservableMap<String, UserTypeObject> userTypeObjects = FXCollections.observableHashMap();
	private final ObservableList<String> annotationUserTypes = FXCollections.observableArrayList();
	private final ObservableList<String> commentUserTypes = FXCollections.observableArrayList();
	// The map as written to XML; set only around marshalling and unmarshalling.
	@XmlElement(name = "types")
	private HashMap<String, UserTypeObject> types;

	public ObservableMap<String, UserTypeObject> getUserTypeObjects() {
		return userTypeObjects;
	}

	public ObservableList<String> getAnnotationUserTypes() {
		return annotationUserTypes;
	}

	public ObservableList<String> getCommentUserTypes() {
		return commentUserTypes;
	}

	public UserTypeObject getSpecificType(String name) {
		return userTypeObjects.get(name);
	}

	/**
	 * Adds or replaces the type, and lists its name under its base type (a type without one is
	 * only kept in the map).
	 */
	public void AddNewUserType(String name, UserTypeObject type) {
		// A name that is already listed stays in its list, even if the new type has another base
		// type.
		userTypeObjects.put(name, type);
		ObservableList<String> list = null;
		if (type.getBaseType() == AnnotationTypes.ANNOTATION)
			list = annotationUserTypes;
		if (type.getBaseType() == AnnotationTypes.COMMENT)
			list = commentUserTypes;
		// The contains check keeps a name from being listed twice when a type is added again.
		if (list != null && !list.contains(name))
			list.add(name);
	}

	/**
	 * JAXB finds these callbacks by name and signature, so renaming them means they are no longer
	 * called.
	 */
	void beforeMarshal(Marshaller m) {
		// With access NONE only annotated fields are written, so the observable map is copied into
		// types for the write.
		types = new HashMap<String, UserTypeObject>(userTypeObjects);
	}

	void afterMarshal(Marshaller m) {
		types = null;
	}

	void afterUnmarshal(Unmarshaller u, Object parent) {
		// File entries go through AddNewUserType so the per-base lists fill too. types is null
		// when the file had none.
		if (types != null)
			types.forEach(this::AddNewUserType);
		types = null;
	}
}
