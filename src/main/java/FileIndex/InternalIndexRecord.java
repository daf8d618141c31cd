/*
 * Pairs an IndexFileRecord_V1 with its byte offset in the index file and a list of sparse data
 * files, so callers can step to neighbouring records and list every file name the entry covers.
 * filePosition stays -1 until a caller sets it, and both position helpers then return -1.
 */
package FileIndex;

import java.util.List;

import sparseData.SparseDataInFile;

public class InternalIndexRecord {
    public final IndexFileRecord_V1 fileIndexRecord;
    public long filePosition = -1;
    public List<SparseDataInFile> sparseDataList;
    
    public InternalIndexRecord(IndexFileRecord_V1 fileIndexRecord, List<SparseDataInFile> sparseDataList) {
        this.fileIndexRecord  = fileIndexRecord;
        this.sparseDataList = sparseDataList;
    }
    
    /**
     * The next record starts fullRecordSize bytes later; at position 120 with two names (30 + 2*32
     * = 94 bytes) this gives 214.
     */
    public long nextFilePosition() {
        if (filePosition == -1) return -1;
        return filePosition + fileIndexRecord.fullRecordSize;
    }
    
    public long prevFilePosition() {
        if (filePosition == -1) return -1;
        return filePosition - fileIndexRecord.fullRecordSize;
    }
    
    @Override
    public InternalIndexRecord clone() {
        // The index record is cloned, but the same sparseDataList object is shared with the
        // original.
        InternalIndexRecord retVal = new InternalIndexRecord(this.fileIndexRecord.clone(), this.sparseDataList);
        retVal.filePosition = this.filePosition;
        return retVal;
    }
    
    public String[] getFileNameStrs() {
        String[] retVal = new String[this.fileIndexRecord.getFileNameStrs().length + this.sparseDataList.size()];
        int i = 0;
        for (i=0; i<this.fileIndexRecord.getFileNameStrs().length; i++) {
            retVal[i] = this.fileIndexRecord.getFileNameStrs()[i];
        }
        // i carries on from the first loop, so sparse file names follow the stream file names in
        // list order.
        for (int j=0; j<this.sparseDataList.size(); i++,j++) {
            retVal[i] = this.sparseDataList.get(j).fileName();
        }
        return retVal;
    }
    
    public String[] getStreamDataFileNameStrs() {
        String[] retVal = new String[this.fileIndexRecord.getFileNameStrs().length];
        int i = 0;
        for (i=0; i<this.fileIndexRecord.getFileNameStrs().length; i++) {
            retVal[i] = this.fileIndexRecord.getFileNameStrs()[i];
        }
        return retVal;
    }
}
