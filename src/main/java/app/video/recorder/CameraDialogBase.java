package app.video.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.chat.media.MediaFiles;
import app.meeting.MeetingModels;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera side of a recorder dialog. While the dialog is in front it opens camera cameraIndex
 * onto the preview view, with a recorder prepared on a new output file (createOutputFile) whose
 * surface is fed along with the preview, so the subclass only starts it. A still picture arrives
 * through pictureListener and is saved as a sent image. When no camera or surface can be had the
 * dialog stays without a preview.
 */
public abstract class CameraDialogBase extends DialogFragment {
    /**
     * Shared by every dialog, so the size the user chose is kept for the next one.
     */
    public static boolean expanded = false;
    /**
     * May exceed cameraCount; openCamera wraps it with a modulo, so incrementing it cycles through
     * the cameras.
     */
    public int cameraIndex = 0;
    /**
     * Set by openCamera; it stays 0 until a camera list has been read.
     */
    public int cameraCount = 0;
    public CameraDevice cameraDevice;
    public CameraCaptureSession previewSession;
    public TextureView cameraPreview;
    public Size[] outputSizes;
    public Size previewSize;
    public int sensorOrientation;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    /**
     * Recorder events are posted here so the subclass handles them on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public MediaRecorder recorder;
    /**
     * Only the size-limit listener reads it here.
     */
    public boolean isRecording = false;
    /**
     * Every output file made for the recorder, in order; the subclass keeps the first with data.
     */
    public List<String> pendingFiles = new ArrayList<String>();

    public abstract int getPreviewViewId();

    public abstract File createOutputFile(Context context);

    public abstract void onPictureTaken(String path);

    /**
     * true when the camera is ready for a picture, false while it is being set up.
     */
    public abstract void setReady(boolean ready);

    public abstract void onRecordingStopped();

    /**
     * Saves the JPEG of a still as a new sent image and hands its path to onPictureTaken.
     */
    public ImageReader.OnImageAvailableListener pictureListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                // acquireLatestImage drops older images. A null result throws below and is handled
                // as a failure.
                image = reader.acquireLatestImage();
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                String path = MediaFiles.getNewFileName(MeetingModels.FileType.FtImage, "picture.jpg");
                FileOutputStream out = new FileOutputStream(path);
                out.write(bytes);
                out.close();
                onPictureTaken(path);
            } catch (Exception e) {
                // Any failure makes the camera ready for another try, and no picture is reported.
                setReady(true);
            } finally {
                if (image != null) {
                    // The Image is closed on every path, or the reader runs out of images to hand
                    // out.
                    image.close();
                }
            }
        }
    };

    public TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // The camera opens here when onResume found no surface yet.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    public CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Either way the device is closed and forgotten, so a later openCamera can open it
            // again.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cameraPreview = (TextureView) view.findViewById(getPreviewViewId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread starts before openCamera, because session callbacks and the repeating request
        // use backgroundHandler.
        startBackgroundThread();
        if (cameraPreview.isAvailable()) {
            openCamera();
        } else {
            // Otherwise the camera opens once the surface becomes available.
            cameraPreview.setSurfaceTextureListener(surfaceListener);
        }
    }

    @Override
    public void onPause() {
        // The camera closes before its thread stops, so no session work is left for a stopped
        // looper.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    public void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely still handles messages already due before the looper ends.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Opens camera cameraIndex (of cameraCount) and prepares the recorder on a new output file.
     * Failures (no camera, no permission) leave the dialog without a preview.
     */
    public void openCamera() {
        Activity activity = getActivity();
        // A device that is already open is kept, so repeated calls don't reopen it.
        if (activity == null || cameraDevice != null) {
            return;
        }
        // Only startPreview's session callbacks set ready to true again, so an early return or
        // failure below leaves it false.
        setReady(false);
        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            cameraCount = ids.length;
            if (cameraCount == 0) {
                return;
            }
            // Example: with 2 cameras, cameraIndex 3 picks ids[1].
            String id = ids[cameraIndex % cameraCount];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 0;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Sizes the recorder can take; when none are listed, chooseVideoSize falls back to
            // 640x480.
            Size[] sizes = map != null ? map.getOutputSizes(MediaRecorder.class) : null;
            previewSize = chooseVideoSize(sizes);
            // The recorder is prepared before the device opens, so startPreview can add its
            // surface to the session.
            prepareRecorder(activity);
            configureTransform(cameraPreview.getWidth(), cameraPreview.getHeight());
            // With a null handler, deviceCallback runs on the looper of the calling thread.
            manager.openCamera(id, deviceCallback, null);
        } catch (Exception e) {
        }
    }

    /**
     * The largest size of at most 1280 wide with a 4:3 or 16:9 shape, else the first listed, else
     * 640x480.
     */
    public Size chooseVideoSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) {
            return new Size(640, 480);
        }
        Size best = null;
        for (Size size : sizes) {
            // The shape is tested by cross-multiplying, with no division: 1280x720 matches 16:9
            // (1280*9 = 720*16), and 640x480 matches 4:3 (640*3 = 480*4).
            boolean shape = size.getWidth() * 3 == size.getHeight() * 4 || size.getWidth() * 9 == size.getHeight() * 16;
            // Among the matches the widest wins, e.g. 1280x720 over 640x480; 1920x1080 is too
            // wide.
            if (shape && size.getWidth() <= 1280 && (best == null || size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        // The fallback sizes[0] may have any shape or size.
        return best != null ? best : sizes[0];
    }

    /**
     * An MPEG-4 recorder fed from a surface, with sound from the microphone, that stops on its
     * own at the 15 MB a sent file may have.
     */
    public void prepareRecorder(Context context) {
        try {
            // Each preparation makes a new file, and its path is added to pendingFiles only after
            // prepare succeeds.
            File file = createOutputFile(context);
            recorder = new MediaRecorder();
            // MediaRecorder needs its sources set before the output format, and the file, encoders
            // and sizes after it.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setVideoEncodingBitRate(2000000);
            recorder.setVideoFrameRate(30);
            recorder.setVideoSize(previewSize.getWidth(), previewSize.getHeight());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 15728640 bytes = 15 * 1024 * 1024.
            recorder.setMaxFileSize(15728640);
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            // The hint combines the display rotation with sensorOrientation, so the file records
            // which way up to play it.
            recorder.setOrientationHint(DB_Common.getJpegOrientation(rotation, sensorOrientation));
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // Only a size limit reached while recording is reported, and it is handed to
                    // the main thread.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED && isRecording) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onRecordingStopped();
                            }
                        });
                    }
                }
            });
            recorder.prepare();
            pendingFiles.add(file.getAbsolutePath());
        } catch (Exception e) {
            // Without a recorder, startPreview feeds only the preview.
            recorder = null;
        }
    }

    /**
     * Feeds the preview, and the recorder's surface when there is one, in one repeating request.
     */
    public void startPreview() {
        // Nothing starts until the device, the surface and the chosen size are all present.
        if (cameraDevice == null || !cameraPreview.isAvailable() || previewSize == null) {
            return;
        }
        try {
            SurfaceTexture texture = cameraPreview.getSurfaceTexture();
            // Preview frames come at previewSize, the same size the recorder was given.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            // Every surface the request targets must be an output of the session, so both get the
            // same surfaces.
            List<Surface> surfaces = new ArrayList<Surface>(Arrays.asList(previewSurface));
            builder.addTarget(previewSurface);
            if (recorder != null) {
                surfaces.add(recorder.getSurface());
                builder.addTarget(recorder.getSurface());
            }
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    previewSession = session;
                    try {
                        session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                    } catch (Exception e) {
                    }
                    // Ready is set even when the repeating request failed.
                    setReady(true);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // A failed session still makes the dialog ready, with no preview.
                    setReady(true);
                }
            }, backgroundHandler);
        } catch (Exception e) {
        }
    }

    /**
     * Stops the recorder, which completes its file, and lets the camera go.
     */
    public void closeCamera() {
        if (previewSession != null) {
            // The session and the device close before the recorder stops, so no frames reach it
            // while it stops.
            previewSession.close();
            previewSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // It was never started.
            }
            // Reset and release follow either way, so the recorder is let go even when stop
            // throws.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    public void restartCamera() {
        // openCamera returns at once while a device is open, so closing first is what lets a
        // different cameraIndex take effect.
        closeCamera();
        openCamera();
    }

    /**
     * Turns and scales the preview picture to stand upright in a view of this size.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivity();
        // Before layout the sizes can be 0, and no transform is set then.
        if (cameraPreview == null || previewSize == null || activity == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // At 90 or 270 the buffer lies turned (height by width), centred on the view.
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio makes the picture cover the view, cropping the overflow. Example: a
            // 2000x1080 view with a 1280x720 preview gives max(1080/720, 2000/1280) = max(1.5,
            // 1.5625) = 1.5625.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this turns by -90 or 90 degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        // At ROTATION_0 the matrix is still the identity.
        cameraPreview.setTransform(matrix);
    }

    /**
     * Lays the preview out in a dialog of the given size: filling it when expanded, else as the
     * largest box of the picture's shape that fits in it.
     */
    public void applyPreviewSize(int width, int height, boolean expanded) {
        if (cameraPreview == null) {
            return;
        }
        ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
        if (expanded || previewSize == null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // The sensor's picture is landscape; upright on a portrait screen it is turned.
            boolean portrait = height > width;
            // Example: a 1280x720 preview in a 1080x1600 dialog gives ratio 0.5625, width
            // min(1080, 900) = 900, and height 900 / 0.5625 = 1600.
            float ratio = portrait ? (float) previewSize.getHeight() / previewSize.getWidth()
                    : (float) previewSize.getWidth() / previewSize.getHeight();
            params.width = Math.min(width, (int) (height * ratio));
            params.height = (int) (params.width / ratio);
        }
        cameraPreview.setLayoutParams(params);
        // MATCH_PARENT is negative, so the dialog size is used for the transform in that case.
        configureTransform(params.width > 0 ? params.width : width, params.height > 0 ? params.height : height);
    }
}
