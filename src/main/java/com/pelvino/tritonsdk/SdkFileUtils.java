/*
 * Builds the SDK's storage paths and offers small file helpers. init must run first: it creates
 * the root folder with its cache folders and the per-user Images, Audios, Videos and Docs folders.
 * It also stores rootDir, userDir and the user-prefixed folder names in static fields, which the
 * dir getters and the cache-based path builders read. The remaining methods work on plain path
 * strings: choosing a transfer chunk size, picking a MIME type, making a name unique, and copying,
 * reading or deleting files.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.text.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class SdkFileUtils {
    public static final String TAG = "ae";
    /**
     * init creates each of these under the root; getCacheDir and getDocShareDir return paths into
     * two of them.
     */
    private static final String[] CACHE_FOLDERS = new String[]{".sdkcache", ".sdktmp", "DocShare"};
    private static final String[] SIZE_UNITS = new String[]{"B", "KB", "MB", "GB", "TB"};
    private static final String[] SIZE_UNITS_ZH = new String[]{"Zh", "KZh", "MZh", "GZh", "TZh"};
    /**
     * rootDir and userDir stay empty until init, so the getters return relative paths such as
     * .sdkcache/ before it runs; init prefixes the four folder names with the user name.
     */
    private static String imagesFolder = "Images",
            audiosFolder = "Audios",
            videosFolder = "Videos",
            docsFolder = "Docs",
            rootDir = "",
            userDir = "";

    private SdkFileUtils() {
    }

    // Larger files are transferred in larger chunks.
    public static long chunkSizeFor(long size) {
        // Limits are in bytes: over 100 MiB gives 1 MiB chunks, over 50 MiB gives 512 KiB, over 10
        // MiB gives 256 KiB, over 1 MiB gives 128 KiB, and anything else gives 64 KiB. A 20 MiB
        // file (20971520) passes the 10485760 test and gets 262144. The parameter is reused to
        // hold the result.
        if (size <= 104857600) {
            if (size > 52428800) {
                size = 524288;
            } else if (size > 10485760) {
                size = 262144;
            } else if (size > 1048576) {
                size = 131072;
            } else {
                size = 65536;
            }
        } else {
            size = 1048576;
        }
        return size;
    }

    public static String getCacheDir() {
        return StringUtils.concatWithBuilder(new StringBuilder(), rootDir, ".sdkcache", "/");
    }

    /**
     * Returns the text after the last slash, so a/b.txt gives b.txt. A path with no slash or
     * ending in a slash comes back unchanged, so a/b/ stays a/b/. A null path throws inside the
     * try and is returned as null.
     */
    public static String getFileName(String filePath) {
        try {
            int index = filePath.lastIndexOf("/");
            if (index >= 0 && index + 1 != filePath.length()) {
                filePath = filePath.substring(index + 1);
            }
        } catch (Exception ignored) {
        }
        return filePath;
    }

    /**
     * Example: sessionId 42, extension jpg and isThumbnail true give the docs dir plus
     * mystatus42_thumbnail.jpg; an empty extension also drops the dot.
     */
    public static String buildStatusPath(String sessionId, String extension, boolean isThumbnail) {
        if (isThumbnail)
            sessionId = StringUtils.concatTwo(sessionId, "_thumbnail");
        return TextUtils.isEmpty(extension) ? getDocsDir() + "mystatus" + sessionId : getDocsDir() + "mystatus" + sessionId + "." + extension;
    }

    /**
     * With cache true the name goes inside the cache folder; otherwise only the bare name
     * custompicb plus userId plus .jpg is returned.
     */
    public static String buildCustomPicPath(String userId, boolean cache) {
        userId = StringUtils.concatThree("custompicb", userId, ".jpg");
        return cache ? getCacheDir() + userId : userId;
    }

    public static String buildCustomPicsPath(boolean cache) {
        // Uses the signed-in account's user id, so MocaImpl.account must be set before this is
        // called.
        String path = StringUtils.newStringBuilder("custompics").append(MocaImpl.account.getUserId()).append(".jpg").toString();
        return cache ? getCacheDir() + path : path;
    }

    /**
     * Any exception is swallowed, so the fields assigned after the failing step keep their earlier
     * values.
     */
    public static void init(String userName, String filePath) {
        try {
            File newFile = new File(filePath);
            if (!newFile.exists())
                newFile.mkdirs();

            rootDir = newFile.getAbsolutePath();

            for (int i = 0; i < CACHE_FOLDERS.length; i++) {
                newFile = new File(rootDir, CACHE_FOLDERS[i]);
                if (!newFile.exists())
                    newFile.mkdirs();
            }

            // The trailing slash is added only after the cache folders exist, so the getters can
            // append folder names directly.
            rootDir = rootDir + "/";
            userDir = MocaImpl.getDataDir().getPath() + "/" + userName + "/";

            // Media folder names are prefixed with the user name only once.
            if (!imagesFolder.contains(userName)) {
                imagesFolder = userName + " " + imagesFolder;
                audiosFolder = userName + " " + audiosFolder;
                videosFolder = userName + " " + videosFolder;
                docsFolder = userName + " " + docsFolder;
            }
            // These are the same names that getImagesDir, getAudiosDir, getVideosDir and
            // getDocsDir resolve under userDir.
            String[] partOfDir = {imagesFolder, audiosFolder, videosFolder, docsFolder};
            for (int i = 0; i < 4; i++) {
                newFile = new File(userDir, partOfDir[i]);
                if (!newFile.exists())
                    newFile.mkdirs();
            }
        } catch (Exception ignored) {
        }
    }

    public static String getDocShareDir() {
        return StringUtils.concatWithBuilder(new StringBuilder(), rootDir, "DocShare", "/");
    }

    public static String getFileExtension(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            // The directory part is cut off first, so a dot in a folder name is ignored. The index
            // > 0 test makes a name whose only dot comes first, such as .nomedia, yield an empty
            // extension. Example: dir/a.tar.gz gives gz.
            int index = filePath.lastIndexOf(File.separator);
            if (index >= 0)
                filePath = filePath.substring(index + 1);
            index = filePath.lastIndexOf(".");
            if (index > 0)
                return filePath.substring(index + 1);
        }
        return "";
    }

    /**
     * Same scheme as buildCustomPicPath, with the prefix custompicg and keyed by session id.
     */
    public static String buildGroupPicPath(String sessionId, boolean cache) {
        sessionId = StringUtils.concatThree("custompicg", sessionId, ".jpg");
        return cache ? getCacheDir() + sessionId : sessionId;
    }

    /**
     * Copies in 1 KiB blocks until read returns -1, and dstPath is truncated if it already exists.
     * True is returned once the loop ends, and errors while closing are ignored without changing
     * that. Failing to open, read or write returns false.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        InputStream is = null;
        OutputStream os = null;
        try {
            try {
                is = new FileInputStream(srcPath);
                os = new FileOutputStream(dstPath);
                byte[] data = new byte[1024];
                int i;
                while ((i = is.read(data)) > 0) {
                    os.write(data, 0, i);
                }
                return true;
            } finally {
                try {
                    if (is != null)
                        is.close();
                    if (os != null)
                        os.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static String getImagesDir() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(userDir), imagesFolder, "/");
    }

    private static String resolveImageMime(String ext, String mimeType) {
        // Only extensions ending in heic or heif override the mapped type, giving image/ plus the
        // lowercased extension, for example image/heic; anything else keeps mimeType.
        ext = ext.toLowerCase(Locale.getDefault());

        if (ext.endsWith("heic")) {
            return StringUtils.appendTwoAndReturn(new StringBuilder(), "image/", ext);
        } else if (ext.endsWith("heif")) {
            return StringUtils.appendTwoAndReturn(new StringBuilder(), "image/", ext);
        }

        return mimeType;
    }

    public static boolean isReadableFile(String filePath) {
        // False for an empty path, a missing file, a zero-length file or a directory; otherwise
        // the result of canRead.
        if (TextUtils.isEmpty(filePath))
            return false;
        File file = new File(filePath);
        if (file.exists() && file.length() != 0 && !file.isDirectory())
            return file.canRead();
        return false;
    }

    public static String getAudiosDir() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(userDir), audiosFolder, "/");
    }

    public static String getMimeType(String filePath) {
        if (filePath != null && filePath.trim().length() != 0) {
            String extension, mimeType = "*/*", foundMime = null;
            filePath = filePath.replaceAll("[^A-Za-z0-9_.]+", "").trim().toLowerCase(Locale.getDefault());
            extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

            if (!TextUtils.isEmpty(extension)) {
                foundMime = mimeTypeMap.getMimeTypeFromExtension(extension);
            }

            if (TextUtils.isEmpty(foundMime)) {
                extension = getFileExtension(filePath);
                if (!TextUtils.isEmpty(extension)) {
                    String extensionMime = mimeTypeMap.getMimeTypeFromExtension(extension);
                    if (!TextUtils.isEmpty(extensionMime))
                        mimeType = extensionMime;
                }
            } else {
                mimeType = foundMime;
            }
            // The extension passed here comes from whichever lookup was used last, so heic and
            // heif files get an image type even when MimeTypeMap knows none.
            return resolveImageMime(extension, mimeType);
        } else {
            return "*/*";
        }
    }

    public static String getVideosDir() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(userDir), videosFolder, "/");
    }

    public static boolean deleteFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                return file.delete();
            }
        }
        // True only when a file was there and is now deleted.
        return false;
    }

    public static String getDocsDir() {
        return StringUtils.appendTwoAndReturn(new StringBuilder().append(userDir), docsFolder, "/");
    }

    /**
     * A free name is found by adding _1, _2 and so on before the extension. Example: if /d/a.jpg
     * and /d/a_1.jpg exist, /d/a_2.jpg is returned, and a taken path with no extension such as
     * /d/notes becomes /d/notes_1. A path not found on disk gets no suffix.
     */
    public static String uniqueFilePath(String filePath) {
        int i = 0;
        String extension = getFileExtension(filePath);
        if (!TextUtils.isEmpty(extension)) {
            extension = StringUtils.concatTwo(".", extension);
            String fileNameNoExt = filePath.replace(extension, "");
            filePath = StringUtils.concatTwo(fileNameNoExt, extension);
            if (new File(filePath).exists()) {
                do i++;
                while (new File(fileNameNoExt + "_" + i + extension).exists());
                filePath = fileNameNoExt + "_" + i + extension;
            }
        } else if (new File(filePath).exists()) {
            do i++;
            while (new File(filePath + "_" + i).exists());
            filePath = filePath + "_" + i;
        }
        return filePath;
    }

    /**
     * Case-insensitive match against seven office and PDF extensions, given without the dot.
     */
    public static boolean isDocumentExtension(String extension) {
        if (!TextUtils.isEmpty(extension)) {
            extension = extension.toLowerCase(Locale.getDefault());
            switch (extension) {
                case "doc":
                case "docx":
                case "xls":
                case "xlsx":
                case "ppt":
                case "pptx":
                case "pdf":
                    return true;
            }
        }
        return false;
    }

    public static boolean deleteThumbnail(String buddyId) {
        // Deletes the cached file at the same path that buildCustomPicPath(buddyId, true) builds.
        buddyId = StringUtils.concatThree("custompicb", buddyId, ".jpg");
        return deleteFile(getCacheDir() + buddyId);
    }

    /**
     * Reads the whole file into memory. Each read is sized by available(), capped at 4096 bytes,
     * and reading stops when available() reaches zero or read returns -1. Returns null for a
     * missing or empty file or on any exception.
     */
    public static ByteArrayOutputStream readFileBytes(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                FileInputStream fis = new FileInputStream(file);
                int bufferSize = Math.min(4096, fis.available());
                byte[] buf = new byte[bufferSize];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                long size;
                do {
                    if (bufferSize != Math.min(4096, fis.available())) {
                        bufferSize = Math.min(4096, fis.available());
                    }
                    if (bufferSize <= 0)
                        break;
                    size = fis.read(buf, 0, bufferSize);
                    if (size > 0)
                        baos.write(buf, 0, (int) size);
                } while (size != -1);
                fis.close();
                return baos;
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
