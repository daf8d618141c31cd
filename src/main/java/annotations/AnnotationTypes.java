package annotations;

/**
 * The base type of an annotation. toString() stays the constant name; getText() is the display label.
 */
public enum AnnotationTypes {

	/**
	 * JAXB writes enum constants by name, so renaming a constant changes the saved user-type base
	 * types.
	 */
	ANNOTATION("Annotation"),
	COMMENT("Comment");

	private final String text;

	private AnnotationTypes(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
