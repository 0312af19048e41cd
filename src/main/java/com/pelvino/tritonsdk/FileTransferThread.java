/*
 * Runs one MediaItem transfer, upload or download, on its own thread over an HTTP multipart POST.
 * run() checks the local file for uploads, copies the item's label into its remote id and calls
 * postMultipart. postMultipart builds the URL, writes the body through openUploadStream (and
 * writeFileContent for file bytes), then either streams the reply into a local file (downloadFile)
 * or parses an XML status reply (handleResponse) that sets the item's state. run() then reports
 * Complete or Failed to the MocaFtListener, which it calls on every path, so setStatusListener
 * must be called before start(). The cancelled flag is polled between steps and inside both copy
 * loops.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import app.text.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class FileTransferThread extends Thread
{
    private static final String TAG = FileTransferThread.class.getSimpleName();

    /**
     * The item being moved; its remote id, state, file path, file name and size are written back
     * here as the transfer proceeds.
     */
    private final MediaItem transfer;
    /**
     * Fixed at construction; the match is exact and case-sensitive, so any direction other than
     * "upload" (for example "Upload") is handled as a download.
     */
    private final boolean uploading;
    /**
     * Last failure text; run() sends it to the listener, and if it is still empty at the end it is
     * replaced by the item's error state or a generic text.
     */
    private String errorMessage = null;
    /**
     * Set from another thread by cancel(); checked before connecting, after the response, and on
     * each pass of both copy loops.
     */
    private boolean cancelled = false;

    /**
     * Called synchronously from this thread for progress and from run() for the final result.
     */
    private MocaFtListener statusListener;

    // Tracks total bytes sent/received globally across all transfers
    public static long sentBytes = 0;
    /**
     * sentBytes grows by the full multipart body size per request; receivedBytes grows by a
     * download's declared Content-Length or by the counted bytes of a status reply.
     */
    public static long receivedBytes = 0;

    //region Constructor

    public FileTransferThread(MediaItem item)
    {
        this.transfer = item;
        // Case-sensitive comparison, so "Upload" counts as a download.
        this.uploading = item.getTransferDirection().equals("upload");
    }

    //endregion

    //region HTTP Multipart

    private int postMultipart(String url, boolean postFile)
    {
        // Returns the HTTP status code, or -1 when cancelled before connecting or during the
        // exchange, or when an exception is thrown before the status is read. An exception after
        // the status is read keeps it: a 200 followed by an IOException in downloadFile returns
        // 200 with errorMessage "Error - Unknown", and run() then fails because the item is not
        // completed.
        HttpURLConnection httpURLConnection;
        DataOutputStream dos;

        int serverResponseCode = -1;
        String serverResponseMessage;

        try
        {
            // Cancelling before this point avoids opening any connection.
            if (cancelled)
                return -1;

            // Append common params to URL.
            if (MocaImpl.account.enabled)
            {
                // Upload files to NewUploadFile while in Guest Mode.
                if (MocaImpl.account.guestSettings.isOn)
                    url = url.replace("UploadFile.php", "NewUploadFile.php");

                // Set query string delimiter.
                if (! url.contains("?"))
                    url += "?";

                // Append common params to query string.
                StringBuilder buffer = new StringBuilder();
                // Query joining, traced: "h/UploadFile.php" gains "?" and, having no "=", takes
                // the params directly; "h/x.php?id=5" already has "?" and "=", so "&" is inserted
                // first.
                RequestBuilder.appendCommonParams(buffer, false);

                // Set query string delimiter.
                if (url.contains("="))
                    url += "&";

                // Append common params.
                url += buffer.toString();
            }

            // A malformed string throws here and is reported as "Error - Check the url".
            URL connectUrl = new URL(url);

            // Open a HTTP connection to the URL
            httpURLConnection = (HttpURLConnection) connectUrl.openConnection();
            // Both connect and read timeouts raise SocketTimeoutException, so both end up as
            // "Error - Connect timed out".
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setDoInput(true); // Allow Inputs
            httpURLConnection.setDoOutput(true); // Allow Outputs
            httpURLConnection.setUseCaches(false); // Don't use a Cached Copy
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            // The real Content-Type with the multipart boundary is set in openUploadStream.
            httpURLConnection.setRequestProperty("ENCTYPE", "multipart/form-data");

            // The whole body, file included, is written before getResponseCode sends the request
            // and waits for the reply.
            dos = openUploadStream(httpURLConnection);
            // size() counts every byte written through this stream, so this is the full multipart
            // body length.
            sentBytes += dos.size();
            serverResponseCode = httpURLConnection.getResponseCode();
            serverResponseMessage = httpURLConnection.getResponseMessage();

            // A download with a remote id receives the file itself; every other 200 reply is an
            // XML status document.
            if (serverResponseCode == 200)
            {
                if (! uploading && transfer.hasRemoteId())
                    downloadFile(httpURLConnection);
                else
                    handleResponse(readResponseBody(httpURLConnection));
            }
            else if (! TextUtils.isEmpty(serverResponseMessage))
                errorMessage = serverResponseMessage;

            // A cancel during the body or file copy turns an otherwise successful 200 into -1, so
            // run() reports "User cancelled".
            if (cancelled)
                serverResponseCode = -1;

            // Close the streams
            dos.flush();
            // Reached only when no exception was thrown; on failure the stream is left to the
            // connection.
            dos.close();
        }
        catch (MalformedURLException e)
        {
            errorMessage = "Error - Check the url";
        }
        catch (Exception e)
        {
            errorMessage = (e instanceof SocketTimeoutException)
                    ? "Error - Connect timed out"
                    : "Error - Unknown";
        }

        // Returns -1 unless getResponseCode completed.
        return serverResponseCode;
    }

    /**
     * Writes the multipart body for one of three cases: no remote id sends a single
     * sessionId##sourceName line (with a "downloadfile" part header only for downloads); an upload
     * with a remote id sends an optional extra field, the file part header, the file bytes and a
     * closing delimiter; a download with a remote id sends an empty body.
     */
    private DataOutputStream openUploadStream(HttpURLConnection httpURLConnection) throws IOException
    {
        // The boundary literal here must match every delimiter written below; changing one without
        // the others breaks part parsing on the server.
        httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=---------------------------14737809831466499882746641449");

        DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());

        String param;

        if (! transfer.hasRemoteId())
        {
            dos.writeBytes(String.format("\r\n--%s\r\n", "---------------------------14737809831466499882746641449"));

            if (! uploading)
                dos.writeBytes("Content-Disposition: form-data;name=\"downloadfile\"\r\n\r\n");

            // Example: session "s1" and source "a.jpg" give "s1##a.jpg\r\n".
            param = String.format("%s##%s\r\n", transfer.getSessionId(), transfer.getSourceName());
        }
        else if (uploading)
        {
            dos.writeBytes(String.format("\r\n--%s\r\n", "---------------------------14737809831466499882746641449"));

            if (transfer.isDocShare())
            {
                // Add extension.
                dos.writeBytes(String.format("Content-Disposition: form-data;name=\"extn\"\r\n\r\n%s", transfer.getDocShareUrl()));
                dos.writeBytes(String.format("\r\n--%s\r\n", "---------------------------14737809831466499882746641449"));

                param = String.format("Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s\r\n", transfer.getSessionId() + "." + transfer.getDocShareUrl());
            }
            else if (transfer.customPicture)
            {
                // Marks the upload as a custom picture before the file part.
                dos.writeBytes("Content-Disposition: form-data;name=\"custompic\"\r\n\r\ntrue");
                dos.writeBytes(String.format("\r\n--%s\r\n", "---------------------------14737809831466499882746641449"));

                param = String.format("Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s\r\n", transfer.getSessionId());
            }
            else if (transfer.vmGreeting)
            {
                // Sends the account's user id as a separate field ahead of the file part.
                dos.writeBytes(String.format("Content-Disposition: form-data;name=\"username\"\r\n\r\n%s", MocaImpl.account.getUserId()));
                dos.writeBytes(String.format("\r\n--%s\r\n", "---------------------------14737809831466499882746641449"));

                param = String.format("Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s\r\n", transfer.getSessionId());
            }
            else
            {
                param = String.format("Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s\r\n", transfer.getSessionId());
            }

            dos.writeBytes(param);
            dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

            // File bytes go straight into the request stream with progress callbacks.
            writeFileContent(dos);

            // Reuses param so the single write below emits either the key line or this trailing
            // delimiter.
            param = String.format("\r\n--%s\r\n", "---------------------------14737809831466499882746641449");
        }
        else
            return dos;

        dos.writeBytes(param);

        return dos;
    }

    /**
     * Copies the local file into the request in reads of at most 16 KiB, reporting progress to the
     * listener.
     */
    private void writeFileContent(DataOutputStream dos) throws IOException
    {
        FileInputStream fileInputStream = new FileInputStream(transfer.getFilePath());

        // available() on a FileInputStream is taken as the file's total size and as the stop
        // condition.
        int bufferSize = fileInputStream.available();

        // Progress is reported at most every 100 ms and only after currentBlock moves past the
        // last reported block. With chunkSize 100000 and 16 KiB reads: the first pass reports
        // block 0 and moves to block 1, the next report waits until the total exceeds 100000 (7th
        // read, 114688 bytes) and the block becomes 2.
        long chunkSize = SdkFileUtils.chunkSizeFor(bufferSize);
        long updateTreshold = bufferSize / chunkSize;
        long timer = System.currentTimeMillis();
        long lastStatusUpdate = -1;
        long totalWritten = 0;
        long currentBlock = 0;
        long written;

        int maxBufferSize = 16 * 1024;
        // Small files get a buffer of their exact size: a 5000-byte file is read in one 5000-byte
        // pass.
        int bufferRead = Math.min(bufferSize, maxBufferSize);
        byte[] buffer = new byte[bufferRead];

        // Announces the start at 0 bytes before any read.
        statusListener.onMocaFtStatus(transfer, 0, bufferSize);

        // read file and write it into form...
        while ((written = fileInputStream.read(buffer, 0, bufferRead)) > 0 && ! cancelled)
        {
            totalWritten += written;
            dos.write(buffer, 0, bufferRead);
            dos.flush();
            // The next read shrinks to the bytes still available, so the last read covers only the
            // remainder.
            bufferRead = Math.min(fileInputStream.available(), maxBufferSize);

            if (System.currentTimeMillis() - timer > 100L && currentBlock != lastStatusUpdate)
            {
                timer = System.currentTimeMillis();
                statusListener.onMocaFtStatus(transfer, totalWritten, bufferSize);
                lastStatusUpdate = currentBlock;
            }

            if ((chunkSize * currentBlock) < totalWritten)
                ++currentBlock;

            // Stops once the measured size is reached instead of waiting for end of stream.
            if (bufferSize <= totalWritten)
                break;
        }

        fileInputStream.close();
        // Final report with the bytes actually counted, including after a cancel.
        statusListener.onMocaFtStatus(transfer, totalWritten, bufferSize);
    }

    //endregion

    //region Writing/Reading

    private void handleResponse(String response)
    {
        // An empty body, also produced when readResponseBody failed, marks the item
        // "errorunknown_empty".
        if (TextUtils.isEmpty(response))
        {
            transfer.setState("errorunknown_empty");

            return;
        }

        String status = "", url = "", message = "";

        try
        {
            // Newlines are removed so the XML parser sees one line.
            response = response.trim().replace("\n", "");

            if (! TextUtils.isEmpty(response))
            {
                // Expected keys are status, url, message and, for shared documents, slidecount.
                HashMap<String, String> result = MocaXmlParser.parseMap(MocaCommon.ServerCommand.NONE, false, response);

                status = result.get("status");
                url = result.get("url");
                message = result.get("message");
                String newState;

                if (status != null && status.equals("success"))
                {
                    if (! transfer.hasRemoteId() && transfer.needsUrl())
                    {
                        if (uploading)
                            url = transfer.getLabel().replace("uploadfile.php", url);
                        else
                            url = String.format("%s%s?link=%s", transfer.getLabel().replace("downloadfile.php", ""), url, transfer.getSessionId());

                        transfer.setRemoteId(url);
                        newState = "uploadurlfound";
                    }
                    else if ("file_upload_success".equals(message) || "file_download_success".equals(message))
                    {
                        if (message.equals("file_upload_success"))
                        {
                            if (transfer.isDocShare())
                            {
                                String slideCount = result.get("slidecount");
                                // The slide count is stored in the retry count field, with 0
                                // passed as the fallback.
                                transfer.setRetryCount(TritonUtil.parseInt(slideCount, 0));
                            }
                            else if (transfer.customPicture)
                            {
                                String destination;

                                if (transfer.hasThumbnail())
                                    destination = SdkFileUtils.buildGroupPicPath(transfer.getThumbnailUrl(), true);
                                else
                                    destination = SdkFileUtils.buildCustomPicsPath(true);

                                // The uploaded picture is copied into the picture store; the item
                                // is repointed only when the copy succeeded.
                                if (SdkFileUtils.copyFile(transfer.getFilePath(), destination))
                                {
                                    transfer.setFilePath(destination);
                                    transfer.setFileName(SdkFileUtils.getFileName(destination));
                                }
                            }
                        }

                        newState = "completed";
                    }
                    else
                        return;
                }
                else
                    newState = "errorunknown_" + message;

                // An exception anywhere above leaves the state unchanged.
                transfer.setState(newState);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Chooses a local path from the item's kind, streams the reply body into it and marks the item
     * completed when the byte count matches.
     */
    private void downloadFile(HttpURLConnection httpURLConnection) throws IOException
    {
        long fileLength = httpURLConnection.getContentLength();

        // -1 means the server sent no Content-Length, so nothing is saved.
        if (fileLength == -1)
        {
            errorMessage = "File not available or file size is zero";
            return;
        }

        // Counted from the declared length before reading, not from bytes received.
        receivedBytes += fileLength;

        // Track download progress.
        long chunkSize = SdkFileUtils.chunkSizeFor(fileLength);
        long updateTreshold = fileLength / chunkSize;
        long timer = System.currentTimeMillis();
        long lastStatusUpdate = -1;
        long currentBlock = 0;

        // Extract target file path.
        transfer.detectType();
        String targetFile;

        if (transfer.customPicture)
        {
            if (transfer.hasThumbnail())
                targetFile = SdkFileUtils.buildGroupPicPath(transfer.getThumbnailUrl(), true);
            else if (MocaImpl.isSelf(transfer.getUrl()))
                targetFile = SdkFileUtils.buildCustomPicsPath(true);
            else
                targetFile = SdkFileUtils.buildCustomPicPath(transfer.getUrl(), true);
        }
        else
        {
            if (transfer.myStatus)
                targetFile = SdkFileUtils.getCacheDir();
            else switch (transfer.getMediaType())
            {
                case Picture:
                    targetFile = SdkFileUtils.getImagesDir();
                    break;
                case Audio:
                    targetFile = SdkFileUtils.getAudiosDir();
                    break;
                case Video:
                    targetFile = SdkFileUtils.getVideosDir();
                    break;
                case DocShare:
                    targetFile = SdkFileUtils.getDocShareDir();
                    break;
                default:
                    targetFile = SdkFileUtils.getDocsDir();
                    break;
            }
        }

        // Slide files are named by appending to the directory string: session "9" at progress 3
        // gives "...9slide3.png".
        if (transfer.isDocShare())
        {
            // Generate path from progress.
            targetFile = StringUtils.newStringBuilder(targetFile)
                    .append(transfer.getSessionId())
                    .append("slide")
                    .append(transfer.getProgress())
                    .append(".png")
                    .toString();
        }
        else if (! transfer.customPicture)
        {
            // Determine the file extension.
            String basePath;
            String extension;

            // Thumbnails of non-picture media are saved as png whatever the file name's extension.
            if (transfer.isThumbnail() && transfer.getMediaType() != MocaCommon.MediaType.Picture)
                extension = "png"; // Thumbnails are a special exception.
            else
                extension = SdkFileUtils.getFileExtension(transfer.getFileName());

            if (transfer.myStatus)
            {
                targetFile = SdkFileUtils.buildStatusPath(transfer.getSessionId(), extension, transfer.isThumbnail());
            }
            else
            {
                basePath = StringUtils.newStringBuilder(targetFile)
                        .append(transfer.getSessionId())
                        .toString();

                if (transfer.isThumbnail())
                    basePath = StringUtils.concatTwo(basePath, "_thumbnail");

                // Example: session "7", a video thumbnail, gives base "dir7_thumbnail" and
                // "dir7_thumbnail.png"; an empty extension leaves no dot.
                targetFile = !TextUtils.isEmpty(extension)
                        ? StringUtils.concatThree(basePath, ".", extension)
                        : basePath;

                // Made unique so an existing file is not overwritten; the slide, custom picture
                // and status paths skip this step.
                targetFile = SdkFileUtils.uniqueFilePath(targetFile);
            }
        }

        // Store the resolved file path and name back into the Transfer object.
        transfer.setFilePath(targetFile);
        // Written before the copy starts, so the item points at the file even if the copy fails.
        transfer.setFileName(SdkFileUtils.getFileName(targetFile));

        FileOutputStream outputStream = new FileOutputStream(targetFile);
        long total = 0;
        int count;
        byte data[] = new byte[16 * 1024];

        statusListener.onMocaFtStatus(transfer, total, fileLength);

        InputStream inputStream = httpURLConnection.getInputStream();
        // Same block-and-timer progress scheme as writeFileContent, but throttled to 750 ms.
        while ((count = inputStream.read(data)) != -1 && ! cancelled)
        {
            total += count;
            outputStream.write(data, 0, count);

            if (System.currentTimeMillis() - timer > 750L && currentBlock != lastStatusUpdate)
            {
                timer = System.currentTimeMillis();
                statusListener.onMocaFtStatus(transfer, total, fileLength);
                lastStatusUpdate = currentBlock;
            }

            if ((chunkSize * currentBlock) < total)
                ++currentBlock;

            // Stops at the declared length even if the server keeps sending.
            if (fileLength <= total)
                break;
        }

        outputStream.close();
        inputStream.close();
        statusListener.onMocaFtStatus(transfer, total, fileLength);

        // Only an exact byte match completes the item; a shorter copy from cancel or early end
        // leaves the state, and run() reports failure.
        if (fileLength == total)
        {
            if (transfer.isDocShare())
            {
                if (transfer.getFileSize() <= 0)
                    transfer.setFileSize(fileLength);

                // Shared documents are also read back into memory on the item.
                transfer.setData(SdkFileUtils.readFileBytes(transfer.getFilePath()));
            }

            transfer.setState("completed");
        }
    }

    /**
     * Reads the whole reply into memory and decodes it once as UTF-8; any exception yields an
     * empty string, which handleResponse turns into "errorunknown_empty".
     */
    private String readResponseBody(HttpURLConnection httpURLConnection) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;
        int bytesRead = 0;

        try
        {
            inputStream = httpURLConnection.getInputStream();
            inputStream.available();

            byte data[] = new byte[512];
            int count;
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();

            while ((count = inputStream.read(data)) > 0)
            {
                bytesRead += count;
                bodyBytes.write(data, 0, count);
            }

            // Decoding after the loop keeps multi-byte characters intact across 512-byte read
            // boundaries.
            builder.append(new String(bodyBytes.toByteArray(), StandardCharsets.UTF_8));

            receivedBytes += bytesRead;
        }
        catch (Exception ignored) {}
        finally
        {
            if (inputStream != null)
                inputStream.close();
        }

        return builder.toString();
    }

    //endregion

    //region Helpers

    private boolean checkFile()
    {
        // Returns false with errorMessage set for a missing, unreadable or oversized file;
        // readability is skipped when MocaImpl.bypassPermissionCheck is set.
        File file = new File(transfer.getFilePath());
        String result = null;

        if (! file.exists())
            result = "File is not exist.";
        else if (! MocaImpl.bypassPermissionCheck && ! file.canRead())
            result = "Unable to read file.";
        else if (file.length() > 1073741824L)
            result = "File is too large.";

        // The size limit is 1073741824 bytes (1 GiB); a file of exactly that size passes.
        if (result != null)
        {
            errorMessage = result;
            return false;
        }

        return true;
    }

    //endregion

    //region Triton Spec

    public void cancel()
    {
        // Only raises the flag; a blocked connect or read finishes first and the flag is seen at
        // the next check.
        cancelled = true;
    }

    public void setStatusListener(MocaFtListener listener)
    {
        statusListener = listener;
    }

    public boolean checkTransfer(String sessionId)
    {
        // False for a null item; otherwise the item decides the session match.
        return transfer != null && transfer.matchesSessionId(sessionId);
    }

    //endregion

    //region Thread entry point

    @Override
    public void run()
    {
        // Uploads fail early on a bad local file, before any state change.
        if (uploading && ! checkFile())
        {
            statusListener.onMocaFtStatus(transfer, false, MocaCommon.TransferState.Failed, errorMessage);
            return;
        }

        // Set URL as file name.
        transfer.setRemoteId(transfer.getLabel());
        transfer.setState("uploadurlfound");

        int responseCode = 200;

        // Without a remote id no request is made, and responseCode stays 200 so the result depends
        // only on isCompleted().
        if (transfer.hasRemoteId())
        {
            // The listener handles the report later on its own thread: it gets the transfer as it
            // stands now, or a fast transfer already completed would be announced twice.
            statusListener.onMocaFtStatus(new MediaItem(transfer), true, MocaCommon.TransferState.Active, "");

            responseCode = postMultipart(transfer.getRemoteId(), transfer.isUpload());
        }

        // Both a 200 and a "completed" state are required; a 200 alone, such as a short download,
        // still fails.
        if (responseCode == 200 && transfer.isCompleted())
        {
            errorMessage = uploading
                    ? "File upload completed."
                    : "File download completed.";

            statusListener.onMocaFtStatus(transfer, true, MocaCommon.TransferState.Complete, "");
        }
        else
        {
            // A cancel replaces any earlier error text.
            if (cancelled)
                errorMessage = "User cancelled";

            // Falls back to the item's state when it names an error, otherwise to a fixed text.
            if (TextUtils.isEmpty(errorMessage))
                errorMessage = transfer.getState().contains("error")
                        ? transfer.getState()
                        : "Unknownerror_";

            statusListener.onMocaFtStatus(transfer, false, MocaCommon.TransferState.Failed, errorMessage);
        }
    }

    //endregion
}
