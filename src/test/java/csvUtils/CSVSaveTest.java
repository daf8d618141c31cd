/*
 * Opens the Export to CSV dialog with a file and a line limit preset in AppProperties. It then
 * sets fields through their ids and checks after each step whether OK is disabled and how many
 * image views flag an error. The dialog is started with runLater instead of onFx, so the test
 * never waits on its constructor; it then polls the open windows until one titled "Export to CSV"
 * appears.
 */
package csvUtils;

import static application.FxTestSupport.onFx;
import static application.FxTestSupport.startFx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;

public class CSVSaveTest {
	@TempDir
	Path dir;

	/** The dialog as an export opens it for 99999 lines, with the last used file preset. */
	@Test
	public void badFieldsAreFlaggedAndOkKeepsTheChoices() throws Exception {
		startFx();
		File csv = Files.createFile(dir.resolve("out.csv")).toFile();
		// Preset as the last used file and the per-file limit. The later value of 100001 lines is
		// rejected because it exceeds this limit of 100000.
		AppProperties.getInstance().getCsvOptions().csvFile = csv;
		AppProperties.getInstance().getCsvOptions().maxFileLines = 100000;
		CSVOptions opts = new CSVOptions();
		opts.dataSetLines = 99999;
		Platform.runLater(() -> new CSVSave(null, opts, true));
		Scene sc = null;
		for (long end = System.currentTimeMillis() + 20000; sc == null; Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end);
			sc = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && "Export to CSV".equals(((Stage) w).getTitle())).map(Window::getScene).findFirst().orElse(null));
		}
		Scene dialog = sc;
		Node ok = dialog.lookup("#btnOK");
		Callable<Integer> flags = () -> dialog.getRoot().lookupAll(".image-view").size();
		TextField files = (TextField) dialog.lookup("#tfNumberOfFiles"), lines = (TextField) dialog.lookup("#tfLinesPerFile");

		// 4 files: lines per file rounded up, so the export writes 4 files, not 5
		assertEquals("25000", onFx(() -> { files.setText("4"); return lines.getText(); }));
		// Choosing Other disables OK and shows one flag. Switching to semicolon clears both again.
		assertTrue(onFx(() -> { ((RadioButton) dialog.lookup("#rbOther")).setSelected(true); return ok.isDisabled() && flags.call() == 1; }));
		assertFalse(onFx(() -> { ((RadioButton) dialog.lookup("#rbSemicolon")).setSelected(true); return ok.isDisabled() || flags.call() > 0; }));
		assertTrue(onFx(() -> {
			// The one-file box is ticked and unticked so that the split fields apply again before
			// the line count is checked.
			CheckBox one = (CheckBox) dialog.lookup("#cbOneFile");
			one.setSelected(true);
			one.setSelected(false);
			lines.setText("100001");
			return ok.isDisabled() && flags.call() == 1;
		}));
		onFx(() -> {
			// 30000 is within the limit, so OK accepts the choices. The LTCr button yields "\n" as
			// the terminator, and OK closes the dialog with canceled left false.
			lines.setText("30000");
			((RadioButton) dialog.lookup("#rbLTCr")).setSelected(true);
			((Button) ok).fire();
			return null;
		});
		assertFalse(opts.canceled);
		assertEquals(csv, opts.csvFile);
		assertEquals(";", opts.getDelimiter());
		assertEquals("\n", opts.getLineTerminator());
		assertEquals(30000, opts.linesPerFile);
		assertFalse(onFx(() -> dialog.getWindow().isShowing()));
	}
}
