package com.pelvino.tritonsdk;

/**
 * Receives the progress and the outcome of a file transfer (FileTransferManager, FileTransferThread).
 */
public interface MocaFtListener {
    /**
     * Called repeatedly while the transfer runs. The other overload reports how it ended.
     */
    void onMocaFtStatus(MediaItem item, long progress, long total);

    void onMocaFtStatus(MediaItem item, boolean complete, MocaCommon.TransferState status, String error);
}
