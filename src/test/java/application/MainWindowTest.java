/*
 * Builds the main window once through FxTestSupport.mainWindow and then drives it as a user would:
 * it looks up nodes by CSS id or style class, fires actions and mouse events on them inside onFx,
 * and reads back the controls, Globals and the AppProperties singleton. All tests share the one
 * root and the Globals it set, so any test that shows the window closes it again with
 * closeMainWindow before it ends. The device test starts a separate JVM that serves the instrument
 * protocol on a free port, points QISIOServer at that port and switches between a device and a
 * recording through checkCCSData.
 */
package application;

import static application.FxTestSupport.onFx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IO.QISIOServer;

import dataSource.FileSource;
import dataSource.RecordingTest;
import dataSource.StreamHeader_V2;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jfxtras.labs.scene.control.radialmenu.RadialContainerMenuItem;
import jfxtras.labs.scene.control.radialmenu.RadialMenuItem;

import properties.AppProperties;

/**
 * The main window as qpsMain.start builds it, its menus, the radial menu, the preferences window,
 * a recording opened after a device, and the -open command-line rules.
 */
public class MainWindowTest {

	/**
	 * Shared by every test and built only once, in loadMainWindow, so each test sees the scene and
	 * Globals that earlier tests left behind.
	 */
	private static AnchorPane root;

	@BeforeAll
	static void loadMainWindow() throws Exception {
		root = FxTestSupport.mainWindow();
	}

	/**
	 * Walks the menu bar's menus in order and returns the first item whose text equals the given
	 * text under the menu with the given name. It returns null when nothing matches, so a missing
	 * item fails a caller with a NullPointerException rather than an assertion message.
	 */
	private static MenuItem item(String menu, String text) {
		MenuBar bar = (MenuBar) root.lookup(".menu-bar");
		for (Menu m : bar.getMenus())
			if (m.getText().equals(menu))
				for (MenuItem i : m.getItems())
					if (text.equals(i.getText())) return i;
		return null;
	}

	@Test
	public void mainWindowMenusAreWired() {
		assertNotNull(Globals.qpsMainController);
		// Each pair is a menu name and an item text; the item text doubles as the assertion
		// message.
		for (String[] mi : new String[][] {{"File", "New..."}, {"File", "Open..."}, {"File", "Save..."},
				{"File", "Preferences..."}, {"File", "Close"}, {"Help", "About"}})
			assertNotNull(item(mi[0], mi[1]).getOnAction(), mi[1]);
	}

	/**
	 * Scene and screen coordinates are both (x, y), so the menu's layout position can be compared
	 * with them directly. For the secondary button, secondaryButtonDown and popupTrigger are set,
	 * as a real right press sets them.
	 */
	private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, MouseButton b, double x, double y) {
		return new MouseEvent(type, x, y, x, y, b, 1, false, false, false, false, false, false,
				b == MouseButton.SECONDARY, false, b == MouseButton.SECONDARY, false, null);
	}

	/**
	 * Counts every RadialMenuItem found anywhere under the group by lookupAll("*"), whether it is
	 * a container or a leaf.
	 */
	private static long itemsShown(Group menu) {
		return menu.lookupAll("*").stream().filter(n -> n instanceof RadialMenuItem).count();
	}

	@Test
	public void rightClickTogglesRadialMenuWhoseContainerOpens() throws Exception {
		Node pane = root.lookup("#splitRightPane");
		Group menu = onFx(() -> {
			// A right press on the split pane's right side shows the radial menu centred at the
			// press point, so its layout equals (300, 200).
			Event.fireEvent(pane, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 300, 200));
			return Globals.jFXRadialMenu.radialMenu;
		});
		assertTrue(menu.isVisible());
		assertEquals(300, menu.getLayoutX());
		assertEquals(200, menu.getLayoutY());
		assertEquals(2, itemsShown(menu));

		// "Level 1 Container", the menu's only top-level container
		Node level1 = menu.getChildren().filtered(n -> n instanceof RadialContainerMenuItem).get(0);
		onFx(() -> {
			// Clicking the container's first child opens it, which adds its items and raises the
			// count from 2 to 4.
			Event.fireEvent(((Group) level1).getChildren().get(0), mouse(MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, 310, 220));
			return null;
		});
		assertEquals(4, itemsShown(menu));

		onFx(() -> {
			// A second right press, wherever it lands, hides the menu again.
			Event.fireEvent(pane, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 500, 300));
			return null;
		});
		assertTrue(!menu.isVisible());
	}

	@Test
	public void preferencesShowSixPagesAndCancelRestores() throws Exception {
		// Saved before anything changes, so that both the change and the later restore on Cancel
		// can be checked against it.
		int saved = AppProperties.getInstance().getxAxisTimePrecision();
		Window prefs = onFx(() -> {
			item("File", "Preferences...").fire();
			return Window.getWindows().stream().filter(w -> w.getScene().lookup("#tvOutline") != null).findFirst().get();
		});
		@SuppressWarnings("unchecked")
		TreeView<Object> outline = (TreeView<Object>) prefs.getScene().lookup("#tvOutline");
		int pages = 0;
		// Each top-level entry counts as a page and so does each of its children. Two entries with
		// two children each would give 2 + 4 = 6.
		for (TreeItem<Object> top : outline.getRoot().getChildren()) pages += 1 + top.getChildren().size();
		assertEquals(6, pages);

		int changed = onFx(() -> {
			outline.getSelectionModel().select(outline.getRoot().getChildren().get(1).getChildren().get(0));
			@SuppressWarnings("unchecked")
			Spinner<Integer> precision = (Spinner<Integer>) prefs.getScene().lookup("#spinPrecision");
			// The new value always differs from the saved one: 3 becomes 4, and anything else
			// becomes 3. Reading AppProperties in the same job shows that the spinner writes the
			// setting at once, before any OK.
			precision.getValueFactory().setValue(saved == 3 ? 4 : 3);
			return AppProperties.getInstance().getxAxisTimePrecision();
		});
		assertTrue(changed != saved);
		onFx(() -> { ((Button) prefs.getScene().lookup("#btnCancel")).fire(); return null; });
		assertEquals(saved, AppProperties.getInstance().getxAxisTimePrecision());
		assertTrue(!prefs.isShowing());
	}

	@Test
	public void openArgumentRules(@TempDir Path dir) throws Exception {
		// A bare -open with no "=" is an error. A path that doesn't exist is another error and is
		// not a valid open. An empty file created at the path is enough to be valid.
		assertEquals("open: No = after open", new CommandLineArgs(new String[] {"-open"}).getErrMsg());
		CommandLineArgs missing = new CommandLineArgs(new String[] {"-open=" + dir.resolve("none.qps")});
		assertEquals("open: specified file does not exist", missing.getErrMsg());
		assertTrue(!missing.isValidOpen());
		Path file = Files.createFile(dir.resolve("rec.qps"));
		assertTrue(new CommandLineArgs(new String[] {"-open=" + file}).isValidOpen());
	}

	/** A recording of records 0..9999 as the program writes one; returns its directory. */
	private static String recording(Path dir) throws Exception {
		// The recorder writes under dir/rec. Shutting it down before returning completes the
		// recording before any window opens it.
		StreamHeader_V2 hdr = RecordingTest.header();
		FileSource w = RecordingTest.recorder(hdr, dir);
		RecordingTest.write(w, hdr, 0, 10000);
		w.shutdown();
		return dir.resolve("rec").toString();
	}

	/**
	 * Polls the condition on the FX thread every 100 ms for up to 30 s. Each poll can itself wait
	 * up to 20 s in onFx.
	 */
	private static void waitFor(Callable<Boolean> cond) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !onFx(cond); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	/** The main window on screen as qpsMain.start shows it; a chart window builds its charts only there. */
	private static void showMainWindow() throws Exception {
		onFx(() -> {
			// A node can be the root of only one scene, so root is wrapped in a Scene the first
			// time and that scene is reused by later calls.
			if (root.getScene() == null) Globals.primaryStage.setScene(new Scene(root, 1200, 800));
			((Stage) root.getScene().getWindow()).show();
			return null;
		});
	}

	/** File > Close, and the main window off screen, so no test after this one sees its windows. */
	private static void closeMainWindow() throws Exception {
		onFx(() -> {
			item("File", "Close").fire();
			root.getScene().getWindow().hide();
			return null;
		});
	}

	/** A device double-clicked on the connection screen, then the screen's result handled; returns the title. */
	private static String chooseDevice() throws Exception {
		return onFx(() -> {
			// Cleared first, so each call goes from empty to the device, even when the same device
			// is chosen a second time in one test.
			Globals.chartWindowGardaNix.setConnectedDevice("");
			Globals.chartWindowGardaNix.setConnectedDevice("TCP::9999-01-001");
			Globals.qpsMainController.checkCCSData();
			return Globals.primaryStage.getTitle();
		});
	}

	@Test
	public void openRecordingAfterADeviceOpensTheRecording(@TempDir Path dir) throws Exception {
		String rec = recording(dir);
		// Binding port 0 lets the system pick a free port. The socket is closed at once so that
		// the child process can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) { QISIOServer.tcpPort = s.getLocalPort(); }
		// Runs the server's source file directly with this JVM's java launcher. The path is
		// relative, so the tests must run from the project root. The child's output goes to
		// stub.log in the temporary directory.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/qis/InstrumentServer.java",
				"" + QISIOServer.tcpPort).redirectErrorStream(true).redirectOutput(dir.resolve("stub.log").toFile()).start();
		try {
			// Retries a connection every 200 ms until the child accepts one. The assertion inside
			// the catch fails the test once 30 s have passed.
			for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200))
				try { new Socket("127.0.0.1", QISIOServer.tcpPort).close(); break; } catch (IOException e) { assertTrue(System.currentTimeMillis() < end); }
			qpsMainData.qisIO.connect("tcp::127.0.0.1:" + QISIOServer.tcpPort);
			showMainWindow();
			assertTrue(chooseDevice().endsWith(" : 9999-01-001"));
			waitFor(() -> Globals.chartWindowGardaNix.isGuiInitialiseComplete());
			// File > New, then Open Recording on the connection screen
			String title = onFx(() -> {
				// Setting selectedArchive and then handling the screen's result opens the
				// recording in place of the device. The title then ends with the recording's path.
				Globals.selectedArchive.set(rec);
				Globals.qpsMainController.checkCCSData();
				return Globals.primaryStage.getTitle();
			});
			assertTrue(title.endsWith(" : " + rec), title);
			waitFor(() -> Globals.chartWindowGardaNix.isGuiInitialiseComplete());
			assertTrue(chooseDevice().endsWith(" : 9999-01-001"));
			waitFor(() -> Globals.chartWindowGardaNix.isGuiInitialiseComplete());
		} finally {
			// Runs even when an assertion fails, so the window is always closed and the child
			// process killed.
			closeMainWindow();
			stub.destroy();
		}
	}

	/** The share of the main chart's pixels that are light (the light theme's background). */
	private static double lightShare() {
		// Takes a snapshot of the chart pane and samples every fourth pixel in each direction,
		// counting those with brightness above 0.9. The count is divided by the number of samples:
		// for 1000 by 600 pixels that is ceil(250) * ceil(150) = 37500.
		WritableImage image = root.lookup("#innerChartWinChartPane").snapshot(null, null);
		PixelReader pixels = image.getPixelReader();
		int w = (int) image.getWidth(), h = (int) image.getHeight(), n = 0;
		for (int x = 0; x < w; x += 4)
			for (int y = 0; y < h; y += 4)
				if (pixels.getColor(x, y).getBrightness() > 0.9) n++;
		return n / Math.ceil(w / 4.0) / Math.ceil(h / 4.0);
	}

	@Test
	public void chartThemeThenCancelRestoresTheChartColours(@TempDir Path dir) throws Exception {
		String rec = recording(dir);
		showMainWindow();
		// Setting selectedArchive alone opens the recording. The wait ends once the charts are
		// built and less than 5% of the samples are light, meaning the dark colours are drawn.
		onFx(() -> { Globals.selectedArchive.set(rec); return null; });	// File > Open
		waitFor(() -> Globals.chartWindowGardaNix.isGuiInitialiseComplete() && lightShare() < 0.05);
		Window prefs = onFx(() -> {
			item("File", "Preferences...").fire();
			return Window.getWindows().stream().filter(w -> w.getScene().lookup("#tvOutline") != null).findFirst().get();
		});
		onFx(() -> {
			@SuppressWarnings("unchecked")
			TreeView<Object> outline = (TreeView<Object>) prefs.getScene().lookup("#tvOutline");
			// Selects the second top-level page itself, not one of its children. The Default Light
			// button recolours the chart live, so more than half of the samples turn light before
			// Cancel brings them back under 5%.
			outline.getSelectionModel().select(outline.getRoot().getChildren().get(1));
			((Button) prefs.getScene().lookup("#btnDefaultLight")).fire();
			return null;
		});
		waitFor(() -> lightShare() > 0.5);
		onFx(() -> { ((Button) prefs.getScene().lookup("#btnCancel")).fire(); return null; });
		waitFor(() -> lightShare() < 0.05);
		closeMainWindow();
	}
}
