/*
 * Routes native video callbacks to the VideoBridge registered under each stream name, doing
 * nothing when no bridge is found. Display creation and recreation are posted to MocaImpl.handler,
 * and a missing bridge on recreate gets one retry two seconds later. Camera start and resume share
 * one runnable on VideoBridge.handler, so requests are debounced by a one-second delay. Frame
 * updates bump a static counter that becomes the bridge's rotation value unless frames have been
 * stopped.
 */
package com.pelvino.tritonsdk;

import android.os.Build;
import android.text.TextUtils;

public final class MocaVideoImplCB extends MocaVideoCB
{
    public static final String TAG = "MocaVideoImplCB";
    
    /**
     * Static, so a SetNativeBitmap call on any instance changes it for every instance.
     */
    public static boolean ENABLED_RX_NATIVE_BITMAP = true;
    
    /**
     * Set back to 0 each time a delayed camera start runs, even when no bridge is found.
     */
    public static int mSendingFrame;
    
    /**
     * Model name of the current device
     */
    public static String mDeviceModel;
    
    /**
     * One reusable runnable per instance, so removing it and posting it again leaves at most one
     * pending start or resume.
     */
    private final DelayedCameraStart pendingStart = new DelayedCameraStart();
    
    /**
     * Empty means no retry is pending; otherwise it holds the stream whose retry is scheduled.
     */
    private String pendingRecreateName = "";
    
    /**
     * Counts every UpdateView call, including calls ignored because frames are stopped or the name
     * is null.
     */
    private static int frameCount;
    private static boolean framesStopped;
    
    /**
     * Build.MODEL is read on the first call and cached; the model match ignores case.
     */
    public static boolean isCIFSupported()
    {
        if (mDeviceModel == null)
        {
            mDeviceModel = Build.MODEL;
        }
        
        /**
         * CIF is supported only on these devices
         */
        return mDeviceModel.equalsIgnoreCase("Nexus 7") || mDeviceModel.equalsIgnoreCase("SGH-T999");
    }

    @Override
    public void CreateDisplay(String streamName, final int responseCode, final int sourceHandle, final int disHandle) {
        
        final VideoBridge bridge = VideoBridge.getBridge(streamName);
        
        if (bridge == null)
        {
            return;
        }
        
        // The final false marks a first creation, whereas RecreateDisplay passes true.
        MocaImpl.handler.post(new Runnable() {

            @Override
            public void run() {
                
                bridge.setVideoSize(responseCode, sourceHandle, disHandle, false);
                
            }
        });

    }

    @Override
    public String GetCameraInfo() {
        
        // The codec type is looked up, but the reported hwCodec value is always "0"
        CodecType noCodec = CodecType.NOCODEC;
        
        // The 176x144 entry is always present; its framerate value is DeviceTier.getLevel().
        String info = XmlUtils.wrapTag("cameraInfo", 
                XmlUtils.buildXml("width", "176",
                                  "height", "144",
                                  "framerate", "" + DeviceTier.getLevel(),
                                  "hwCodec", "0"));
        
        
        // A 352x288 entry is appended only for the CIF devices, so the result wraps one or two
        // cameraInfo entries.
        if (isCIFSupported())
        {
            info += XmlUtils.wrapTag("cameraInfo", 
                    XmlUtils.buildXml("width", "352",
                                      "height", "288",
                                      "framerate", "" + DeviceTier.getLevel(),
                                      "hwCodec", "0"));
        }

        return XmlUtils.wrapTag("cameraInfos", info);
    }
    
    @Override
    public void RecreateDisplay(final String streamName, final int left, final int top, final int index) {

        /**
         * Check if the view has been created. Otherwise retry once after 
         * a delay.
         */
        final VideoBridge bridge = VideoBridge.getBridge(streamName);
        
        if (bridge == null)
        {
            // Example: a miss for "A" stores "A" and schedules a retry. If "B" misses before that
            // retry, the pending name becomes "B", so A's failing retry sees a different name and
            // schedules yet another retry.
            if (TextUtils.isEmpty(pendingRecreateName) || !pendingRecreateName.equals(streamName))
            {
                /**
                 * Remember the stream and retry after two seconds; a second 
                 * failure for the same stream gives up.
                 */
                this.pendingRecreateName = streamName;
                MocaImpl.handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        RecreateDisplay(streamName, left, top, index);
                        
                    }
                }, 2000);
            }
            else
            {
                this.pendingRecreateName = "";
            }
            
            return;
        }
        
        // A success clears the pending name so a later miss for the same stream gets its retry
        // again.
        this.pendingRecreateName = "";
        
        MocaImpl.handler.post(new Runnable() {

            @Override
            public void run() {
                
                bridge.setVideoSize(left, top, index, true);
            }
        });
        
    }
    
    @Override
    public void ResumeCamera(String streamName, int left, int top, int index) {
        
        // Cancelling before posting means a call within 1000 ms replaces the earlier one, even a
        // pending StartCamera, and the last call's arguments win.
        VideoBridge.handler.removeCallbacks(pendingStart);
        // resumeMode true is handed to bridge.startCamera when the runnable fires.
        pendingStart.configure(streamName, left, top, index, true);
        VideoBridge.handler.postDelayed(pendingStart, 1000);
    }

    @Override
    public void SetNativeBitmap(boolean enabled) {
        
        ENABLED_RX_NATIVE_BITMAP = enabled;
    }

    /**
     * Start the camera. If the message is received twice within a second, 
     * the older task will be cancelled.
     */
    @Override
    public void StartCamera(String streamName, int left, int top, int index) {
        
        VideoBridge.handler.removeCallbacks(pendingStart);
        pendingStart.configure(streamName, left, top, index, false);
        VideoBridge.handler.postDelayed(pendingStart, 1000);
        
    }
    
    @Override
    public void StopCamera(String streamName) {
        
        final VideoBridge bridge = VideoBridge.getBridge(streamName);
        if (bridge == null)
        {
            return;
        }
        
        bridge.stopAll();
    }

    @Override
    public void UpdateView(String streamName, boolean hardwareDecode, int numBytesEncoded) {
        
        try
        {
            // The increment comes before the stop check, so the count keeps growing while frames
            // are stopped.
            frameCount++;
            if (framesStopped)
            {
                return;
            }

            if (streamName == null)
            {
                return;
            }
            
            VideoBridge bridge = VideoBridge.getBridge(streamName);
            
            if (bridge != null)
            {
                bridge.setRotation(frameCount);
            }
        }
        catch (Exception ex)
        {
            
        }
    }

    @Override
    public void stopReceivingFrames(boolean stopReceivingFrames) {
        
        // While true, UpdateView only increments the counter and returns.
        framesStopped = stopReceivingFrames;
    }
    
    public static class DelayedCameraStart implements Runnable
    {
        public String streamName = "";
        public int left;
        public int top;
        public int index;
        public boolean resumeMode = false;
        
        /**
         * Private, so only the enclosing class can create one.
         */
        private DelayedCameraStart()
        {
            
        }
        
        /**
         * Stores the arguments, including resumeMode, for the next run.
         */
        public void configure(String streamName, int left, int top, int index, boolean resumeMode)
        {
            this.streamName = streamName;
            this.left = left;
            this.top = top;
            this.index = index;
            this.resumeMode = resumeMode;
        }
        
        @Override
        public void run() {
            
            mSendingFrame = 0;
            // The bridge is looked up when the runnable fires, one second after the request, not
            // when it was queued.
            final VideoBridge bridge = VideoBridge.getBridge(streamName);
            
            if (bridge == null)
            {
                return;
            }
            
            bridge.startCamera(streamName, left, top, index, resumeMode);
        }
    }
    
}
