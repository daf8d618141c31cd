package lanmeLia;

import annotations.Annotation;
import annotations.AnnotationData;
import annotations.AnnotationEditController;
import annotations.AnnotationTypes;
import annotations.Annotations;
import annotations.UserTypeObject;

import belbeVel.ChLine;

import java.io.IOException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXMLLoader;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The marker of one annotation or comment on a chart's event canvas: icon, vertical line and first
 * text line at the x of its start record. Nothing is drawn for a deleted or hidden annotation or
 * one outside the record range. A double-click on the marker opens the annotation editor.
 */
public class EcnAnnotation extends LanmeLiaNode {

	/** The annotations of the recording shown by the charts. */
	public static Annotations annotations_2;

	/** Records per pixel of the chart; gives the width of an annotation with an end record. */
	public DoubleProperty sourceZoomProperty = new SimpleDoubleProperty(1.0);

	private static final Font textFont = Font.font("Monospaced", 10);
	private static final ChLine colorConverter = new ChLine();
	/**
	 * Half width, in pixels, of the clickable band around the line when no icon is shown.
	 */
	private static final double lineHitHalfWidth = 3;

	private Annotation annotation;
	// [0] annotation colour, [1] comment colour
	private final EcnColor[] typeColors = { new EcnColor(), new EcnColor() };
	private boolean showText = true;
	private boolean showLine = true;
	private boolean showIcon = true;
	private boolean useTextOffset = false;
	private Image icon;
	private long minRecNo = 0;
	private long maxRecNo = -1;

	public EcnAnnotation(Canvas parentCanvas) {
		super(parentCanvas);
	}

	/**
	 * Text settings shared by all markers, set once around the drawing of all nodes.
	 */
	public static void batchDrawSaveData(GraphicsContext gc) {
		// Must be paired with one batchDrawRestoreData, or the saved state stays on the context's
		// stack.
		gc.save();
		gc.setFont(textFont);
		gc.setTextBaseline(VPos.TOP);
		gc.setLineWidth(1);
	}

	public static void batchDrawRestoreData(GraphicsContext gc) {
		gc.restore();
	}

	public void associateAnnotation(Annotation annotation) {
		this.annotation = annotation;
	}

	public Annotation getAnnotation() {
		return annotation;
	}

	/**
	 * idx 0 is the annotation colour and 1 the comment colour. The listener keeps the shared
	 * EcnColor current.
	 */
	public void setColor(int idx, ObjectProperty<Color> opColor) {
		typeColors[idx].color = opColor.get();
		addColorChangeEvent(opColor, typeColors[idx]);
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	public void setShowLine(boolean showLine) {
		this.showLine = showLine;
	}

	public void setShowIcon(boolean showIcon) {
		this.showIcon = showIcon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public void setUseTextOffset(boolean useTextOffset) {
		this.useTextOffset = useTextOffset;
	}

	public void setRange(long minRecNo, long maxRecNo) {
		this.minRecNo = minRecNo;
		this.maxRecNo = maxRecNo;
	}

	/**
	 * Throws if no annotation is associated. isShown tests for null before calling this.
	 */
	public boolean isStartInRange() {
		return annotation.isStartInRange(minRecNo, maxRecNo);
	}

	private boolean isShown() {
		// Order matters: the null test must come before every call on annotation.
		return isVisible() && annotation != null && !annotation.isDeleted() && annotation.isVisible() && isStartInRange();
	}

	private boolean hasIcon() {
		return showIcon && icon != null;
	}

	/**
	 * The colour of the annotation's user type if it has one, else of its base type.
	 */
	private Color getTypeColor(boolean text) {
		String userType = annotation.getUserType();
		// A user type with no matching definition falls back to the base type colour.
		UserTypeObject uto = userType == null ? null : AnnotationData.getInstance().userTypes.getSpecificType(userType);
		String colorStr = uto == null ? null : (text ? uto.getTypeTextColor() : uto.getTypeColor());
		if (colorStr != null) {
			return colorConverter.stringToColor(colorStr);
		}
		// Comments take slot 1, every other type slot 0.
		return typeColors[annotation.getAnnotationType() == AnnotationTypes.COMMENT ? 1 : 0].color;
	}

	@Override
	public void draw(GraphicsContext gc) {
		if (!isShown()) {
			return;
		}
		double x = getX();
		double lineTop = 0;
		Color c = getTypeColor(false);
		gc.setGlobalAlpha(getAlpha());
		gc.setFill(c);
		gc.setStroke(c);
		if (hasIcon()) {
			// The line and span bar start below the icon, so they do not cover it.
			lineTop = icon.getHeight();
			// The icon is centred on x over a rectangle of the type colour, which shows through
			// transparent icon pixels.
			gc.fillRect(x - icon.getWidth() / 2, 0, icon.getWidth(), icon.getHeight());
			gc.drawImage(icon, x - icon.getWidth() / 2, 0);
		}
		if (showLine) {
			// The half-pixel offset puts the 1-pixel line on a pixel centre, so it is drawn sharp
			// rather than over two columns.
			gc.strokeLine(x + 0.5, lineTop, x + 0.5, parentCanvas.getHeight());
			if (annotation.getEndRecordNumber() > annotation.getStartRecordNumber()) {
				// Records divided by records per pixel: 200 records at zoom 4 give a 50-pixel bar.
				double spanWidth = (annotation.getEndRecordNumber() - annotation.getStartRecordNumber()) / sourceZoomProperty.get();
				gc.fillRect(x, lineTop, spanWidth, 2);
			}
		}
		if (showText) {
			// Text starts 3 pixels right of the line and 2 pixels below the icon or the top.
			double textX = x + 3;
			double textY = lineTop + 2;
			// the y position is stored as a fraction of the canvas height
			if (useTextOffset) {
				textX += annotation.textOffset;
				if (annotation.getyPosition() != null) {
					// A yPosition of 0.25 on a 400-pixel canvas puts the text at y 100.
					textY = annotation.getyPosition() * parentCanvas.getHeight();
				}
			}
			gc.setFill(getTypeColor(true));
			gc.fillText(annotation.toString(), textX, textY);
		}
	}

	/**
	 * The icon when one is shown, else a narrow band around the line.
	 */
	@Override
	public boolean isPointInArea(double x, double y) {
		if (!isShown()) {
			return false;
		}
		if (hasIcon()) {
			// Matches the icon rectangle drawn at the top of the canvas.
			return Math.abs(x - getX()) <= icon.getWidth() / 2 && y >= 0 && y <= icon.getHeight();
		}
		return Math.abs(x - getX()) <= lineHitHalfWidth;
	}

	@Override
	public void filter_MOUSE_CLICKED(MouseEvent event) {
		// Only a primary-button double click inside the marker opens the editor. Consuming the
		// event keeps other handlers from acting on the same click.
		if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && isPointInArea(event.getX(), event.getY())) {
			event.consume();
			openEditor();
		}
	}

	private void openEditor() {
		FXMLLoader loader = new FXMLLoader(AnnotationEditController.class.getResource("AnnotationEdit.fxml"));
		Parent root;
		try {
			// A load failure is printed and no editor opens.
			root = loader.load();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Stage stage = new Stage();
		stage.setTitle("Edit " + annotation.getAnnotationType().getText());
		// Needs the canvas to be in a shown scene. Being window-modal, the chart window takes no
		// input while the editor is open.
		stage.initOwner(parentCanvas.getScene().getWindow());
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setScene(new Scene(root));
		AnnotationEditController controller = loader.getController();
		controller.initialise(stage);
		controller.editAnnotation(annotation);
		stage.show();
	}
}
