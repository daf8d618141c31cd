package ElraVio;

import static application.FxTestSupport.onFx;
import static application.FxTestSupport.startFx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import BrireBex.ChartChannelsDetailView;
import Channels.ChannelInfoRecord;
import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;
import belbeVel.ChLine;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSourceView;
import src.com.quarch.utils.TimeFormatRecordGroup;
import telvaLio.ChAxis;
import telvaLio.XAxisModes;

/**
 * A main chart fed one buffer (by default a ramp, records 5000 to 5999, one record per pixel), as the
 * chart window's data reader feeds it.
 */
class FXChart2dTest {
	private static final long startRec = 5000;
	/**
	 * Records 5000 to 5999, one per pixel, which is more than the data area is wide.
	 */
	private static final int n = 1000;

	private final Pane pane = new Pane();
	private final FXChart2dOptions options = new FXChart2dOptions();
	private FXChart2d chart;

	@BeforeAll
	static void start() {
		// closing the editor test's windows must not end the toolkit
		startFx();
	}

	private void createChart(Annotations annotations) throws Exception {
		// No stretching. Each value equals its index, giving a rising ramp.
		createChart(annotations, n, 1, false, i -> i);
	}

	/** Builds the chart and gives it the channel; the data arrives on a later pulse. */
	private void createChart(Annotations annotations, int count, double zoom, boolean stretch, IntToDoubleFunction value) throws Exception {
		// The series read in the next block exists only after this block has linked the channel.
		onFx(() -> {
			ChartColorMap colors = new ChartColorMap();
			colors.setDefaultColors();
			colors.put("dataarea", colors.get("dataBackground"));
			// Lime, so rowsInColumn can find the series pixels by colour.
			colors.put("12vvoltage", new ChLine(Color.LIME, Color.LIME));
			ChartChannelsDetailView view = new ChartChannelsDetailView(new TreeItem<String>("Channels"), colors);
			options.chartChannelsDetailViewProperty.set(view);
			options.dragGesture = true;
			TimeFormatRecordGroup timeFormats = new TimeFormatRecordGroup();
			// In COUNT mode the x axis is in record numbers.
			timeFormats.setxAxisMode(XAxisModes.COUNT);
			options.timeFormatRecord = timeFormats.createTimeFormatRecord();
			options.setAnnotations(annotations);
			pane.resize(600, 400);
			chart = new FXChart2d(view.getManagedDeviceChannels(), pane, new HBox(), colors, options);
			pane.getChildren().add(chart);
			DeviceChannels channels = new DeviceChannels();
			channels.add(new ChannelInfoRecord("12v", "V", "voltage", 0, null, false));
			view.linkDeviceChannels(channels);
			return null;
		});
		onFx(() -> {
			ChannelInfoRecord cir = chart.yAxisList.getyAxisList().get(0).getSeriesList().get(0).getChanelInfoRecord();
			SourceDataBufferList sdbl = new SourceDataBufferList(1, startRec, count * 8, count);
			SourceDataBuffer_double sdb = sdbl.bufferList.get(0);
			sdb.setChanelDefinition(cir);
			sdb.setZoomLevel(zoom);
			sdb.setAllowStretchTofill(stretch);
			// above zoom 4 the values are stripes of four, each for (int) zoom records, as a file read gives them
			sdb.pixelStripeLength = zoom > 4 ? 4 : 1;
			// At zoom 8 with 400 values, 100 stripes of 8 records end at record 5799. Otherwise
			// there is one record per value.
			sdb.setEndRecNumber(startRec + (zoom > 4 ? count / 4 * (int) zoom : count) - 1);
			for (int i = 0; i < count; i++) {
				sdb.setValue(i, value.applyAsDouble(i));
			}
			GroupedSourceDataBufferLists data = new GroupedSourceDataBufferLists(1);
			data.set(0, sdbl);
			// The data is set on the view before createMappedData maps it, and marked ready only
			// afterwards.
			chart.mainView = new StreamSourceView(false);
			chart.mainView.setDataBufferList(data);
			chart.createMappedData();
			chart.mainView.status.setReady();
			return null;
		});
	}

	private PixelReader drawAndSnapshot() throws Exception {
		return onFx(() -> {
			// Drawn and snapshotted in one FX call, so no pulse runs between the two.
			chart.mainDraw(XAxisModes.COUNT);
			return pane.snapshot(null, null).getPixelReader();
		});
	}

	/** The rows of data-area column x (data canvas coordinates) that hold the colour, top down. */
	private IntStream rowsInColumn(PixelReader pixels, double x, Color color) {
		BoundingBox area = chart.getChartBounds();
		// Rows run top down, so a smaller row means a higher value.
		return IntStream.range((int) area.getMinY(), (int) area.getMaxY()).filter(y -> {
			Color c = pixels.getColor((int) (area.getMinX() + x), y);
			// A tolerance of 0.2 per channel also accepts antialiased edge pixels.
			return Math.abs(c.getRed() - color.getRed()) < 0.2 && Math.abs(c.getGreen() - color.getGreen()) < 0.2
					&& Math.abs(c.getBlue() - color.getBlue()) < 0.2;
		});
	}

	@Test
	void bufferIsDrawnAsRisingLineAcrossDataArea() throws Exception {
		createChart(null);
		PixelReader pixels = drawAndSnapshot();
		double width = chart.getDataAreaWidth();
		assertTrue(width > 400, "data area width " + width);
		int prevRow = Integer.MAX_VALUE;
		// Samples every 100 pixels, staying 10 pixels clear of both edges.
		for (double x = 10; x < width - 10; x += 100) {
			int row = rowsInColumn(pixels, x, Color.LIME).findFirst().orElse(-1);
			assertTrue(row >= 0, "no series pixel at x " + x);
			// On a rising ramp, each sample further right sits on a smaller row.
			assertTrue(row < prevRow, "ramp not rising at x " + x);
			prevRow = row;
		}
	}

	/** Ten records stretched, and ten at zoom 0.13: the first and last are low, the others high. */
	@Test
	void firstAndLastRecordsAreDrawnAtTheirTimes() throws Exception {
		int count = 10;
		for (double zoom : new double[] { 1, 0.13 }) {
			// Only at zoom 1 is the buffer stretched to fill the width.
			createChart(null, count, zoom, zoom == 1, i -> i == 0 || i == count - 1 ? 0 : 1);
			double lastX = assertLowAtBothEnds("zoom " + zoom);
			// Halfway across the axis lies the middle record: 5000 + 10 / 2 = 5005.
			assertEquals(startRec + count / 2, chart.xToRecNumber(lastX / 2), "record at x " + lastX / 2);
		}
	}

	/** Draws the chart and checks that its low values are drawn at x 0 and, to within a pixel, at the axis end, where the last record's time is labelled; gives the end's x. */
	private double assertLowAtBothEnds(String drawn) throws Exception {
		PixelReader pixels = drawAndSnapshot();
		double lastX = chart.getDataAreaWidth() - 1;
		// The largest row anywhere belongs to the low value, since rows grow downward.
		int low = IntStream.range(0, (int) lastX).flatMap(x -> rowsInColumn(pixels, x, Color.LIME)).max().getAsInt();
		for (double x : new double[] { 0, lastX }) {
			// Checks both x and x - 1, so a line ending one pixel short still passes, within 2
			// rows.
			int lowest = IntStream.of(0, 1).flatMap(d -> rowsInColumn(pixels, Math.max(0, x - d), Color.LIME)).max().orElse(-1);
			assertTrue(Math.abs(lowest - low) <= 2, drawn + ": at x " + x + " lowest row " + lowest + ", low value at row " + low);
		}
		return lastX;
	}

	/** At zoom 5.5 the view's records are read in stripes of five, more stripes than pixels: the first and last stripes are low, the others high. */
	@Test
	void stripesAboveZoomFourReachTheAxisEnd() throws Exception {
		// the same chart of three stripes, once drawn, gives the width
		createChart(null, 12, 5.5, false, i -> i < 4 || i >= 8 ? 0 : 1);
		drawAndSnapshot();
		// Records the width covers at zoom 5.5, in stripes of five, four values each. A 500-pixel
		// area gives 4 * 550 = 2200 values.
		int count = 4 * (int) (chart.getDataAreaWidth() * 5.5 / 5);
		// Four low values at each end: the first and last stripes.
		createChart(null, count, 5.5, false, i -> i < 4 || i >= count - 4 ? 0 : 1);
		assertLowAtBothEnds("stripes");
	}

	/** At zoom 8 each stripe of four values holds eight records and is drawn in its own pixel column. */
	@Test
	void stripesAboveZoomFourMapTheirFirstRecords() throws Exception {
		createChart(null, 400, 8, false, i -> i);
		drawAndSnapshot();
		// Each stripe covers 8 records in one pixel column, so x 1 starts at record 5008 and x 10
		// at record 5080.
		assertEquals(startRec, chart.xToRecNumber(0.5));
		assertEquals(startRec + 8, chart.xToRecNumber(1));
		assertEquals(startRec + 80, chart.xToRecNumber(10));
	}

	/** The Y axis, unanchored from zero as the chart window sets it, spans a flat channel (at 0 the axis passes 0 to Float.MIN_VALUE) and reaches a rising one's top. */
	@Test
	void yAxisCoversFlatAndRisingChannels() throws Exception {
		// A constant 5, a constant 0, and a ramp from 50 to 95.
		for (double[] limits : new double[][] { { 5, 5 }, { 0, 0 }, { 50, 95 } }) {
			createChart(null, n, 1, false, i -> limits[0] + (limits[1] - limits[0]) * i / (n - 1));
			double[] axis = onFx(() -> {
				chart.setForceMinZero(false);
				chart.mainDraw(XAxisModes.COUNT);
				ChAxis yAxis = chart.yAxisList.getyAxisList().get(0);
				double[] bottomTop = new double[2];
				// Scale values at the axis bottom (y equal to the height) and at its top (y 0).
				yAxis.getScaleValuePairAt(bottomTop, yAxis.getBoundingBox().getHeight(), 0);
				return bottomTop;
			});
			String drawn = limits[0] + " to " + limits[1] + ": axis " + axis[0] + " to " + axis[1];
			// The axis must span the whole data range.
			assertTrue(axis[0] <= limits[0] && axis[1] >= limits[1], drawn);
			// ten ticks over at least 1 are labelled with a decimal or none
			assertTrue(axis[1] - axis[0] >= 1, drawn);
		}
	}

	@Test
	void dragZoomRegionCoversDraggedRecords() throws Exception {
		createChart(null);
		long[] range = onFx(() -> {
			chart.mainDraw(XAxisModes.COUNT);
			// dragged from right to left, narrower than the navigation region's minimum size
			Point2D start = new Point2D(110, 60), end = new Point2D(100, 20);
			chart.highlightArea_RegionDraw(start, end, false);
			return chart.getRecordRangeForXRange(chart.dragGestureHighlight.getLeft(), chart.dragGestureHighlight.getRight());
		});
		// The right-to-left drag is normalised, so x 110 to 100 gives records 5100 to 5110.
		assertArrayEquals(new long[] { startRec + 100, startRec + 110 }, range);
		// a region reaching past both ends of the map covers the whole view
		assertArrayEquals(new long[] { startRec, startRec + n - 1 }, onFx(() -> chart.getRecordRangeForXRange(-184, 5000)));
	}

	@Test
	void hiddenOrDeletedAnnotationIsNotDrawn() throws Exception {
		Annotations annotations = new Annotations("", 1);
		// An end of -1 is below the start, so no span bar is drawn, only the line.
		Annotation kept = new Annotation(AnnotationTypes.ANNOTATION, startRec + 100, -1L, "kept");
		Annotation hidden = new Annotation(AnnotationTypes.ANNOTATION, startRec + 250, -1L, "hidden");
		Annotation deleted = new Annotation(AnnotationTypes.ANNOTATION, startRec + 400, -1L, "deleted");
		annotations.add(kept);
		annotations.add(hidden);
		annotations.add(deleted);
		createChart(annotations);
		onFx(() -> {
			chart.setUserInteractionEnabled(true);
			return null;
		});
		PixelReader pixels = drawAndSnapshot();
		for (double x : new double[] { 100, 250, 400 }) {
			assertTrue(rowsInColumn(pixels, x, Color.RED).count() > 100, "marker missing at x " + x);
		}
		hidden.setVisible(false);
		deleted.setDeleted(true);
		pixels = drawAndSnapshot();
		// The kept marker still draws, which shows the other two vanish because of their flags.
		assertTrue(rowsInColumn(pixels, 100, Color.RED).count() > 100);
		assertEquals(0, rowsInColumn(pixels, 250, Color.RED).count());
		assertEquals(0, rowsInColumn(pixels, 400, Color.RED).count());
	}

	@Test
	void doubleClickOnMarkerOpensItsEditor() throws Exception {
		Annotations annotations = new Annotations("", 1);
		annotations.add(new Annotation(AnnotationTypes.COMMENT, startRec + 100, -1L, "first line"));
		createChart(annotations);
		String edited = onFx(() -> {
			Stage window = new Stage();
			// The editor opens window-modal on the chart's window, so the chart must be in a shown
			// window.
			window.setScene(new Scene(pane, 600, 400));
			window.show();
			chart.setUserInteractionEnabled(true);
			chart.mainDraw(XAxisModes.COUNT);
			BoundingBox area = chart.getChartBounds();
			// Over record 5100's marker line, 50 pixels down.
			double x = area.getMinX() + 100, y = area.getMinY() + 50;
			// Primary button with click count 2, the double click the marker's filter waits for.
			Event.fireEvent(chart.getMouseEventArea(), new MouseEvent(MouseEvent.MOUSE_CLICKED, x, y, x, y, MouseButton.PRIMARY, 2,
					false, false, false, false, false, false, false, false, true, false, null));
			// The only other window is the editor the click opened.
			Stage editor = (Stage) Window.getWindows().filtered(w -> w != window).get(0);
			String text = ((TextArea) editor.getScene().lookup("#fxTextArea")).getText();
			editor.close();
			window.close();
			return text;
		});
		// The editor's text area holds the annotation text with a trailing newline.
		assertEquals("first line\n", edited);
	}
}
