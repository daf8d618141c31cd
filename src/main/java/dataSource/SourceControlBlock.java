package dataSource;

/**
 * Exchanged by the block read methods of Source (getMostRecent, getNext, ...), which no source
 * overrides.
 */
public class SourceControlBlock {
}
