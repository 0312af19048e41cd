/*
 * Records a clip of a chosen length, or captures one still picture, with the inherited camera
 * setup, and reports the outcome through the listener's onFinishEditDialog. Every button and the
 * preview route through onClick. Record waits one second, then starts the recorder and a
 * RecordingTimer, whose finish calls stopRecording. Send and Cancel stop any running recording and
 * report after a short post. A picture capture builds a JPEG session on a new background thread,
 * and onPictureTaken and setReady post their view updates back through the views. The preview tap
 * task and the auto-hide task share controlsVisible, and resizeDialog is rerun on resume, on
 * configuration change and from the resize button.
 */
package app.video.recorder;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.meeting.AppController;
import app.colorpicker.ColorTheme;
import app.chat.media.MediaFiles;
import app.chat.media.MeetingUtils;
import app.chat.media.ToastUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog that records a short video or takes a still picture from the camera set up by
 * CameraDialogBase, and hands the result to the listener, which is always cast to
 * AppController.VideoRecorderCallback.
 */
public class VideoRecorderDialog extends CameraDialogBase implements android.view.View.OnClickListener
{

    public TextView          timerText;
    public ImageView         recordButton, flipCameraButton, takePictureButton;
    public Spinner           durationSpinner;
    public TextureView       previewView;

    public Button            sendButton, cancelButton;
    /**
     * tickInterval is the timer tick in ms. durationMillis first holds the bare number parsed from
     * the spinner label, and is turned into milliseconds only once recording has started.
     */
    public long              tickInterval   = (long) 1000, durationMillis = (long) 0;
    /**
     * Assigned when a recording starts; stopRecording cancels it.
     */
    public CountDownTimer    countDownTimer = null;
    /**
     * Built with the creating thread's looper, so the delayed click tasks and autoHideTask all run
     * on that thread.
     */
    public Handler handler = new Handler();
    public ProgressBar       progressBar;
    public VideoRecorderListener listener;
    public TextView durationLabel;
    public LinearLayout durationLayout, footerLayout;
    public RelativeLayout headerLayout;
    public ImageView resizeButton, audioRecorderButton;
    /**
     * Both are set by onPictureTaken. While hasPicture is true, Send and Cancel act on the picture
     * instead of the video, and resetCaptureState clears the flag but keeps the path.
     */
    public String picturePath;
    public boolean hasPicture = false;
    
    /**
     * Returns the same TextureView id that onViewCreated binds to previewView.
     */
    @Override
    public int getPreviewViewId()
    {
        return R.id.vrdTxVPreview;
    }


    /**
     * Declares no methods, so every use below casts listener to
     * AppController.VideoRecorderCallback.
     */
    public interface VideoRecorderListener
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.video_recorder_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        headerLayout = (RelativeLayout) view.findViewById(R.id.vrdRlHeader);
        recordButton = (ImageView) view.findViewById(R.id.vrdIvRecord);
        flipCameraButton = (ImageView) view.findViewById(R.id.vrdIvFlipCamera);
        takePictureButton = (ImageView) view.findViewById(R.id.vrdIvTakePicture);
        resizeButton = (ImageView) view.findViewById(R.id.vrdIvResize);  
        audioRecorderButton = (ImageView) view.findViewById(R.id.vrdIvAudioRecorder);
        durationLabel = (TextView) view.findViewById(R.id.vrdTvDuration);
        durationSpinner = (Spinner) view.findViewById(R.id.vrdSpDuration);
        timerText = (TextView) view.findViewById(R.id.vrdTvTimer);
        progressBar = (ProgressBar) view.findViewById(R.id.vd_progressBar);
        footerLayout = (LinearLayout) view.findViewById(R.id.vrdLlFooter);
        sendButton = (Button) view.findViewById(R.id.vrdBtnSend);
        cancelButton = (Button) view.findViewById(R.id.vrdBtnCancel);
        durationLayout = (LinearLayout) view.findViewById(R.id.vrdLlDuration);
        previewView = (TextureView) view.findViewById(R.id.vrdTxVPreview);

        sendButton.setText("SEND");
        cancelButton.setText("CANCEL");

        recordButton.setOnClickListener(this);
        flipCameraButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        resizeButton.setOnClickListener(this);
        audioRecorderButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        previewView.setOnClickListener(this);

        // Send starts disabled; a Record click, a taken picture or stopRecording enables it.
        sendButton.setEnabled(false);
        timerText.setTextColor(ColorTheme.isWhiteTheme() ? Color.BLACK : Color.WHITE);
        durationLabel.setTextColor(!ColorTheme.isWhiteTheme() ? Color.WHITE : Color.BLACK);
        durationLabel.setText("Duration:");
        resizeButton.setVisibility(View.VISIBLE);

        // Only the digits of a label are parsed in onClick, so "15 Secs" gives 15, "30 Secs" gives
        // 30 and "01 Min" gives 1, which is later replaced by a full minute.
        List<String> list = new ArrayList<String>();
        list.add("15 Secs");
        list.add("30 Secs");
        list.add("01 Min");
      
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(dataAdapter);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Recolours the chosen item's text view each time a selection is made, so it stays
                // readable on the current theme.
                boolean whiteTheme = ColorTheme.isWhiteTheme();
                ((TextView) view).setTextColor(whiteTheme ? Color.BLACK : Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {

            }
        });

        headerLayout.setBackgroundColor(Color.GRAY);
        
        footerLayout.setBackgroundColor(MainActivity.getThemeColor());
        
        audioRecorderButton.setBackgroundColor(ColorTheme.isWhiteTheme() ? Color.LTGRAY : MainActivity.getThemeColor());
        
        audioRecorderButton.setColorFilter(MainActivity.getIconColor());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplies the size for the shared expanded flag each time the dialog comes back.
        resizeDialog(CameraDialogBase.expanded);
    }

    /**
     * Sizes the dialog window from the display metrics and passes the sizes on to
     * applyPreviewSize, with the expanded flag choosing between a near-full window and a smaller,
     * almost square one.
     */
    public final void resizeDialog(boolean expanded)
    {

        Dialog dialog = getDialog();
        // Without a dialog there is no window to size, so nothing is done.
        if (dialog == null)
            return;

        Window window = dialog.getWindow();
        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);

        int displayHeight = display.heightPixels;
        int displayWidth = display.widthPixels;
        if (expanded)
        {
            // 95% of each side, e.g. a 1080x1920 display gives a 1026x1824 window.
            int dialogHeight = (int) (displayHeight * 0.95);
            int dialogWidth = (int) (displayWidth * 0.95);

            window.setLayout(dialogWidth, dialogHeight);

            applyPreviewSize(dialogWidth, dialogHeight, true);
        }
        else
        {
            // The collapsed window is about 80% of the shorter display side both ways, with one
            // side rounded down to a multiple of 4. A 1920x1079 landscape display gives
            // 1079*80/100 = 863, rounded to 860, so the window is 860 wide and 863 high.
            if (displayWidth > displayHeight)
            {
                int imageWidth = (displayHeight * 80) / 100;
                imageWidth = (imageWidth / 4) * 4;
                window.setLayout(imageWidth, displayHeight * 80 / 100);
            }
            else
            {
                int imageWidth = (displayWidth * 80) / 100;
                imageWidth = (imageWidth / 4) * 4;
                window.setLayout(displayWidth * 80 / 100, imageWidth);
            }
            // Unlike the expanded branch, this passes the whole display size, not the window size.
            applyPreviewSize(displayWidth, displayHeight, false);
        }
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A rotation swaps the display's width and height, so the window size is recomputed.
        resizeDialog(CameraDialogBase.expanded);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {

            // Each tap cancels the pending toggle and posts a new one 250 ms later, so several
            // taps within 250 ms of each other produce only one toggle.
            case R.id.vrdTxVPreview :
                handler.removeCallbacks(previewTapTask);
                previewTapTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setControlsVisible(VideoRecorderDialog.this, !controlsVisible);
                        controlsVisible = !controlsVisible;
                    }
                };
                handler.postDelayed(previewTapTask, 250);
                break;

            // Send is enabled and the label parsed at once, but the start or stop runs one second
            // later. Whether this click starts or stops depends on isRecording at that moment.
            case R.id.vrdIvRecord :
                sendButton.setEnabled(true);
                // Strips everything but the digits, e.g. "30 Secs" becomes "30", which parses to
                // 30.
                durationMillis = Integer.parseInt(durationSpinner.getSelectedItem().toString().replaceAll("[^0-9]", "")); 
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if (isRecording)
                        {
                            stopRecording();
                        }
                        else
                        {
                            recordButton.setImageResource(R.drawable.record_stop);
                            try
                            {
                                // The flag is set before start(); a failing start() puts the
                                // button and Send back, and nothing switches to recording.
                                isRecording = true;
                                recorder.start();
                            }
                            catch (Exception e)
                            {
                                isRecording = false;
                                recordButton.setImageResource(R.drawable.record);
                                sendButton.setEnabled(false);
                                return;
                            }
                            

                            // Converts to milliseconds: "30 Secs" gives 30 * 1000 = 30000. A label
                            // containing "Min" is set to 60000 directly, because its parsed digit
                            // is only 1.
                            durationMillis = durationSpinner.getSelectedItem().toString().contains("Min") ? 60 * 1000 : durationMillis * 1000;
                            // The timer ticks every tickInterval ms, and its onFinish calls
                            // stopRecording when the time runs out.
                            countDownTimer = new RecordingTimer(VideoRecorderDialog.this, durationMillis, tickInterval).start();
                            durationSpinner.setEnabled(false);
                            timerText.setVisibility(View.VISIBLE);
                            // setControlsVisible leaves the flip button alone while isRecording is
                            // true, so it stays hidden for the whole recording.
                            flipCameraButton.setVisibility(View.GONE);
                            durationLayout.setVisibility(View.GONE);
                            audioRecorderButton.setVisibility(View.GONE);
                            sendButton.setEnabled(true);
                        }
                    }
                }, 1000);

                break;

            case R.id.vrdIvFlipCamera :
                // Cycles the camera index: with more than two cameras the order is 0, 1, 2, 0;
                // with two it is 0, 1, 0. A toast is shown only when there are more than two
                // cameras.
                switch (cameraIndex)
                {
                    case 0 :
                        cameraIndex = 1;
                        restartCamera();                     
                        if (cameraCount > 2)
                            ToastUtils.showToast("Rear Camera-1");
                        break;

                    case 1 :
                        if (cameraCount > 2)
                        {
                            cameraIndex = 2;
                            ToastUtils.showToast("Rear Camera-2");
                        }
                        else
                        {
                            // only 2 cameras? go back to showing the
                            // front one
                            cameraIndex = 0;
                        }
                        restartCamera();
                        break;

                    case 2 :
                        // showing the second rear camera? Go back to
                        // the
                        // front one
                        cameraIndex = 0;
                        restartCamera();
                        break;
                }
                break;

            case R.id.vrdIvTakePicture :
                // The button is hidden before the checks, so it stays hidden if there is no open
                // camera. It is shown again by setReady or onPictureTaken.
                takePictureButton.setVisibility(View.GONE);

                if (cameraDevice == null)
                    return;

                CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
                try
                {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraDevice.getId());
                    if (characteristics != null)
                    {
                        // outputSizes is kept in the inherited field, so it holds the JPEG sizes
                        // from the most recent query.
                        StreamConfigurationMap jpegSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        outputSizes = jpegSizes.getOutputSizes(ImageFormat.JPEG);
                    }

                    // 640x480 is used when no JPEG sizes are listed; otherwise the first listed
                    // size is taken.
                    int width = 640;
                    int height = 480;

                    if (outputSizes != null && outputSizes.length > 0)
                    {
                        width = outputSizes[0].getWidth();
                        height = outputSizes[0].getHeight();
                    }

                    // With a maximum of one image, the reader can hold just one acquired frame at
                    // a time.
                    ImageReader reader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
                    // The session is configured with both the reader and the preview surfaces, but
                    // the still request below targets only the reader.
                    List<Surface> outputSurfaces = new ArrayList<Surface>(2);
                    outputSurfaces.add(reader.getSurface());
                    outputSurfaces.add(new Surface(cameraPreview.getSurfaceTexture()));
                    final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    captureBuilder.addTarget(reader.getSurface());
                    captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

                    int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                    // The JPEG orientation comes from the current display rotation combined with
                    // the sensor orientation.
                    captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, DB_Common.getJpegOrientation(rotation, sensorOrientation));
                    // A new thread is started for each capture. The reader and session callbacks
                    // registered with its handler run on it, not on the UI thread.
                    backgroundThread = new HandlerThread("takePicture");
                    backgroundThread.start();
                    backgroundHandler = new Handler(backgroundThread.getLooper());
                    reader.setOnImageAvailableListener(pictureListener, backgroundHandler);
                    // Session creation is asynchronous; CaptureSessionCallback gets this dialog
                    // and the builder to continue the capture.
                    cameraDevice.createCaptureSession(outputSurfaces, new CaptureSessionCallback(this, captureBuilder), backgroundHandler);
                }
                catch (Exception e)
                {
                    // Any failure brings the picture button back and hides the progress bar
                    // through setReady(true).
                    setReady(true);
                }
                break;

			case R.id.vrdIvResize :
                // The assignment flips the inherited expanded flag and passes the new value
                // straight into resizeDialog.
                resizeDialog(expanded = !expanded);               
                break;

            case R.id.vrdBtnSend :        
                
                // A taken picture is reported with its path, which resetCaptureState leaves in
                // place. The dialog stays open afterwards.
                if (hasPicture)
                {
                    resetCaptureState();
                    ((AppController.VideoRecorderCallback) listener).onFinishEditDialog(false, false, picturePath);                                        
                    return;
                }
                
                // stopRecording runs first, so videoPath is set before the posted report reads it.
                // Send is disabled so a second press cannot report again.
                if (isRecording)
                {
                    stopRecording();
                }
                sendButton.setEnabled(false);
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        ((AppController.VideoRecorderCallback) listener).onFinishEditDialog(false, true, videoPath);
                        dismiss();
                    }
                }, 10);
                break;

            case R.id.vrdBtnCancel :
                // With a picture, Cancel only discards it and the dialog stays open.
                if (hasPicture)
                {
                    resetCaptureState();                    
                    return;
                }
                
                if (isRecording)
                {
                    stopRecording();
                }
                
                // Cancel disables itself, then after 10 ms reports a cancel with no path and
                // dismisses the dialog.
                cancelButton.setEnabled(false);
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        ((AppController.VideoRecorderCallback) listener).onFinishEditDialog(true, false, null);
                        dismiss();
                        cancelButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.GONE);
                    }
                }, 10);

                break;
                
            case R.id.vrdIvAudioRecorder :       
                // The dialog is dismissed before the voice recorder is opened.
                dismiss();
                ((AppController.VideoRecorderCallback) listener).openVoiceRecorder();
                break;
        }

    }
    
    
     /**
      * Holds the pending tap toggle so that the next tap can cancel it.
      */
     public Runnable previewTapTask = null;
     public boolean controlsVisible = false;
     /**
      * Hides the controls only if they are still shown, and flips the flag to match, so a late run
      * after a manual hide does nothing.
      */
     public Runnable autoHideTask = new Runnable()
     {
         @Override
         public void run()
         {
             if (controlsVisible)
             {
                 setControlsVisible(VideoRecorderDialog.this, !controlsVisible);
                 controlsVisible = !controlsVisible;
             }
         }
     };

     /**
      * The picture button always follows visible, while the flip button changes only when not
      * recording. Each show restarts the three-second auto-hide; a hide does not cancel it,
      * because autoHideTask checks controlsVisible itself.
      */
     public static void setControlsVisible(VideoRecorderDialog dialog, boolean visible)
     {    
         if(!dialog.isRecording)
         {
             dialog.flipCameraButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
         }
         
         dialog.takePictureButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                     
         if (visible)
         {
             // hide the controls again after three seconds
             dialog.handler.removeCallbacks(dialog.autoHideTask);
             dialog.handler.postDelayed(dialog.autoHideTask, 3 * 1000);
         }
     }
    
    

    /**
     * Names the file VID-<time stamp>.mp4 under the sent-videos path, with the time formatted down
     * to milliseconds. Any exception leaves the result null.
     */
    @Override
    public File createOutputFile(Context context)
    {
        File file = null;
      
        try
        {
            Uri uri = Uri.parse(MediaFiles.getSentVideosPath() + "VID-" + MeetingUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) + ".mp4");
            
            file = new File(uri.getPath());
        }
        catch (Exception e)
        {          
        }

        return file;
    }

    /**
     * Set by stopRecording, and null when it finds no non-empty output file.
     */
    public String videoPath;


    /**
     * The path is stored at once, but the view work is posted through the button. The button
     * becomes unclickable until resetCaptureState runs, and hasPicture is set only inside the
     * post, so Send and Cancel switch to picture mode once the thumbnail is shown.
     */
    @Override
    public void onPictureTaken(final String path)
    {
        picturePath = path;
        
        takePictureButton.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Decodes the whole JPEG file into the bitmap used as the button's thumbnail.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                takePictureButton.setImageBitmap(bitmap);                  
                takePictureButton.setClickable(false);
                takePictureButton.setVisibility(View.VISIBLE);
                hasPicture = true;
                sendButton.setEnabled(true);
            }
        });

    }

    @Override
    public void setReady(final boolean ready)
    {
        // Posting through progressBar lets this run from any thread, including the capture thread.
        progressBar.post(new Runnable()
        {
            @Override
            public void run()
            {
                // ready true shows the picture button and hides the progress bar. ready false does
                // the reverse.
                if (ready)
                {
                    progressBar.setVisibility(View.GONE);
                    takePictureButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    progressBar.setVisibility(View.VISIBLE);
                    takePictureButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Ends a recording and restores the record controls. It is reached from the record button,
     * from Send, from RecordingTimer.onFinish and from onRecordingStopped.
     */
    public final void stopRecording()
    {
        // Runs while isRecording is still true, so Send stays enabled here; it is enabled again at
        // the end in any case.
        resetCaptureState();
        
        // keep the first non-empty output file, deleting empty ones on the way
        String path = null;
        // Checks the files in order. For ["a" of 0 bytes, "b" of 2 MB, "c"], a is deleted, b
        // becomes videoPath, and c is not examined. A file that does not exist also reads as
        // length 0.
        Iterator<String> iterator = pendingFiles.iterator();
        while (iterator.hasNext())
        {           
            String candidate = iterator.next();
            File outputFile = new File(candidate);
            
            if(outputFile.length() == 0)
            {
                outputFile.delete();
            }
            else
            {
                path = candidate;
                break;
            }
        }
        
        videoPath = path;
        recordButton.setImageResource(R.drawable.record);
        isRecording = false;
        closeCamera();

        // Reapplies the preview transform for the preview's current width and height.
        configureTransform(cameraPreview.getWidth(), cameraPreview.getHeight());
        // When called from RecordingTimer.onFinish, the timer has already finished, and cancelling
        // it then has no effect.
        countDownTimer.cancel();

        durationSpinner.setEnabled(true);
        timerText.setVisibility(View.GONE);

        sendButton.setVisibility(View.VISIBLE);
        durationLayout.setVisibility(View.VISIBLE);

        sendButton.setEnabled(true);
    }

    @Override
    public void onRecordingStopped()
    {
        // Same cleanup as stopRecording, plus a toast telling the user.
        stopRecording();
        ToastUtils.showToast("Your recording has been stopped..");
    }

    /**
     * Restores the camera icon and lets the button take clicks again. Send stays enabled only
     * while a recording is running, and picturePath is left unchanged.
     */
    public final void resetCaptureState()
    {
        takePictureButton.setImageResource(R.drawable.camera);
        takePictureButton.setClickable(true);
        hasPicture = false;
        sendButton.setEnabled(isRecording);
    }
    
    @Override
    public void dismiss()
    {
        Dialog dialog = getDialog();
        // Dismisses only a dialog that is showing, so a repeated call, or a call after the dialog
        // is gone, does nothing.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }
    
}
