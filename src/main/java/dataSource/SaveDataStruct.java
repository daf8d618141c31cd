/*
 * Carries one save job: the inclusive record range rangeStart to rangeEnd, the destination
 * directory and recording name, and progress and completion state. The paths, range list and file
 * settings are public fields that callers fill in after construction. Progress is published
 * through JavaFX properties that change listeners can watch. linkAtomics() copies the three
 * integer properties into AtomicInteger mirrors that keep following later changes. terminate is a
 * flag read through isTerminate().
 */
package dataSource;

import FileIO.IndexListRangeRecord;

import annotations.Annotations;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SaveDataStruct {
    public long rangeStart;
    public long rangeEnd;
    final public File selectedDirectory;
    final public String recordingName;
    /**
     * Neither constructor sets rangeList, the path fields or the file settings below, so they stay
     * null, zero or false until assigned directly.
     */
    public IndexListRangeRecord rangeList;
    public String srcBaseDir;
    public String srcDataPath;
    public String dstBaseDir;
    public String dstDataPath;
    public int fileSetIndex;
    public int linesPerFile;
    public boolean useOneFile;

    /**
     * SaveDataStructList listens to currentDestFileName on every item it holds, but not to
     * complete.
     */
    public BooleanProperty complete = new SimpleBooleanProperty(false);
    public StringProperty currentDestFileName = new SimpleStringProperty();

    /**
     * SaveDataStructList watches these three, so each change made through the setters below also
     * updates its totals.
     */
    final public IntegerProperty fileCopyPercent = new SimpleIntegerProperty(0);
    final public IntegerProperty numberOfFiles = new SimpleIntegerProperty(0);
    final public IntegerProperty fileCount = new SimpleIntegerProperty(0);

    public Annotations annotations;
    /**
     * Nothing in this class sets terminate; whoever holds the struct sets it, and it is read
     * through isTerminate().
     */
    final public AtomicBoolean terminate = new AtomicBoolean(false);
    public DeviceChannels deviceChannelsRef = null;

    //atomic mirrors of the progress properties, kept in step by linkAtomics()
    final public AtomicInteger linkedFileCopyPercent = new AtomicInteger(0);
    final public AtomicInteger linkedNumberOfFiles = new AtomicInteger(0);
    final public AtomicInteger linkedFileCount = new AtomicInteger(0);

    /**
     * Leaves deviceChannelsRef null; the other constructor is the one that stores channels.
     */
    public SaveDataStruct(long rangeStart, long rangeEnd, File selectedDirectory, String recordingName,
                          Annotations annotations) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.selectedDirectory = selectedDirectory;
        this.recordingName = recordingName;
        this.annotations = annotations;
    }

    public SaveDataStruct(long rangeStart, long rangeEnd, File selectedDirectory, String recordingName,
                          DeviceChannels dc, Annotations annotations) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.selectedDirectory = selectedDirectory;
        this.recordingName = recordingName;
        this.deviceChannelsRef = dc;
        this.annotations = annotations;
    }

    /**
     * Each mirror is first seeded with its property's current value, so a value set before this
     * call is kept, and then follows every later change through a listener. That listener runs on
     * whichever thread sets the property.
     */
    public void linkAtomics() {
        linkedFileCopyPercent.set(fileCopyPercent.get());
        fileCopyPercent.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                linkedFileCopyPercent.set(newValue.intValue());
            }
        });

        linkedFileCount.set(fileCount.get());
        fileCount.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                linkedFileCount.set(newValue.intValue());
            }
        });

        linkedNumberOfFiles.set(numberOfFiles.get());
        numberOfFiles.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                linkedNumberOfFiles.set(newValue.intValue());
            }
        });

    }

    public void setComplete() {
        complete.set(true);
    }

    public int getFileCount() {
        return fileCount.get();
    }

    public void setFileCount(int fc) { this.fileCount.set(fc); }

    public int getNumberOfFiles() {
        return numberOfFiles.get();
    }

    public void setNumberOfFiles(int nof) { this.numberOfFiles.set(nof); }

    /**
     * Reads and then writes the property, so listeners see a single change, for example from 4 to
     * 5.
     */
    public void incrementFileCount() {
        this.fileCount.set(this.fileCount.get() + 1);
    }

    public void setFileCopyPercent(int fcp) {
        this.fileCopyPercent.set(fcp);
    }

    public void setCurrentDestFileName(String cfn) {
        this.currentDestFileName.set(cfn);
    }

    public void setComplete(boolean state) {
        this.complete.set(state);
    }

    public boolean isTerminate() {
        return terminate.get();
    }

    /**
     * get the number of records in the range start to end
     * @return rangeEnd minus rangeStart plus one, the end being inclusive
     */
    public long getNumberOfRecords() {
        // Example: rangeStart 100 and rangeEnd 199 give 199 - 100 + 1 = 100 records, and equal
        // start and end give 1.
        return rangeEnd - rangeStart + 1;
    }
}
