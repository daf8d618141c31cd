package quataLio;

import static application.FxTestSupport.onFx;
import static application.FxTestSupport.startFx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import Channels.ChannelInfoRecord;

import dataSource.DeviceChannels;
import dataSource.FileSource;
import dataSource.RecordingTest;
import dataSource.StreamHeader_V2;
import dataSource.StreamSource;

import java.nio.file.Path;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;

public class StatsGridTest {
	@TempDir
	Path dir;

	private StreamSource source;
	private QuataLio grid;

	/** The stats grid of a recording of n records, record r holding r on the first channel, with one annotation. */
	private StatsGridController openGrid(int n, long annotationRecNo, String text) throws Exception {
		startFx();
		StreamHeader_V2 hdr = RecordingTest.header();
		FileSource w = RecordingTest.recorder(hdr, dir);
		RecordingTest.write(w, hdr, 0, n);
		w.shutdown();
		source = new StreamSource(new DeviceChannels(), dir.resolve("rec").toString());
		Annotations annos = new Annotations(dir + "/rec/", source.getSamplePeriodUS());
		annos.add(new Annotation(AnnotationTypes.ANNOTATION, annotationRecNo, -1L, List.of(text)));
		AppProperties.getInstance().getCsvOptions().delimiter = csvUtils.CSVDelimiters.COMMA;

		grid = onFx(() -> new QuataLio(null));
		StatsGridController sgc = grid.getController();
		// the chart window passes one past the last record as the dataset end
		onFx(() -> { sgc.init(source, grid, true, source.getDeviceChannels(), annos, new SimpleLongProperty(0), new SimpleLongProperty(n)); return null; });
		return sgc;
	}

	@AfterEach
	public void close() throws Exception {
		onFx(() -> { grid.shutDown(); return null; });
		source.shutdown();
	}

	/** Records 0..999 hold 0..999 on the first channel; an annotation at 500 splits the grid into two regions. */
	@Test
	public void gridShowsStatisticsOfEachRegionAndCopiesThem() throws Exception {
		openGrid(1000, 500, "half");
		MenuItem copy = null;
		for (Menu m : ((MenuBar) ((BorderPane) grid.stage.getScene().getRoot()).getTop()).getMenus())
			for (MenuItem i : m.getItems())
				if ("miCopy".equals(i.getId())) copy = i;
		MenuItem copyItem = copy;
		String text = "";
		for (long end = System.currentTimeMillis() + 20000; !text.matches("(?s).*Start\",0,4\\d\\d,.*half\",500,9\\d\\d,.*"); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + text);
			text = onFx(() -> { copyItem.fire(); return Clipboard.getSystemClipboard().getString(); });
		}
		String[] rows = text.split("\\R");
		assertTrue(rows[0].startsWith("\"Start\",\"End\",\"Text\",\"Voltage 5v Min\",\"Voltage 5v Max\",\"Voltage 5v Mean\""));
		// start us, end us, text, then min, max and mean of the first channel over Start..End;
		// the last row ends at the last record
		String[] first = rows[1].split(","), second = rows[2].split(",");
		assertEquals(List.of("0", "1996", "\"Recording Start\"", "0"), List.of(first[0], first[1], first[2], first[3]));
		assertEquals(499, Double.parseDouble(first[4]));
		assertEquals(249.5, Double.parseDouble(first[5]));
		assertEquals(List.of("2000", "3996", "\"half\"", "500"), List.of(second[0], second[1], second[2], second[3]));
		assertEquals(999, Double.parseDouble(second[4]));
		assertEquals(749.5, Double.parseDouble(second[5]));
	}

	/** A row from 1001 to the last record 9999 is read at zoom 8999/1024, and 1001 is not a multiple of it. */
	@Test
	public void longRowHasTheStatisticsOfExactlyItsRecords() throws Exception {
		StatsGridController sgc = openGrid(10000, 1001, "tail");
		String row = "";
		for (long end = System.currentTimeMillis() + 20000; !row.matches("4004,39996,\"tail\",\\d+,[1-9].*"); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + row);
			row = onFx(() -> sgc.getStatsGrid() + "\n\n").split("\\R")[2];
		}
		// the first channel of record r holds r
		IntSummaryStatistics expected = IntStream.rangeClosed(1001, 9999).summaryStatistics();
		String[] v = row.split(",");
		assertEquals(expected.getMin(), Double.parseDouble(v[3]), row);
		assertEquals(expected.getMax(), Double.parseDouble(v[4]));
		assertEquals(expected.getAverage(), Double.parseDouble(v[5]), 0.5);
	}

	/** A channel's columns added while its checkbox in the columns popup is unticked stay hidden until it is ticked. */
	@Test
	public void channelColumnsAddedWhileTheChannelIsUntickedShowWhenItIsTicked() throws Exception {
		StatsGridController sgc = openGrid(1000, 500, "half");
		TableView<?> table = (TableView<?>) grid.stage.getScene().lookup("#tvMainGrid");
		// the popup's "By Channel" pane
		CheckBox channel = (CheckBox) ((VBox) ((Accordion) CustomTableMenu.popOver.getContentNode()).getPanes().get(1).getContent()).getChildren()
				.stream().filter(n -> "5v".equals(((CheckBox) n).getText())).findFirst().get();
		ChannelInfoRecord voltage = source.getDeviceChannels().get(0);
		// the channel removed and added again, as the display timer applies the device channel changes
		TableColumn<?, ?> min = onFx(() -> {
			channel.setSelected(false);
			sgc.deleteFromGrid(voltage);
			sgc.addToGrid(voltage);
			return table.getColumns().stream().filter(c -> "Voltage:5v:Min".equals(((StatsGridTableColumn<?, ?>) c).getSaveKey())).findFirst().get();
		});
		assertFalse(min.isVisible());
		onFx(() -> { channel.setSelected(true); return null; });
		assertTrue(min.isVisible());
	}
}
