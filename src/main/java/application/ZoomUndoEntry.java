/*
 * Snapshot of a zoomed record range and zoom factor, pushed onto ZoomUndoList so an earlier view
 * can be restored.
 */
package application;

public class ZoomUndoEntry {
	boolean fullReset = false ;
	double zoom = 1.0 ;
	long startRec ;
	long endRec ;
	public boolean actioned = false ;

	/**
	 * Copies the range, zoom and reset flag but not actioned, so the copy always starts
	 * unactioned.
	 */
	public ZoomUndoEntry( ZoomUndoEntry zue ){
		fullReset = zue.fullReset ;
		startRec = zue.startRec ;
		endRec = zue.endRec ;
		zoom = zue.zoom ;
	}

	public ZoomUndoEntry( boolean fullReset, long startRec, long endRec,
	        double zoom ) {
		this.fullReset = fullReset ;
		this.startRec = startRec ;
		this.endRec = endRec ;
		this.zoom = zoom ;
	}

	/**
	 * Leaves fullReset false and zoom at 1.0.
	 */
	public ZoomUndoEntry( long startRec, long endRec ) {
		this.startRec = startRec ;
		this.endRec = endRec ;
	}

	public void debugPrint( String s ) {
		System.out.println( s + " " + Long.toString(startRec) + " "
		        + Long.toString(endRec) + " " + Double.toString(zoom)
		        + " " + Boolean.toString(fullReset) ) ;

	}

}
