package gardaNix;

/**
 * Command run by fireCmdAction; the returned int is not used there.
 */
@FunctionalInterface
public interface gardaNixCommand {
	public abstract int execute();
}
