/*
 * Manages the app's on-device media storage: a root folder named after a prefix, per-type
 * subfolders with nested sent folders, and hidden helper folders, plus helpers for names, sizes,
 * durations and MIME types. initDirectories must run first, because it sets rootPath and rewrites
 * the static folder names that every path getter builds on. Two background tasks drain shared
 * static queues. ThumbnailTask turns pendingThumbs pairs into thumbnail files. MediaCleanupTask
 * copies pendingItems into place, hands them to the UI thread through finishedItems, and reports
 * each successful copy to AppController.MediaSaver.
 */
package app.chat.media;

import com.pelvino.tritonsdk.TritonUtil;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.graphics.Color;

import app.meeting.AppController;
import app.meeting.MeetingModels;
import app.text.StringUtils;
import com.pelvino.nirvana.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MediaFiles {
    /**
     * Created under rootPath by initDirectories; they are never prefixed.
     */
    public static final String[] hiddenDirs = new String[]{".tmp", ".Statuses"};
    /**
     * Rewritten in place by initDirectories, so after it runs each entry carries the prefix, e.g.
     * "MyApp Images".
     */
    public static final String[] folderNames = new String[]{"Images", "Audios", "Videos", "Docs", "Whiteboard"};
    public static final String[] sizeUnits = new String[]{"B", "KB", "MB", "GB", "TB"};
    public static String imagesDir = "Images";
    public static String audiosDir = "Audios";
    public static String videosDir = "Videos";
    public static String docsDir = "Docs";
    public static String whiteboardDir = "Whiteboard";
    public static String sentDir = "Sent";
    /**
     * Queue read by ThumbnailTask; each pair holds the thumbnail output path first and the source
     * media path second.
     */
    public static ArrayList<Pair<String, String>> pendingThumbs = new ArrayList<>();
    public static ThumbnailTask thumbnailTask = null;
    /**
     * Queue read by MediaCleanupTask in the background; each item moves to finishedItems once
     * processed, whether or not its copy succeeded.
     */
    public static final ArrayList<MeetingModels.ContactInfo> pendingItems = new ArrayList<>();
    public static MediaCleanupTask cleanupTask = null;
    public static final List<MeetingModels.ContactInfo> finishedItems = new ArrayList<>();
    /**
     * Null until initDirectories runs; it always ends with "/" so the getters can append folder
     * names directly.
     */
    public static String rootPath;

    public static void initDirectories(String name) {
        // Spaces are removed, so "My App" gives the prefix "MyApp".
        String prefix = name.replace(" ", "").trim();
        File file = new File(getStorageDir().getAbsolutePath(), prefix);
        if (!file.exists()) {
            file.mkdirs();
        }
        rootPath = file.getAbsolutePath() + "/";
        // The block runs when any of the five type names lacks the prefix. When all already
        // contain it, e.g. on a repeat call with the same name, nothing is renamed or prefixed
        // again.
        if (!audiosDir.contains(prefix) || !videosDir.contains(prefix) || !imagesDir.contains(prefix) || !docsDir.contains(prefix) || !whiteboardDir.contains(prefix)) {
            for (String folder : folderNames) {
                File folderFile = new File(rootPath, folder);
                if (folderFile.exists()) {
                    // Existing unprefixed folders are renamed rather than recreated, so their
                    // files move to "MyApp Images" and similar.
                    folderFile.renameTo(new File(rootPath, prefix + " " + folder));
                }
            }
            audiosDir = prefix + " " + audiosDir;
            videosDir = prefix + " " + videosDir;
            imagesDir = prefix + " " + imagesDir;
            docsDir = prefix + " " + docsDir;
            whiteboardDir = prefix + " " + whiteboardDir;
            sentDir = prefix + " " + sentDir;

            for (int index = 0; index < folderNames.length; index++) {
                // names is the same array as folderNames, so this loop changes the shared static
                // array itself.
                String[] names = folderNames;
                names[index] = prefix + " " + names[index];
            }
        }
        for (String hiddenName : hiddenDirs) {
            File tmpFile = new File(rootPath, hiddenName);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
        }
        String[] tmpFolders = folderNames;
        for (String tmpFolder : tmpFolders) {
            File tmpFile = new File(rootPath, tmpFolder);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            // After prefixing, the names match, so a sent subfolder is made under images, audio,
            // videos and docs but not under whiteboard.
            if (tmpFolder.equals(imagesDir) || tmpFolder.equals(audiosDir) || tmpFolder.equals(videosDir) || tmpFolder.equals(docsDir)) {
                File tmpFile2 = new File(tmpFile.getAbsolutePath() + "/", sentDir);
                if (!tmpFile2.exists()) {
                    tmpFile2.mkdirs();
                }
            }
        }
    }

    public static File getStorageDir() {
        // With useRootDir false this resolves to the app's own external media folder, not the
        // storage root.
        return getMediaDir(MainActivity.instance, false);
    }

    public static String getExtension(String path) {
        int start;
        if (path == null || path.length() == 0) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf(".");
        // A dot at index 0 or at the very end yields "", so ".nomedia" and "file." have no
        // extension, while "a.b.mp4" gives "mp4".
        return (lastIndexOf <= 0 || (start = lastIndexOf + 1) >= path.length()) ? "" : path.substring(start, path.length());
    }

    /**
     * Returns an error message, or null when the size is acceptable; a missing file reports size 0
     * and so counts as invalid.
     */
    public static String checkFileSize(String path) {
        long fileSize = getFileSize(path);
        if (fileSize == 0) {
            return "Invalid file";
        }
        // 15728640 is 15 * 1024 * 1024 bytes, i.e. 15 MB.
        if (fileSize > 15728640) {
            return "File size is higher than limits";
        }
        return null;
    }

    public static String formatDuration(long millis) {
        String prefix;
        if (millis <= 0) {
            return "00:00";
        }
        // Example: 3725000 ms gives 1 hour, a remainder of 125000, then 2 minutes and 5 seconds,
        // so the text before the seconds becomes "1:02:0".
        int hours = (int) (millis / 3600000);
        long remainder = millis % 3600000;
        int minutes = (int) (remainder / 60000);
        int seconds = (int) ((remainder % 60000) / 1000);
        String empty = "";
        if (hours > 0) {
            prefix = hours + ":";
            if (minutes < 10) {
                prefix = prefix + "0";
            }
        } else {
            // Without hours, minutes are not padded, so 65000 ms leads to the text "1:0" before
            // the seconds.
            prefix = empty;
        }
        String text = prefix + minutes + ":";
        if (seconds < 10) {
            text = text + "0";
        }
        return StringUtils.concatInt(text, seconds);
    }

    public static String formatFileSize(long bytes) {
        if (bytes <= 0) {
            return "0 KB";
        }
        double size = (double) bytes;
        // The unit index is the whole part of log base 1024. For 1536 bytes it is 1, and 1536 /
        // 1024 = 1.5 formats as "1.5 KB"; 500 bytes stays at index 0 and gives "500 B".
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024.0d));
        StringBuilder sb = new StringBuilder();
        sb.append(new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0d, (double) unitIndex)));
        sb.append(" ");
        sb.append(sizeUnits[unitIndex]);
        return sb.toString();
    }

    public static boolean copyFile(String sourcePath, String targetPath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Identical paths count as a successful copy without opening the file, which would
            // otherwise be truncated by the output stream before it is read.
            if (sourcePath.equals(targetPath)) {
                return true;
            }
            inputStream = new FileInputStream(sourcePath);
            outputStream = new FileOutputStream(targetPath);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                // read returns -1 at end of stream, which ends the copy loop.
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception unused) {
            }
            // The copy counts as successful even if closing a stream throws.
            return true;
        } catch (Exception unused) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }
            return false;
        } catch (Throwable th) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }
            throw th;
        }
    }

    /**
     * Returns -1 for an empty path, 0 for a missing path or a plain file, and otherwise the number
     * of direct entries deleted.
     */
    public static int deleteFilesIn(String path) {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        try {
            File file = new File(path);
            if (!file.exists()) {
                return 0;
            }
            if (file.isDirectory()) {
                String[] list = file.list();
                int deleted = 0;
                try {
                    for (int index = 0; index < list.length; index++) {
                        // File.delete does not remove non-empty subdirectories, so those entries
                        // are skipped and not counted.
                        if (new File(path, list[index]).delete()) {
                            deleted++;
                        }
                    }
                    // The folder itself is removed only once it is empty; its result does not
                    // change the returned count.
                    file.delete();
                } catch (Exception unused) {
                }
                return deleted;
            }
            return 0;
        } catch (Exception unused2) {
            return 0;
        }
    }

    public static String getSentVideosPath() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(getVideosPath()), sentDir, "/");
    }

    public static String getSentDocsPath() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(getDocsPath()), sentDir, "/");
    }

    /**
     * Returns the path unchanged when it is free; otherwise it adds _1, _2, and so on before the
     * extension until no file exists.
     */
    public static String uniqueFileName(String path) {
        String extension = getExtension(path);
        if (TextUtils.isEmpty(extension)) {
            if (!new File(path).exists()) {
                return path;
            }
            int counter = 0;
            while (true) {
                counter++;
                // Without an extension the counter goes at the end: "/x/notes" becomes
                // "/x/notes_1".
                String candidate = path + "_" + counter;
                if (!new File(candidate).exists()) {
                    return candidate;
                }
            }
        } else {
            String dotExtension = StringUtils.concatTwo(".", extension);
            // replace removes every ".ext" occurrence, not just the last one, before the extension
            // is added back once.
            String basePath = path.replace(dotExtension, "");
            String candidate = StringUtils.concatTwo(basePath, dotExtension);
            if (!new File(candidate).exists()) {
                return candidate;
            }
            int counter = 0;
            while (true) {
                counter++;
                // Example: with "/x/photo.jpg" taken, the first candidate is "/x/photo_1.jpg".
                String numbered = basePath + "_" + counter + dotExtension;
                if (!new File(numbered).exists()) {
                    return numbered;
                }
            }
        }
    }

    public static String getAudiosPath() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(rootPath), audiosDir, "/");
    }

    public static String getSentAudiosPath() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(getAudiosPath()), sentDir, "/");
    }

    /**
     * Builds a timestamped target under the matching sent folder and keeps the source's extension,
     * e.g. ".../MyApp Images/MyApp Sent/IMG-<timestamp>.jpg".
     */
    public static String getNewFileName(MeetingModels.FileType fileType, String fileName) {
        if (!TextUtils.isEmpty(fileName) && fileType != MeetingModels.FileType.None) {
            String baseName = "";
            switch (fileType) {
                case FtImage:
                    // The millisecond part of the pattern separates names created within the same
                    // second.
                    baseName = getSentImagesPath() + "IMG-" + MeetingUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case FtAudio:
                    baseName = getSentAudiosPath() + "AUD-" + MeetingUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case FtVideo:
                    baseName = getSentVideosPath() + "VID-" + MeetingUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case FtFile:
                    baseName = getSentDocsPath() + "DOC-" + MeetingUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                default:
                    // Types other than the four handled return null, so callers must handle a
                    // missing name.
                    return null;
            }
            String extension = getExtension(getFileNameFromPath(fileName));
            if (TextUtils.isEmpty(baseName)) {
                baseName = StringUtils.newStringBuilder("").append(System.currentTimeMillis()).toString();
            }
            return StringUtils.concatThree(baseName, ".", extension);
        }
        // With an empty name or FileType.None, the result is a bare millisecond timestamp under
        // the sent images folder, with no extension.
        return getSentImagesPath() + System.currentTimeMillis();
    }

    /**
     * Returns true only when an existing file was actually deleted; null, blank, missing paths and
     * thrown errors all give false.
     */
    public static boolean deleteFile(String filePath) {
        try {
            if (filePath == null) {
                return false;
            }
            if (filePath.trim().length() == 0) {
                return false;
            }
            File file = new File(filePath);
            if (file.exists()) {
                return file.delete();
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    public static String getDocsPath() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(rootPath), docsDir, "/");
    }

    public static File getMediaDir(Context context, boolean useRootDir) {
        if (useRootDir) {
            return Environment.getExternalStorageDirectory();
        }
        File[] externalMediaDirs = context.getExternalMediaDirs();
        // getExternalMediaDirs can be empty when no media volume is available, so the app's
        // Documents files folder is used instead.
        if (externalMediaDirs == null || externalMediaDirs.length == 0 || externalMediaDirs.length <= 0) {
            return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }
        return externalMediaDirs[0];
    }

    /**
     * Returns -1 for a missing, empty or unreadable file and 0 if the metadata retriever throws;
     * otherwise the result is the parsed duration, with -1L as the fallback passed to parseLong.
     */
    public static long getVideoDuration(String path) {
        if (!isReadableFile(path)) {
            return -1;
        }
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(path);
            // The duration is in milliseconds.
            String extractMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();
            return TritonUtil.parseLong(extractMetadata, -1L);
        } catch (Exception unused) {
            return 0L;
        }
    }

    /**
     * A zero result covers an empty path, a missing file and a real empty file alike.
     */
    public static long getFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0L;
        }
        File file = new File(path);
        if (file.exists()) {
            return file.length();
        }
        return 0L;
    }

    public static String getFileNameFromPath(String path) {
        try {
            int lastIndexOf = path.lastIndexOf("/");
            // A path with no slash, or one ending in a slash, is returned whole; a null path
            // throws, is caught and returns null.
            if (lastIndexOf >= 0 && lastIndexOf + 1 != path.length()) {
                return path.substring(lastIndexOf + 1);
            }
            return path;
        } catch (Exception unused) {
            return path;
        }
    }

    public static String getImagesPath() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(rootPath), imagesDir, "/");
    }

    public static String getSentImagesPath() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(getImagesPath()), sentDir, "/");
    }

    public static String getMimeType(String fileName, boolean fromFile) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        // With fromFile set, the file must exist, be non-empty and be readable, or the result is
        // "".
        if (fromFile && !isReadableFile(fileName)) {
            return "";
        }
        // Lowercasing lets upper-case extensions such as "JPG" match MimeTypeMap's lower-case
        // entries, and the result is lowercased as well.
        String lowerCase = fileName.toLowerCase();
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(lowerCase);
        if (TextUtils.isEmpty(fileExtensionFromUrl)) {
            // When MimeTypeMap cannot take an extension from the name, the plain last-dot
            // extension is tried instead.
            fileExtensionFromUrl = getExtension(lowerCase);
        }
        String mimeTypeFromExtension = TextUtils.isEmpty(fileExtensionFromUrl) ? "" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
        return mimeTypeFromExtension != null ? mimeTypeFromExtension.toLowerCase() : "";
    }

    public static String getTempPath() {
        return StringUtils.concatWithBuilder(new StringBuilder(), rootPath, ".tmp", "/");
    }

    /**
     * Looks in the type folder itself, not its sent folder, for "<id>_thumbnail" with a png, jpg
     * or jpeg ending, in that order, and falls back to the shared file's local path when none is
     * readable.
     */
    public static String getThumbnailPath(MeetingModels.ChatMessage msg) {
        String fileName;
        if (msg.fileType == MeetingModels.FileType.FtImage) {
            fileName = getImagesPath() + msg.id + "_thumbnail.";
        } else if (msg.fileType == MeetingModels.FileType.FtVideo) {
            fileName = getVideosPath() + msg.id + "_thumbnail.";
        } else if (msg.fileType == MeetingModels.FileType.FtAudio) {
            // This name has no trailing dot, unlike the other types, so the candidates end in
            // "_thumbnailpng" and similar.
            fileName = getAudiosPath() + msg.id + "_thumbnail";
        } else if (msg.fileType != MeetingModels.FileType.FtFile) {
            fileName = null;
        } else {
            fileName = getDocsPath() + msg.id + "_thumbnail.";
        }
        if (isReadableFile(fileName + "png")) {
            return StringUtils.concatTwo(fileName, "png");
        }
        if (isReadableFile(fileName + "jpg")) {
            return StringUtils.concatTwo(fileName, "jpg");
        }
        if (isReadableFile(fileName + "jpeg")) {
            return StringUtils.concatTwo(fileName, "jpeg");
        }
        return msg.sharedFile.localPath;
    }

    /**
     * Gives the output path for a new thumbnail in the type's sent folder, always ending in .jpg;
     * unhandled types return null.
     */
    public static String getThumbnailFileName(MeetingModels.FileType fileType, String fileName) {
        if (fileType == MeetingModels.FileType.FtImage) {
            return getSentImagesPath() + fileName + "_thumbnail.jpg";
        } else if (fileType == MeetingModels.FileType.FtVideo) {
            return getSentVideosPath() + fileName + "_thumbnail.jpg";
        } else if (fileType == MeetingModels.FileType.FtAudio) {
            return getSentAudiosPath() + fileName + "_thumbnail.jpg";
        } else if (fileType != MeetingModels.FileType.FtFile) {
            return null;
        } else {
            return getSentDocsPath() + fileName + "_thumbnail.jpg";
        }
    }

    public static String getVideosPath() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(rootPath), videosDir, "/");
    }

    public static String getWhiteboardPath() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(rootPath), whiteboardDir, "/");
    }

    public static boolean isReadableFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // Zero-length files count as unreadable, so callers skip files that are empty or only half
        // written.
        return file.exists() && file.length() != 0 && file.canRead();
    }

    /**
     * Takes its work from the shared pendingThumbs queue rather than from its parameters; running
     * stays true until onPostExecute runs on the main thread.
     */
    public static class ThumbnailTask extends AsyncTask<String, Integer, Void> {
        public boolean running = true;

        @Override
        public Void doInBackground(String... params) {
            try {
                while (MediaFiles.pendingThumbs.size() != 0) {
                    // Each entry is removed before it is processed, so a failure does not retry
                    // the same entry.
                    Pair<String, String> pair = MediaFiles.pendingThumbs.remove(0);
                    String thumbPath = pair.first;
                    String sourcePath = pair.second;
                    if (!TextUtils.isEmpty(sourcePath)) {
                        File file = new File(sourcePath);
                        if (file.exists()) {
                            // Reading the MIME type with fromFile set also requires the file to be
                            // readable and non-empty, or the image path is taken.
                            boolean isVideo = MediaFiles.getMimeType(file.getPath(), true).contains("video");
                            if (isVideo) {
                                Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), 1);
                                if (videoThumbnail != null) {
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    // Video frames are saved as JPEG at quality 100 to thumbPath.
                                    videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                                    FileOutputStream fileOutputStream = new FileOutputStream(thumbPath);
                                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                                    fileOutputStream.close();
                                }
                            } else {
                                saveThumbnail(file.getAbsolutePath(), thumbPath);
                            }
                        }
                    }
                }
            } catch (Exception unused) {
            }
            return null;
        }

        /**
         * Produces a square PNG thumbnail; any failure, such as a file that cannot be decoded, is
         * swallowed and no file is written.
         */
        public final void saveThumbnail(String sourcePath, String thumbPath) {
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(sourcePath));
                Float width = Float.valueOf((float) bitmap.getWidth());
                float heightValue = (float) bitmap.getHeight();
                width.floatValue();
                Float height = Float.valueOf(heightValue);
                height.floatValue();
                // Side length is 64 when either dimension is under 256, otherwise 128; for example
                // 300 x 200 gives 100 < 128, so 64.
                Float size = (width.floatValue() / 2.0f < 128.0f || height.floatValue() / 2.0f < 128.0f) ? Float.valueOf(64.0f) : Float.valueOf(128.0f);
                bitmap.setHasAlpha(true);
                // extractThumbnail scales and center-crops to the square size.
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, Math.round(size.floatValue()), Math.round(size.floatValue()));
                if (!thumbnail.isMutable()) {
                    // A Canvas can draw only into a mutable bitmap, so an immutable result is
                    // copied as ARGB_8888 first.
                    thumbnail = thumbnail.copy(Bitmap.Config.ARGB_8888, true);
                }
                new Canvas(thumbnail).drawColor(Color.BLACK, PorterDuff.Mode.DST_IN);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG keeps the alpha channel enabled earlier with setHasAlpha.
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                FileOutputStream fileOutputStream = new FileOutputStream(thumbPath);
                fileOutputStream.write(byteArray);
                fileOutputStream.close();
            } catch (Exception unused) {
            }
        }

        @Override
        public void onPostExecute(Void result) {
            this.running = false;
        }
    }

    /**
     * Copies the queued files in the background and finishes the work on the main thread in
     * onPostExecute, where the finishedItems queue is drained.
     */
    public static class MediaCleanupTask extends AsyncTask<MeetingModels.ContactInfo, Integer, Void> {
        public boolean running = true;

        @Override
        public Void doInBackground(MeetingModels.ContactInfo... items) {
            try {
                while (MediaFiles.pendingItems.size() != 0) {
                    MeetingModels.ContactInfo item = MediaFiles.pendingItems.remove(0);
                    if (!item.copied) {
                        // The literal "getpath" marks an item whose target must be generated from
                        // its type and source name.
                        if (!TextUtils.isEmpty(item.targetPath) && item.targetPath.equals("getpath")) {
                            item.targetPath = MediaFiles.getNewFileName(item.fileType, item.sourcePath);
                        }
                        item.copied = copyFile(item.sourcePath, item.targetPath);
                    }
                    // Every processed item is queued, including failed copies, so onPostExecute
                    // sees all of them.
                    MediaFiles.finishedItems.add(item);
                }
            } catch (Exception unused) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            this.running = false;
            // Items whose copy failed are removed from the queue here without any further
            // handling.
            while (MediaFiles.finishedItems.size() != 0) {
                MeetingModels.ContactInfo item = MediaFiles.finishedItems.remove(0);
                if (item.copied) {
                    // When source and target are the same path, nothing is deleted, since that
                    // would remove the only copy.
                    if (!item.sourcePath.equals(item.targetPath)) {
                        String sourcePath = item.sourcePath;
                        // on Android 10 and later the copied source file is removed
                        if (Build.VERSION.SDK_INT >= 29 && !TextUtils.isEmpty(sourcePath) && isReadableFile(sourcePath)) {
                            MediaFiles.deleteFile(sourcePath);
                        }
                    }
                    // Reports only copied items, after any source removal, passing the final
                    // target path.
                    AppController.MediaSaver.onFileCopied(item.fileType, item.targetPath);
                }
            }
        }
    }
}
