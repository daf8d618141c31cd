package gardaNix;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the gardaNix controls: the queue that GUI updates are posted to. A null queue means the
 * control is not linked.
 */
public class gardaNixBase {

	/**
	 * Null until linked. gardaNixTextField posts no GUI update while this is null.
	 */
	private ConcurrentLinkedQueue<gardaNixCommand> guiUpdateQueue = null;

	public gardaNixBase() {
	}

	public ConcurrentLinkedQueue<gardaNixCommand> getGuiUpdateQueue() {
		return guiUpdateQueue;
	}

	public void setGuiUpdateQueue(ConcurrentLinkedQueue<gardaNixCommand> guiUpdateQueue) {
		this.guiUpdateQueue = guiUpdateQueue;
	}
}
