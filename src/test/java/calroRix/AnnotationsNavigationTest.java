/*
 * Builds AnnotationsNavigation on the FX thread from a property that holds an Annotations, then
 * changes the annotations after construction and reads the tab's tree views. The tests check that
 * the annotation list follows later additions in record order, and that replacing the Annotations
 * object lists a new comment type exactly once.
 */
package calroRix;

import static application.FxTestSupport.onFx;
import static application.FxTestSupport.startFx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AnnotationsNavigationTest {
	@TempDir
	Path dir;

	/** The Annotations tab is built after a recording's annotations were loaded, then one is added. */
	@Test
	public void annotationsAddedAfterTheTabIsBuiltAreListedInRecordOrder() throws Exception {
		startFx();
		Annotations annos = new Annotations(dir + "/", 4);
		// Record 300 is added before the view is built and record 100 after it. The expected
		// order, 100 then 300, therefore shows that the list is sorted by start record and not by
		// when each annotation was added.
		annos.add(new Annotation(AnnotationTypes.ANNOTATION, 300, -1L, List.of("loaded")));
		assertEquals(List.of(100L, 300L), onFx(() -> {
			AnnotationsNavigation nav = new AnnotationsNavigation(new HBox(new VBox()), new SimpleObjectProperty<>(annos));
			annos.add(new Annotation(AnnotationTypes.COMMENT, 100, -1L, List.of("added")));
			return nav.tvAnnotations.getRoot().getChildren().stream().map(t -> t.getValue().getStartRecordNumber()).toList();
		}));
	}

	/** Clearing the annotations detaches the comment-types listener too: a recording opened after it lists a new comment type once. */
	@Test
	public void newCommentTypeIsListedOnceAfterTheAnnotationsAreReplaced() throws Exception {
		startFx();
		SimpleObjectProperty<Annotations> annos = new SimpleObjectProperty<>(new Annotations(dir + "/", 4));
		assertEquals(1L, (long) onFx(() -> {
			AnnotationsNavigation nav = new AnnotationsNavigation(new HBox(new VBox()), annos);
			// The property goes through null and then to a fresh Annotations. The new comment type
			// is then added to the fresh instance's list, and a count of exactly 1 is expected.
			annos.set(null);
			annos.set(new Annotations(dir + "/", 4));
			annos.get().getUserCommentTypesList().add("once");
			try {
				return nav.tvAnnoTypes.getRoot().getChildren().stream().filter(t -> t.getValue().equals("once")).count();
			} finally {
				annos.get().getUserCommentTypesList().remove("once");
			}
		}));
	}
}
