package application;

import static application.FxTestSupport.onFx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;


import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jfxtras.labs.scene.control.radialmenu.RadialContainerMenuItem;
import jfxtras.labs.scene.control.radialmenu.RadialMenuItem;

import properties.AppProperties;

/**
 * The main window as qpsMain.start builds it, its menus, the radial menu, the preferences window,
 * and the -open command-line rules.
 */
public class MainWindowTest {

	private static AnchorPane root;

	@BeforeAll
	static void loadMainWindow() throws Exception {
		root = FxTestSupport.mainWindow();
	}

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
		for (String[] mi : new String[][] {{"File", "New..."}, {"File", "Open..."}, {"File", "Save..."},
				{"File", "Preferences..."}, {"File", "Close"}, {"Help", "About"}})
			assertNotNull(item(mi[0], mi[1]).getOnAction(), mi[1]);
	}

	private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, MouseButton b, double x, double y) {
		return new MouseEvent(type, x, y, x, y, b, 1, false, false, false, false, false, false,
				b == MouseButton.SECONDARY, false, b == MouseButton.SECONDARY, false, null);
	}

	private static long itemsShown(Group menu) {
		return menu.lookupAll("*").stream().filter(n -> n instanceof RadialMenuItem).count();
	}

	@Test
	public void rightClickTogglesRadialMenuWhoseContainerOpens() throws Exception {
		Node pane = root.lookup("#splitRightPane");
		Group menu = onFx(() -> {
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
			Event.fireEvent(((Group) level1).getChildren().get(0), mouse(MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, 310, 220));
			return null;
		});
		assertEquals(4, itemsShown(menu));

		onFx(() -> {
			Event.fireEvent(pane, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 500, 300));
			return null;
		});
		assertTrue(!menu.isVisible());
	}

	@Test
	public void preferencesShowSixPagesAndCancelRestores() throws Exception {
		int saved = AppProperties.getInstance().getxAxisTimePrecision();
		Window prefs = onFx(() -> {
			item("File", "Preferences...").fire();
			return Window.getWindows().stream().filter(w -> w.getScene().lookup("#tvOutline") != null).findFirst().get();
		});
		@SuppressWarnings("unchecked")
		TreeView<Object> outline = (TreeView<Object>) prefs.getScene().lookup("#tvOutline");
		int pages = 0;
		for (TreeItem<Object> top : outline.getRoot().getChildren()) pages += 1 + top.getChildren().size();
		assertEquals(6, pages);

		int changed = onFx(() -> {
			outline.getSelectionModel().select(outline.getRoot().getChildren().get(1).getChildren().get(0));
			@SuppressWarnings("unchecked")
			Spinner<Integer> precision = (Spinner<Integer>) prefs.getScene().lookup("#spinPrecision");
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
		assertEquals("open: No = after open", new CommandLineArgs(new String[] {"-open"}).getErrMsg());
		CommandLineArgs missing = new CommandLineArgs(new String[] {"-open=" + dir.resolve("none.qps")});
		assertEquals("open: specified file does not exist", missing.getErrMsg());
		assertTrue(!missing.isValidOpen());
		Path file = Files.createFile(dir.resolve("rec.qps"));
		assertTrue(new CommandLineArgs(new String[] {"-open=" + file}).isValidOpen());
	}
}
