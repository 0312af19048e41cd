/*
 * File transfer descriptor built either from a stored ShareRecord or as a bare placeholder with
 * only a direction and an id. get looks a file up by id for file message types and returns a
 * placeholder when no record exists. With referenceDirection set, it first marks the stored record
 * as failed, both in memory and in the store.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;

public class MOCA_FILE_INFO {
    public boolean isUpload = false;
    public String path = "";
    public String name = "";
    public long size = -1;
    public int slideCount = -1;
    public String id = "";
    public String status = "";
    public String thumbnailUrl = "";

    /**
     * Other fields keep their defaults: empty strings, and -1 for size and slideCount.
     */
    public MOCA_FILE_INFO(boolean isUpload, String id) {
        this.isUpload = isUpload;
        this.id = id;
    }

    public MOCA_FILE_INFO(MocaMessageUtils.ShareRecord file) {
        this.isUpload = file.isUpload;
        this.id = file.fileId;
        this.name = file.fileName;
        this.path = file.filePath;
        this.size = file.size;
        // Stores the transfer state's string form, or "null" when the state is null.
        this.status = "" + file.transferState;
        this.slideCount = file.slideCount;
    }

    /**
     * Returns null for Text, UiInfo and UiError, so callers must handle a null result.
     */
    public static MOCA_FILE_INFO get(String fileId, MOCA_IM_TYPE type, boolean referenceDirection) {
        switch (type) {
            case Picture:
            case Audio:
            case Video: case File: case DocShare:
                MocaMessageUtils.ShareRecord file = FileRecordStore.getInstance().getById(fileId);
                if (file != null){
                    if (referenceDirection){
                        // The record is changed before it is wrapped, so the returned info reports
                        // the Failed state, and the Status column is written as 7 for the same
                        // file id.
                        file.transferState = MocaCommon.TransferState.Failed;
                        ContentValues values = new ContentValues();
                        values.put(FileRecordStore.FileColumn.Status.name(), 7);
                        FileRecordStore.getInstance().update(values, file.fileId);
                    }
                    return new MOCA_FILE_INFO(file);
                }
                else
                    return new MOCA_FILE_INFO(false, fileId);
        }
        return null;
    }

    @Override
    public String toString() {
        return "";
    }
}
