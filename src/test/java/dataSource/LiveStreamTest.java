/*
 * Starts a separate JVM that serves the instrument protocol on a free port, connects one
 * QISIOServer to it for the whole class, and takes the first attached device's specifier as the
 * connection screen builds it. Each stream test opens a StreamSource on that device, records into
 * the temporary directory and ends the stream in a different way. It then checks the stream
 * thread, the device's own "rec stream?" answer and the records read back through FileSource. The
 * last test parses a stream header without any server.
 */
package dataSource;

import application.FxTestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import TelroLor.CommonConnectionTVEntry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Streams from the instrument-server stand-in (stubs/qis), run as a child process on a free port.
class LiveStreamTest {
	/**
	 * Shared by all tests, set once in startServer and torn down in stopServer.
	 */
	static Process server;
	static QISIOServer qis;
	static String device;

	@TempDir
	Path tmp;

	@BeforeAll
	static void startServer() throws Exception {
		FxTestSupport.startFx();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/qis/InstrumentServer.java", "" + port).redirectErrorStream(true).start();
		// Blocks until the child prints its first line, so the connection is made only after the
		// server reports that it is listening.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("listening"));
		QISIOServer.tcpPort = port;
		qis = new QISIOServer();
		qis.connect("tcp::127.0.0.1:" + port);
		// the specifier a double-click on the connection screen's row opens
		device = new CommonConnectionTVEntry(qis.connectionBlock.connection.getAttachedDeviceList().get(0)).getDeviceSpecifier(null);
	}

	@AfterAll
	static void stopServer() {
		// Device polling is paused before the connection closes. tcpPort is then set back to 9722
		// for later classes.
		qis.setPauseDevicePoll(true);
		qis.close();
		server.destroy();
		QISIOServer.tcpPort = 9722;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Checks up to 200 times, 50 ms apart, so about 10 s. The final check is asserted, so a
		// timeout fails the test.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	static boolean streamThreadAlive() {
		// The stream runs on a thread whose name starts with "SSMTask-", so the whole JVM's thread
		// set is searched for one.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("SSMTask-"));
	}

	// opens the device as ChartWindowController.linkSource does and starts a recording in root/rec
	StreamSource startRecording() throws Exception {
		StreamSource ss = new StreamSource(new DeviceChannels(), qis.connectionBlock, device, StreamRecordModes.PERSISTENTSTREAM);
		assertTrue(ss.isValid());
		assertTrue(ss.initiateStream(tmp.toString(), "rec", new DeviceChannels(), StreamRecordModes.PERSISTENTSTREAM, null));
		// Waits for RUNNING, then sleeps one more second so that the recording holds more than the
		// 100 records the tests expect.
		waitFor(() -> ss.getStreamStateProperty().get() == StreamStates.RUNNING);
		Thread.sleep(1000);
		return ss;
	}

	@Test
	void streamStopAndReadTheRecordingBack() throws Exception {
		StreamSource ss = startRecording();
		assertTrue(ss.cmdStopStream());
		// the stream thread ends on the server's "Stopped:" reply
		waitFor(() -> !streamThreadAlive());
		assertEquals("Stopped: user", ss.getStreamStateStrProperty().get());
		ss.shutdown();

		FileSource fs = new FileSource(tmp.resolve("rec").toString(), new DeviceChannels());
		// The recording is read back from disk after the stream has stopped and the source has
		// shut down.
		int last = (int) fs.getLastRecordNumber();
		assertEquals(0, fs.getFirstRecordNumber());
		assertTrue(last > 100);
		GroupedSourceDataBufferLists reply = RecordingTest.read(fs, RecordingTest.channels(fs), 0, last);
		// Each value is checked with a tolerance: 5000 ± 150 mV on channel 0 at record 0, and
		// 12000 ± 300 on channel 3 at the last record.
		assertEquals(5000, RecordingTest.value(reply, 0, 0, 0), 150);		// 5v voltage, mV
		assertEquals(12000, RecordingTest.value(reply, 0, 3, last), 300);	// 12v voltage
		fs.shutdown();
	}

	@Test
	void closingWhileRunningTerminatesTheStream() throws Exception {
		StreamSource ss = startRecording();
		// Shutting down alone stops the stream thread before it returns, since the check runs
		// without waiting. The device then answers "STOPPED" to "rec stream?".
		ss.shutdown();	// as closing the window does
		assertFalse(streamThreadAlive());
		CmdStruct cmd = new CmdStruct();
		cmd.command = device + " rec stream?";
		qis.executeCommand(cmd);
		assertEquals("STOPPED", cmd.response.get(0));
		FileSource fs = new FileSource(tmp.resolve("rec").toString(), new DeviceChannels());
		assertTrue(fs.getLastRecordNumber() > 100);
		fs.shutdown();
	}

	/** A recording whose directory can't be made (a file stands in its path) ends, on the device too. */
	@Test
	void recordingThatCannotBeOpenedEndsTheStream() throws Exception {
		// A plain file at the path where the recording's directory would go. initiateStream still
		// returns true, and the failure shows only as the stream ending.
		Path blocked = Files.createFile(tmp.resolve("blocked"));
		StreamSource ss = new StreamSource(new DeviceChannels(), qis.connectionBlock, device, StreamRecordModes.PERSISTENTSTREAM);
		assertTrue(ss.isValid());
		assertTrue(ss.initiateStream(blocked.toString(), "rec", new DeviceChannels(), StreamRecordModes.PERSISTENTSTREAM, null));
		waitFor(() -> !streamThreadAlive());
		assertEquals(StreamStates.STOPPED, ss.getStreamStateProperty().get());
		CmdStruct cmd = new CmdStruct();
		cmd.command = device + " rec stream?";
		qis.executeCommand(cmd);
		assertEquals("STOPPED", cmd.response.get(0));
		ss.shutdown();
	}

	@Test
	void headerChannelsMakeOneGroupAndNoChannelsIsNoHeader() {
		// Both channels sit in one channels element with groupId 0, so they form one group of two
		// even though their group names differ. The mainPeriod of 4096uS gives a sample period of
		// 4096. The same header with no channel elements is not valid.
		String h = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><header><legacyVersion>3</legacyVersion><legacyAverage>0</legacyAverage>"
				+ "<legacyFormat>0</legacyFormat><mainPeriod>4096uS</mainPeriod><channels><groupId>0</groupId>%s</channels></header>";
		String ch = "<channel><name>5v</name><group>Voltage</group><units>mV</units></channel>"
				+ "<channel><name>12v</name><group>Current</group><units>uA</units></channel>";
		StreamHeader_V2 hdr = new StreamHeader_V2(List.of(String.format(h, ch), ">"), true);
		assertTrue(hdr.isValid);
		assertEquals(1, hdr.getGroupList().size());
		assertEquals(2, hdr.getDataGroups().get(0).detailsList.size());
		assertEquals(4096, hdr.getSamplePeriod());
		assertFalse(new StreamHeader_V2(List.of(String.format(h, ""), ">"), true).isValid);
	}
}
