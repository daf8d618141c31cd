package dataSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import chartSeries.Chart2dSeries_double;

import FileIO.IndexListRangeRecord;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RecordingTest {
	@TempDir
	Path tmp;

	// the device's V3 header: group 0 with two channels, group 1 with one, 4 us per record
	public static StreamHeader_V2 header() {
		return new StreamHeader_V2(List.of("<?xml version=\"1.0\" encoding=\"UTF-8\"?><header><legacyVersion>3</legacyVersion>"
				+ "<legacyAverage>0</legacyAverage><legacyFormat>0</legacyFormat><mainPeriod>4uS</mainPeriod><channels><groupId>0</groupId>"
				+ "<channel><name>5v</name><group>Voltage</group><units>mV</units><maxTValue>1000</maxTValue></channel>"
				+ "<channel><name>5v</name><group>Current</group><units>uA</units><maxTValue>1000</maxTValue></channel>"
				+ "</channels><channels><groupId>1</groupId><channel><name>12v</name><group>Voltage</group><units>mV</units></channel>"
				+ "</channels></header>"), true);
	}

	// a two-group stream block as the device sends it: record r holds r and -r in group 0, 2r in group 1
	public static void write(FileSource w, StreamHeader_V2 hdr, int from, int n) {
		ByteBuffer bb = ByteBuffer.allocate(n * 16);
		for (int r = from; r < from + n; r++) {
			bb.putShort((short) 0).putInt(r).putInt(-r).putShort((short) 1).putInt(2 * r);
		}
		bb.flip();
		SourceDataGroupList g = SourceDataGroupList.newSourceDataGroupList(hdr.getGroupList(), from, new int[] { n, n }, null);
		g.copyFromByteBuffer(bb, -1);
		w.writeDataList(g);
	}

	public static FileSource recorder(StreamHeader_V2 hdr, Path root) throws IOException {
		return new FileSource(new DeviceChannels(), false, hdr, root.toString(), "rec", "USB::QTL0000-01", null);
	}

	// a chart read at zoom 1 of channels of one or both groups, sparse ones last
	static GroupedSourceDataBufferLists read(FileSource fs, List<ChannelInfoRecord> channels, long start, long end) {
		DeviceChannels dc = new DeviceChannels();
		dc.addAll(channels);
		LinkedBlockingQueue<GroupedSourceDataBufferLists> q = new LinkedBlockingQueue<>();
		int len = (int) (end - start + 1);
		fs.readData(new ReadRequestBlock(q, len, 1.0, dc, start, end, BufferDataStatsFactory.makeArrayBufferDataStatsFull(dc.size()), null));
		GroupedSourceDataBufferLists reply = q.poll();
		assertEquals(SourceDataBufferListErrorCode.Ok, reply.errorCode);
		for (int g = 0; g < reply.size(); g++) {
			assertEquals(start, reply.get(g).bufferList.get(0).getStartRecNumber());
			assertEquals(len, reply.get(g).bufferList.get(0).getValidDataElementLen());
		}
		return reply;
	}

	static double value(GroupedSourceDataBufferLists reply, int group, int channel, int idx) {
		return reply.get(group).bufferList.get(channel).getData()[idx];
	}

	// the channels of an opened recording, as StreamSource lists them
	static List<ChannelInfoRecord> channels(FileSource fs) {
		return fs.fileSet.indexedFileSets.get(0).getStreamHeader().getAllDetailsList();
	}

	@Test
	void recordOpenReadAndSaveRange() throws Exception {
		StreamHeader_V2 hdr = header();
		FileSource w = recorder(hdr, tmp);
		for (int b = 0; b < 3; b++) {
			write(w, hdr, b * 1000, 1000);
		}
		w.shutdown();

		FileSource fs = new FileSource(tmp.resolve("rec").toString(), new DeviceChannels());
		assertEquals(0, fs.getFirstRecordNumber());
		assertEquals(2999, fs.getLastRecordNumber());
		StreamSourceView view = new StreamSourceView(new DeviceChannels(), fs, 0, false);
		assertEquals("QTL0000-01", view.getDeviceName());
		view.shutdown();
		GroupedSourceDataBufferLists reply = read(fs, channels(fs), 1500, 2599);
		assertEquals(1500, value(reply, 0, 0, 0));
		assertEquals(-2599, value(reply, 0, 1, 1099));
		assertEquals(3000, value(reply, 1, 0, 0));

		File copyDir = tmp.resolve("copy").toFile();
		copyDir.mkdirs();
		SaveDataStructList list = new SaveDataStructList();
		for (int g = 0; g < 2; g++) {
			list.addSaveDataStruct(new SaveDataStruct(500, 1500, copyDir, "copy.qps", null));
		}
		fs.saveRangeAs(list);
		FileSource copy = new FileSource(copyDir.getPath(), new DeviceChannels());
		assertEquals(500, copy.getFirstRecordNumber());
		assertEquals(1500, copy.getLastRecordNumber());
		// each data file of the copy holds the range's 1001 records only, 8 bytes each
		assertEquals(1001 * 8, copyDir.toPath().resolve("data000/data000_000_000000000").toFile().length());
		assertEquals(1000, copy.streamHeader.getDetailsList().get(0).maxTValue);
		reply = read(copy, channels(copy), 1400, 1500);
		assertEquals(-1400, value(reply, 0, 1, 0));
		assertEquals(3000, value(reply, 1, 0, 100));
	}

	@Test
	void indexRecordsAndReadsSpanRolledOverFiles() throws Exception {
		// three files of 1000 records, indexed as IndexedFileSet does at each roll-over (a real file holds 128 Mi)
		StreamFileIndex w = new StreamFileIndex(tmp.toString(), "data000", header(), 0, StreamFileIndexType.BUFFER);
		for (int f = 0; f < 3; f++) {
			InternalIndexRecord iir = w.getNewIndexRecord(new String[] { "data000_000_00000000" + f, "data000_001_00000000" + f }, f * 1000L);
			iir.fileIndexRecord.setLastRecNo(f * 1000L + 999);
			iir.fileIndexRecord.setNRecords(1000);
			w.closeIndexRecord(iir);
			for (int c = 0; c < 2; c++) {
				ByteBuffer bb = ByteBuffer.allocate(8000);
				for (int i = 0; i < 1000; i++) {
					bb.putDouble((c == 0 ? 1 : -1) * (f * 1000 + i));
				}
				Files.write(tmp.resolve("data000/data000_00" + c + "_00000000" + f), bb.array());
			}
		}
		w.close();

		StreamFileIndex r = new StreamFileIndex("data000", tmp.toString());
		IndexListRangeRecord range = r.getIndexListForRange(1, 900, 2099, 1200);
		assertEquals(3, range.size());
		assertEquals(1199, range.getFoundSpan());
		assertEquals(3000, range.getDatasetFinalRecNo());
		IndexListRangeRecord latest = r.getIndexListForRange(1, -1, -1, 100);
		assertEquals(1, latest.size());
		assertEquals(2900, latest.getFindEarliest());

		FileSource fs = new FileSource(tmp.toString(), new DeviceChannels());
		GroupedSourceDataBufferLists reply = read(fs, channels(fs), 900, 2099);
		for (int i = 0; i < 1200; i++) {
			assertEquals(900 + i, value(reply, 0, 0, i));
		}
		// a whole-recording chart read (zoom -1, as the timeline asks) streams the records of every file
		DeviceChannels dc = new DeviceChannels();
		dc.addAll(channels(fs));
		LinkedBlockingQueue<GroupedSourceDataBufferLists> q = new LinkedBlockingQueue<>();
		fs.readData(new ReadRequestBlock(q, 2, -1.0, dc, 0, -1, BufferDataStatsFactory.makeArrayBufferDataStatsFull(dc.size()), null));
		GroupedSourceDataBufferLists whole = q.poll();
		assertEquals(SourceDataBufferListErrorCode.Ok, whole.errorCode);
		assertStatsOfRecords(whole.get(0).bufferList.get(0), 1, 0, 2999);
	}

	@Test
	void sparseChannelIsSavedByAChartReadAndReloaded() throws Exception {
		StreamHeader_V2 hdr = header();
		FileSource w = recorder(hdr, tmp);
		write(w, hdr, 0, 1000);
		FileSource view = new FileSource(new DeviceChannels(), w);
		ChannelInfoRecord cir = new ChannelInfoRecord("temp", "", "C", "", "Sensor", true, ChannelSourceType.SPARSEDATA, false);
		cir.setGroupId(9999);
		w.createSparseDataFileSource(cir);
		w.logValue(cir, 100, 1.0);
		w.logValue(cir, 300, 3.0);
		w.logValue(cir, 400, 4.0);
		w.logValue(cir, 450, Double.NEGATIVE_INFINITY);	// endSeq: the run ends at 400
		List<ChannelInfoRecord> channels = new ArrayList<>(hdr.getAllDetailsList());
		channels.add(cir);
		read(view, channels, 0, 999);
		w.shutdown();

		FileSource fs = new FileSource(tmp.resolve("rec").toString(), new DeviceChannels());
		channels = new ArrayList<>(channels(fs));
		channels.add(fs.getStreamFileIndex().getSparseDataList().get(0).getChannelInfoRecord());
		GroupedSourceDataBufferLists reply = read(fs, channels, 200, 300);
		assertEquals(2.0, value(reply, 0, 2, 0), 1e-9);
		assertEquals(3.0, value(reply, 0, 2, 100), 1e-9);
		// a read that starts on a logged value followed by the run's end gives that value there
		reply = read(fs, channels, 300, 400);
		assertEquals(3.0, value(reply, 0, 2, 0), 1e-9);
		fs.shutdown();
	}

	// a recording of 2,400,000 records in one file, opened
	FileSource overAMillion() throws IOException {
		StreamHeader_V2 hdr = header();
		FileSource w = recorder(hdr, tmp);
		for (int b = 0; b < 2400000; b += 100000) {
			write(w, hdr, b, 100000);
		}
		w.shutdown();
		return new FileSource(tmp.resolve("rec").toString(), new DeviceChannels());
	}

	@Test
	void statsReadOfOverAMillionRecordsCoversExactlyItsRange() throws Exception {
		FileSource fs = overAMillion();
		DeviceChannels dc = new DeviceChannels();
		dc.addAll(channels(fs));
		long start = 1234567, end = 2345678, n = end - start + 1;
		// a stats row is read again, so the second read meets what the first one left behind
		for (int k = 0; k < 2; k++) {
			LinkedBlockingQueue<GroupedSourceDataBufferLists> q = new LinkedBlockingQueue<>();
			ReadRequestBlock rrb = new ReadRequestBlock(q, 1024, n / 1024.0, dc, start, end, BufferDataStatsFactory.makeArrayBufferDataStatsFull(dc.size()), null);
			rrb.statsFlag = true;
			fs.readData(rrb);
			GroupedSourceDataBufferLists reply = q.poll();
			assertEquals(SourceDataBufferListErrorCode.Ok, reply.errorCode);
			// record r holds r in group 0 and 2r in group 1
			for (int g = 0; g < 2; g++) {
				BufferDataStatsFull s = (BufferDataStatsFull) reply.get(g).bufferList.get(0).bufferDataStats;
				assertEquals(n, s.getCount());
				assertEquals((g + 1.0) * start, s.min);
				assertEquals((g + 1.0) * end, s.max);
				assertEquals((g + 1.0) * (start + end) / 2, s.getMean(), 1e-6);
			}
		}
		fs.shutdown();
	}

	@Test
	void chartReadOfOverAMillionRecordsDrawsItsRecords() throws Exception {
		FileSource fs = overAMillion();
		DeviceChannels dc = new DeviceChannels();
		dc.addAll(channels(fs));
		// the second span starts inside the first, whose stripes a cache would have kept; the third
		// is at a zoom that isn't whole, so its last stripe is short
		for (double[] read : new double[][] { { 600 * 1024, 1024 }, { 900 * 1024, 1024 }, { 600 * 1024 + 7, 1100.5 } }) {
			long start = (long) read[0];
			double zoom = read[1];
			LinkedBlockingQueue<GroupedSourceDataBufferLists> q = new LinkedBlockingQueue<>();
			fs.readData(new ReadRequestBlock(q, 1024, zoom, dc, start, start + (long) (1024 * zoom) - 1, BufferDataStatsFactory.makeArrayBufferDataStatsFull(dc.size()), null));
			GroupedSourceDataBufferLists reply = q.poll();
			assertEquals(SourceDataBufferListErrorCode.Ok, reply.errorCode);
			// each band holds first, min, max and last of its records: r in group 0, 2r in group 1
			for (int g = 0; g < 2; g++) {
				SourceDataBuffer_double sdb = reply.get(g).bufferList.get(0);
				for (int b = 0; b < 1024 && zoom == 1024; b++) {
					double first = (g + 1.0) * (start + b * zoom), last = (g + 1.0) * (start + b * zoom + zoom - 1);
					assertArrayEquals(new double[] { first, first, last, last }, Arrays.copyOfRange(sdb.getData(), 4 * b, 4 * b + 4));
				}
				// the statistics the chart shows are those of the records on its axis
				assertStatsOfRecords(sdb, g + 1, sdb.getStartRecNumber(), sdb.getEndRecNumber());
			}
		}
		fs.shutdown();
	}

	/** The buffer's statistics, once the chart has taken them, are those of records from..to, record r holding k r. */
	static void assertStatsOfRecords(SourceDataBuffer_double sdb, int k, long from, long to) {
		Chart2dSeries_double series = new Chart2dSeries_double(1);
		series.setyData(sdb);
		series.calcYMinMax();
		BufferDataStatsFull s = (BufferDataStatsFull) sdb.bufferDataStats;
		assertEquals(to - from + 1, s.getCount());
		assertEquals(k * from, s.min);
		assertEquals(k * to, s.max);
		assertEquals(k * (from + to) / 2.0, s.getMean(), 1e-6);
	}

	@Test
	void chartReadAboveZoomFourCoversEveryRecord() throws Exception {
		StreamHeader_V2 hdr = header();
		FileSource w = recorder(hdr, tmp);
		write(w, hdr, 0, 3000);
		w.shutdown();
		FileSource fs = new FileSource(tmp.resolve("rec").toString(), new DeviceChannels());
		DeviceChannels dc = new DeviceChannels();
		dc.addAll(channels(fs));
		LinkedBlockingQueue<GroupedSourceDataBufferLists> q = new LinkedBlockingQueue<>();
		fs.readData(new ReadRequestBlock(q, 200, 5.104, dc, 1001, 2021, BufferDataStatsFactory.makeArrayBufferDataStatsFull(dc.size()), null));
		GroupedSourceDataBufferLists reply = q.poll();
		assertEquals(SourceDataBufferListErrorCode.Ok, reply.errorCode);
		for (int g = 0; g < 2; g++) {
			SourceDataBuffer_double sdb = reply.get(g).bufferList.get(0);
			long start = sdb.getStartRecNumber(), end = sdb.getEndRecNumber();
			// bands of five records from the start, the last one short
			assertEquals(4 * ((end - start) / 5 + 1), sdb.getValidDataElementLen());
			for (int b = 0; 4 * b < sdb.getValidDataElementLen(); b++) {
				double first = (g + 1.0) * (start + 5 * b), last = (g + 1.0) * Math.min(start + 5 * b + 4, end);
				double[] s = Arrays.copyOfRange(sdb.getData(), 4 * b, 4 * b + 4);
				assertArrayEquals(new double[] { first, first, last, last },
						new double[] { s[0], Arrays.stream(s).min().getAsDouble(), Arrays.stream(s).max().getAsDouble(), s[3] }, "band " + b);
			}
			assertStatsOfRecords(sdb, g + 1, start, end);
		}
		fs.shutdown();
	}

	@Test
	void invalidDirectoryIsRefused() throws Exception {
		assertThrows(IOException.class, () -> new FileSource(tmp.toString(), new DeviceChannels()));
		// the index's first record must name every channel file
		StreamFileIndex w = new StreamFileIndex(tmp.toString(), "data000", header(), 0, StreamFileIndexType.BUFFER);
		w.closeIndexRecord(w.getNewIndexRecord(new String[] { "", "" }, 0));
		w.close();
		assertThrows(IOException.class, () -> new FileSource(tmp.toString(), new DeviceChannels()));
		// an index with its header and no record yet, as a recording whose first file never closed
		Path empty = Files.createDirectory(tmp.resolve("empty"));
		new StreamFileIndex(empty.toString(), "data000", header(), 0, StreamFileIndexType.BUFFER).close();
		assertThrows(IOException.class, () -> new FileSource(empty.toString(), new DeviceChannels()));
		// a recording whose first data file can't be created is refused at its start
		Files.createDirectories(tmp.resolve("taken/rec/data000/data000_000_000000000"));
		assertThrows(IOException.class, () -> recorder(header(), tmp.resolve("taken")));
	}

	@Test
	void dummyViewAnswersNoDataForRange() {
		LinkedBlockingQueue<GroupedSourceDataBufferLists> q = new LinkedBlockingQueue<>();
		ReadRequestBlock rrb = new ReadRequestBlock();
		rrb.returnQ = q;
		new StreamSourceView(false).readData(rrb);
		assertEquals(SourceDataBufferListErrorCode.NoDataForRange, q.poll().errorCode);
	}
}
