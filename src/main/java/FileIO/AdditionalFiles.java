/*
 * Holds constant file names and a file-set extension; only the annotations name is public.
 */
package FileIO;

public class AdditionalFiles {
	static final String filesSetIDExtension = "qps";
	static final String notesText	= "notes.txt";		
	static final String triggersText = "triggers.txt";	
	public static final String annotationsXML = "annotations.xml";
}
