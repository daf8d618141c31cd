/*
 * Last-in, first-out stack of zoom undo entries backed by an ArrayList. put and the two add
 * helpers push onto the end, and take or peek read from that end.
 */
package application;

import java.util.ArrayList;
import java.util.List;

public class ZoomUndoList {
	private List<ZoomUndoEntry> undoList = new ArrayList<ZoomUndoEntry>() ;

	/**
	 * Returns null when the list is empty; otherwise it removes and returns the most recently
	 * added entry.
	 */
	public ZoomUndoEntry take() {
		ZoomUndoEntry retVal = null ;

		if( undoList.size() > 0 ) {
			retVal = undoList.get( undoList.size() - 1 ) ;
			undoList.remove( retVal ) ;
		}
		return retVal ;
	}

	/**
	 * Works like take but leaves the entry in place.
	 */
	public ZoomUndoEntry peek() {

		ZoomUndoEntry retVal = null ;

		if( undoList.size() > 0 ) {
			retVal = undoList.get( undoList.size() - 1 ) ;
		}
		return retVal ;
	}

	public void put( ZoomUndoEntry im ) {
		undoList.add( im );
	}

	public int size() { return undoList.size(); }

	public void addFullReset( long startRec, long endRec, double zoom ){
		put( new ZoomUndoEntry(true, startRec, endRec,
		        zoom ) );
		
	}

	public void addRecNumbers( long startRec, long endRec ) {
		put( new ZoomUndoEntry( startRec, endRec ) ) ;
		
	}

	public void clear() {
		undoList.clear();
	}

}
