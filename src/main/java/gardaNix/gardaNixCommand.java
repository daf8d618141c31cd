package gardaNix;

/**
 * Command run by fireCmdAction, or queued as a GUI update for a control; the returned int is not
 * used.
 */
@FunctionalInterface
public interface gardaNixCommand {
	public abstract int execute();
}
