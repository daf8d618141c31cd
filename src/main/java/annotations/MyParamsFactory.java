package annotations;

/**
 * JAXB factory for AnnotationData: unmarshalling fills the shared instance.
 */
public class MyParamsFactory {
	/**
	 * Every unmarshal returns this same object, which is why Annotations locks it for each load
	 * and save.
	 */
	public static AnnotationData createMyParams() {
		return AnnotationData.getInstance();
	}
}
