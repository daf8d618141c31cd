/*
 * Stand-in for the radial menu item of the jfxtras-labs library (same package and class name), which
 * application.JFXRadialMenu builds: no release of that library runs on JavaFX 21 (see RadialMenu).
 * Written from JFXRadialMenu's calls only: a ring sector showing its text (as a tooltip where the
 * sector is too small for it) that runs its handler, if any, on a click. Graphics are not shown
 * (JFXRadialMenu gives none).
 */
package jfxtras.labs.scene.control.radialmenu;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

public class RadialMenuItem extends Group {

	final double menuSize;
	final String text;
	final EventHandler<ActionEvent> actionHandler;

	public RadialMenuItem(double menuSize, String text, Node graphic, EventHandler<ActionEvent> actionHandler) {
		this.menuSize = menuSize;
		this.text = text;
		this.actionHandler = actionHandler;
	}

	/**
	 * Draws the item as the sector of ring level (0 the innermost) from startAngle (degrees
	 * counter-clockwise from 3 o'clock, as Arc) over menuSize degrees; returns where the next starts.
	 */
	double place(RadialMenu menu, int level, double startAngle) {
		double width = menu.radius - menu.innerRadius - menu.offset;
		double inner = menu.innerRadius + menu.offset + level * (width + menu.offset);
		double length = menu.clockwise ? -menuSize : menuSize;
		Arc pie = new Arc(0, 0, inner + width, inner + width, startAngle, length);
		pie.setType(ArcType.ROUND);
		Shape sector = Shape.subtract(pie, new Circle(inner));
		sector.setFill(menu.backgroundFill);
		sector.setStroke(menu.strokeFill);
		sector.setOnMouseEntered(e -> {
			sector.setFill(menu.backgroundMouseOnFill);
			sector.setStroke(menu.strokeMouseOnFill);
		});
		sector.setOnMouseExited(e -> {
			sector.setFill(menu.backgroundFill);
			sector.setStroke(menu.strokeFill);
		});
		sector.setOnMouseClicked(e -> clicked(menu, level, startAngle));
		getChildren().setAll(sector);

		Text label = new Text(text);
		double middle = Math.toRadians(startAngle + length / 2), r = inner + width / 2;
		double w = label.getLayoutBounds().getWidth(), h = label.getLayoutBounds().getHeight();
		if (w <= Math.toRadians(menuSize) * r && h <= width) {
			label.relocate(r * Math.cos(middle) - w / 2, -r * Math.sin(middle) - h / 2);
			label.setMouseTransparent(true);
			getChildren().add(label);
		} else {
			Tooltip.install(sector, new Tooltip(text));
		}
		return startAngle + length;
	}

	void clicked(RadialMenu menu, int level, double startAngle) {
		if (actionHandler != null) actionHandler.handle(new ActionEvent(this, this));
	}
}
