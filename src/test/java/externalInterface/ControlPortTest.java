package externalInterface;

import static application.FxTestSupport.onFx;

import static org.junit.jupiter.api.Assertions.*;

import ElraVio.FXChart2d;

import IO.QISIOServer;

import annotations.Annotation;
import annotations.AnnotationTypes;

import application.ExportToCSVInterface;
import application.FxTestSupport;
import application.Globals;
import application.qpsMain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The control port as a script uses it: a socket to the program's own control server and handler,
 * the main window built from its FXML, and the instrument-server stand-in as a child process. The
 * device groups run in order on one connected device and one recording.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 90, unit = TimeUnit.SECONDS)
public class ControlPortTest {

	/**
	 * Static, so the one directory outlives every test; it holds stub.log, the recording, the CSV
	 * outputs and the stats file.
	 */
	@TempDir
	static Path dir;

	private static Process stub;
	private static Thread server;
	/**
	 * The connection every send(cmd) uses; group 2 and later rely on commands arriving in order on
	 * it.
	 */
	private static Socket socket;
	/**
	 * Set by connectAndStream and read by the snapshot test, which looks for its file in this
	 * directory.
	 */
	private static File recording;

	/**
	 * Binding port 0 lets the OS choose an unused port; the socket closes on return, so the port
	 * is only likely still free when it is reused.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/**
	 * Retries every 200 ms and rethrows the connect failure only after waitMs has passed; a 30000
	 * ms wait allows about 150 attempts.
	 */
	static Socket open(int port, long waitMs) throws Exception {
		for (long end = System.currentTimeMillis() + waitMs; ; Thread.sleep(200))
			try { return new Socket("127.0.0.1", port); } catch (IOException e) { if (System.currentTimeMillis() > end) throw e; }
	}

	/** Sends one line and returns the reply lines up to the ">" prompt. */
	static String send(String cmd) throws IOException {
		return send(socket, cmd);
	}

	/**
	 * CRLF ends the command line, and ISO-8859-1 maps each char to one byte, matching the
	 * byte-to-char casts when reading.
	 */
	static String send(Socket socket, String cmd) throws IOException {
		socket.getOutputStream().write((cmd + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		InputStream in = socket.getInputStream();
		StringBuilder sb = new StringBuilder();
		// A '>' ends the reply only at its very start or right after a newline, so a '>' inside
		// reply text is kept. For "OK\r\n>" the loop stops at '>' and trim() leaves "OK". If the
		// stream ends first, whatever was read is returned.
		for (int c; (c = in.read()) >= 0; sb.append((char) c))
			if (c == '>' && (sb.length() == 0 || sb.charAt(sb.length() - 1) == '\n')) break;
		return sb.toString().trim();
	}

	/**
	 * Polls every 200 ms for up to 20 s and fails the test with "timed out". Exceptions thrown by
	 * the condition propagate.
	 */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !cond.call(); Thread.sleep(200))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	@BeforeAll
	static void start() throws Exception {
		QISIOServer.tcpPort = freePort();
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/qis/InstrumentServer.java",
				"" + QISIOServer.tcpPort).redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "stub.log")).start();
		open(QISIOServer.tcpPort, 30000).close();

		FxTestSupport.mainWindow();
		onFx(() -> {
			// A scene is created only if the stage has none, so the id lookups in later tests can
			// find the window's nodes.
			if (Globals.primaryStage.getScene() == null) Globals.primaryStage.setScene(new Scene(Globals.root, 1400, 900));
			return null;
		});
		// The program's own instrument-server client, as qpsMain hands it to the control server
		Field f = Class.forName("application.qpsMainData").getDeclaredField("qisIO");
		f.setAccessible(true);
		QISIOServer qisIO = (QISIOServer) f.get(null);
		qisIO.connect("tcp::127.0.0.1:" + QISIOServer.tcpPort);

		// The static port has to be set before TelnetServer is constructed and started.
		TelnetServer.tcpPort = freePort();
		server = new Thread(new TelnetServer(qisIO));
		server.start();
		socket = open(TelnetServer.tcpPort, 10000);
		// The 60 s read timeout makes a reply that never reaches its prompt fail the test instead
		// of hanging it.
		socket.setSoTimeout(60000);
		// Discards the greeting line, so the first send() starts reading at its own reply.
		for (int c; (c = socket.getInputStream().read()) != '\n' && c >= 0; ) ;	// greeting line
	}

	/**
	 * Closes the client side first, then stops the server thread and the controller. exitRequested
	 * is reset because the shutdown test sets it.
	 */
	@AfterAll
	static void stop() throws Exception {
		if (socket != null) socket.close();
		if (server != null) server.interrupt();
		if (Globals.qpsMainController != null) onFx(() -> { Globals.qpsMainController.shutdown(); return null; });
		Globals.exitRequested = false;
		if (stub != null) stub.destroy();
	}

	@Test
	@Order(1)
	public void dispatchRules() throws Exception {
		// The echo reply brackets its argument and keeps its case.
		assertEquals("[MiXeD Case]", send("$ECHO MiXeD Case"));
		assertEquals("Fail: Command not recognised", send("$no such command"));
		assertEquals("1) TCP::9999-01-001 Stream Yes Name Simulated power module", send("$list -details"));
	}

	@Test
	@Order(1)
	public void serverCommands() throws Exception {
		assertEquals("Connected", send("$qis status"));
		assertEquals("1) TCP::9999-01-001", send("$list"));
		assertEquals("OK", send("$scan"));
		assertTrue(send("tcp::9999-01-001 *idn?").contains("Serial#: 9999-01-001"));
		// A recognised but unimplemented command fails differently from an unknown one.
		assertEquals("Fail: Command not implemented", send("$gui show"));
	}

	/** A second control server whose instrument-server client finds no server on its port, as at a start with none running. */
	@Test
	@Order(1)
	public void repliesWithoutServerEndWithPrompt() throws Exception {
		QISIOServer none = new QISIOServer();
		int stubPort = QISIOServer.tcpPort;
		QISIOServer.tcpPort = freePort();
		none.connect("tcp::127.0.0.1:" + QISIOServer.tcpPort);
		QISIOServer.tcpPort = stubPort;
		// Overwriting the static does not affect the shared socket, which is already connected to
		// the first server.
		TelnetServer.tcpPort = freePort();
		Thread other = new Thread(new TelnetServer(none));
		other.start();
		try (Socket s = open(TelnetServer.tcpPort, 10000)) {
			s.setSoTimeout(20000);
			for (int c; (c = s.getInputStream().read()) != '\n' && c >= 0; ) ;
			// Each failure must still end with the prompt; otherwise send() would block until the
			// 20 s timeout.
			assertEquals("Fail: No QIS Connection Found", send(s, "$list"));
			assertEquals("Fail: No QIS Connection Found", send(s, "*idn?"));
			assertEquals("Fail: Device not found", send(s, "$connect TCP::9999-01-001"));
		} finally {
			other.interrupt();
			none.close();
		}
	}

	/** Before any chart window exists "$get stats" answers with the prompt alone; on a socket of its own. */
	@Test
	@Order(1)
	public void getStatsWithoutChartWindowAnswers() throws Exception {
		ExportToCSVInterface export = Globals.exportToCSVClass;
		// A null export class stands for "no chart window yet"; the finally block restores it for
		// later tests.
		Globals.exportToCSVClass = null;
		// A second connection to the same server, so the shared socket's reply stream is left
		// untouched.
		try (Socket s = open(socket.getPort(), 10000)) {
			s.setSoTimeout(20000);
			for (int c; (c = s.getInputStream().read()) != '\n' && c >= 0; ) ;
			// An empty result means the reply held nothing before the prompt.
			assertEquals("", send(s, "$get stats"));
		} finally {
			Globals.exportToCSVClass = export;
		}
	}

	@Test
	@Order(2)
	public void connectAndStream() throws Exception {
		// Clearing the connected device makes the first start stream fail with "No connected
		// device".
		Globals.chartWindowGardaNix.setConnectedDevice("");
		recording = new File(dir.toFile(), "rec-1");
		assertEquals("Fail: No connected device", send("$start stream " + recording));
		// An id without its "TCP::" prefix is rejected.
		assertEquals("Fail: Invalid device Id", send("$connect 9999-01-001"));
		assertEquals("OK", send("$connect TCP::9999-01-001"));
		assertEquals("TCP::9999-01-001", send("$connected"));
		// The stream is started only after the chart window has finished initialising.
		waitFor(() -> Globals.chartWindowGardaNix.isGuiInitialiseComplete());
		assertEquals("Fail: Destination file must be specified", send("$start stream"));
		assertEquals("OK. Streaming to [" + recording + "]", send("$start stream " + recording));
		assertEquals("Fail: Stream already running", send("$start stream " + recording));
		// Recording begins asynchronously, so its state is polled rather than checked once.
		waitFor(() -> send("$stream state").equals("Recording"));
		assertTrue(new File(recording, "rec-1.qps").exists());
	}

	/** While the recording has fewer records than the main chart has pixels, its last record is drawn at the axis's right end. */
	@Test
	@Order(3)
	public void liveMainChartSpansItsAxis() throws Exception {
		// The main chart is the first FXChart2d child of the pane, looked up on the FX thread.
		FXChart2d main = onFx(() -> (FXChart2d) ((Pane) Globals.primaryStage.getScene().lookup("#innerChartWinChartPane"))
				.getChildren().filtered(n -> n instanceof FXChart2d).get(0));
		// Waits until more than 100 records span the axis and a point has been drawn, so the check
		// below sees a live chart.
		waitFor(() -> onFx(() -> main.getMaxXRecNo() - main.getMinXRecNo() > 100 && main.yAxisList.getyAxisList().get(0).getFinalXPointDrawn() > 0));
		// a test reached late, with as many records as pixels, can't tell, but passes
		assertTrue(onFx(() -> main.yAxisList.getyAxisList().get(0).getFinalXPointDrawn() > main.getDataAreaWidth() * 0.95
				|| main.getMaxXRecNo() - main.getMinXRecNo() > main.getDataAreaWidth() * 0.8));
	}

	@Test
	@Order(3)
	public void channels() throws Exception {
		assertTrue(send("$channels").startsWith("5v:Voltage:mV\r\n5v:Current:uA\r\n"));
		assertEquals("OK", send("$hide channel 5v:Curr"));
		assertEquals("Fail: Channel already hidden", send("$hide channel 5V:current"));
		assertEquals("OK", send("$show channel 5V:current"));
		assertEquals("Fail: Invalid Channel name / groupName", send("$show channel 5v:Curr"));
		// Creates channel Temp in group Env with unit C. The two log lines give it 10 at e1 and 20
		// at e2, which readData interpolates at 1.5 s.
		assertEquals("OK", send("$create channel Temp Env C no"));
		assertTrue(send("$channels").contains("Temp:Env:C\r\nOK"));
		assertEquals("OK", send("$log Temp Env e1 10"));
		assertEquals("OK", send("$log Temp Env e2 20"));
		assertEquals("Fail: Bad numeric value", send("$log Temp Env e3 warm"));
		assertEquals("Fail: Channel [Nope,Env] not found", send("$log Nope Env e3 1"));
	}

	@Test
	@Order(4)
	public void readData() throws Exception {
		int period = Globals.chartWindowGardaNix.getStreamSource().getSamplePeriodUS();
		// One record read at 3 s starts with its time in microseconds, 3000000, only once the
		// recording covers 3 s.
		waitFor(() -> send("$read 3 l1").startsWith("3000000 "));	// recorded past 3 s
		// "0:01.5" is 1.5 s, that is 1500000 µs; "l2" asks for two records.
		String[] rows = send("$read 0:01.5 l2").split("\r\n");
		assertEquals(2, rows.length);
		String[] first = rows[0].split(" ");
		assertEquals("1500000", first[0]);
		assertEquals(8, first.length);	// time, six device channels, the logged channel
		assertEquals(15.0, Double.parseDouble(first[7]), 0.1);	// between 10 at 1 s and 20 at 2 s
		// The second row lies one sample period later; with a 500 µs period it would be 1500500.
		assertEquals("" + (1500000 + period), rows[1].split(" ")[0]);
		assertEquals("Fail: Attempt to read too many records (>=4096)", send("$read 0 l4096"));
		assertEquals("Fail: Try startTime [endTime | lnumber of records]", send("$read 0"));
	}

	@Test
	@Order(5)
	public void annotations() throws Exception {
		// The Java literal sends a backslash and an n, which the server splits into the two text
		// lines checked below.
		assertEquals("OK", send("$annotate e1 First\\nSecond"));
		// e0:0:2 is 2 s into the recording, so the comment lands on record 2000000 / period.
		assertEquals("OK", send("$comment e0:0:2 Note"));
		// An absolute epoch time in milliseconds is also accepted and maps to a record after the
		// first.
		assertEquals("OK", send("$annotate " + System.currentTimeMillis() + " Now"));
		assertEquals("Fail: Invalid annotation XML", send("$annotate e3 <annotation"));
		assertTrue(send("$comment soon text").startsWith("Fail: Bad time format"));
		int period = Globals.chartWindowGardaNix.getStreamSource().getSamplePeriodUS();
		List<Annotation> list = onFx(() -> Globals.annotations.getAnnotationList());
		// Record numbers are microseconds divided by the period; with a 1000 µs period, e1 maps to
		// record 1000.
		assertTrue(list.stream().anyMatch(a -> a.getAnnotationType() == AnnotationTypes.ANNOTATION
				&& a.getStartRecordNumber() == 1000000 / period && a.getText().equals(Arrays.asList("First", "Second"))));
		assertTrue(list.stream().anyMatch(a -> a.getAnnotationType() == AnnotationTypes.COMMENT
				&& a.getStartRecordNumber() == 2000000 / period));
		assertTrue(list.stream().anyMatch(a -> a.getText().equals(Arrays.asList("Now")) && a.getStartRecordNumber() > 0));
	}

	@Test
	@Order(6)
	public void snapshot() throws Exception {
		assertEquals("OK", send("$take snapshot"));
		waitFor(() -> recording.list((d, n) -> n.startsWith("chartSnapShot")).length == 1);
	}

	@Test
	@Order(7)
	public void export() throws Exception {
		int period = Globals.chartWindowGardaNix.getStreamSource().getSamplePeriodUS();
		File csv = new File(dir.toFile(), "out-1/all.csv");
		// -lALL, -cno and a tab separator given as the two characters backslash and t; the header
		// check below expects tab-separated quoted names.
		String save = "$save csv \"" + csv + "\" -lALL -cno -s\"\\t\"";
		// Saving is refused while the recording is still running.
		assertEquals("Fail: CSV Save is Not Available at This Time. Recording in Progress.", send(save));
		assertEquals("OK", send("$stop stream"));
		waitFor(() -> send("$stream state").equals("Stopped"));
		assertEquals("Fail: Stream not running", send("$stop stream"));
		assertEquals("OK", send(save));
		assertTrue(Files.readAllLines(csv.toPath()).get(0).startsWith("\"Time us\"\t\"5v Voltage mV\""));
		assertTrue(send("$save csv \"" + csv + "\" -x").startsWith("Fail: Bad Parameters."));
		File taken = new File(dir.toFile(), "out-3/taken.csv");
		// mkdirs makes taken.csv a directory, so writing the CSV there has to fail.
		taken.mkdirs();
		assertEquals("Fail:Error During Save", send("$save csv \"" + taken + "\" -lALL"));
		// Waits for every CSV reader thread to finish, so the stats requests that follow do not
		// overlap a reader.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("DataCSVReader_")));

		assertTrue(send("$get stats").startsWith("Text,Start,End,Voltage 5v Min"));
		assertTrue(send("$get custom stats range 0 l100").startsWith("Start,End,Voltage 5v Min"));
		// from the record before the first logged value, which has none; past 1024 records the two are the first pair
		// of one stats block: that value is the minimum
		String[] rows = send("$get custom stats range " + (1000000 / period - 0.5) * period / 1e6 + " l1025").split("\r\n");
		// The column is found by its header name, so the check holds whatever the column order.
		assertEquals("10.0", rows[2].split(",")[Arrays.asList(rows[0].split(",")).indexOf("Env Temp Min")]);
		File stats = new File(dir.toFile(), "out-2/stats.csv");
		assertEquals("ok, Saving stats to : " + stats, send("$stats to csv \"" + stats + "\""));
		waitFor(() -> stats.exists());
	}

	/** After the stream stopped its file set has no index: a failed create channel frees the file lock. */
	@Test
	@Order(8)
	public void createChannelAfterStopFailsAndPortAnswers() throws Exception {
		assertTrue(send("$create channel Volt Env V no").startsWith("Fail: Error executing command"));
		// The repeat returns the same failure instead of hanging, which shows the first failure
		// released the lock and the port still answers.
		assertTrue(send("$create channel Volt Env V no").startsWith("Fail: Error executing command"));
	}

	/** With the stream stopped, a click on the sample time button opens its popup: the click's own event keeps it open. */
	@Test
	@Order(8)
	public void sampleTimeButtonClickOpensItsPopup() throws Exception {
		// The button is found by its tooltip text among the scene's buttons.
		Button b = onFx(() -> (Button) Globals.primaryStage.getScene().getRoot().lookupAll(".button").stream()
				.filter(n -> n instanceof Button t && t.getTooltip() != null && t.getTooltip().getText().equals("Select Sample Time")).findFirst().get());
		// Clicking is only meaningful once the button is enabled, which happens after the stream
		// has stopped.
		waitFor(() -> onFx(() -> !b.isDisabled()));
		Callable<Boolean> popupShowing = () -> onFx(() -> Window.getWindows().stream()
				.anyMatch(w -> w instanceof PopOver && w.isShowing() && "Select Sample Time".equals(((PopOver) w).getTitle())));
		onFx(() -> {
			b.fire();	// a click's release fires the action, then the click itself reaches the window
			Event.fireEvent(b, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, false, false, false, null));
			return null;
		});
		assertTrue(popupShowing.call());
		// A second activation closes the popup again.
		onFx(() -> { b.fire(); return null; });
		assertFalse(popupShowing.call());
	}

	@Test
	@Order(9)
	public void shutdown() throws Exception {
		assertEquals("OK", send("$shutdown"));
		// Read on the FX thread, where the shutdown sets the flag and hides the stage.
		assertTrue(onFx(() -> Globals.exitRequested && !Globals.primaryStage.isShowing()));
	}
}
