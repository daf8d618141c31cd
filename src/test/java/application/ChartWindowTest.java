package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ElraVio.FXChart2d;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import dataSource.FileSource;
import dataSource.RecordingTest;
import dataSource.StreamHeader_V2;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A recording of records 0..99999 with an annotation at 90000, opened in a chart window as the program
 * opens it, then navigated the way the user does on the main chart, the timeline's bar and the Stats Grid.
 */
class ChartWindowTest {
	@TempDir
	Path dir;

	private Stage stage;
	private ChartWindow win;
	private FXChart2d main, timeline;

	@BeforeAll
	static void startFx() {
		try {
			// startup throws IllegalStateException when the toolkit is already running. That
			// happens when another test class started it first.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// Without this, closing a test's last window would end the toolkit, and no later test
		// could run FX work.
		Platform.setImplicitExit(false);
	}

	private static <T> T onFx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<T>(job);
		Platform.runLater(task);
		// The 20 s bound turns a stuck FX thread into a failed test instead of a hung run.
		return task.get(20, TimeUnit.SECONDS);
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		// The condition runs on the FX thread. It is polled every 100 ms for up to 30 s.
		for (long end = System.currentTimeMillis() + 30000; !onFx(cond); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	private static FXChart2d chartIn(Node pane) {
		// Returns null while the pane holds no chart yet, so the caller keeps polling.
		return (FXChart2d) ((Pane) pane).getChildren().filtered(n -> n instanceof FXChart2d).stream().findFirst().orElse(null);
	}

	@BeforeEach
	void open() throws Exception {
		StreamHeader_V2 hdr = RecordingTest.header();
		FileSource w = RecordingTest.recorder(hdr, dir);
		// 100 blocks of 1000 records give records 0..99999.
		for (int b = 0; b < 100; b++)
			RecordingTest.write(w, hdr, b * 1000, 1000);
		w.shutdown();
		// The annotations file goes in the recording's folder. The sample period is 4 us a record.
		Annotations annos = new Annotations(dir + "/rec/", 4);
		annos.add(new Annotation(AnnotationTypes.ANNOTATION, 90000, -1L, List.of("end")));
		annos.saveToFile();
		onFx(() -> {
			stage = new Stage();
			Globals.primaryStage = stage;
			// These items are made only on the first run, so every later test in the JVM reuses
			// the same ones.
			if (Globals.mnuStatsWin == null) {
				Globals.mnuStatsWin = new MenuItem();
				Globals.mnuStatsGridWin = new MenuItem();
			}
			win = new ChartWindow(new TreeFileEntry(dir.resolve("rec").toString()), new ArrayList<>());
			stage.setScene(new Scene(new BorderPane(win.pane), 1200, 800));
			stage.show();
			return null;
		});
		// The charts are added to their panes after the window is built. The test waits until both
		// exist and the main chart has moved to its starting range.
		waitFor(() -> {
			main = chartIn(win.pane.lookup("#innerChartWinChartPane"));
			timeline = chartIn(win.pane.lookup("#innerChartWinTimelinePane"));
			// the main chart has moved to the middle of the recording
			return main != null && timeline != null && timeline.getMaxXRecNo() > 0 && main.getMinXRecNo() < 50000 && main.getMaxXRecNo() > 50000;
		});
	}

	@AfterEach
	void close() throws Exception {
		onFx(() -> {
			// The chart window is shut down before its stage is closed.
			win.shutdown();
			stage.close();
			return null;
		});
	}

	private void drag(double x1, double y1, double x2, double y2) throws Exception {
		onFx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
			mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
			mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
			return null;
		});
	}

	/** An event at (x, y) of the main chart's data area, given in scene coordinates as the scene gives it. */
	private void mouse(EventType<MouseEvent> type, double x, double y) {
		// The x and y are local to the data area and are converted here, because MouseEvent takes
		// scene and screen coordinates.
		Point2D p = main.getMouseEventArea().localToScene(x, y);
		// Sent with the primary button down and a click count of 1. The chart sees it as a plain
		// left-button press, drag or release.
		Event.fireEvent(main.getMouseEventArea(), new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
	}

	/** The timeline highlight's ends lie on the main chart's first and last records, to within three pixels. */
	private boolean highlightMarksMainChart() {
		// The three-pixel slack allows for both ends being taken from record numbers rounded down
		// to a pixel.
		Point2D[] ends = timeline.highlightArea_getStartEndPoints();
		return Math.abs(ends[0].getX() - timeline.xFromRecNumberFloor(main.getMinXRecNo())) <= 3
				&& Math.abs(ends[1].getX() - timeline.xFromRecNumberFloor(main.getMaxXRecNo())) <= 3;
	}

	private void press(String tooltipOrText) throws Exception {
		onFx(() -> {
			for (Node n : win.pane.lookupAll(".button")) {
				Button b = (Button) n;
				// Every matching button is fired, not only the first.
				if (tooltipOrText.equals(b.getText()) || b.getTooltip() != null && tooltipOrText.equals(b.getTooltip().getText()))
					b.fire();
			}
			return null;
		});
	}

	@Test
	void openedRecordingIsDrawnOnBothChartsAndGuiUpdatesRunOnce() throws Exception {
		assertEquals(0, timeline.getMinXRecNo());
		assertEquals(99999, timeline.getMaxXRecNo());
		// the main chart starts on a tenth of the recording from its middle
		long first = main.getMinXRecNo(), last = main.getMaxXRecNo();
		// A tenth of 100000 is 10000 records. The 8000..12000 band allows for the width being
		// rounded to whole pixels.
		assertTrue(first < 50000 && last > 50000 && last - first > 8000 && last - first < 12000, first + ".." + last);

		AtomicInteger runs = new AtomicInteger();
		Globals.chartWindowGardaNix.getGuiUpdateQueue().add(runs::incrementAndGet);
		waitFor(() -> runs.get() > 0);
		// The extra half second gives a second run time to appear, so the count of 1 shows the
		// update ran exactly once.
		Thread.sleep(500);
		assertEquals(1, runs.get());
	}

	@Test
	void dragOnMainChartZoomsToTheDraggedRecords() throws Exception {
		// The records under x 200..400 are read before the drag, to compare with the range after
		// it.
		long[] dragged = onFx(() -> main.getRecordRangeForXRange(200, 400));
		drag(200, 50, 400, 150);
		waitFor(() -> main.getMaxXRecNo() - main.getMinXRecNo() < 5000);
		// The tolerance is one fiftieth of the dragged span: a span of 4000 records allows 80
		// either way.
		long tolerance = (dragged[1] - dragged[0]) / 50;
		assertEquals(dragged[0], main.getMinXRecNo(), tolerance);
		assertEquals(dragged[1], main.getMaxXRecNo(), tolerance);
	}

	@Test
	void timelineZoomInKeepsTheMainChartAndItsHighlight() throws Exception {
		// Waits until the highlight matches the main chart before the main chart's range is taken.
		waitFor(this::highlightMarksMainChart);
		long first = main.getMinXRecNo(), last = main.getMaxXRecNo();
		press("Zoom In");
		waitFor(() -> timeline.getMinXRecNo() > 0 && highlightMarksMainChart());
		assertEquals(first, main.getMinXRecNo());
		assertEquals(last, main.getMaxXRecNo());
	}

	@Test
	void doubleClickOnMainChartMovesTheTimelineOnly() throws Exception {
		press("Zoom In");
		waitFor(() -> timeline.getMinXRecNo() > 0 && highlightMarksMainChart());
		long first = main.getMinXRecNo(), last = main.getMaxXRecNo(), timelineStart = timeline.getMinXRecNo();
		onFx(() -> {
			// A double-click near the left edge moves the timeline left, so its first record
			// falls. The main chart must stay where it is.
			Point2D p = main.getMouseEventArea().localToScene(20, 100);
			Event.fireEvent(main.getMouseEventArea(), new MouseEvent(MouseEvent.MOUSE_CLICKED, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, false, false, false, null));
			return null;
		});
		waitFor(() -> timeline.getMinXRecNo() < timelineStart && highlightMarksMainChart());
		assertEquals(first, main.getMinXRecNo());
		assertEquals(last, main.getMaxXRecNo());
	}

	@Test
	void fullResetShowsTheWholeRecordingAndTheRangeBeforeTheZoom() throws Exception {
		press("Zoom In");
		waitFor(() -> timeline.getMinXRecNo() > 0);
		long first = main.getMinXRecNo(), last = main.getMaxXRecNo();
		drag(200, 50, 400, 150);
		waitFor(() -> main.getMaxXRecNo() - main.getMinXRecNo() < 5000 && highlightMarksMainChart());

		press("Full");
		waitFor(() -> main.getMaxXRecNo() - main.getMinXRecNo() > 8000 && timeline.getMinXRecNo() == 0 && highlightMarksMainChart());
		assertEquals(99999, timeline.getMaxXRecNo());
		long tolerance = (last - first) / 50;
		assertEquals(first, main.getMinXRecNo(), tolerance);
		assertEquals(last, main.getMaxXRecNo(), tolerance);

		// the timeline zooms again, about its centre
		press("Zoom In");
		waitFor(() -> timeline.getMinXRecNo() > 0 && highlightMarksMainChart());
		// The timeline zoomed about its centre, so the records cut off at each end match to within
		// 1000.
		assertEquals(99999 - timeline.getMaxXRecNo(), timeline.getMinXRecNo(), 1000);
		// its scroll bar's thumb stands where the timeline starts, to within a pixel
		ScrollBar bar = onFx(() -> (ScrollBar) win.pane.lookupAll(".scroll-bar").stream().filter(n -> n.getClass() == ScrollBar.class).findFirst().get());
		// The slack is one pixel's worth of records: the timeline's span divided by its data area
		// width.
		assertEquals(timeline.getMinXRecNo(), onFx(bar::getValue), (timeline.getMaxXRecNo() - timeline.getMinXRecNo()) / timeline.getDataAreaWidth());
		// and a right-arrow click moves it right
		long start = timeline.getMinXRecNo();
		onFx(() -> { bar.increment(); return null; });
		waitFor(() -> timeline.getMinXRecNo() > start);
	}

	/** The scene that holds the node with this id. */
	private static Scene sceneWith(String id) {
		// The lookup is made in each window's own scene, because the Stats Grid and Statistics
		// windows are separate stages.
		return Window.getWindows().filtered(w -> w.getScene() != null && w.getScene().lookup(id) != null).get(0).getScene();
	}

	/** Windows > Stats Grid, shown the given number of times and closed between, then a double-click on a row of it. */
	private void doubleClickGridRow(int showings, int row) throws Exception {
		for (int i = 0; i < showings; i++) {
			onFx(() -> { Globals.mnuStatsGridWin.fire(); return null; });
			// Every showing but the last is closed, so with two showings the grid in use has been
			// shown again after a close.
			if (i < showings - 1)
				onFx(() -> { ((Stage) sceneWith("#tvMainGrid").getWindow()).close(); return null; });
		}
		// Empty rows are skipped, because a table fills its height with empty rows.
		Callable<List<Node>> rows = () -> sceneWith("#tvMainGrid").getRoot().lookupAll(".table-row-cell").stream().filter(r -> !((TableRow<?>) r).isEmpty()).toList();
		waitFor(() -> rows.call().size() == 2);
		onFx(() -> {
			// A double-click on the row, sent with primary down and click count 2.
			Event.fireEvent(rows.call().get(row), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, false, false, false, null));
			return null;
		});
	}

	/** The Statistics window's max, min and mean of the 12v channel, as shown. */
	private String stats12v() throws Exception {
		// The first child of gridVolt12v is itself a grid. Its column 1 holds the values, and the
		// first three are max, min and mean.
		return onFx(() -> String.join(" ", ((GridPane) ((GridPane) sceneWith("#gridVolt12v").lookup("#gridVolt12v")).getChildren().get(0))
				.getChildren().filtered(n -> GridPane.getColumnIndex(n) == 1).stream().limit(3).map(n -> ((Labeled) n).getText()).toList()));
	}

	@Test
	void statisticsAfterAJumpAreThoseOfTheShownRecords() throws Exception {
		onFx(() -> { Globals.mnuStatsWin.fire(); return null; });
		// a view of about two records a pixel, then jumps to the annotation near the end and back to the start
		drag(200, 50, 400, 150);
		waitFor(() -> main.getMaxXRecNo() - main.getMinXRecNo() < 5000);
		doubleClickGridRow(1, 1);
		waitFor(() -> main.getMinXRecNo() > 80000);
		doubleClickGridRow(0, 0);
		waitFor(() -> main.getMinXRecNo() == 0);
		// record r holds 2r mV on the 12v channel, shown in V: records 0..last have max 2 last, min 0 and mean last
		String expected = String.format("%.3f %.3f %.3f", main.getMaxXRecNo() / 500.0, 0.0, main.getMaxXRecNo() / 1000.0), shown = "";
		// The Statistics window updates after the jump, not at once, so its text is polled until
		// it matches or 30 s pass.
		for (long end = System.currentTimeMillis() + 30000; !expected.equals(shown = stats12v()); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, shown + " for " + expected);
	}

	@Test
	void gridShownAgainStillMovesTheChart() throws Exception {
		// The grid is shown twice with a close between, then its second row is double-clicked.
		doubleClickGridRow(2, 1);
		waitFor(() -> main.getMinXRecNo() > 80000);
	}
}
