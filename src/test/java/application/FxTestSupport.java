package application;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import appBase.IconsFX;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * The FX toolkit for tests: started once per JVM and kept alive when windows close, work run on
 * its thread, and the main window built once as qpsMain.start builds it.
 */
public class FxTestSupport {

	public static void startFx() {
		try {
			// startup throws IllegalStateException when the toolkit is already running in this
			// JVM.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// This keeps the toolkit alive after a test closes its last window.
		Platform.setImplicitExit(false);
	}

	public static <T> T onFx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<T>(job);
		Platform.runLater(task);
		// The 20 s bound makes a stuck FX thread fail the calling test instead of hanging it.
		return task.get(20, TimeUnit.SECONDS);
	}

	/** The main window without the connection screen; its controller is in Globals. */
	public static AnchorPane mainWindow() throws Exception {
		startFx();
		// Set before the window is built, so the connection screen is not shown.
		Globals.hideCCS = true;
		return onFx(() -> {
			// The window is built once per JVM, and later calls return the same root.
			if (Globals.qpsMainController == null) {
				Globals.applicationIcons = IconsFX.getAppIcons();
				Globals.primaryStage = new Stage();
				FXMLLoader loader = new FXMLLoader(qpsMain.class.getResource("qpsMain.fxml"));
				Globals.root = loader.<AnchorPane>load();
				Globals.jFXRadialMenu = new JFXRadialMenu();
				Platform.setImplicitExit(false); // the radial menu turns it on
				Globals.qpsMainController = loader.getController();
			}
			return Globals.root;
		});
	}
}
