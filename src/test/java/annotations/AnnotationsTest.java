/*
 * Round-trips annotations through the recording's XML file, and checks range copies and the
 * time-based adds of the control port. The UserTypes of the shared AnnotationData is global state,
 * so each test first empties its three lists. loadFromFile merges the file's types into that same
 * instance, so the field taken at construction still sees them after a load.
 */
package annotations;

import application.FxTestSupport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnnotationsTest {
	@TempDir
	Path dir;

	private final UserTypes userTypes = AnnotationData.getInstance().userTypes;

	@BeforeEach
	void clearUserTypes() {
		userTypes.getUserTypeObjects().clear();
		userTypes.getAnnotationUserTypes().clear();
		userTypes.getCommentUserTypes().clear();
	}

	private static Annotation anno(AnnotationTypes type, long recNo, String... lines) {
		return new Annotation(type, recNo, -1L, Arrays.asList(lines));
	}

	/**
	 * The deleted annotation is left out of the save, so two come back, in list order a then c.
	 * Sorted by start record, c (100) comes before a (500), and without comments only a remains.
	 */
	@Test
	void savedSetLoadsBackEqual() {
		UserTypeObject probe = new UserTypeObject();
		probe.setBaseType(AnnotationTypes.COMMENT);
		probe.setTypeColor("0xff0000ff");
		userTypes.AddNewUserType("Probe", probe);
		Annotations saved = new Annotations(dir + "/", 1000);
		Annotation a = anno(AnnotationTypes.ANNOTATION, 500, "start", "second line");
		a.setAdditionText(Arrays.asList("extra"));
		a.setyPosition(0.25);
		Annotation c = anno(AnnotationTypes.COMMENT, 100, "note");
		c.setUserType("Probe");
		Annotation gone = anno(AnnotationTypes.ANNOTATION, 50, "deleted");
		gone.setDeleted(true);
		saved.add(a);
		saved.add(c);
		saved.add(gone);
		saved.saveToFile();

		// Emptying the types before loading means Probe, its colour and its COMMENT base type can
		// only have come from the file, and it lands in the comment list, not the annotation list.
		clearUserTypes();
		Annotations loaded = new Annotations(dir + "/", 1000);
		loaded.loadFromFile();
		List<Annotation> list = loaded.getAnnotationList();
		assertEquals(2, list.size());
		Annotation la = list.get(0), lc = list.get(1);
		assertEquals(AnnotationTypes.ANNOTATION, la.getAnnotationType());
		assertEquals(500, la.getStartRecordNumber());
		assertEquals(-1, la.getEndRecordNumber());
		assertEquals(Arrays.asList("start", "second line"), la.getText());
		assertEquals(Arrays.asList("extra"), la.getAdditionText());
		assertEquals(0.25, la.getyPosition());
		assertNull(la.getUserType());
		assertEquals(AnnotationTypes.COMMENT, lc.getAnnotationType());
		assertEquals(Arrays.asList("note"), lc.getText());
		assertEquals("Probe", lc.getUserType());
		assertEquals(Arrays.asList("Probe"), loaded.getUserCommentTypesList());
		assertTrue(loaded.getUserAnnotationTypesList().isEmpty());
		assertEquals("0xff0000ff", userTypes.getSpecificType("Probe").getTypeColor());
		assertEquals(AnnotationTypes.COMMENT, userTypes.getSpecificType("Probe").getBaseType());
		assertEquals(Arrays.asList(lc, la), loaded.getSortedAnnotationList());
		assertEquals(Arrays.asList(la), loaded.getSortedAnnotationList(false));
	}

	/**
	 * The truncated XML fails to unmarshal, which marks the file unreadable. The later
	 * saveToFile() then returns at once, so the file keeps its bytes although an annotation was
	 * added.
	 */
	@Test
	void unreadableFileIsKeptBySaves() throws Exception {
		Path file = Files.writeString(dir.resolve("annotations.xml"), "<annotationData><annotation>");
		Annotations loaded = new Annotations(dir + "/", 1000);
		loaded.loadFromFile();
		assertTrue(loaded.getAnnotationList().isEmpty());
		loaded.add(anno(AnnotationTypes.ANNOTATION, 5, "new"));
		loaded.saveToFile();
		assertEquals("<annotationData><annotation>", Files.readString(file));
	}

	/**
	 * Both range ends are inclusive: 100 and 200 are kept and 99 and 201 are not. The deleted one
	 * at 150 is dropped although it is in range, and the comment at 200 is kept like any
	 * annotation.
	 */
	@Test
	void rangeCopyKeepsAnnotationsStartingInRange() {
		Annotations src = new Annotations(dir + "/", 1000);
		Annotation before = anno(AnnotationTypes.ANNOTATION, 99, "before");
		Annotation first = anno(AnnotationTypes.ANNOTATION, 100, "first");
		Annotation last = anno(AnnotationTypes.COMMENT, 200, "last");
		Annotation deleted = anno(AnnotationTypes.ANNOTATION, 150, "deleted");
		deleted.setDeleted(true);
		Annotation after = anno(AnnotationTypes.ANNOTATION, 201, "after");
		for (Annotation a : Arrays.asList(before, first, last, deleted, after))
			src.add(a);

		Annotations range = new Annotations(src, 100, 200);
		assertEquals(Arrays.asList(first, last), range.getAnnotationList());
		assertEquals(100, range.getAnnotationList().get(0).getStartRecordNumber());
		assertEquals(1000, range.getSmaplePeriodUS());
	}

	/**
	 * At 1000 us a record, 2_500_999 us truncates to record 2500 and 7000 us to record 7. Probe is
	 * not yet a user type, so addAtXml registers it under the ANNOTATION base type.
	 */
	@Test
	void controlPortAddsAtRecordOfTimeAndReportsBadXml() throws Exception {
		FxTestSupport.startFx();
		Annotations annos = new Annotations(dir + "/", 1000);
		annos.addAtTimeUS(AnnotationTypes.COMMENT, 2_500_999, Arrays.asList("a", "b"));
		assertNull(annos.addAtXml(AnnotationTypes.ANNOTATION, 7000,
				Arrays.asList("<annotation><ATF><text><line>x</line></text><userType>Probe</userType></ATF></annotation>")));
		// Bad XML is rejected before anything is queued, so it adds nothing and the list ends with
		// two entries.
		String error = annos.addAtXml(AnnotationTypes.ANNOTATION, 7000, Arrays.asList("<annotation><ATF>"));
		assertTrue(error.startsWith("Fail"));
		// runLater runs its tasks in order, so once this latch task has run, both queued adds have
		// run too.
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));

		List<Annotation> list = annos.getAnnotationList();
		assertEquals(2, list.size());
		assertEquals(2500, list.get(0).getStartRecordNumber());
		assertEquals(Arrays.asList("a", "b"), list.get(0).getText());
		assertEquals(AnnotationTypes.COMMENT, list.get(0).getAnnotationType());
		assertEquals(7, list.get(1).getStartRecordNumber());
		assertEquals(Arrays.asList("x"), list.get(1).getText());
		assertEquals(Arrays.asList("Probe"), annos.getUserAnnotationTypesList());
	}
}
