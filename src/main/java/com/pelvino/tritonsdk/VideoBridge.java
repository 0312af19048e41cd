/*
 * Keeps one video bridge per stream key in a static map. Each bridge owns a remote pan-zoom view,
 * a local layout that hosts the camera preview, a remote renderer and a camera surface. show
 * enables the camera and calls scheduleStart, which tears down any existing camera and renderer
 * and then posts delayedStart. delayedStart rebuilds the renderer, hands views to listeners, and,
 * for sendable non-screenshare bridges, posts startCamera. A negotiated camera size arrives
 * through startCamera(cid, ...), which posts DelayedCameraStart. All delayed work runs on the
 * shared static handler, and the orientation, rotation table and frame callback are shared by
 * every bridge.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public final class VideoBridge implements CameraSurfaceView.StateListener, RemoteDisplayController.DisplayEventLogger {

    private static final String TAG = "bc";

    /**
     * Maps each 15-degree sector of the device angle to a screen rotation; it is filled in the
     * static block and read by OrientationChangeListener.
     */
    private static final int[] rotationTable;
    /**
     * Holds the last rotation stored by the orientation listener. Its starting value of -1 never
     * matches a table entry, so the first known angle always stores a value and schedules a
     * layout.
     */
    private static int orientation = -1;
    /**
     * Shared frame callback; stopReceivingFrames(true) pauses frame delivery while a renderer is
     * being replaced, and stopReceivingFrames(false) resumes it.
     */
    private static final MocaVideoCB videoCallback = new MocaVideoImplCB();

    public static MocaVideoInterface videoInterface = new MocaVideoInterface();

    /**
     * Keyed by stream id; screenshare bridges use the id plus "$$screenshare", so one stream can
     * have a video bridge and a screenshare bridge at the same time.
     */
    private final static Map<String, VideoBridge> bridges = new HashMap<>();

    private OrientationEventListener orientationListener;

    private final String streamId;
    private final boolean isPrimary;
    /**
     * A value of -1 means no incoming size is known yet; setVideoSize uses this to choose between
     * a first create and a resolution switch.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;

    private boolean paused = false;

    /**
     * A value of -1 means no camera size has been set; DelayedCameraStart and startCamera() skip
     * startPreview2 while it is -1.
     */
    private int camWidth = -1;
    private int camHeight = -1;
    private int camFps = -1;
    private boolean mirrorEnabled = true;
    /**
     * Set by startCamera(cid, ...) and cleared by reset; it decides whether the camera is frozen
     * on start and unfrozen once the camera reports "started".
     */
    private boolean cameraStartRequested = false;
    private boolean previewMode = false;
    private boolean cameraEnabled = false;
    private String mediaType = "";
    private String state = "init";
    private String label = "";
    /**
     * True while stopCamera runs; updateLayout does nothing and scheduleStart skips its own stop
     * while it is set.
     */
    private boolean busy = false;
    private LinearLayout localView;
    public PanZoomImageView remoteView;
    private boolean previewEnabled = true;
    private RemoteDisplayController renderer;
    private CameraSurfaceView camera;
    private CameraSession viewController;
    /**
     * Shared by all bridges and supplied through setHandler; every posted and delayed runnable in
     * this class runs on it.
     */
    public static Handler handler;
    /**
     * Set when scheduleStart posts delayedStart and cleared to -1 when delayedStart runs, so
     * hasStarted is true only while a start is pending.
     */
    private long lastStartTime = -1;
    /**
     * Counts setVideoSize calls flagged as received; it is appended to the renderer label, so a
     * label "cam" after two receives becomes "cam(2)".
     */
    private int recvCount = 0;

    private OnMocaVideoListener videoListener;
    private OnMocaScreenShareListener screenShareListener;

    /**
     * DelayedVideoStartRunnable
     */
    private final Runnable delayedStart = new Runnable() {
        @Override
        public void run() {
            try {
                // Frames stay paused from here until the new renderer is built, so no frame
                // reaches a renderer that is half built.
                videoCallback().stopReceivingFrames(true);
                renderer = null;
                renderer = new RemoteDisplayController(remoteView, VideoBridge.this);
                // When no size is known yet, the renderer is left uncreated; a later setVideoSize
                // call creates it once the first size arrives.
                if (videoWidth != -1) {
                    getRenderer().create(getCid(), videoWidth, videoHeight, VideoBridge.this.label + "(" + VideoBridge.this.recvCount + ")", VideoBridge.this.recvCount);
                }
                videoCallback().stopReceivingFrames(false);

                if ((screenShareListener != null)) {
                    screenShareListener.onUpdateRemoteView(remoteView);
                }

                // if not screenshare, do remote view and local view
                if (mediaType.equals("screenshare")) {
                    // Screenshare bridges only get the remote view; the camera part below is for
                    // video bridges.
                    return;
                }

                if (videoListener != null) {
                    videoListener.onUpdateRemoteView(remoteView);
                }

                // The delay is 1 ms normally and 100 ms when a previewing camera had to be
                // released first, which gives the release time before startCamera builds a new
                // surface.
                long cameraDelay = 1;

                // stop current camera
                if (camera != null && camera.isPreviewing()) {
                    camera.releaseCamera("mRunnableDelayVideoStart");
                    cameraDelay = 100;
                }

                // These fields are cleared so that startCamera always builds a fresh surface
                // instead of reusing the released one.
                camera = null;
                viewController = null;
                lastStartTime = -1;

                if (MocaImpl.appContext == null) {
                    return;
                }

                // show sets this flag; stopCamera clears it when both of its flags are true.
                if (!isCameraEnabled())
                    return;

                // capture/start local view
                if (isSendable()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startCamera();
                        }
                    }, cameraDelay);
                }
            } catch (Exception e) {
            }

        }
    };

    /**
     * DelayedCameraStart
     */
    private final DelayedCameraStart delayedCameraStart = new DelayedCameraStart();

    /**
     * Posted by startCamera(cid, ...) once a camera size has been set. setTag labels the step that
     * last scheduled, cancelled or completed it, such as "r1", "r2", "r3", "c" or a timestamp.
     */
    public final class DelayedCameraStart implements Runnable {
        private String tag = "";

        private DelayedCameraStart() {
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        // mDelayCameraStart
        @Override
        public void run() {
            // Reuses an existing camera or builds one when the camera permission is granted.
            // Preview starts only once camWidth and the stream id are both known, and settings are
            // applied only if startPreview2 succeeds.
            if (!isCameraEnabled()) {
                return;
            }

            if (camera == null) {
                if (!isLocal()) {
                    getLocalView().setVisibility(View.VISIBLE);
                }
                if (!PermissionUtils.hasPermissions(PermissionUtils.Permission.CAMERA)) {
                    return;
                }
                else
                {
                    camera = new CameraSurfaceView(getCid(), MocaImpl.appContext, getLocalView(), videoInterface, VideoBridge.this);
                }
            }

            // The frozen state follows previewEnabled, which startCamera(cid, ...) sets to false
            // before posting this runnable.
            getCamera().setFrozen(getTag() + "=>mDelayCameraStart", isPreviewEnabled());
            if (getCamWidth() != -1 && getCid() != null
                    && getCamera().startPreview2("mDelayCameraStart", getCid(), getCamWidth(), getCamHeight(), getCamFps(), isMirrorEnabled())) {
                applyCameraSettings();
            }

            // "c" marks that a run has finished.
            getDelayedCameraStart().setTag("c");
        }
    }

    /**
     * Layout Runnable
     */
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The static orientation is read when the runnable runs, not when it is posted, so the
            // latest rotation is used even after postLayout has replaced earlier posts.
            updateLayout(getLocalView(), getOrientation());
        }
    };

    /**
     * The default is "recvonly"; isSendable treats an empty value, "sendrecv" and "sendonly" as
     * able to send.
     */
    private String direction = "recvonly";
    private HashMap<String, String> extras = new HashMap<>();

    /**
     * create is the only caller and always passes false, so isLocal is false for every bridge that
     * create makes.
     */
    private VideoBridge(boolean isLocal, String cid) {
        this.streamId = cid;
        this.isPrimary = isLocal;
    }

    public static VideoBridge createScreenShare(String cid, String label)
    {
        // The suffixed key keeps the screenshare bridge apart from the video bridge of the same
        // stream.
        String key = cid + "$$screenshare";
        VideoBridge videoBridge = create("screenshare", key, label);
        return videoBridge;
    }

    /**
     * An existing key returns that bridge unchanged, keeping its earlier media type and label. New
     * views are built on the application context, so setContext must run first. A null label
     * leaves the label empty.
     */
    public static VideoBridge create(String mediaType, String streamId, String label)
    {
        VideoBridge videoBridge = bridges.get(streamId);
        if (videoBridge == null) {
            videoBridge = new VideoBridge(false, streamId);
            videoBridge.setMediaType(mediaType);

            videoBridge.remoteView = new PanZoomImageView(MocaImpl.appContext, streamId);
            videoBridge.localView = new LinearLayout(MocaImpl.appContext);

            if (label != null)
            {
                videoBridge.label = label;
            }

            bridges.put(streamId, videoBridge);
        }

        return videoBridge;
    }

    public static VideoBridge getScreenShareBridge(String cid) {
        String key = cid + "$$screenshare";
        return bridges.get(key);
    }

    public static void removeScreenShare(String cid) {
        remove(cid + "$$screenshare");
    }

    // stops the bridge's camera and view, then resets its state shortly after
    public static void stop(String cid) {
        VideoBridge videoBridge = getBridge(cid);
        if (videoBridge != null) {
            videoBridge.stopCamera(true, true);
            // The reset runs 250 ms later, after the 150 ms camera-field clearing posted by
            // stopCamera. The bridge is looked up again, so a bridge removed in the meantime is
            // not reset a second time.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VideoBridge bridge = getBridge(cid);
                    if (bridge != null) {
                        bridge.reset();
                    }
                }
            }, 250);
        }
    }

    public CameraSurfaceView getCamera() {
        return camera;
    }

    /**
     * Called from delayedStart. It returns silently when the camera permission is missing. With
     * preview enabled it overwrites the camera size with 352x288 at 15 fps; otherwise it starts
     * only when a size was requested through startCamera(cid, ...).
     */
    private void startCamera() {
        if (!isLocal()) {
            getLocalView().setVisibility(View.VISIBLE);
        }
        if (!PermissionUtils.hasPermissions(PermissionUtils.Permission.CAMERA)) {
            return;
        }
        else {
            this.camera = new CameraSurfaceView(getCid(), MocaImpl.appContext, getLocalView(), videoInterface, this);
        }

        if (previewEnabled) {
            if (cameraStartRequested) {
                camera.setFrozen(TAG + "=>prepareAndStartCam", true);
            }
            camWidth = 352;
            camHeight = 288;
            camFps = 15;
            if (!camera.startPreview2("prepareAndStartCam", streamId, camWidth, camHeight, camFps, mirrorEnabled)) {
                return;
            }
        }
        else {
            if (!cameraStartRequested || camWidth == -1 || streamId == null ||
                    !camera.startPreview2("prepareAndStartCam", streamId, camWidth, camHeight, camFps, mirrorEnabled)) {
                return;
            }
        }

        // Reached only after startPreview2 has succeeded on one of the two paths.
        applyCameraSettings();
    }

    public void setRotation(int rotation)
    {
        // Rotation is ignored in preview mode and before a renderer exists.
        if (!previewMode && renderer != null) {
            renderer.scheduleRefresh(rotation);
        }
    }

    public void setVideoSize(final int w, final int h, final int l, final boolean isRecv) {
        // The counter rises even when the size turns out to be unchanged.
        if (isRecv) recvCount++;
        try {
            // For example, a first call with 640x480 stores the size and creates the renderer if
            // one exists, a repeat of 640x480 returns here, and a later 1280x720 goes to
            // switchResolution.
            if (this.videoWidth == w && this.videoHeight == h) return;

            if (this.videoWidth == -1 || this.videoHeight == -1) {
                this.videoWidth = w;
                this.videoHeight = h;
                if (renderer != null)
                {
                    renderer.create(streamId, w, h, this.label + "(" + recvCount + ")", isRecv ? 1 : 0);
                }
            } else {
                switchResolution(w, h, l, isRecv);
            }
        } catch (Exception e) {
        }
    }

    private void switchResolution(final int width, final int height, final int l, final boolean isRecv) {
        // Frames are paused at once. The renderer is rebuilt on the handler, and frames resume 500
        // ms later whether or not the rebuild succeeded.
        videoCallback.stopReceivingFrames(true);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (renderer != null) {
                            renderer.reset(true);
                        }
                        renderer = null;
                        if (!isLocal()) {
                            videoWidth = width;
                            videoHeight = height;
                            renderer = new RemoteDisplayController(remoteView, VideoBridge.this);
                            getRenderer().create(getCid(), videoWidth, videoHeight, VideoBridge.this.label + "(" + VideoBridge.this.recvCount + ")", isRecv ? 1 : 0);
                            // This call now finds the sizes equal and returns at once, apart from
                            // counting another receive when isRecv is true.
                            setVideoSize(width, height, l, isRecv);
                        }
                    } catch (Exception exception) {
                    }
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoCallback().stopReceivingFrames(false);
                }
            }, 500);
        }
    }

    public void updateLayout(LinearLayout vref, int orientation)
    {
        // Skipped while stopCamera runs, so the layout never touches a camera that is being
        // released.
        if (!busy) {
            if (viewController != null) {
                viewController.setDisplayRotation(orientation);
            }

            if (camera != null && camera.isPreviewing()) {
                camera.setViewIndex(vref, orientation);
            }
        }
    }

    public static void stopOrientationListener(VideoBridge videoBridge, boolean isEnabled) {
        videoBridge.stopOrientation(isEnabled);
    }

    /**
     * Disables the listener and drops the reference, so a later call finds null and does nothing;
     * the flag is not used.
     */
    private void stopOrientation(boolean isEnable)
    {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        orientationListener = null;

    }

    public void setScreenShareListener(OnMocaScreenShareListener screenShareListener)
    {
        this.screenShareListener = screenShareListener;
        // Clearing the listener also stops the camera and clears the view.
        if (screenShareListener == null) {
            stopCamera(true, true);
        }
    }

    public void setVideoListener(OnMocaVideoListener videoListener)
    {
        this.videoListener = videoListener;
        if (videoListener == null) {
            stopCamera(true, true);
        }
    }

    public void setMediaType(String mediaType)
    {
        this.mediaType = mediaType;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    /**
     * Only sendable bridges react. A change of size, or a camera that is not previewing, releases
     * any active camera, stores the new size and posts DelayedCameraStart; for example, a request
     * for 640x480 while previewing at 352x288 releases the camera and waits 250 ms. A matching
     * live camera only has its preview freeze turned off. The cid argument is not used.
     */
    public void startCamera(String cid, int wCam, int hCam, int fps, boolean resend)
    {
        try {
            if (!isSendable())return;
            cameraStartRequested = true;

            long runableDelay = 1;

            // Cancelling first means that repeated requests leave only one pending
            // DelayedCameraStart.
            handler.removeCallbacks(this.delayedCameraStart);
            this.delayedCameraStart.setTag("r2");
            if (this.camWidth != wCam || this.camHeight != hCam || !isCameraActive()) {
                if (isCameraActive()) {
                    this.camera.releaseCamera("startCamera");
                    runableDelay = 250;
                }

                this.camWidth = wCam;
                this.camHeight = hCam;
                this.camFps = fps;
                // Turning preview off makes startCamera() use this negotiated size instead of the
                // 352x288 default.
                this.previewEnabled = false;

                // The size is stored even while the camera is disabled, so a later show can start
                // the camera with it.
                if (!cameraEnabled) {
                    return;
                }

                // The listener receives "startsooner" or "resumesooner" as the state, depending on
                // resend.
                onStateChanged("camera", !resend ? "start" + "sooner" : "resume" + "sooner");
                this.delayedCameraStart.setTag(DeviceUtils.formatTimestamp("dd/MM/yy HH:mm:ss.SSS", System.currentTimeMillis()));
                handler.postDelayed(this.delayedCameraStart, runableDelay);
            } else {
                if (this.previewEnabled) {
                    this.previewEnabled = false;
                    if (isCameraActive()) {
                        this.camera.setFrozen(TAG + "=>startCamera", this.previewEnabled);
                    }
                }

                onStateChanged("camera", !resend ? "start" + "sooner-ignored" : "resume" + "sooner-ignored");
            }
        } catch (Exception e) {
        }

    }

    public boolean isActive() { return state.equals("active");}

    public void setCameraEnabled(String msg, boolean enabled)
    {
        this.cameraEnabled = enabled;
    }

    public void setPreviewEnabled(boolean isEnabled) {
        this.previewEnabled = isEnabled;

        // Only a video bridge with a requested start and a previewing camera has its live freeze
        // changed; otherwise the flag is only stored.
        if (mediaType.equals("video")) {
            if (cameraStartRequested) {
                if (isCameraActive()) {
                    camera.setFrozen(TAG + "=>setPreviewMode", previewEnabled);
                }
            }
        }
    }

    public void stopCamera(boolean closePreview, boolean clearView)
    {
        try {
            this.busy = true;

            // Only a full stop disables the camera and drops the orientation listener.
            if (closePreview && clearView) {
                this.cameraEnabled = false;
                this.stopOrientation(false);
            }

            if (clearView) {
                stopCapturing();
            }

            if (closePreview) {
                // Cancelling prevents a queued DelayedCameraStart from reopening the camera that
                // is being closed.
                handler.removeCallbacks(this.delayedCameraStart);
                this.delayedCameraStart.setTag("r3");
                if (this.camera != null) {
                    final CameraSurfaceView releasedCamera = this.camera;
                    this.camera.releaseCamera("prepareToStop");
                    // The camera field is cleared 150 ms after release rather than at once,
                    // unless a newer camera has taken its place by then.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (camera == releasedCamera) {
                                camera = null;
                            }
                        }
                    }, 150);
                }
            }

            if (clearView && this.renderer != null) {
                this.renderer.reset(false);
            }

            // busy is cleared only when every step above completes without an exception.
            this.busy = false;
        } catch (Exception e) {
        }
    }

    /**
     * Marks the stream as no longer capturing into its view and pauses frames; delayedStart or
     * switchResolution resume them later.
     */
    private void stopCapturing() {
        try {
            videoInterface.setCapturingView(streamId, false, "" + this.label);
            videoCallback.stopReceivingFrames(true);
        } catch (Exception e) {
        }
    }

    /**
     * Always returns true. Listeners receive the views at once, before the delayed start rebuilds
     * the renderer.
     */
    public boolean show()
    {
        setCameraEnabled("showVideoView",true);
        scheduleStart();

        if (mediaType.equals("screenshare")) {
            if (screenShareListener != null)
            {
                screenShareListener.onUpdateRemoteView(remoteView);
            }
        } else {
            if (videoListener != null) {
                videoListener.onUpdateRemoteView(remoteView);
                videoListener.onUpdateLocalView(localView);
            }
        }
        return true;
    }

    public void scheduleStart() {
        try {
            if (handler == null) {
                return;
            }

            long runableDelay = 1;

            handler.removeCallbacks(this.delayedCameraStart);
            this.delayedCameraStart.setTag("r1");
            // When a camera or renderer already exists, it is torn down first and the start waits
            // 350 ms, longer than the 150 ms camera-field clearing in stopCamera; with nothing to
            // tear down the wait is 1 ms.
            if (this.camera != null || this.renderer != null) {
                if (!this.isBusy(TAG + "->createDisplayArea")) {
                    // A full stopCamera clears cameraEnabled, so the flag is saved before the stop
                    // and restored after it.
                    boolean checkCameraState = this.cameraEnabled;
                    boolean clearView = true;
                    this.stopCamera(true, clearView);
                    this.cameraEnabled = checkCameraState;
                }

                runableDelay = 350;
            }

            this.lastStartTime = System.currentTimeMillis();

            handler.removeCallbacks(this.delayedStart);
            // Removing the pending start first means that repeated calls leave only the newest
            // one.
            handler.postDelayed(this.delayedStart, runableDelay);
        } catch (OutOfMemoryError | Exception e) {
        }

    }

    /**
     * Turns the preview toggle off first, then after 250 ms reapplies preview mode or, failing
     * that, the paused state. Returns the result of the first toggle, or false when there is no
     * camera.
     */
    public boolean applyCameraSettings() {
        boolean result = false;
        if (this.camera != null) {
            result = this.camera.togglePreview(false);
            if (this.previewMode) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (getCamera() != null) {
                            getCamera().togglePreview(isPreviewMode());
                        }

                    }
                }, 250);
            } else if (paused) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        VideoBridge.this.setPaused(isPaused(), true);
                    }
                }, 250);
            }
        }

        return result;
    }

    /**
     * Restores the size, camera and flag fields to their defaults. The views, renderer, camera,
     * listeners, label, direction, media type, recvCount and lastStartTime are left as they are.
     */
    public void reset() {
        this.videoWidth = -1;
        this.videoHeight = -1;
        this.paused = false;
        this.busy = false;

        this.camWidth = -1;
        this.camHeight = -1;
        this.camFps = -1;
        this.mirrorEnabled = true;
        this.cameraStartRequested = false;
        this.previewMode = false;
        this.cameraEnabled = false;
        this.previewEnabled = true;
    }

    public boolean zoom(float iZoom) {
        boolean result = false;
        // Zoom succeeds only on a camera that is previewing; otherwise it returns false.
        if (this.camera != null && this.camera.isPreviewing()) {
            result = this.camera.setZoom(iZoom);
        }
        return result;
    }

    public boolean isCameraActive() {
        return this.camera != null ? this.camera.isPreviewing() : false;
    }

    public void setDirection(String direction) {
        this.direction = direction;
        // Switching to receive-only freezes a live camera; other directions do not unfreeze it
        // here.
        if (this.camera != null && "recvonly".equals(this.direction)) {
            this.camera.setFrozen("", true);
        }
    }

    /**
     * Unregisters the key, stops capturing into its view and resets the flags; the camera is not
     * released here.
     */
    public static void remove(String cid) {
        VideoBridge videoBridge = getBridge(cid);
        if (videoBridge == null) return;

        videoInterface.setCapturingView(cid, false, "");
        bridges.remove(cid);

        videoBridge.reset();
    }

    public void stopAll()
    {
        if (viewController != null) {
            viewController.release();
            stopOrientation(false);
        }

        if (camera != null) {
            camera.releaseCamera("stopCamera");
            stopOrientation(false);
        }
    }

    /**
     * Used by OrientationChangeListener to reach the private postLayout.
     */
    public static void schedulePostLayout(VideoBridge videoBridge, long delay) {
        videoBridge.postLayout(delay);
    }

    @Override
    public void logEvent(final String a, final String b) {
        // Posted to the handler, so the listener runs on the handler thread; any exception from
        // the listener is swallowed.
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (getVideoListener() != null) {
                        videoListener.onUpdateVideoInfo(a, b);
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    private void postLayout(long delay) {
        if (handler == null) {
            return;
        }

        // Pending layouts are merged, so three rotations within one second produce a single
        // layout. Nothing is reposted unless the camera is previewing.
        handler.removeCallbacks(this.layoutRunnable);
        if (this.camera != null && this.camera.isPreviewing()) {
            handler.postDelayed(this.layoutRunnable, delay);
        }
    }

    /**
     * The flag is stored first, so a later startPreview2 uses it even when this call returns false
     * because no camera is active.
     */
    public boolean setMirrorEnabled(boolean isMirrorVal) {
        this.mirrorEnabled = isMirrorVal;
        if (this.viewController != null) {
            this.viewController.startPreview(this.mirrorEnabled);
            return true;
        } else {
            return this.isCameraActive() ? this.camera.switchCamera(this.mirrorEnabled, !this.paused) : false;
        }
    }

    @Override
    public void onStateChanged(final String id, final String state) {
        // Runs on the handler. A "started" state unfreezes the camera if a start was requested,
        // and the orientation listener is dropped on every state change.
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (state.equalsIgnoreCase("started")
                            && cameraStartRequested && getCamera() != null) {
                        getCamera().setFrozen(getTag() + "=>onMocaVideoCamera", false);
                    }

                    stopOrientationListener(VideoBridge.this, state.equalsIgnoreCase("started"));
                    if (getVideoListener() != null) {
                        videoListener.onUpdateVideoInfo(id, state);
                    }
                } catch (Exception e) {
                }

            }
        });
    }


    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
        // Only video bridges that are not paused apply the mode at once; otherwise it is only
        // stored for applyCameraSettings.
        if (mediaType.equals("video")) {
            if (!paused) {
                if (this.viewController != null) {
                    this.viewController.stopBackgroundThread();
                }

                if (this.camera != null && this.camera.isPreviewing()) {
                    this.camera.togglePreview(this.previewMode);
                }
            }
        }
    }

    public void setPaused(boolean isPaused, boolean usePreview) {
        this.paused = isPaused;
        // When usePreview is false, only the flag is recorded; applyCameraSettings later reapplies
        // it with usePreview set to true.
        if (usePreview) {
            if (this.viewController != null) {
                if (paused) {
                    this.viewController.stopBackgroundThread();
                } else {
                    this.viewController.startBackgroundThread();
                }
            }

            if (this.camera != null) {
                this.camera.togglePreview(isPaused);
            }
        }

    }

    public static VideoBridge getBridge(String cid) {
        VideoBridge videoBridge = bridges.get(cid);
        // The lookup uses the exact key. For a missing id such as "abc_2", "abc" is logged and
        // null is still returned.
        if (videoBridge == null && cid.contains("_")) {
            String tmpCid = cid.split("_")[0];
            Logger2.logWarning(TAG, "getVideoBridge vController updated cid:" + tmpCid);
        }
        return videoBridge;
    }

    public boolean isPreviewEnabledNow()
    {
        return this.previewEnabled;
    }

    private boolean isBusy(String selector) {
        return this.busy;
    }

    public boolean isSendable()
    {
        // A null or empty direction counts as sendable.
        if (TextUtils.isEmpty(direction)) return true;
        return direction.equals("sendrecv") || direction.equals("sendonly");
    }


    public static void setContext(Context context)
    {
        MocaImpl.appContext = context;
    }

    public static void setHandler(Handler handler)
    {
        VideoBridge.handler = handler;
    }

    public String getCid() {
        return streamId;
    }

    public String getLabel() {
        return label;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
    public boolean isPaused() {
        return paused;
    }
    public int getCamWidth() {
        return camWidth;
    }
    public int getCamHeight() {
        return camHeight;
    }
    public int getCamFps() {
        return camFps;
    }
    public boolean isMirrorEnabled() {
        return mirrorEnabled;
    }
    public boolean isCameraStartRequested() {
        return cameraStartRequested;
    }
    public boolean isPreviewMode() {
        return previewMode;
    }
    public boolean isCameraEnabled() {
        return cameraEnabled;
    }
    public boolean isPreviewEnabled() {
        return previewEnabled;
    }
    public DelayedCameraStart getDelayedCameraStart() {
        return delayedCameraStart;
    }

    /**
     * Always clears the start time and returns -1.
     */
    public long changeStartTime() {
        lastStartTime = -1;
        return lastStartTime;
    }

    public boolean hasStarted()
    {
        return lastStartTime != -1;
    }

    public boolean isLocal() {
        return isPrimary;
    }

    public static int[] getRotationTable() {
        return rotationTable;
    }

    public static int getOrientation() {
        return orientation;
    }

    public static int setOrientation(int orient)
    {
        orientation = orient;
        return orientation;
    }

    public LinearLayout getLocalView() {
        return localView;
    }

    public OnMocaVideoListener getVideoListener() {
        return videoListener;
    }

    public static MocaVideoCB getVideoCallback() {
        return videoCallback;
    }

    /**
     * Returns the same shared callback as getVideoCallback.
     */
    public static MocaVideoCB videoCallback() {
        return videoCallback;
    }

    public static MocaVideoInterface getVideoInterface() {
        return videoInterface;
    }

    protected OnMocaScreenShareListener getScreenShareListener() {
        return screenShareListener;
    }

    public RemoteDisplayController getRenderer() {
        return renderer;
    }

    public static String getTag() {
        return TAG;
    }
    public String getMediaType() {
        return mediaType;
    }

    static {
        // Each entry covers 15 degrees: 0 to 44 gives 0, 45 to 134 gives 90, 135 to 224 gives 180,
        // 225 to 314 gives 270, and 315 to 359 gives 0 again.
        rotationTable = new int[]{0, 0, 0, 90, 90, 90, 90, 90, 90, 180, 180, 180, 180, 180, 180, 270, 270, 270, 270, 270, 270, 0, 0, 0};
    }
}
