/*
 * Stand-in for the radial menu of the jfxtras-labs library (same package and class name), which
 * application.JFXRadialMenu builds: no release of that library runs on JavaFX 21 (9.0-r1's
 * constructor throws NullPointerException, the 8.0 releases need JavaFX 8's builder classes).
 * Written from JFXRadialMenu's calls only: a centre disc and a ring of item sectors around it.
 */
package jfxtras.labs.scene.control.radialmenu;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;

public class RadialMenu extends Group {

	/**
	 * Only ALWAYS exists in this stub; the jfxtras-labs enum also has WITH_MENU and NEVER.
	 */
	public enum CenterVisibility { ALWAYS }

	final double innerRadius, radius, offset;
	final Paint backgroundFill, backgroundMouseOnFill, strokeFill, strokeMouseOnFill;
	final boolean clockwise;
	private double nextAngle;

	/**
	 * initialAngle in degrees clockwise from 3 o'clock, as JavaFX rotates nodes (-90 is 12 o'clock).
	 * The centre disc is always shown; the centre graphic is not (JFXRadialMenu gives none).
	 */
	public RadialMenu(double initialAngle, double innerRadius, double radius, double offset, Paint backgroundFill,
			Paint backgroundMouseOnFill, Paint strokeFill, Paint strokeMouseOnFill, boolean clockwise,
			CenterVisibility centerVisibility, Node centerGraphic) {
		this.innerRadius = innerRadius;
		this.radius = radius;
		this.offset = offset;
		this.backgroundFill = backgroundFill;
		this.backgroundMouseOnFill = backgroundMouseOnFill;
		this.strokeFill = strokeFill;
		this.strokeMouseOnFill = strokeMouseOnFill;
		this.clockwise = clockwise;
		nextAngle = -initialAngle; // sectors are Arcs, whose angles run counter-clockwise
		Circle centre = new Circle(innerRadius, backgroundFill);
		centre.setStroke(strokeFill);
		centre.setMouseTransparent(true); // it has no action: clicks on it go to what lies below
		getChildren().add(centre);
	}

	/** Adds the item to the first ring, after the items already there. */
	public void addMenuItem(RadialMenuItem item) {
		nextAngle = item.place(this, 0, nextAngle);
		getChildren().add(item);
	}
}
