package application;
import ElraVio.FXChart2d;

import Quarch.QChangeListener;

import telvaLio.ChAxis;

import chartSeries.Chart2dSeries;

import lanmeLia.LanmeLia;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public class ChartWindowController implements TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, QChangeListener<SampleTimeData> {

	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;

	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;

	// need two zoom undo entries since you can zoom in on the timeline or the
	// main chart
	private ZoomUndoEntry timelineZoomUndoEntry = null;

	private ZoomUndoEntry mainZoomUndoEntry = null;

	// needed to record the start and end positions of mouse drag
	private Point2D dragStartMainChartPoint = null;
	private Point2D dragEndMainChartPoint = null;
	private double dragStartMainChartY;

	// Paused state saved when a drag zoom starts, restored on full reset
	private boolean pausedSaveState = false;

	private ZoomUndoList zoomUndoList = new ZoomUndoList();

	private javafx.event.EventHandler<ScrollEvent> mainChart2dCanvasDataAreaOnScroll;
	private javafx.event.EventHandler<MouseEvent> mainChart2dCanvasDataAreaOnMousePressed;
	private javafx.event.EventHandler<MouseEvent> mainChart2dCanvasDataAreaOnMouseReleased;
	private javafx.event.EventHandler<MouseEvent> mainChart2dCanvasDataAreaOnMouseDragged;
	private javafx.event.EventHandler<MouseEvent> mainChart2dCanvasDataCanvasMouseHandler;

	/**
	 * Tracks whether the handlers below are currently attached to the main chart.
	 */
	private boolean mainChart2dCanvasUsetInteractionEnabled = false;

	private ContextMenu mainChart2dContextMenu = new ContextMenu();

	/**
	 * Volatile so a write from the listener is seen by any other thread reading the flag.
	 */
	private volatile boolean updateTimelineHighlight = true;

	private volatile boolean suspendUpdateTimelineHighlight = false;

	private void initMainChartHandlers() {
		mainNavigation.getChartLastUpdateStartRecNoProperty().addListener(new javafx.beans.value.ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// a suspended update is skipped once, then the suspension is cleared
				if (!suspendUpdateTimelineHighlight)
					updateTimelineHighlight = true;
				suspendUpdateTimelineHighlight = false;
			}
		});

		mainChart2dCanvasDataCanvasMouseHandler = new javafx.event.EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent t) {
				mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Entry");
				// Any click closes an open context menu first.
				if (mainChart2dContextMenu.isShowing()) {
					mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: mainChart2dContextMenu.hide()");
					mainChart2dContextMenu.hide();
				}

				if (t.isPopupTrigger() || t.getButton().equals(MouseButton.SECONDARY)) {
					mikeZoomDebug(
							"mainChart2dCanvasDataCanvasMouseHandler: Entry, if( t.isPopupTrigger() || t.getButton().equals( MouseButton.SECONDARY ) )");

					LanmeLia ec = mainChart2dCanvas.getMouseEventArea();
					mainChart2dCanvas.setPopupX(t.getX());
					mainChart2dCanvas.popupY = t.getY();

					// The record number comes from the stored popup X, so menu actions work on the
					// record under the click.
					mainChart2dCanvas.setPopupRecNo(mainChart2dCanvas.xToRecNumber(mainChart2dCanvas.getPopupX()));

					// ContextMenu.show takes screen coordinates, so the event position is
					// converted from the event canvas.
					Point2D pnt = ec.localToScreen(t.getX(), t.getY());

					mainChart2dContextMenu.show(ec, pnt.getX(), pnt.getY());

					mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: exit, if( t.isPopupTrigger() || t.getButton().equals( MouseButton.SECONDARY ) )");
				}

				if (t.getButton().equals(MouseButton.PRIMARY)) {
					mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Entry, if(t.getButton().equals(MouseButton.PRIMARY))");
					// Double click centres the timeline on the clicked record
					if (t.getClickCount() == 2) {
						mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Entry, if(t.getClickCount() == 2)");
						double x = t.getX();

						double clickRecNo = mainChart2dCanvas.xToRecNumber(x);
						timelineNavigation.setPaused(true);
						// A fractional record number is truncated toward zero.
						timelineNavigation.setChartCentreRecNo((long) clickRecNo);

						double y = t.getY();

						mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Exit, if(t.getClickCount() == 2)");
					} else {
						mainChart2dCanvas.handledByLanmeLia(t);
					}
					mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Exit, if(t.getButton().equals(MouseButton.PRIMARY))");
				}
				mikeZoomDebug("mainChart2dCanvasDataCanvasMouseHandler: Exit");
			}

		};

		mainChart2dCanvasDataAreaOnMouseDragged = new javafx.event.EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent t) {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry");
				// Secondary drags are ignored so the context-menu button never draws a zoom
				// region.
				if (t.getButton().equals(MouseButton.SECONDARY)) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit 1");
					return;
				}
				if (dragStartMainChartPoint != null) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, if( dragStartMainChartPoint != null )");
					dragEndMainChartPoint = new Point2D(t.getX(), t.getY());
					mainChart2dCanvas.highlightArea_RegionDraw(dragStartMainChartPoint, dragEndMainChartPoint, false);
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit, if( dragStartMainChartPoint != null )");
				}

				if (!mainNavigation.isPaused()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit 2");
					return;
				}
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit");
			}
		};

		mainChart2dCanvasDataAreaOnMouseReleased = new javafx.event.EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent t) {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, mainChart2dCanvasDataAreaOnMouseReleased");

				// A press with no drag, or a release after a secondary drag, has no end point;
				// nothing is zoomed and any drawn region is cleared.
				if (dragStartMainChartPoint == null || dragEndMainChartPoint == null) {
					resetDrag();
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit 1");
					return;
				}

				double minx, maxx, miny, maxy;

				if (dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, if( dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX() )");
					minx = dragEndMainChartPoint.getX();
					maxx = dragStartMainChartPoint.getX();
				} else {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, Else, if( dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX() )");
					minx = dragStartMainChartPoint.getX();
					maxx = dragEndMainChartPoint.getX();
				}
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Done, if( dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX() )");

				if (dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, if( dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY() )");
					miny = dragEndMainChartPoint.getY();
					maxy = dragStartMainChartPoint.getY();
				} else {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, Else, if( dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY() )");
					miny = dragStartMainChartPoint.getY();
					maxy = dragEndMainChartPoint.getY();
				}
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Done, if( dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY() )");

				// Stored as top-left and bottom-right so zoomArea gets ordered corners whichever
				// way the drag went.
				dragStartMainChartPoint = new Point2D(minx, miny);
				dragEndMainChartPoint = new Point2D(maxx, maxy);

				// If this is the first zoom of the sequence
				// save the initial full reset entry for the sequence.
				if (zoomUndoList.size() == 0) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, if( zoomUndoList.size() == 0 )");
					zoomUndoList.addFullReset(mainNavigation.getChartLastUpdateStartRecNo(), mainNavigation.getChartLastUpdateEndRecNo(),
							mainNavigation.getZoomLevel());
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit, if( zoomUndoList.size() == 0 )");
				}

				// Must run before resetDrag, which nulls the drag point fields.
				zoomArea(dragStartMainChartPoint, dragEndMainChartPoint);
				resetDrag();
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit");
			}

			private void resetDrag() {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Entry, resetDrag");
				dragStartMainChartPoint = null;
				dragEndMainChartPoint = null;
				mainChart2dCanvas.highlightArea__RegionClear();
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMouseDragged: Exit, resetDrag");
			}
		};

		mainChart2dCanvasDataAreaOnMousePressed = new javafx.event.EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent t) {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMousePressed: Entry ");

				double x = t.getX();

				dragStartMainChartY = t.getY();
				// The start point is recorded even while running, so a later drag can still draw
				// its region.
				dragStartMainChartPoint = new Point2D(t.getX(), t.getY());
				if (!mainNavigation.isPaused()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnMousePressed: Exit 1");
					return;
				}
				mikeZoomDebug("mainChart2dCanvasDataAreaOnMousePressed: Exit");
			}
		};

		mainChart2dCanvasDataAreaOnScroll = new javafx.event.EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				mikeZoomDebug("mainChart2dCanvasDataAreaOnScroll: Entry");
				boolean done = false;
				// Scroll zoom and pan only act while the main chart is paused.
				if (!mainNavigation.isPaused()) {
					mikeZoomDebug("mainChart2dCanvasDataAreaOnScroll: Exit 1");
					return;
				}
				// Ctrl and Shift are checked independently, so holding both zooms on both axes in
				// one event.
				if (event.isControlDown()) {
					scrollWheelZoomInX(event, false);
					done = true;
				}
				if (event.isShiftDown()) {
					// The shift path reads the X delta, since shift with the wheel is commonly
					// reported as horizontal scroll.
					scrollWheelZoomInY(event, true);
					done = true;
				}
				if (!done) {
					double deltaY = event.getDeltaY();
					if (deltaY < 0)
						mainNavigation.doPanLeft();
					else
						mainNavigation.doPanRight();
					// Keeps the timeline highlight on the main chart's new start record after the
					// pan.
					timeline2dCanvas.highlightArea_moveToRecNo(mainNavigation.getChartStartRecNo());
				}

				mikeZoomDebug("mainChart2dCanvasDataAreaOnScroll: Exit");
			}

		};

	}

	/**
	 * This guard keeps each handler from being registered twice, or removed when it was never
	 * added.
	 */
	private void setMainChart2dCanvasUsetInteractionEnable(boolean enabled) {
		if (mainChart2dCanvasUsetInteractionEnabled == enabled)
			return;

		mainChart2dCanvasUsetInteractionEnabled = enabled;
		if (enabled) {
			mainChart2dCanvas.setDataCanvasMouseHandler(mainChart2dCanvasDataCanvasMouseHandler);

			mainChart2dCanvas.setDataAreaOnMouseDragged(mainChart2dCanvasDataAreaOnMouseDragged);
			mainChart2dCanvas.setDataAreaOnMouseReleased(mainChart2dCanvasDataAreaOnMouseReleased);
			mainChart2dCanvas.setDataAreaOnMousePressed(mainChart2dCanvasDataAreaOnMousePressed);
			mainChart2dCanvas.setDataAreaOnScroll(mainChart2dCanvasDataAreaOnScroll);
		} else {
			mainChart2dCanvas.removeDataCanvasMouseHandler(mainChart2dCanvasDataCanvasMouseHandler);

			mainChart2dCanvas.removeDataAreaOnMouseDragged(mainChart2dCanvasDataAreaOnMouseDragged);
			mainChart2dCanvas.removeDataAreaOnMouseReleased(mainChart2dCanvasDataAreaOnMouseReleased);
			mainChart2dCanvas.removeDataAreaOnMousePressed(mainChart2dCanvasDataAreaOnMousePressed);
			mainChart2dCanvas.removeDataAreaOnScroll(mainChart2dCanvasDataAreaOnScroll);
		}
	}

	private void scrollWheelZoomInY(ScrollEvent event, boolean useDeltaX) {
		double mouseY = event.getY();
		double relativePos = mouseY / (mainChart2dCanvas.getDataAreaHeight());

		Point2D[] pts = timeline2dCanvas.highlightArea_getStartEndPoints();

		double areaheight = pts[1].getY() - pts[0].getY();

		// Same split as the X zoom but over the highlight height: the north edge gets relativePos
		// of the 10%, the south edge the rest.
		double nDelta = areaheight * .1 * relativePos;
		double sDelta = areaheight * .1 - nDelta;

		double delta = useDeltaX? event.getDeltaX(): event.getDeltaY();
		
		// The axes use raw values and the minimum is no longer forced to zero, so the Y range can
		// follow the resized highlight.
		mainChart2dCanvas.setAxisUseRawValues(true);
		mainChart2dCanvas.setForceMinZero(false);


		if (delta < 0) {
			timeline2dCanvas.highlightArea_setDragging(true);
			timeline2dCanvas.highlightArea_actionCur(0, -nDelta, Cursor.N_RESIZE);
			timeline2dCanvas.highlightArea_actionCur(0, sDelta, Cursor.S_RESIZE);
			timeline2dCanvas.highlightArea_setDragging(false);
		} else {
			timeline2dCanvas.highlightArea_setDragging(true);
			timeline2dCanvas.highlightArea_actionCur(0, nDelta, Cursor.N_RESIZE);
			timeline2dCanvas.highlightArea_actionCur(0, -sDelta, Cursor.S_RESIZE);
			timeline2dCanvas.highlightArea_setDragging(false);
		}
	}

	private void scrollWheelZoomInX(ScrollEvent event, boolean useDeltaX) {
		double mouseX = event.getX();
		double relativePos = mouseX / (mainChart2dCanvas.getDataAreaWidth());

		Point2D[] pts = timeline2dCanvas.highlightArea_getStartEndPoints();

		double areaWidth = pts[1].getX() - pts[0].getX();

		// Ten percent of the highlight width is split between the west and east edges in
		// proportion to the mouse position, so the part under the cursor moves least. Example:
		// width 200 with the mouse at 25% gives wDelta 5 and eDelta 15.
		double wDelta = areaWidth * .1 * relativePos;
		double eDelta = areaWidth * .1 - wDelta;

		double delta = useDeltaX? event.getDeltaX(): event.getDeltaY();

		// A negative delta pushes both edges outward and widens the highlight; otherwise both
		// edges move inward by the same amounts.
		if (delta < 0) {
			timeline2dCanvas.highlightArea_setDragging(true);
			timeline2dCanvas.highlightArea_actionCur(-wDelta, 0, Cursor.W_RESIZE);
			timeline2dCanvas.highlightArea_actionCur(eDelta, 0, Cursor.E_RESIZE);
			timeline2dCanvas.highlightArea_setDragging(false);
		} else {
			timeline2dCanvas.highlightArea_setDragging(true);
			timeline2dCanvas.highlightArea_actionCur(wDelta, 0, Cursor.W_RESIZE);
			timeline2dCanvas.highlightArea_actionCur(-eDelta, 0, Cursor.E_RESIZE);
			timeline2dCanvas.highlightArea_setDragging(false);
		}
	}

	private void resetZoomArea(ZoomUndoEntry zue) {
		if (zue.fullReset) {
			mainChart2dCanvas.releaseAxesScale();
			mainNavigation.setDragZoomActive(false);
			mainNavigation.setStartRecZoom(zue.startRec, zue.zoom);
			// Restores the paused state saved when the drag zoom sequence started.
			mainNavigation.setPaused(pausedSaveState);
			timeline2dCanvas.highlightArea_maximiseYHeight();

			// Each slot gets its own new entry built from zue rather than zue itself.
			timelineZoomUndoEntry = new ZoomUndoEntry(zue);
			mainZoomUndoEntry = new ZoomUndoEntry(zue);
			timeline2dCanvas.highlightArea_bracketZone(zue.zoom, zue.startRec, zue.endRec);

		} else {
			mainNavigation.setStartEndRec(zue.startRec, zue.endRec);

			ChAxis[] matchedSeriesAxes = findCommonAxis();

			// Without a series shown on both charts the record range is still restored, but the
			// timeline Y highlight is left as it was.
			if (matchedSeriesAxes[0] == null || matchedSeriesAxes[1] == null)
				return;

			// The main axis's visible data range is mapped onto the timeline axis as height
			// ratios, which size the Y highlight.
			double yRatioAtMax = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].getScaleDataMax());
			double yRatioAtMin = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].getScaleDataMin());
			timeline2dCanvas.highlightArea_adjustYHeightByRatio(yRatioAtMin, yRatioAtMax);
		}
	}

	private void zoomArea(Point2D dragStartMainChartPoint, Point2D dragEndMainChartPoint) {
		// Points arrive normalised, so the end point holds the larger screen Y. Screen Y grows
		// downward, so that value is passed first as the lower edge of the locked scale.
		mainChart2dCanvas.lockAxesScaleFromChartPos(dragEndMainChartPoint.getY(), dragStartMainChartPoint.getY());
		long startRec = mainChart2dCanvas.xToRecNumber(dragStartMainChartPoint.getX());
		long endRec = mainChart2dCanvas.xToRecNumber(dragEndMainChartPoint.getX());
		zoomUndoList.addRecNumbers(startRec, endRec);
		// -1 marks that no series is shared by both charts; the overload then leaves the timeline
		// highlight height unchanged.
		double yRatioAtMin = -1, yRatioAtMax = -1;
		ChAxis[] matchedSeriesAxes = findCommonAxis();
		if (matchedSeriesAxes[0] != null && matchedSeriesAxes[1] != null) {
			yRatioAtMax = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].getScaleDataMax());
			yRatioAtMin = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].getScaleDataMin());
		}
		zoomArea(startRec, endRec, yRatioAtMin, yRatioAtMax);
	}

	// Zoom to the requested rec nos on both the timeline and main chart
	private void zoomArea(long startRec, long endRec, double yRatioAtMin, double yRatioAtMax) {
		mainNavigation.setDragZoomActive(true);
		if (!mainNavigation.isDragZoomActive())
			pausedSaveState = mainNavigation.isPaused();
		mainNavigation.setPaused(true);
		mainNavigation.setStartEndRec(startRec, endRec);
		if (yRatioAtMin != -1 && yRatioAtMax != -1)
			timeline2dCanvas.highlightArea_adjustYHeightByRatio(yRatioAtMin, yRatioAtMax);
	}

	// Returns the main chart axis and timeline axis of the last enabled series
	// present on both charts (matched by group and name); entries are null if none
	private ChAxis[] findCommonAxis() {
		ChAxis[] retVal = new ChAxis[2];
		retVal[1] = null;
		retVal[0] = null;
		for (ChAxis mainCAxis : mainChart2dCanvas.yAxisList.getyAxisList()) {
			for (Chart2dSeries mainCSeries : mainCAxis.getSeriesList()) {
				if (mainCSeries.getChanelInfoRecord().isEnabled()) {
					for (ChAxis timelineCAxis : timeline2dCanvas.yAxisList.getyAxisList()) {
						for (Chart2dSeries timelineCSeries : timelineCAxis.getSeriesList()) {
							if (timelineCSeries.getChanelInfoRecord().isEnabled() && timelineCSeries.getChanelInfoRecord().getGroup()
									.equals(mainCSeries.getChanelInfoRecord().getGroup()) && timelineCSeries.getChanelInfoRecord().name
											.equals(mainCSeries.getChanelInfoRecord().name)) {
								retVal[0] = mainCAxis;
								retVal[1] = timelineCAxis;
							}
						}
					}
				}
			}
		}
		return retVal;
	}

	private void mikeZoomDebug(String message) {
	}
}
