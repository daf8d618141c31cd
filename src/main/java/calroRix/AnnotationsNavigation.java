/*
 * Builds two checkbox tree views inside the first child (a VBox) of a given HBox: one lists
 * annotation types and one lists the annotations of the current Annotations object, sorted by
 * start record number. Loading an Annotations object reads its default types, user comment and
 * annotation type lists and its annotation list, fills both trees and attaches list listeners that
 * keep the trees in step with later additions and removals. Ticking a type forwards its visibility
 * to the Annotations object, each annotation's checkbox is bound to its visible property, and
 * clicking an annotation publishes its start record number through userSelectedRecordNumber.
 * Replacing the Annotations object detaches those list listeners, empties both trees and loads the
 * new object.
 */
package calroRix;

import annotations.Annotation;
import annotations.Annotations;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

public class AnnotationsNavigation {
    private final Pane pane;
    TitledPane tpAnnoTypes;
    TitledPane tpAnnotations;
    TreeView<String> tvAnnoTypes = new TreeView<>();
    TreeView<Annotation> tvAnnotations = new TreeView<>();

    private ObjectProperty<Annotations> annotations;
    private ChangeListener<Annotations> clAnnotations;
    /**
     * Set from the loaded Annotations object; its entries fill the first defaultTypesCount
     * children of the types tree.
     */
    protected ArrayList<String> defaultTypesList;
    protected ObservableList<String> userCommentTypesList;
    protected ObservableList<String> userAnnotationTypesList;
    private ListChangeListener<Annotation> annotationsListener;
    private ListChangeListener<String> userCommentTypesListener;
    private ListChangeListener<String> userAnnotationTypesListener;
    private ObservableList<Annotation> annotationsList;
    /**
     * Start record number of the last clicked annotation, 0 until a click; the property only
     * notifies listeners when the number changes, so clicking the same annotation twice fires
     * once.
     */
    public LongProperty userSelectedRecordNumber = new SimpleLongProperty(0);
    /**
     * Boundary inside the types tree's root children: indices below it hold default types, indices
     * from it onward hold user types.
     */
    private int defaultTypesCount = 0;

    public AnnotationsNavigation(HBox pane, ObjectProperty<Annotations> annotations) {
        this.pane = pane;
        this.annotations = annotations;

        // The HBox must already have a VBox as its first child, or this cast or get(0) throws.
        VBox vbox = (VBox)pane.getChildrenUnmodifiable().get(0);

        initTV(tvAnnoTypes, "All");
        initTVAnnotation(tvAnnotations, "All");
        tpAnnoTypes = newPane("Annotation Types", tvAnnoTypes);
        tpAnnotations = newPane("Annotations", tvAnnotations);
        // An unlimited maximum height lets the annotations pane take all the space the lower HBox
        // gives it.
        tpAnnotations.setMaxHeight(Integer.MAX_VALUE);
        // Add the TPs to vBox
        HBox upperHBox = new HBox();
        HBox lowerHBox = new HBox();
        // The types box is capped at 200 pixels and only sometimes grows, while the annotations
        // box always grows, so extra height goes to the annotation list.
        upperHBox.setMaxHeight(200);
        upperHBox.getChildren().add(tpAnnoTypes);
        lowerHBox.getChildren().add(tpAnnotations);
        vbox.getChildren().add(upperHBox);
        vbox.getChildren().add(lowerHBox);
        VBox.setVgrow(upperHBox, Priority.SOMETIMES);
        VBox.setVgrow(lowerHBox, Priority.ALWAYS);

        // The current value is loaded here because the change listener added next only reacts to
        // later changes.
        if (annotations.get() != null)
            addAnnotation(annotations.get());
        annotations.addListener(annotationsListener());

    }

    /**
     * Creates and stores the annotation list listener, so the same instance can later be removed
     * when the Annotations object changes.
     */
    private ListChangeListener<Annotation> getNewAnnotationsListener() {
        annotationsListener = new ListChangeListener<Annotation>() {
            @Override
            public void onChanged(Change<? extends Annotation> c) {
                while (c.next()) {
                    // Permutations and updates leave the tree as it is; removed annotations are
                    // not handled here, since tree items leave the tree through the
                    // deleted-property listener set up in addAnnotation(Annotation).
                    if (c.wasPermutated()) {
                        for (int i = c.getFrom(); i < c.getTo(); ++i) {
                        }
                    } else if (c.wasUpdated()) {

                    } else {
                        for (Annotation additem : c.getAddedSubList()) {
                            addAnnotation(additem);
                        }
                    }
                }
            }
        };

        return annotationsListener;
    }

    /**
     * Creates and stores a type list listener that mirrors removed and added strings into the user
     * section of the types tree.
     */
    private ListChangeListener<String> getNewUserCommentTypesListener() {
        userCommentTypesListener = new ListChangeListener<String>() {
            @Override
            public void onChanged(Change<? extends String> c) {
                while (c.next()) {
                    if (c.wasPermutated()) {
                        for (int i = c.getFrom(); i < c.getTo(); ++i) {
                        }
                    } else if (c.wasUpdated()) {

                    } else {
                        // Removals run before additions, so a replaced entry in one change is
                        // taken out before its new text is inserted.
                        for (String remitem : c.getRemoved()) {
                            removeUserType(remitem);
                        }
                        for (String additem : c.getAddedSubList()) {
                            addUserType(additem);
                        }
                    }
                }
            }
        };
        return userCommentTypesListener;
    }

   private ListChangeListener<String> getNewUuerAnnotationTypesListener() {
        // The annotation-types list gets a fresh instance of the same listener as the
        // comment-types list. Each of the two lists can then be detached separately by its own
        // field, so the comment-types field keeps its own instance.
        ListChangeListener<String> commentTypesListener = userCommentTypesListener;
        userAnnotationTypesListener = getNewUserCommentTypesListener();
        userCommentTypesListener = commentTypesListener;
        return userAnnotationTypesListener;
    }


    private ChangeListener<Annotations> annotationsListener() {
        clAnnotations = new ChangeListener<Annotations>() {
            @Override
            public void changed(ObservableValue<? extends Annotations> observable, Annotations oldValue, Annotations newValue) {
                // Whenever the annotations change, the old list listeners are detached and both
                // trees are emptied, keeping only their roots. This also happens when one
                // Annotations object is directly replaced by another.
                if (getAnnotationsList() != null) {
                    getAnnotationsList().removeListener(annotationsListener);
                    userCommentTypesList.removeListener(userCommentTypesListener);
                    userAnnotationTypesList.removeListener(userAnnotationTypesListener);
                    tvAnnoTypes.getRoot().getChildren().clear();
                    tvAnnotations.getRoot().getChildren().clear();
                }
                if (newValue != null) {
                    // A new Annotations object adds its types and annotations again into the
                    // emptied trees, and setDefaultTypes resets defaultTypesCount.
                    addAnnotation(newValue);
                }
            }
        };

        return clAnnotations;
    }

    /**
     * The stored lists are set before the listeners are attached, and the default types are added
     * before the user types, because sortedAddUserType and onTypeSelectionChange need
     * defaultTypesCount to be current.
     */
    private void addAnnotation(Annotations newValue) {
        defaultTypesList = newValue.getDefaultAnnotationTypes();
        userCommentTypesList = newValue.getUserCommentTypesList();
        userAnnotationTypesList = newValue.getUserAnnotationTypesList();
        setAnnotationsList(newValue.getObservableAnnotationList());
        getAnnotationsList().addListener(getNewAnnotationsListener());
        userCommentTypesList.addListener(getNewUserCommentTypesListener());
        userAnnotationTypesList.addListener(getNewUuerAnnotationTypesListener());

        setAnnotations(getAnnotationsList());
        setDefaultTypes(defaultTypesList);
        setUserTypes(userCommentTypesList, userAnnotationTypesList);
    }

    /**
     * Only annotations not marked deleted get a tree item; each one is inserted in start-record
     * order.
     */
    protected void setAnnotations(ObservableList<Annotation> aList) {
        for (Annotation anno : aList) {
            if (!anno.isDeleted()) {
                addAnnotation(anno);
            }
        }
    }

    /**
     * Makes an independent checkbox item, so ticking or unticking the root does not cascade to it,
     * and binds its tick both ways to the annotation's visible property.
     */
    private void addAnnotation(Annotation anno) {
        CheckBoxTreeItem<Annotation> cbi = new CheckBoxTreeItem<Annotation>(anno, null, anno.isVisible(), true);
        cbi.selectedProperty().bindBidirectional(anno.getVisibleProperty());
        anno.getDeletedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    tvAnnotations.getRoot().getChildren().remove(cbi);
                }
            }
        });

        // The displayed text comes from the Annotation value, so a text change only needs a redraw
        // of the tree's cells.
        anno.getTextChangedProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                tvAnnotations.refresh();

            }
        });

        // Re-sorts only when the new start record number breaks the order with its neighbours.
        // Example: siblings 10, 20, 30 and the middle one changes to 25 stays in place; changing
        // it to 35 exceeds the next (30), so it is removed and reinserted after 30.
        anno.getStartRecordNumberProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                TreeItem<Annotation> prev = cbi.previousSibling();
                TreeItem<Annotation> next = cbi.nextSibling();

                long thisRecNo = cbi.getValue().getStartRecordNumber();
                long prevRecNo = Long.MIN_VALUE + 1;
                // With no next sibling the upper bound is Long.MAX_VALUE, which no start record
                // number can exceed.
                long nextRecNo = Long.MAX_VALUE;
                if (prev != null) {
                    prevRecNo = prev.getValue().getStartRecordNumber();
                }
                if (next != null) {
                    nextRecNo = next.getValue().getStartRecordNumber();
                }
                if ((thisRecNo < prevRecNo) || (thisRecNo > nextRecNo)) {
                    tvAnnotations.getRoot().getChildren().remove(cbi);
                    sortedAddAnnotation(cbi);
               }
            }
        });

        sortedAddAnnotation(cbi);
    }

    /**
     * Inserts before the first child whose start record number is strictly greater, so equal
     * numbers keep their insertion order. Example: children 5, 10, 10, 20 and a new 10 gives idx
     * 3, placing it before 20; a new 25 finds no greater number and is appended.
     */
    private void sortedAddAnnotation(CheckBoxTreeItem<Annotation> cbi) {
        int idx = 0;
        boolean added = false;
        if (tvAnnotations.getRoot().getChildren().size() == 0){
            tvAnnotations.getRoot().getChildren().add(cbi);
            return;
        }

        for (TreeItem<Annotation> ti : tvAnnotations.getRoot().getChildren()) {
            if (ti.getValue().getStartRecordNumber() > cbi.getValue().getStartRecordNumber()) {
                tvAnnotations.getRoot().getChildren().add(idx, (TreeItem<Annotation>) cbi);
                added = true;
                break;
            }
            idx++;
        }
        if (!added) {
            tvAnnotations.getRoot().getChildren().add(cbi);
        }
    }

    /**
     * Appends the defaults in list order with all boxes ticked and records their count; it assumes
     * the root has no children yet, which holds in the constructor and after the change listener
     * clears the tree.
     */
    protected void setDefaultTypes(ArrayList<String> defList) {
        defaultTypesCount = defList.size();
        for (String typeStr : defList) {
            CheckBoxTreeItem<String> cbi = new CheckBoxTreeItem<String> (typeStr, null, true, true);
            cbi.selectedProperty().addListener(onTypeSelectionChange(cbi));
            tvAnnoTypes.getRoot().getChildren().add(cbi);
        }
    }

    /**
     * Decides by the item's current position whether it is a default or a user type. Example: with
     * three default types, an item at index 4 calls setVisibleUserTypes and one at index 1 calls
     * setVisibleDefaultTypes; the Annotations object is read at event time, so it is the one
     * loaded then.
     */
    private ChangeListener<Boolean> onTypeSelectionChange(CheckBoxTreeItem<String> cbi) {
        ChangeListener<Boolean> retVal =  new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
               int index = cbi.getParent().getChildren().indexOf(cbi);
               if (index < defaultTypesCount) {
                    annotations.get().setVisibleDefaultTypes(cbi.getValue(), newValue);
               } else {
                    annotations.get().setVisibleUserTypes(cbi.getValue(), newValue);
               }
            }
        };
        return retVal;
    }

    /**
     * Either list may be null and is then skipped; comment types are added first, then annotation
     * types, both into the same sorted user section.
     */
    private void setUserTypes(ObservableList<String> commentList, ObservableList<String> annotationList) {
        if (commentList != null) {
            setUserTypesFromList(commentList);
        }
        if (annotationList != null) {
            setUserTypesFromList(annotationList);
        }
    }

    private void setUserTypesFromList(ObservableList<String> commentList) {
        for(String str: commentList) { addUserType(str);
        }
    }

    /**
     * New user types start ticked and independent of the root, like the default types.
     */
    private void addUserType(String str) {
        CheckBoxTreeItem<String> cbi = new CheckBoxTreeItem<String>(str, null, true, true);
        cbi.selectedProperty().addListener(onTypeSelectionChange(cbi));
        sortedAddUserType(cbi);
    }

    /**
     * Removes every root child whose text equals the given string, whichever section it is in, so
     * a default type with the same text is also removed.
     */
    private void removeUserType(String text) {
        ObservableList<TreeItem<String>> children = tvAnnoTypes.getRoot().getChildren();
            children.removeIf(ti -> ti.getValue().equals(text));
    }

    /**
     * The search starts at defaultTypesCount, so user types are never placed among the default
     * types.
     */
    private void sortedAddUserType(CheckBoxTreeItem<String> cbi) {
        int idx = defaultTypesCount;
        boolean added = false;
        if (tvAnnoTypes.getRoot().getChildren().size() == defaultTypesCount){
            tvAnnoTypes.getRoot().getChildren().add(cbi);
            return;
        }

        // User types follow the default types and are kept in alphabetical order
        for (TreeItem<String> ti : tvAnnoTypes.getRoot().getChildren().subList(defaultTypesCount, tvAnnoTypes.getRoot().getChildren().size())) {
            // String.compareTo orders by character code, so uppercase letters sort before
            // lowercase ones. Example: defaults A, B and users apple, cherry; inserting banana
            // starts at idx 2, passes apple (idx 3) and is inserted at 3, before cherry.
            if (ti.getValue().compareTo(cbi.getValue()) > 0) {
                tvAnnoTypes.getRoot().getChildren().add(idx, (TreeItem<String>) cbi);
                added = true;
                break;
            }
            idx++;
        }
        if (!added) {
            tvAnnoTypes.getRoot().getChildren().add(cbi);
        }
    }

    private void initTVAnnotation(TreeView<Annotation> tv, String rootText) {

        // The annotation tree's root needs an Annotation value, so a fresh Annotation carrying the
        // root text as its only line serves as the "All" entry.
        Annotation dummy = new Annotation();
        dummy.setText(Arrays.asList(rootText));
        CheckBoxTreeItem<Annotation> root = new CheckBoxTreeItem<Annotation>(dummy);

        root.setSelected(true);
        root.setExpanded(true);
        tv.setRoot(root);
        tv.setShowRoot(true);
        tv.setStyle("-fx-background-color : -fx-quarch-color-002;");
        tv.getStyleClass().add("quarch-tree-view-01");

        tv.setCellFactory(new Callback<TreeView<Annotation>, TreeCell<Annotation>>() {
            @Override
            public TreeCell<Annotation> call(TreeView<Annotation> param) {
                // Empty cells are cleared of graphic, text and background so reused cells show
                // nothing; filled cells keep the text set by CheckBoxTreeCell's own updateItem.
                return new CheckBoxTreeCell<Annotation>() {
                    @Override
                    public void updateItem(Annotation item, boolean empty) {
                        super.updateItem(item, empty);

                        if (empty) {
                            setGraphic(null);
                            setText(null);
                            setBackground(null);
                        } else if (!(getTreeItem() instanceof CheckBoxTreeItem)) {
                            setGraphic(null);
                        } else if (getTreeItem() instanceof CheckBoxTreeItem) {
                            setStyle("-fx-text-fill: -fx-quarch-color-001;");
                        }
                    }
                };
            }
        });

        // MOUSE_CLICKED follows the press that updates the selection, so the handler reads the
        // item just clicked.
        tv.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> handleMouseClicked(event));

    }


	/**
	 * Publishes the selected annotation's start record number; clicks on empty areas or with
	 * nothing selected change nothing.
	 */
	private void handleMouseClicked(MouseEvent event) {
		Node node = event.getPickResult().getIntersectedNode();
		if (node == null ) return;
		// Accept clicks only on node cells, and not on empty spaces of the TreeView
		if (node instanceof Text || (node instanceof TreeCell && ((TreeCell<?>) node).getText() != null)) {
			TreeItem<Annotation> selectedItem = tvAnnotations.getSelectionModel().getSelectedItem();
            if (selectedItem == null) {
                return;
            }
			Annotation anno = selectedItem.getValue();
			userSelectedRecordNumber.set(anno.getStartRecordNumber());
		}
		
	}

    /**
     * Same setup as the annotation tree, but with a plain String root and cells that set their
     * text from the item directly.
     */
    private void initTV(TreeView<String> tv, String rootText) {
        CheckBoxTreeItem<String> root = new CheckBoxTreeItem<String>(rootText);
        root.setSelected(true);
        root.setExpanded(true);
        tv.setRoot(root);
        tv.setShowRoot(true);
        tv.setStyle("-fx-background-color : -fx-quarch-color-002;");
        tv.getStyleClass().add("quarch-tree-view-01");

        tv.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
            @Override
            public TreeCell<String> call(TreeView<String> param) {
                return new CheckBoxTreeCell<String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if (empty) {
                            setGraphic(null);
                            setText(null);
                            setBackground(null);
                        } else if (!(getTreeItem() instanceof CheckBoxTreeItem)) {
                            setGraphic(null);
                        } else if (getTreeItem() instanceof CheckBoxTreeItem) {
                            setStyle("-fx-text-fill: -fx-quarch-color-001;");
                            setText(item);
                        }
                    }
                };
            }
        });
    }

    /**
     * The pane's width follows the outer HBox's width, and animation is turned off so expanding or
     * collapsing resizes at once.
     */
    private TitledPane newPane(String title, TreeView<?> tv) {
        TitledPane retVal = new TitledPane();
        retVal.setText(title);
        retVal.prefWidthProperty().bind(pane.widthProperty());
        retVal.setContent(tv);
        retVal.setAnimated(false);
        return retVal;
    }

    /**
     * Null until the first Annotations object is loaded, which is what the change listener checks
     * before detaching listeners.
     */
    protected ObservableList<Annotation> getAnnotationsList() {
        return annotationsList;
    }

    protected void setAnnotationsList(ObservableList<Annotation> annotationsList) {
        this.annotationsList = annotationsList;
    }
}
