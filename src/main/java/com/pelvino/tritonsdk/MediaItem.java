/*
 * Holds the state of one media transfer: the local file, remote and thumbnail urls with their key,
 * the direction, a state string, and types derived from the mime type and special flags. A
 * path-built item starts in state "geturl". setUrlAndKey or setThumbnailUrlAndKey supply the
 * remote side, and isSendable checks that enough is set. detectType must run after the flags and
 * docShare are set, because it reads them to choose both type fields.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

public final class MediaItem {
  private final String TAG = MediaItem.class.getSimpleName();
  private String sessionId;
  private String thumbnailUrl;
  private String key;
  private String url;
  private String transferDirection;
  private MocaCommon.MediaType mediaType = MocaCommon.MediaType.None;
  private String filePath;
  private String caption;
  private String label;
  private String remoteId;
  private boolean thumbnail;
  private String sourceName;
  private String state;
  private MOCA_IM_TYPE imType = MOCA_IM_TYPE.File;
  private String mimeType = "";
  private String fileName = "";
  /**
   * -1 means unknown; the path constructor leaves it at -1 when the file does not exist, which
   * makes isSendable false.
   */
  private long fileSize = -1;
  private boolean locked;
  private int progress = -1;
  private int retryCount = -1;
  private boolean docShare = false;
  private String docShareUrl = "";
  private String uniqueId;
  private ByteArrayOutputStream data;
  public boolean customPicture = false;
  public boolean myStatus = false;
  public boolean vmGreeting = false;
  private long duration = -1;

  /**
   * Copies every field except data, so the copy holds no buffered bytes and its getDataBytes
   * returns null.
   */
  public MediaItem(final MediaItem item){
    this.caption = "";
    this.sessionId = item.sessionId;
    this.key = item.key;
    this.url = item.url;
    this.thumbnailUrl = item.thumbnailUrl;
    this.transferDirection = item.transferDirection;
    this.mediaType = item.mediaType;
    this.filePath = item.filePath;
    this.caption = item.caption;
    this.label = item.label;
    this.remoteId = item.remoteId;
    this.sourceName = item.sourceName;
    this.state = item.state;
    this.imType = item.imType;
    this.mimeType = item.mimeType;
    this.fileName = item.fileName;
    this.fileSize = item.fileSize;
    this.docShare = item.docShare;
    this.docShareUrl = item.docShareUrl;
    this.progress = item.progress;
    this.retryCount = item.retryCount;
    this.customPicture = item.customPicture;
    this.myStatus = item.myStatus;
    this.vmGreeting = item.vmGreeting;
    this.thumbnail = item.thumbnail;
    this.duration = item.duration;
    this.locked = item.locked;
    this.uniqueId = item.uniqueId;
  }

  /**
   * fileName and fileSize are read from disk only if the file exists at construction time;
   * otherwise they stay "" and -1.
   */
  public MediaItem(final String transferDirection, final String filePath){
    this.caption = "";
    this.transferDirection = transferDirection;
    this.filePath = filePath;
    File f = new File(filePath);
    if(f.exists()) {
      this.fileName = f.getName();
      this.fileSize = f.length();
    }
    state = "geturl";
  }

  /**
   * Flags win over the mime type, checked in the order vmGreeting, myStatus, customPicture,
   * docShare. Only then is the mime type searched for "audio", "video" and "image", with File as
   * the fallback. Example: "video/mp4" with no flags gives Video, and the same with myStatus set
   * gives MyStatus.
   */
  private void resolveMediaType(){
    mediaType =
        (vmGreeting ? MocaCommon.MediaType.VmGreeting :
         (myStatus ? MocaCommon.MediaType.MyStatus :
          (customPicture ? MocaCommon.MediaType.CustomPicture :
           (docShare ? MocaCommon.MediaType.DocShare :
            (mimeType.contains("audio") ? MocaCommon.MediaType.Audio :
             (mimeType.contains("video") ? MocaCommon.MediaType.Video :
              (mimeType.contains("image") ? MocaCommon.MediaType.Picture : MocaCommon.MediaType.File)
             )
            )
           )
          )
         )
        );
  }

  /**
   * Requires at least one of the two urls, plus a key, a path and a positive size; a thumbnail url
   * alone satisfies the url part.
   */
  public boolean isSendable(){
    return
         !(TextUtils.isEmpty(thumbnailUrl) && TextUtils.isEmpty(url))
      && !TextUtils.isEmpty(key)
      && !TextUtils.isEmpty(filePath)
      && fileSize > 0;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getUrl() {
    return url;
  }

  /**
   * With nullAsEmpty set, a null url comes back as ""; otherwise null passes through.
   */
  public String getUrl(final boolean nullAsEmpty) {
    return (nullAsEmpty && url == null) ? "" : url;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public void setData(ByteArrayOutputStream data) {
    this.data = data;
  }

  /**
   * Returns a new array on each call, or null when no data has been set.
   */
  public byte[] getDataBytes() {
    return this.data != null ? data.toByteArray() : null;
  }

  public void setSessionId(String id) {
    this.sessionId = id;
  }

  public void setUrlAndKey(String url, String key) {
    this.url = url;
    this.key = key;
  }

  public String getThumbnailUrl(final boolean nullAsEmpty) {
    return (nullAsEmpty && thumbnailUrl == null) ? "" : thumbnailUrl;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public long getDuration() {
    return duration;
  }

  public boolean hasThumbnail() {
     return !TextUtils.isEmpty(thumbnailUrl);
  }

  public boolean isDownload() {
     return transferDirection.equals("download");
  }

  public boolean isUpload() {
     return transferDirection.equals("upload");
  }

  public String getTransferDirection() {
     return transferDirection;
  }

  /**
   * docShare follows the extension check on every call, so a non-document url clears both docShare
   * and the stored url. The type fields are not updated until detectType runs.
   */
  public void setDocShareUrl(final String url) {
    docShare = SdkFileUtils.isDocumentExtension(url);
    this.docShareUrl = docShare ? url : "";
  }

  public boolean isDocShare() {
    return docShare;
  }

  public String getDocShareUrl() {
    return docShareUrl;
  }

  public void setThumbnailUrlAndKey(String url, String key) {
    this.thumbnailUrl = url;
    this.key = key;
  }

  public MocaCommon.MediaType getMediaType() {
     return mediaType;
  }

  public String getKey(final boolean nullAsEmpty) {
    return (nullAsEmpty && key == null) ? "" : key;
  }

  public void setFilePath(String filePath) {
     this.filePath = filePath;
  }

  public String getFilePath() {
     return filePath;
  }

  public String getFilePath(final boolean nullAsEmpty) {
     return (nullAsEmpty && filePath == null) ? "" : filePath;
  }

  /**
   * The mime type is lowercased before matching. imType considers only docShare among the flags,
   * while mediaType also considers vmGreeting, myStatus and customPicture. For "image/png" with
   * customPicture set, imType is Picture and mediaType is CustomPicture.
   */
  public void detectType() {
     mimeType = SdkFileUtils.getMimeType(filePath);
     String mime = mimeType = mimeType.toLowerCase(Locale.getDefault());
     imType = (docShare ? MOCA_IM_TYPE.DocShare : (mime.contains("audio") ? MOCA_IM_TYPE.Audio : (mimeType.contains("video") ? MOCA_IM_TYPE.Video : (mimeType.contains("image") ? MOCA_IM_TYPE.Picture : MOCA_IM_TYPE.File))));
     resolveMediaType();
  }

  /**
   * Uses a different priority than resolveMediaType: docShare, customPicture, myStatus,
   * vmGreeting, then "thumbnail" is appended. Example: customPicture with thumbnail gives
   * "custompicturethumbnail", a plain thumbnail gives "thumbnail", and no flags give "".
   */
  public String getCategory() {
     String category = "";

     if(docShare) {
       category = "docshare";
     } else if(customPicture) {
       category = "custompicture";
     } else if(myStatus) {
       category = "mystatus";
     } else if(vmGreeting) {
       category = "vmgreeting";
     }

     if(thumbnail) {
       category = category + "thumbnail";
     }

     return category;
  }

  public MOCA_IM_TYPE getImType() {
     return imType;
  }

  public void setFileName(String fileName) {
     this.fileName = fileName;
  }

  public String getFileName() {
     return fileName == null ? "" : fileName;
  }

  public void setCaption(String caption) {
     this.caption = caption;
  }

  public String getCaption() {
     return caption == null ? "" : caption;
  }

  public void setLabel(String label) {
     this.label = label;
  }

  public String getLabel() {
     return label;
  }

  public void setRemoteId(String remoteId) {
     this.remoteId = remoteId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public boolean hasRemoteId() {
     return !TextUtils.isEmpty(remoteId);
  }

  public void setSourceName(String sourceName) {
     this.sourceName = sourceName;
  }

  public String getSourceName() {
    return sourceName;
  }

  public void setTransferDirection(String transferDirection) {
    this.transferDirection = transferDirection;
  }

  public void setState(String state) {
    this.state = state;
  }

  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public boolean isLocked() {
    return locked;
  }

  public String getState() {
    return state;
  }

  public boolean matchesSessionId(final String sessionId) {
    return this.sessionId.equals(sessionId);
  }

  public boolean isThumbnail() {
    return thumbnail;
  }

  public void setThumbnail(boolean thumbnail) {
    this.thumbnail = thumbnail;
  }

  /**
   * States are compared as exact strings; the path constructor sets "geturl", and setState can
   * replace it with any value.
   */
  public boolean needsUrl() {
    return state.equals("geturl");
  }

  public long getFileSize() {
     return this.fileSize;
  }

  public boolean isCompleted() {
     return state.equals("completed");
  }

  public int getProgress() {
     return progress;
  }

  public int getRetryCount() {
     return retryCount;
  }

  /**
   * Returns an empty string whatever the fields hold.
   */
  @Override
  public String toString()
  {
    return "";
  }
}
