package belbeVel;

import javafx.application.Platform;
import javafx.geometry.BoundingBox;

/**
 * The plot rectangle inside a chart canvas of the outer size. Left and right of it lie the padding,
 * the axis labels and the Y-cursor strip; above it the X labels (and the key text when the chart
 * has a label area); below it the X labels or the navigation bar. The data area is the inside of
 * the plot frame.
 */
public class Chart2dInnerRect {
	private static final double padding = 5;
	private static final double noLabelTop = 15;
	private static final double labelTop = 25;
	private static final double bottomSpace = 27;

	private double outerWidth;
	private double outerHeight;
	private int yWidgetWidth;
	private boolean noLabelArea;
	// [0] left axes width, [1] right axes width, [2] key text height
	private double[] yAxisScaleWidth = new double[3];

	private double left, top, right, bottom;
	private double prevHeight;
	private boolean prevHeightPending = false;
	private BoundingBox boundingBox = null;

	public Chart2dInnerRect(double outerW, double outerH, int yW, boolean noLabelArea) {
		recalculate(outerW, outerH, yW, noLabelArea);
		// The constructor's first update is not a change for readers, so it leaves nothing
		// pending.
		prevHeightPending = false;
	}

	public synchronized void recalculate(double outerW, double outerH, int yW, boolean noLabelArea) {
		outerWidth = outerW;
		outerHeight = outerH;
		yWidgetWidth = yW;
		this.noLabelArea = noLabelArea;
		update();
	}

	public synchronized void setOuterWidth(double w) {
		outerWidth = w;
		update();
	}

	public synchronized void setOuterHeight(double h) {
		outerHeight = h;
		update();
	}

	public synchronized void setyAxisScaleWidth(double[] widths) {
		System.arraycopy(widths, 0, yAxisScaleWidth, 0, 3);
		update();
	}

	private void update() {
		double oldHeight = getHeight();
		// Example: padding 5, Y widget 40 and left labels 52 give left 57.
		left = padding + Math.max(yWidgetWidth, yAxisScaleWidth[0]);
		// Kept at least one pixel right of left. Example: outer 600 and right labels 30 give 565.
		right = Math.max(left + 1, outerWidth - padding - yAxisScaleWidth[1]);
		// 15 when there is no label area, else 25 plus the key text height.
		top = noLabelArea ? noLabelTop : labelTop + yAxisScaleWidth[2];
		// at least one pixel high, so heights can be divided by
		bottom = Math.max(top + 1, outerHeight - bottomSpace);
		// Only the first change while nothing is pending records prevHeight, so a run of changes
		// keeps the height from before them all.
		if (getHeight() != oldHeight && !prevHeightPending) {
			prevHeight = oldHeight;
			prevHeightPending = true;
		}
		// Cleared so the next getBoundingBox builds a box from the new edges.
		boundingBox = null;
	}

	/**
	 * The height before the last change. It differs from getHeight() only until the FX pulse that
	 * first reads it has run, so every reader rescales once per change.
	 */
	public synchronized double getPrevHeight() {
		if (!prevHeightPending) {
			return getHeight();
		}
		// Only a read on the FX thread schedules the clear. Reads on other threads return
		// prevHeight and leave it pending.
		if (Platform.isFxApplicationThread()) {
			Platform.runLater(() -> {
				synchronized (this) {
					prevHeightPending = false;
				}
			});
		}
		return prevHeight;
	}

	public boolean isIntialised() {
		// Zero sizes, as before the first layout, count as not initialised.
		return outerWidth > 0 && outerHeight > 0;
	}

	public double getOuterWidth() {
		return outerWidth;
	}

	public double getLeft() {
		return left;
	}

	public double getRight() {
		return right;
	}

	public double getTop() {
		return top;
	}

	public double getBottom() {
		return bottom;
	}

	public double getWidth() {
		return right - left;
	}

	public double getHeight() {
		return bottom - top;
	}

	/**
	 * The data area inside the one-pixel frame, placed at (left + 1, top + 1).
	 */
	public double getInnerWidth() {
		// Example: left 57 and right 565 give width 508 and inner width 507.
		return Math.max(0, getWidth() - 1);
	}

	public double getInnerHeight() {
		return Math.max(0, getHeight() - 1);
	}

	public double getLeftPadding() {
		return padding;
	}

	public double getRightPadding() {
		return padding;
	}

	/**
	 * The data area; the same instance until the geometry changes.
	 */
	public synchronized BoundingBox getBoundingBox() {
		if (boundingBox == null) {
			boundingBox = new BoundingBox(left + 1, top + 1, getInnerWidth(), getInnerHeight());
		}
		return boundingBox;
	}
}
