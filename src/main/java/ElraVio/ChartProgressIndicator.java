package ElraVio;

import javafx.scene.control.ProgressIndicator;

/**
 * Spinner over a chart's data area while a data read is pending. A read arms it; it shows once a
 * frame tickles it after the read has been pending for showDelayMs, and hides when the read is
 * disarmed.
 */
public class ChartProgressIndicator extends ProgressIndicator {
	private static final long showDelayMs = 500;

	private volatile boolean show = false;
	private volatile boolean armed = false;
	private volatile long armedAtMs;

	public void showProgressIndicator() {
		// This only sets the flag; promote is what makes the spinner visible.
		show = true;
	}

	public boolean isShowProgressIndicator() {
		return show;
	}

	/**
	 * Size, place and bring the spinner to the front.
	 */
	public void promote(double size, double x, double y) {
		setPrefSize(size, size);
		resizeRelocate(x, y, size, size);
		setVisible(true);
		toFront();
	}

	public void armProgressIndicator() {
		// Only a change from unarmed to armed stamps the time, so re-arming during a pending read
		// keeps its first start.
		if (!armed) {
			armedAtMs = System.currentTimeMillis();
			armed = true;
		}
	}

	public void disarmProgressIndicator() {
		armed = false;
		show = false;
		setVisible(false);
	}

	public void tickleProgressIndicator() {
		// Example: armed at t=1000 ms, a tickle at 1400 does nothing, and one at 1500 or later
		// sets show.
		if (armed && !show && System.currentTimeMillis() - armedAtMs >= showDelayMs) {
			showProgressIndicator();
		}
	}
}
