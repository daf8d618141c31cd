package application;

import static application.FxTestSupport.onFx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;


import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;

/**
 * The main window as qpsMain.start builds it, its menus, the preferences window, and the -open
 * command-line rules.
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
