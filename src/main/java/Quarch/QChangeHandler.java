/*
 * Hands each fired value to every added listener, in adding order.
 */
package Quarch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each fired value to every listener added.
 */
public class QChangeHandler<T> {

	/**
	 * Copy-on-write: listeners added during fire() miss that pass.
	 */
	private final List<QChangeListener<T>> listeners = new CopyOnWriteArrayList<QChangeListener<T>>();

	public void addListener(QChangeListener<T> listener) {
		listeners.add(listener);
	}

	public void fire(T t) {
		for (QChangeListener<T> l : listeners) l.changedSimple(t);
	}
}
