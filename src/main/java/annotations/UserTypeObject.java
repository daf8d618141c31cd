package annotations;

/**
 * A user-defined annotation or comment type. The colours are ChLine.colorToString strings; null
 * means the base type's colour from the colour map.
 */
public class UserTypeObject {
	private String typeColor;
	private String typeTextColor;
	/**
	 * This decides which per-base-type list AddNewUserType puts the name in; a null base type puts
	 * it in neither.
	 */
	private AnnotationTypes baseType;

	public String getTypeColor() {
		return typeColor;
	}

	public void setTypeColor(String typeColor) {
		this.typeColor = typeColor;
	}

	public String getTypeTextColor() {
		return typeTextColor;
	}

	public void setTypeTextColor(String typeTextColor) {
		this.typeTextColor = typeTextColor;
	}

	public AnnotationTypes getBaseType() {
		return baseType;
	}

	public void setBaseType(AnnotationTypes baseType) {
		this.baseType = baseType;
	}
}
