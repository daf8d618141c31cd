package Quarch;

/**
 * Told of a new value by a QChangeHandler.
 */
public interface QChangeListener<T> {
	/**
	 * This runs on whichever thread called fire.
	 */
	public void changedSimple(T t);
}
