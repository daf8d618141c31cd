/*
 * Represents one archive file as a node in the load tree. It holds the display alias, tooltip,
 * open and text flags, the ArchiveListEntry it came from and an optional File. Matching against
 * archive list entries compares only the file names of each entry's path and parent, never full
 * paths.
 */
package application;

import java.io.File;

//*************************************************************************************
//  class TreeFileEntry - Each Archive File Entry on Load Tree
//*************************************************************************************

class TreeFileEntry extends TreeBaseEntry {

    private File file ;

	public String alias = "";
	public String toolTipText ;
	public boolean isOpen ;
	public boolean isText ;
	public ArchiveListEntry archiveListEntry ;

	public TreeFileEntry( String trempStr ) {
		alias = trempStr;

		toolTipText = alias;
		isOpen = false;
		isText = false;
	}

	/**
	 * Needs archiveListEntry and its parent to be set, and returns the last path element of that
	 * parent.
	 */
	public String getDevice() {
		return archiveListEntry.parent.getFileName().toString();
	}

	public String getArchiveName() {
		return alias;
	}

	public boolean equals( ArchiveListEntry ale ) {
		boolean retVal = false ;

		if( archiveListEntry == null )
			return false;
		if( ale == null )
			return false;

		// Only names are compared, so run1 under x/dev1 matches run1 under y/dev1, and two entries
		// with no parent also match.
		if( archiveListEntry.path.getFileName().equals(
		        ale.path.getFileName() ) ) {
			// Path matches
			if( archiveListEntry.parent == null
			        && ale.parent == null )
				retVal = true ;
			else if( archiveListEntry.parent != null
			        && ale.parent != null
			        && archiveListEntry.parent.getFileName().equals(
			                ale.parent.getFileName() ) )
				retVal = true ;

		}
		return retVal;
	}

	public boolean isParent( ArchiveListEntry ale ) {
		boolean retVal = false ;

		if( archiveListEntry.path.getFileName().equals(
		        ale.parent.getFileName() ) )
			retVal = true ;

		return retVal;
	}

	public File getFile() { return file; }

	public void setFile( File file ) { this.file = file; }
	

}
