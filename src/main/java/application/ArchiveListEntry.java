package application;

import java.nio.file.Path;

/**
 * An archive in the archive list: its path and the folder it is in (its device).
 */
public class ArchiveListEntry {
	public Path path;
	public Path parent;
}
