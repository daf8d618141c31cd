/*
 * Gathers several SaveDataStruct jobs and turns their separate progress into one set of totals.
 * addSaveDataStruct hangs four shared listeners on each item's properties. When an item's
 * percentage or current file name changes, it is copied as it is, while the file totals are summed
 * again over all items. clear() detaches those listeners before emptying the list and resets every
 * total, so removed items stop feeding it.
 */
package dataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SaveDataStructList {
    /**
     * Only addSaveDataStruct and clear change this list, which keeps it in step with the attached
     * listeners.
     */
    private List<SaveDataStruct> saveDataStructList = new ArrayList<>();

    final public AtomicInteger fileCopyPercent = new AtomicInteger(0);
    final public AtomicInteger numberOfFiles = new AtomicInteger(0);
    final public AtomicInteger fileCount = new AtomicInteger(0);

    private StringProperty currentDestFileNameProperty = new SimpleStringProperty();

    private final ChangeListener<Number> percentageTracker;
    private final ChangeListener<Number> numberOfFilesTracker;
    private final ChangeListener<Number> fileCountTracker;
    private final ChangeListener<String> currentDestFileNameTracker;

    private BooleanProperty completeProperty = new SimpleBooleanProperty();

    // default constructor
    public SaveDataStructList() {
        // Runs before the trackers are built, which works because initialise() only touches fields
        // whose initialisers have already run.
        initialise();

        // Takes the latest percentage of whichever item changed, not an average: with two items at
        // 40 and 90, the total shows whichever one changed last.
        percentageTracker = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                fileCopyPercent.set(newValue.intValue());
            }
        };

        numberOfFilesTracker = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The shared listener cannot tell which item changed, so the whole list is summed
                // again.
                numberOfFiles.set(calcNumberOfFiles());
            }
        };

        fileCountTracker = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                fileCount.set(calcFileCount());
            }
        };

        currentDestFileNameTracker = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Looks the property up on each change, so a property swapped in by
                // setCurrentDestFileNameProperty receives later names.
                getCurrentDestFileNameProperty().set(newValue);
            }
        };
    }

    private int calcNumberOfFiles() {
        int retVal = 0;
        // Example: items reporting 3 and 5 files give 8, and an empty list gives 0.
        for (SaveDataStruct sds: saveDataStructList) {
            retVal += sds.getNumberOfFiles();
        }
        return retVal;
    }

    private int calcFileCount() {
        int retVal = 0;
        for (SaveDataStruct sds: saveDataStructList) {
            retVal += sds.getFileCount();
        }
        return retVal;
    }

    public SaveDataStruct get(int idx ) {
        return this.saveDataStructList.get(idx);
    }

    /**
     * Adding an item does not recompute the totals; they refresh at the next change to any item's
     * file count or number of files.
     */
    public void addSaveDataStruct(SaveDataStruct sds) {
        sds.fileCopyPercent.addListener(percentageTracker);
        sds.numberOfFiles.addListener(numberOfFilesTracker);
        sds.fileCount.addListener(fileCountTracker);
        sds.currentDestFileName.addListener(currentDestFileNameTracker);
        saveDataStructList.add(sds);
    }

    /**
     * Listeners are removed before the list is emptied, since this loop needs the items to reach
     * them.
     */
    public void clear() {
        for (SaveDataStruct sds: saveDataStructList) {
            sds.fileCopyPercent.removeListener(percentageTracker);
            sds.numberOfFiles.removeListener(numberOfFilesTracker);
            sds.fileCount.removeListener(fileCountTracker);
            sds.currentDestFileName.removeListener(currentDestFileNameTracker);
        }
        saveDataStructList.clear();
        initialise();
    }

    private void initialise() {
        fileCopyPercent.set(0);
        numberOfFiles.set(0);
        fileCount.set(0);
        getCurrentDestFileNameProperty().set("");
    }

    public int getFileCopyPercent() {
        return this.fileCopyPercent.get();
    }

    public int getFileCount() {
        return this.fileCount.get();
    }

    public int getNumberOfFiles() {
        return this.numberOfFiles.get();
    }

    public boolean getComplete() {
        return getCompleteProperty().get();
    }

    public void setComplete(boolean complete) {
        this.getCompleteProperty().set(complete);
    }

    /**
     * Items' complete properties are not linked to this one; it changes only through setComplete
     * or a replacement property.
     */
    public BooleanProperty getCompleteProperty() {
        return completeProperty;
    }

    public void setCompleteProperty(BooleanProperty completeProperty) {
        this.completeProperty = completeProperty;
    }

    public StringProperty getCurrentDestFileNameProperty() {
        return currentDestFileNameProperty;
    }

    public void setCurrentDestFileNameProperty(StringProperty currentDestFileNameProperty) {
        this.currentDestFileNameProperty = currentDestFileNameProperty;
    }

}
