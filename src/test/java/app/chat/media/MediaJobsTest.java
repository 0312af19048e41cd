/*
 * Runs the app's media flows end to end under Robolectric: saving a received picture through the
 * folder picker, refusing a missing video, cropping and sending gallery pictures, deleting one of
 * several picked pictures, and recording voice notes. Each test begins from the reset in the
 * @Before hook, then uses the static helpers here to sign in, open a chat, feed back a gallery
 * result and read back what the server hands out for a sent file. The app keeps its controller,
 * chat manager and picker in statics, so the helpers read those directly after each settle. Two
 * MediaRecorder shadows replace the platform recorder only in the tests whose Config names them.
 */
package app.chat.media;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelvino.nirvana.AppDriver;
import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MocaImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.filepicker.FileItem;
import app.filepicker.FilePickerDialog;
import app.meeting.AppController;
import app.meeting.ChatManager;
import app.meeting.CropFragment;
import app.meeting.ImagePreviewFragment;
import app.meeting.ImagePreviewFragment2;
import app.meeting.MediaViewerFragment;
import app.meeting.MeetingModels;

import static com.pelvino.nirvana.AppDriver.settle;
import static com.pelvino.nirvana.AppDriver.shown;
import static com.pelvino.nirvana.AppDriver.signIn;
import static com.pelvino.nirvana.AppDriver.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media jobs from MainActivity's start, with the engine stand-in behind the SDK: the media
 * viewer and the file picker it saves through.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    @Before
    public void freshApp() {
        // Runs the shared reset before every test, because the controller, chat manager and
        // screens live in statics that would otherwise carry over from one test to the next.
        AppDriver.freshApp();
        // What was picked for sending is kept statically too.
        ChatManager.getInstance().favorites.clear();
    }

    /** Signs Ann in and opens her chat with Bob. */
    static MainActivity openChatWithBob() {
        // Opens the message conversation with the contact directly rather than through the
        // contacts list; settle then runs what the move queued before the shown screen is checked.
        MainActivity activity = signIn();
        activity.moveToChat(MeetingModels.MessageTarget.Msg, "", "bob@example.com", false);
        settle();
        // The failure message is the screen actually shown, so a wrong navigation names where it
        // went.
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof AppController);
        return activity;
    }

    /** The chat's newest message of this type; its id is the file's id on the server. */
    public static MeetingModels.ChatMessage lastMessage(MeetingModels.FileType type) {
        // Looks the conversation up by the id the open chat controller holds; it may come back
        // null when no such conversation exists.
        MeetingModels.ChatGroup chat = ChatManager.getInstance().findConversation(AppController.instance.conversationId);
        // With no conversation the start index is -1 and the loop never runs; otherwise the scan
        // goes from the end of the list, so the newest message of the type wins.
        for (int i = chat == null ? -1 : chat.messages.size() - 1; i >= 0; i--) {
            if (chat.messages.get(i).fileType == type) {
                return chat.messages.get(i);
            }
        }
        // Null means no message of that type was found, which the tests turn into an assertNotNull
        // failure.
        return null;
    }

    /** What the other side gets from the address the server hands out for a file. */
    static byte[] download(String fileId) throws IOException {
        // The address is the account's REST base plus the file id as the filename query;
        // readAllBytes takes the whole body so the test compares exactly what the server stored.
        try (InputStream in = new URL(MocaImpl.account.restBaseUrl + "downloadfile.php?filename=" + fileId).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Picks these files in the chat's attachment grid under Gallery, as the system picker hands them back. */
    public static void pickFromGallery(MainActivity activity, File... files) {
        // Grants the storage read permission first so choosing Gallery can go on to launch the
        // picker the next lines expect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.fchIvAttach).performClick();
        settle();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.apdGvAttachments);
        // Position 1 of the attachment grid is the Gallery cell this helper's contract names; the
        // same value is passed as the item id.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The app launches the picker for a result; the request code is checked so the reply below
        // is routed to the same handler.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1101, pick.requestCode);
        // Builds the reply as a system picker does: the first file is the intent's data, and only
        // when more than one file is picked does a ClipData carry them all, the first included.
        Intent result = new Intent().setData(Uri.fromFile(files[0]));
        ClipData clip = ClipData.newRawUri(null, result.getData());
        for (int i = 1; i < files.length; i++)
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        if (files.length > 1)
            result.setClipData(clip);
        // Delivering the OK result to the activity is what opens the multi-picture preview checked
        // below.
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, result);
        settle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof ImagePreviewFragment2);
    }

    public static File picture(String name) throws IOException {
        // A solid 400 by 300 JPEG gives known sizes: tests check the preview's width of 400 and a
        // crop of four fifths of 300.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picture;
    }

    static List<String> names(FilePickerDialog picker) {
        // Names come in adapter order, so indexOf on this list is the position to click.
        List<String> names = new ArrayList<>();
        for (FileItem item : picker.listItems) {
            names.add(item.file.getName());
        }
        return names;
    }

    static void click(AdapterView<?> list, String name) throws InterruptedException {
        FilePickerDialog picker = FilePickerDialog.sInstance;
        // The position is an adapter position; the assertion lists what the picker shows if the
        // name is missing.
        int position = names(picker).indexOf(name);
        assertTrue(name + " not in " + names(picker), position >= 0);
        // The picker drops a click that comes within 500 ms of the one before.
        Thread.sleep(600);
        // getChildAt counts only views on screen, so the first visible position is subtracted,
        // e.g. adapter position 5 with position 3 first on screen is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    @Test
    public void theViewerSavesThePictureIntoTheFolderChosenInThePicker() throws Exception {
        // This test needs no sign-in; start only launches the activity.
        MainActivity activity = start();
        // The bytes are plain text rather than an image, and the final check is byte for byte, so
        // the save must copy the file unchanged.
        byte[] content = "a picture someone sent".getBytes(StandardCharsets.UTF_8);
        File picture = new File(MediaFiles.getImagesPath(), "board.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(content);
        }
        File folder = new File(MediaFiles.rootPath, "Saved");
        // mkdirs returns false when the folder already exists, so this also proves the reset left
        // no folder from an earlier run.
        assertTrue(folder.mkdirs());
        // A gallery item with one recipient whose path is the picture is what makes the DocShare
        // screen show the viewer.
        MeetingModels.ContentItem item = new MeetingModels.ContentItem();
        item.contentType = MeetingModels.ContentType.Gallery;
        MeetingModels.Recipient photo = new MeetingModels.Recipient();
        photo.path = picture.getPath();
        photo.name = "Bob";
        item.items.add(photo);
        activity.navigateTo(MeetingModels.Screen.DocShare, item);
        settle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof MediaViewerFragment);

        // The edit menu item is what opens the folder picker in this viewer.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        FilePickerDialog picker = FilePickerDialog.sInstance;
        // Choosing a folder: the picker lists the folders of the app's root, the test's among them.
        assertTrue(names(picker).toString(), names(picker).contains("Saved"));
        // The picker lists folders only, so the picture file in the images folder must not appear.
        assertTrue(names(picker).toString(), !names(picker).contains("board.png"));
        click(picker.fileListView, "Saved");
        settle();
        // Tapping a folder moves the picker into it instead of finishing, and copy-here then
        // targets that current directory.
        assertEquals(folder, picker.currentDir);
        picker.copyHereButton.performClick();
        settle();

        // The toast text confirms the copy before the file's content is compared.
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "board.png").toPath()));
    }

    @Test
    public void aVideoWhoseFileIsGoneIsRefusedWithItsMessageAndNothingPlays() {
        MainActivity activity = start();
        MeetingModels.ContentItem item = new MeetingModels.ContentItem();
        item.contentType = MeetingModels.ContentType.Video;
        // The file under the videos folder is never created, which is the case under test.
        item.filePath = new File(MediaFiles.getVideosPath(), "talk.mp4").getPath();
        item.senderId = "bob@example.com";
        activity.navigateTo(MeetingModels.Screen.DocShare, item);
        settle();

        assertEquals("Sorry, this media file doesn't exist on your internal storage.", ShadowToast.getTextOfLatestToast());
        // A null source shows the player was never handed the file, on top of it not playing.
        assertNull(MediaViewerFragment.instance.videoController.sourceUri);
        assertTrue(!MediaViewerFragment.instance.videoController.isPlaying());
    }

    /**
     * Native graphics makes bitmap encoding and decoding real, so the cropped file's pixel size
     * can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureFromTheGalleryIsCroppedToASmallerImageBeforeSending() throws Exception {
        MainActivity activity = openChatWithBob();
        pickFromGallery(activity, picture("holiday.jpg"));

        activity.findViewById(R.id.ipvpfIvCrop).performClick();
        settle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof CropFragment);
        // The destination path is taken before Done, while the crop screen is still the one shown.
        String cropped = ((CropFragment) shown(activity)).destUri.getPath();
        activity.findViewById(R.id.mcfBtDone).performClick();
        settle();

        // The crop box starts as the centred square of four fifths of the shorter side.
        int[] size = imageSize(cropped);
        // With the 400 by 300 picture the shorter side is 300, and four fifths of 300 is 240, so
        // both sides come out as 240.
        assertEquals(240, size[0]);
        assertEquals(240, size[1]);
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof ImagePreviewFragment2);
        // The cropped file takes the first place in the picked list, replacing the original
        // picture.
        assertEquals(cropped, ChatManager.getInstance().favorites.get(0).path);
        // Send leads back to the chat the picture was picked in.
        activity.findViewById(R.id.ipvpfIvSend).performClick();
        settle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof AppController);
    }

    /**
     * inJustDecodeBounds makes the decode read only the header: no bitmap is returned, but
     * outWidth and outHeight are filled in.
     */
    static int[] imageSize(String path) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPictureIsSentAndTheOtherSideDownloadsTheSameBytes() throws Exception {
        MainActivity activity = openChatWithBob();
        File picture = picture("beach.jpg");
        pickFromGallery(activity, picture);
        // The preview shows the picture itself, not its placeholder.
        assertEquals(400, ImagePreviewFragment.current.imageView.getDrawable().getIntrinsicWidth());

        activity.findViewById(R.id.ipvpfIvSend).performClick();
        settle();

        MeetingModels.ChatMessage sent = lastMessage(MeetingModels.FileType.FtImage);
        assertNotNull(sent);
        // The downloaded bytes must equal the original file, so a picked picture is sent without
        // being re-encoded or cropped.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), download(sent.id));
    }

    @Test
    public void aPictureDeletedInThePreviewLeavesTheOthersToTap() throws Exception {
        MainActivity activity = openChatWithBob();
        File first = picture("a.jpg");
        pickFromGallery(activity, first, picture("b.jpg"), picture("c.jpg"));
        ImagePreviewFragment2 preview = (ImagePreviewFragment2) shown(activity);
        // Selects the second of the three pictures, so the delete that follows removes that one.
        thumbnail(preview, 1).performClick();
        activity.findViewById(R.id.ipvpfIvDelete).performClick();
        settle();
        thumbnail(preview, 0).performClick();
        settle();

        // Three picked minus the one deleted leaves two slides in the pager.
        assertEquals(2, preview.pager.getAdapter().getCount());
        // After the delete the first thumbnail still selects the first picture, showing the
        // positions were not left stale.
        assertEquals(first.getPath(), preview.currentItem().path);
    }

    static View thumbnail(ImagePreviewFragment2 preview, int position) {
        // Returns the image view of the holder bound at that adapter position, which is the tap
        // target for selecting that slide.
        return ((ImagePreviewFragment2.PreviewAdapter.PreviewViewHolder) preview.slidesRecycler.findViewHolderForAdapterPosition(position)).slideImage;
    }

    /**
     * The host's recorder writes no sound here; this one writes a recording's bytes into the file
     * it was given when it stops, as a device's recorder does.
     */
    @Implements(MediaRecorder.class)
    public static class RecordingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Fixed bytes written on stop give the test a known value to compare with what the other
         * side downloads.
         */
        static final byte[] SOUND = "#!AMR\nrecorded".getBytes(StandardCharsets.US_ASCII);

        @Implementation
        @Override
        protected void stop() {
            // Calling the shadow's own stop first keeps its recorder state as usual before the
            // file is written.
            super.stop();
            // getOutputPath is the file the app set as the recorder's output, so the bytes land
            // where the app will look for the recording.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(SOUND);
            } catch (IOException e) {
                // stop cannot declare IOException, so a failed write surfaces as an unchecked
                // exception that fails the test.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(shadows = RecordingMediaRecorder.class)
    public void aVoiceNoteHeldOverASecondIsSentWhenSendIsPressed() throws Exception {
        MainActivity activity = openChatWithBob();
        activity.findViewById(R.id.fchIvRecord).performClick();
        settle();
        android.app.Dialog recorder = ShadowDialog.getLatestDialog();
        View record = recorder.findViewById(R.id.arlIbBtnRecorder);
        View send = recorder.findViewById(R.id.arlBtnSend);
        // Send starts disabled, before any recording exists.
        assertTrue(!send.isEnabled());

        // Both events share one down time; the 1200 ms gap in their timestamps only labels them,
        // the sleep below gives the real length.
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A press of a second or less is not kept; the length is measured on the wall clock.
        Thread.sleep(1200);
        record.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(send.isEnabled());
        send.performClick();
        settle();

        MeetingModels.ChatMessage sent = lastMessage(MeetingModels.FileType.FtAudio);
        assertNotNull(sent);
        // The recording is kept in the audio folder under a name beginning with rec.
        assertTrue(sent.sharedFile.path, sent.sharedFile.path.startsWith(MediaFiles.getAudiosPath() + "rec"));
        assertArrayEquals(RecordingMediaRecorder.SOUND, download(sent.id));
    }

    /** The recorder of a device whose microphone another app holds: it can't start. */
    @Implements(MediaRecorder.class)
    public static class BusyMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // Throws as MediaRecorder.start does when it cannot begin, so the app's handling of a
            // failed start is what gets exercised.
            throw new IllegalStateException("start failed: the microphone is in use");
        }
    }

    @Test
    @Config(shadows = BusyMediaRecorder.class)
    public void aVoiceNoteWhoseRecorderCantStartLeavesSendOff() {
        MainActivity activity = openChatWithBob();
        activity.findViewById(R.id.fchIvRecord).performClick();
        settle();
        android.app.Dialog recorder = ShadowDialog.getLatestDialog();
        View record = recorder.findViewById(R.id.arlIbBtnRecorder);

        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // With the recorder failing at start, no recording exists when the press ends, and Send
        // must stay disabled.
        record.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(!recorder.findViewById(R.id.arlBtnSend).isEnabled());
    }
}
