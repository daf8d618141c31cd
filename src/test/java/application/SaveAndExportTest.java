/*
 * Writes records 0..2999 through the test recorder, opens them as a StreamSource with four
 * annotations, then runs a range save and CSV exports on a view and checks the files they write.
 * Both run in the background and report completion through a flag, which waitFor polls. Record r
 * carries r, -r and 2r, and at 4 us a record its time column is 4r, so each expected row follows
 * from its record number.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import csvUtils.CSVDelimiters;
import csvUtils.CSVLineTerminators;
import csvUtils.CSVOptions;

import dataSource.DeviceChannels;
import dataSource.FileSource;
import dataSource.RecordingTest;
import dataSource.SaveDataStruct;
import dataSource.SaveDataStructList;
import dataSource.StreamHeader_V2;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A range save and a CSV export of a recording of records 0..2999 (4 us each), as the chart window
 * starts them on a view of the opened recording.
 */
public class SaveAndExportTest {
	@TempDir
	Path dir;

	private StreamSource source;
	private Annotations annos;

	/**
	 * Checks the condition first, then fails if 20 s have passed, else sleeps 50 ms and checks
	 * again.
	 */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !cond.call(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	@BeforeEach
	void record() throws Exception {
		StreamHeader_V2 hdr = RecordingTest.header();
		FileSource w = RecordingTest.recorder(hdr, dir);
		for (int b = 0; b < 3; b++)
			RecordingTest.write(w, hdr, b * 1000, 1000);
		w.shutdown();
		source = new StreamSource(new DeviceChannels(), dir.resolve("rec").toString());
		// The path ends in a separator because Annotations appends the file name to it directly.
		// The comment is put at 1999 so that the inclusive end of the range save falls on it.
		annos = new Annotations(dir + "/rec/", source.getSamplePeriodUS());
		for (long recNo : new long[] { 100, 1200, 1999, 2500 })
			annos.add(new Annotation(recNo == 1999 ? AnnotationTypes.COMMENT : AnnotationTypes.ANNOTATION, recNo, -1L, List.of("at " + recNo)));
	}

	@Test
	public void rangeSaveReopensWithItsRecordsAndAnnotations() throws Exception {
		StreamSourceView view = source.createView(0);
		File target = dir.resolve("part").toFile();
		target.mkdirs();
		SaveDataStructList list = new SaveDataStructList();
		for (int i = 0; i < view.roFileSource.fileSet.indexedFileSets.size(); i++)
			list.addSaveDataStruct(new SaveDataStruct(1000, 1999, target, "part.qps", annos));
		view.saveRangeAs(list);
		waitFor(list::getComplete);
		view.shutdownNoDelete();

		FileSource copy = new FileSource(target.getPath(), new DeviceChannels());
		assertEquals(1000, copy.getFirstRecordNumber());
		assertEquals(1999, copy.getLastRecordNumber());
		copy.shutdown();
		assertTrue(new File(target, "part.qps").exists());
		Annotations loaded = new Annotations(target + "/", source.getSamplePeriodUS());
		loaded.loadFromFile();
		// Only 1200 and 1999 fall in 1000..1999; 100 and 2500 are left out of the saved
		// annotations.
		assertEquals(List.of(1200L, 1999L), loaded.getAnnotationList().stream().map(Annotation::getStartRecordNumber).toList());
		assertEquals(AnnotationTypes.COMMENT, loaded.getAnnotationList().get(1).getAnnotationType());
	}

	/** 101 records at 50 lines a file: three files, the last holding the range's last record. */
	@Test
	public void csvExportWritesEveryRecordOfTheRangeAcrossFiles() throws Exception {
		// out1 takes 1150..1199 and out2 1200..1249, each 50 rows plus the header, so 51 lines;
		// out3 has the header and record 1250.
		CSVOptions opts = new CSVOptions();
		opts.csvFile = dir.resolve("out.csv").toFile();
		opts.delimiter = CSVDelimiters.SEMICOLON;
		opts.lineTerminator = CSVLineTerminators.Lf;
		opts.linesPerFile = 50;
		opts.dataSetLines = 101;
		SaveDataStruct sds = new SaveDataStruct(1150, 1250, dir.toFile(), "out.csv", source.getDeviceChannels(), annos);
		sds.linesPerFile = opts.linesPerFile;
		new DataCSVExporter(source.createView(0), sds, opts);
		waitFor(sds.complete::get);

		List<String> first = Files.readAllLines(dir.resolve("out1.csv"));
		assertEquals("\"Time us\";\"5v Voltage mV\";\"5v Current uA\";\"12v Voltage mV\";\"Annotation Type\";\"Annotation Text\"", first.get(0));
		assertEquals(51, first.size());
		// Record 1150 at 4 us gives time 4600, and its two annotation columns stay empty.
		assertEquals("4600;1150;-1150;2300;;", first.get(1));
		List<String> second = Files.readAllLines(dir.resolve("out2.csv"));
		assertEquals(51, second.size());
		// Record 1200 carries the annotation "at 1200", shown with its type in the last two
		// columns.
		assertEquals("4800;1200;-1200;2400;\"ANNOTATION\";\"at 1200\"", second.get(1));
		assertEquals(List.of(first.get(0), "5000;1250;-1250;2500;;"), Files.readAllLines(dir.resolve("out3.csv")));
		// The Lf terminator means no carriage return appears anywhere in the file.
		assertTrue(!Files.readString(dir.resolve("out1.csv")).contains("\r"));
	}

	/** Exports records from..to, 50 lines a file, as the CSV window starts it, and waits for it to complete. */
	private SaveDataStruct exportCsv(Path csvFile, long from, long to) throws Exception {
		CSVOptions opts = new CSVOptions();
		opts.csvFile = csvFile.toFile();
		opts.delimiter = CSVDelimiters.SEMICOLON;
		opts.lineTerminator = CSVLineTerminators.Lf;
		opts.linesPerFile = 50;
		// The range is counted inclusively, so for example 1150..1250 gives 101 lines.
		opts.dataSetLines = to - from + 1;
		SaveDataStruct sds = new SaveDataStruct(from, to, csvFile.getParent().toFile(), csvFile.getFileName().toString(), source.getDeviceChannels(), annos);
		sds.linesPerFile = opts.linesPerFile;
		new DataCSVExporter(source.createView(0), sds, opts);
		waitFor(sds.complete::get);
		return sds;
	}

	/** A file name without an extension in a folder named with a dot; a range running past the last record 2999. */
	@Test
	public void csvExportNamesFilesWithoutExtensionAndEndsAtTheRecordingsEnd() throws Exception {
		// The file number goes after the name "out", not into the dotted folder name, so the files
		// are out1 and out3.
		Path out = Files.createDirectory(dir.resolve("my.data")).resolve("out");
		exportCsv(out, 1150, 1250);
		assertEquals("4600;1150;-1150;2300;;", Files.readAllLines(dir.resolve("my.data/out1")).get(1));
		assertEquals("5000;1250;-1250;2500;;", Files.readAllLines(dir.resolve("my.data/out3")).get(1));

		// Asked for 2900..3100, the export stops at record 2999. Its 100 records make out1
		// (2900..2949) and out2 (2950..2999), whose last row is 4*2999 = 11996, -2999 and 5998.
		exportCsv(dir.resolve("end.csv"), 2900, 3100);
		List<String> end = Files.readAllLines(dir.resolve("end2.csv"));
		assertEquals("11996;2999;-2999;5998;;", end.get(end.size() - 1));

		// a file that can't be written ends the export there, flagged as terminated
		Files.createDirectory(dir.resolve("busy1.csv"));
		assertTrue(exportCsv(dir.resolve("busy.csv"), 1150, 1250).isTerminate());
		assertTrue(!Files.exists(dir.resolve("busy2.csv")));
	}
}
