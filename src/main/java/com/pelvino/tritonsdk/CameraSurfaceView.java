/*
 * Hosts an Android camera preview in a SurfaceView and forwards each preview frame to a
 * MocaVideoInterface, scaling it to the requested size when the camera cannot deliver that size.
 * startPreview2 records the request and adds the view to its container. The surface callbacks then
 * open the camera (surfaceCreated) and configure size, frame rate and orientation before starting
 * the preview (surfaceChanged). installCallbacks uses the first frame's length to size a single
 * reusable buffer, and the buffered callback then feeds sendFrame. releaseCamera, togglePreview
 * and switchCamera post camera work to a Handler; surfaceState, cameraId, singleCamera and
 * supportedSizes are static and so shared by every instance.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = CameraSurfaceView.class.getSimpleName();
	/**
	 * Lifecycle guard for the surface callbacks: -1 before any callback, 0 after surfaceCreated, 1
	 * once surfaceChanged has configured the camera, 2 after surfaceDestroyed.
	 */
	private static int surfaceState = -1;	
	private static boolean singleCamera = false;
	private static int cameraId =  -1;
	private static final List<Camera.Size> supportedSizes = new ArrayList<>();

	public static int previewWidth = 0;
	public static int previewHeight = 0;

	/**
	 * Set by releaseCamera and cleared only when a preview starts; while it is true, switchCamera
	 * does nothing and surfaceDestroyed skips releaseCamera.
	 */
	private static boolean cameraBusy = false;
	
	private String streamName = null;
	private Camera camera;
	private Handler handler = null;
	private MocaVideoInterface videoInterface = null;
	private int requestedWidth;
	private int requestedHeight;
	private int frameIndex = 0;
	private LinearLayout container;
	private boolean stopRequested = false;
	private boolean previewing = false;
	private boolean paused = false;
	private long lastActionTime = -1;
	private StateListener listener;
	private boolean frontFacing = true;

	/**
	 * Replays both surface callbacks with the requested size and then reapplies the paused state;
	 * surfaceCreated and surfaceChanged return early unless surfaceState lets them run.
	 */
	private final Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			CameraSurfaceView.this.surfaceCreated(CameraSurfaceView.this.getHolder());
			CameraSurfaceView.this.surfaceChanged(CameraSurfaceView.this.getHolder(),ImageFormat.NV21,requestedWidth,requestedHeight);
			CameraSurfaceView.this.togglePreview(paused);
		}
	};
	
	private int retryCount = 5;
	
	private byte[] frameBuffer = null;	
	private boolean callbackInstalled = false;
	private Camera.Parameters cameraParams = null;

	private int maxZoom = 0;
	private int displayOrientation = -1;
	private int flippedOrientation = -1;	
	
	private int viewIndex = -1;
		
	/**
	 * Starts true, so sendFrame drops every frame until setFrozen is called with false.
	 */
	private boolean frozen = true;
	private int fps;
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	private boolean lastSendResult = false;
	private int sentFrames = 0;
	
	private FileOutputStream dumpStream = null;
			
	public CameraSurfaceView(String streamName, Context context, LinearLayout cont, MocaVideoInterface videoInterface, StateListener listener) {
			
		super(context);
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);		
	
		this.videoInterface = videoInterface;	
		this.container = cont;

		handler = new Handler();
		this.streamName = streamName;
		this.listener = listener;
	}
	
	/**
	 * Returns the given camera unchanged when it is not null; otherwise it opens the first camera
	 * with the wanted facing and stores its index in the static cameraId. A camera whose open
	 * throws is skipped so the loop can try the next match; null is returned when none opens.
	 */
	private static Camera openCamera(Camera camera, boolean frontFacing) {
		
		if(camera == null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, info);
				if (frontFacing) {
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						try {
							camera = Camera.open(camIdx);
							cameraId = camIdx;
							// singleCamera is only set on the front-facing path;
							// updateFlipOrientation reads it.
							if(cameraCount == 1) {
								singleCamera = true;
							}							
							break;
						}
						catch (Exception e) {
						}
					}
				} else {
					try {
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
							camera = Camera.open(camIdx);
							cameraId = camIdx;		
							break;
						}
					}
					catch (Exception e) {
					}
				}
			}
		}
		
		return camera;
	}
	
	/**
	 * Runs once per installCallbacks cycle, because the guard flag is reset there. It swaps the
	 * sizing callback for a buffered one that owns a single buffer of the first frame's length.
	 */
	private void installPreviewCallback(final int bufferSize) {
		
		if(callbackInstalled) {
			return;
		}
		
		callbackInstalled = true;		
		camera.setPreviewCallback(null);
		frameBuffer = new byte[bufferSize];
		camera.setPreviewCallbackWithBuffer(null);
		camera.addCallbackBuffer(frameBuffer);
		
		camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {			
								
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				
				if(data == null) {
					return;
				}

				// Handing the buffer back on every frame, before the paused check, keeps the
				// camera supplied; frameIndex therefore also counts frames that are dropped.
				CameraSurfaceView.this.camera.addCallbackBuffer(frameBuffer);
				frameIndex++;
				
				if(paused || stopRequested) {
					return;
				}					
							
				sendFrame(data);
		    }
		});		
	}
	
	/**
	 * The context must be an Activity because of the cast below. Example: a front camera mounted
	 * at 270 with display rotation 90 gives (270+90)%360 = 0 and a mirror result of 0; a back
	 * camera at 90 with rotation 0 gives 90.
	 */
	private void setCameraDisplayOrientation(Context context, int cameraId, android.hardware.Camera camera) {
			
		Camera.CameraInfo info = new Camera.CameraInfo();
		int qcameraId = cameraId;
        // With no camera index recorded, the value of CAMERA_FACING_FRONT is used as the index to
        // query.
        if (cameraId == -1) {
        	qcameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }		
        
        Camera.getCameraInfo(qcameraId, info);
        
        WindowManager windowManager = ((Activity)context).getWindowManager();
        
        int rotation = windowManager.getDefaultDisplay().getRotation();
        
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;			// compensate the mirror
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        displayOrientation = (result + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);
	}

	/**
	 * Writes into result in this order: an exact match with the request; else 320x240 when it is
	 * supported; else the size whose width is the smallest above the requested width (below 1920)
	 * and whose height is at least the smallest height above the requested one; else the requested
	 * size. Example: a request of 640x480 against 1280x720 and 800x600 gives lw=800 and lh=600, so
	 * 800x600 is chosen.
	 */
	private static void chooseSize(final List<Camera.Size> supportedList, final Camera.Size requested, final Camera.Size result) {
		try {
			if(supportedList != null && supportedList.size() > 0) {
			
			boolean b320 = false;
			String stemp = "";
			int lw = 1920, lh = 1080; // smallest width and height found above the requested width and height
			
			// The static supportedSizes gathers every distinct size seen across calls, compared by
			// width and height.
			if (supportedSizes.size() < 1){
				supportedSizes.addAll(supportedList);
			} else {
				for(Camera.Size sp : supportedList){		//duplicate-proof
					boolean equal = false;
					for (Camera.Size ss : supportedSizes){
						if (sp.width == ss.width && sp.height == ss.height) {equal = true; break;}
					}						
					if(! equal) supportedSizes.add(sp);					
				}
			}

			for(Camera.Size size : supportedList) {
				
				stemp += size.width + " x " + size.height + ", ";
				
				if(size.width == requested.width && size.height == requested.height) {
					result.width = size.width;
					result.height = size.height;
					return;
				}
				if (size.width > requested.width && size.width < lw) {
					lw = size.width;
				}
				if (size.height > requested.height && size.height < lh) {
					lh = size.height;
				} 
				if (size.width == 320 && size.height == 240) {b320 = true;}
			}

			//here if no exact width,height were found
			if(b320) { 
				result.width = 320;
				result.height = 240; 
				return;
			}
			for(Camera.Size size : supportedList) {
				if(size.width == lw && size.height >= lh) {
					result.width = size.width;
					result.height = size.height;
					return;
				}
			}
			}
			
		} catch (Exception e){
		}
		
		result.width = requested.width;
		result.height = requested.height;
	}
	
	/**
	 * The sending counter rises even for frames dropped below. Example: a request of 640x480
	 * served at 320x240 is sent unscaled at 320x240, while an 800x600 frame for a 640x360 request
	 * goes through scaleFrame and is sent flagged as scaled.
	 */
	private void sendFrame(byte[] data) {
		
		MocaVideoImplCB.mSendingFrame++;
		
		
		if(frozen) {
			return;
		}

		if(!MocaImpl.account.active) {
			return;
		}
		
		boolean b = false;
		
		if(frameWidth == requestedWidth && frameHeight == requestedHeight) {
			b = videoInterface.sendCapturedFrame(streamName, data, data.length, false, frameWidth, frameHeight);
		}
		else if(frameWidth < 640 && frameHeight < 480 ) {
			b = videoInterface.sendCapturedFrame(streamName, data, data.length, false, frameWidth, frameHeight);
		}
		else {					
					
			data = scaleFrame(data, frameWidth, frameHeight, requestedWidth, requestedHeight);
			b = videoInterface.sendCapturedFrame(streamName, data, data.length, true, requestedWidth, requestedHeight);
		}
		
		lastSendResult = b;
	}

	/**
	 * Nearest-neighbour sampling of the Y plane. Example: for 1280x720 down to 640x360 both scales
	 * are 0.5, so output pixel (x, 10) reads source row 20, column 2x.
	 */
	private void scaleLuma(byte[] data, int width, int height, int scaledWidth, int scaledHeight, byte[] scaledData) {
		
		double wscale = (scaledWidth/(double)width);
		double hscale = (scaledHeight/(double)height);
		for(int y=0; y<scaledHeight; y++) {
			
			int scaledY = (int)(y/hscale);
			int dataOffset = scaledY * width;
			int scaledOffset = y * scaledWidth; 
			
			for(int x=0; x<scaledWidth; x++) {
				
				int scaledX = (int)(x/wscale);
				scaledData[scaledOffset + x] = data[dataOffset + scaledX];				
			}
		}
	}

	// splits the interleaved chroma of the source into two planes of the scaled frame
	private void scaleChroma(byte[] data, int width, int height, int scaledWidth, int scaledHeight, byte[] scaledData) {
		
		double wscale = (scaledWidth/(double)width);
		double hscale = (scaledHeight/(double)height);
		
		int frameOffset = width * height;
		int scaledOffset = scaledWidth * scaledHeight;
		
		// The output is planar: the first chroma plane starts right after the luma plane, and the
		// second starts a quarter-frame later, at frameSize*5/4.
		int toffset = scaledOffset * 5/4;
		int voffset = scaledOffset;
		
		try {
		
			for(int y=0; y<scaledHeight/2; y++) {
				
				int scaledY = (int)(y/hscale);
				// An interleaved chroma row of the source spans width bytes, so (scaledY*width/2 +
				// scaledX)*2 points at the pair for column scaledX. The odd byte of the pair goes
				// to the first plane and the even byte to the second; with the default NV21
				// preview format this is U then V.
				int dataOffset = scaledY * width;
				int scaledOffset2 = y * scaledWidth / 2;
				
				for(int x=0; x<scaledWidth/2; x++) {
					
					int scaledX = (int)(x/wscale);				
					
					scaledData[voffset + scaledOffset2 + x] = data[(dataOffset / 2 + scaledX) * 2 + frameOffset + 1];
					scaledData[toffset + scaledOffset2 + x] = data[(dataOffset / 2 + scaledX) * 2 + frameOffset];
				}
			}
		}
		catch(Exception ex) { }
	}
	
	
	/**
	 * Allocates a width*height*3/2 planar buffer for the target size and fills it with luma, then
	 * chroma.
	 */
	private byte[] scaleFrame(byte[] data, int width, int height, int scaledWidth, int scaledHeight) {
		
		int frameSize = scaledWidth * scaledHeight;
		int scaledSize = frameSize * 3 / 2;
		
		byte[] scaledData = new byte[scaledSize];
		
		try {
		
			scaleLuma(data, width, height, scaledWidth, scaledHeight, scaledData);
			scaleChroma(data, width, height, scaledWidth, scaledHeight, scaledData);
		}
		catch(Exception ex) { }
		
		return scaledData;
	}
	
	public void setFrozen(String from, boolean b) {
		
		frozen = b;
	}
		
	public boolean isPreviewing() {
		
		return previewing;
	}

	/**
	 * Camera fps ranges are scaled by 1000, so fps 17 is looked up as 17000. It tries an exact
	 * [17000,17000] range first, then the first range with min <= 17000 < max. Failing both, it
	 * uses the first listed range when the request is at or below every minimum, or the last
	 * listed range when it is at or above every maximum; otherwise no range is set.
	 */
	private void setPreviewFpsRange() {
	
		int fpsTimes1000 = fps * 1000;
		int[] range = null;
		List<int []> rangeList = this.cameraParams.getSupportedPreviewFpsRange();
		
		//first try exact match
		for(int[] r : rangeList) {		
			
			if(r[0] == fpsTimes1000 && r[1] == fpsTimes1000) {
				
				this.cameraParams.setPreviewFpsRange(r[0], r[0]);
				return;
			}
		}

		int smallestfpsmin = 999*1000;
		int largestfpsmax = -1;
		
		//then if no exact match 
		for(int[] r : rangeList) {		
			
			if(r[0] <= fpsTimes1000 && r[1] > fpsTimes1000) {
					this.cameraParams.setPreviewFpsRange(r[0], r[1]);
					return;
			}
			
			if (smallestfpsmin > r[0] ) {smallestfpsmin = r[0];} 
			if (largestfpsmax < r[1] ) {largestfpsmax = r[1];} 
		}
		
		if (fpsTimes1000 <= smallestfpsmin){
			range = rangeList.get(0);
			this.cameraParams.setPreviewFpsRange(range[0], range[1]);
			return;
		}		
		
		if (fpsTimes1000 >= largestfpsmax ) {
			range = rangeList.get(rangeList.size() - 1);
			this.cameraParams.setPreviewFpsRange(range[0], range[1]);		
		}		
	}

	/**
	 * Swaps 90 and 270 when cameraId equals the value of CAMERA_FACING_FRONT or singleCamera is
	 * set; other orientations pass through unchanged to the video interface.
	 */
	private void updateFlipOrientation() {
			
		this.flippedOrientation = displayOrientation;

		if ( cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || singleCamera ) {			
			
			if(displayOrientation == 90) {
				flippedOrientation = 270;
			} else if(displayOrientation == 270) {
				flippedOrientation = 90;
			}
		}
		
		if(videoInterface != null) {
			videoInterface.setFlipCamera(flippedOrientation);
		}
	}

	/**
	 * zoomFactor is a percentage of maxZoom: 50 with a maxZoom of 60 sets zoom 30. maxZoom stays 0
	 * until surfaceChanged reads it, so earlier calls return false.
	 */
	public boolean setZoom(float zoomFactor){
		
		try {					
		
			if(maxZoom > 0 && !(zoomFactor < 0)) {
							
			int maxZoomFromZoomFactor = cameraParams.getZoom();
			maxZoomFromZoomFactor = (int) (zoomFactor * maxZoom / 100);
			
			camera.cancelAutoFocus();
			
			cameraParams.setZoom(maxZoomFromZoomFactor);
			camera.setParameters(cameraParams);
			
			return true;
			}
		}
		catch (Exception e){}		
		return false;			
	}	
	
	public boolean setViewIndex(LinearLayout v, int index) {
		try{
			viewIndex = index;
			return true;
		} catch (Exception e){return false;}
	}
	
	
	/**
	 * The flags are set at once, while the release and the view removal are posted to the handler
	 * and run later. It returns true even when nothing was posted.
	 */
	public boolean releaseCamera(String from) {
		
		stopRequested = true;
		cameraBusy = true;

		try {
			if (camera != null) {
				handler.post(new Runnable() {			
					@Override
					public void run() {
						try {
							if (camera != null) {
								camera.setPreviewCallback(null);
								camera.stopPreview();
								camera.release();
								camera = null;
								if(listener != null) {
									listener.onStateChanged("camera", "stopped");
								}
							}
						} catch (Exception e){
						}				
				
					}
				});
			}
			handler.post(new Runnable() {			
				@Override
				public void run() {
					try {
						if (container != null) {
							container.removeAllViews();
						} 			
					} catch (Exception e){
					}
				}
			});
		}catch (Exception e){
		}	
		return true;
	}
		
	public boolean startPreview2(String from, final String streamName, final int requestedWidth, final int requestedHeight, final int fps, final boolean frontFacing) {
		
		try {		
		
			// Calls within 1000 ms of the previous accepted call are rejected; togglePreview
			// resets lastActionTime to -1 so a retry can follow at once.
			if(System.currentTimeMillis() - lastActionTime < 1000) { return false;}
			lastActionTime = System.currentTimeMillis();
			
			this.requestedWidth = requestedWidth;
			this.requestedHeight = requestedHeight;
			this.streamName = streamName;
			this.frontFacing = frontFacing;
			this.fps = fps;

			this.frameIndex = 0;			
				
			if(container != null) {
				container.removeAllViews();				
			}			
			// Adding the view to its container is what leads to the surface callbacks that open
			// and start the camera. A null container makes this line throw, and the call then
			// returns false.
			container.addView(this);					
			
            return true;
		}
		catch(Exception ex) { return false; }
	}	
	
	/**
	 * The paused state is stored immediately, and previewing is false until the posted work starts
	 * the preview. Returns false without posting when there is no handler or camera.
	 */
	public boolean togglePreview(final boolean paused) {
		
		this.paused = paused;		
		previewing = false;
		
		if(handler == null) { 
			lastActionTime = -1;
			return false;
		}
		
		if(camera == null) { 
			lastActionTime = -1;
			return false;
		}
		
		handler.post(new Runnable() {			
			@Override
			public void run() {		
				
				try {
					
					if(camera == null) {
						lastActionTime = -1;
						return;
					}					
					
					if(paused) {
						
						camera.stopPreview();
						if(listener != null) {
							listener.onStateChanged("camera", "stopped");
						}
					}
					else {						
												
						// Reinstalling the callbacks makes the buffer be sized again from the next
						// first frame.
						installCallbacks();
					    camera.startPreview();					    
						previewing = true;
						stopRequested = false;
						cameraBusy = false;
						if(listener != null) {
							listener.onStateChanged("camera", "started");
						}
					}				
				}
				catch(Exception ex) { }				
			}
		});
			
		return true;		
	}
		
	/**
	 * Only the facing is stored while a release is pending or the camera is busy. Otherwise the
	 * camera is released, startPreview2 is retried after 50 ms with fps fixed at 17, and when that
	 * succeeds and startAfterOpen is set, the preview is resumed 200 ms later. startPreview2
	 * refuses within 1 s of its previous accepted call, and in that case the resume is skipped.
	 */
	public boolean switchCamera(boolean frontFacing, boolean startAfterOpen) {
		
		this.frontFacing = frontFacing;
		
		if(stopRequested || cameraBusy) {
			return true;
		}
		
		this.releaseCamera("changeCamera");
	
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				boolean b = startPreview2("changeCamera",streamName,requestedWidth, requestedHeight,17,CameraSurfaceView.this.frontFacing);
				if(b && startAfterOpen) {
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							togglePreview(false);		
						}
					}, 200);
				}
			}
		}, 50);
	
		return true;
	}
	
	public interface StateListener {
		public void onStateChanged(String name, String state);
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		// surfaceState is static, so once any instance has configured a camera, later calls return
		// here until surfaceCreated resets the state to 0.
		if(surfaceState == 1) {
			return;
		}
		
		surfaceState = 1;
		
		try {
		
			if (camera == null){ return; }
		
			cameraParams = camera.getParameters();
			cameraParams.set("zoom", 0);
			
			int requestedWidth = this.requestedWidth;
			int requestedHeight = this.requestedHeight;
			// choose preview size
			Camera.Size size = camera.new Size(requestedWidth, requestedHeight);				
			// The chosen size starts as the request, so the request is what remains if chooseSize
			// finds nothing better.
			Camera.Size chosenSize = camera.new Size(requestedWidth, requestedHeight);
			
			chooseSize(cameraParams.getSupportedPreviewSizes(), size, chosenSize);
						
			cameraParams.setPreviewSize(chosenSize.width, chosenSize.height);
			setPreviewFpsRange();				
			
			// The size is read back from the parameters, and sendFrame compares it with the
			// request to decide on scaling.
			frameWidth = cameraParams.getPreviewSize().width;
			frameHeight =  cameraParams.getPreviewSize().height;
			
	        // Orientation needs the cameraId recorded by openCamera and an Activity as the
	        // application context.
	        this.setCameraDisplayOrientation(MocaImpl.appContext, cameraId, camera);
			updateFlipOrientation();
			try {
				camera.setParameters(cameraParams);
				
				camera.setPreviewDisplay(holder);
				
				previewWidth = frameWidth;
				previewHeight = frameHeight;
				maxZoom = cameraParams.getMaxZoom();			        	
					
				// When paused, the camera is configured but the preview waits for
				// togglePreview(false).
				if(!paused) {
						           
					installCallbacks();
			        camera.startPreview();			        
					previewing = true;
					stopRequested = false;
					cameraBusy = false;
					if(listener != null) {
						listener.onStateChanged("camera", "started");                
					}
				}
				
				cameraParams.getPictureFormat();
				cameraParams.getPreviewFormat();
			} catch (IOException ioException){ 
			}
			
		} catch (Exception e){}
	}


	/**
	 * Resets the buffer flag and installs an unbuffered callback whose first non-null frame calls
	 * installPreviewCallback with that frame's length. Camera errors are only logged.
	 */
	private void installCallbacks() {
		
		if(camera == null) {
			return;
		}
		
		callbackInstalled = false;
		camera.setPreviewCallback(null);
		// the first frame gives the buffer size for the buffered preview callback
		camera.setPreviewCallback(new Camera.PreviewCallback() {			
									
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				
				if(data == null) {
					return;
				} 				
				installPreviewCallback(data.length);
			}		
		});
		camera.setErrorCallback(null);
		camera.setErrorCallback(new Camera.ErrorCallback() {
			@Override
			public void onError(int error, Camera camera) {
				Logger2.logInfo(TAG, "setErrorCallback error : " + error);
				if (error == Camera.CAMERA_ERROR_SERVER_DIED){
					Logger2.logInfo(TAG, "errorCallback : CAMERA_ERROR_SERVER_DIED");
				} else if (error == Camera.CAMERA_ERROR_UNKNOWN){
					Logger2.logInfo(TAG, "errorCallback : CAMERA_ERROR_UNKNOWN");
				} else {
					Logger2.logInfo(TAG, "errorCallback : UNKNOWN");
				}
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// Only the first surfaceCreated after start-up or after surfaceDestroyed opens a camera.
		if ( (surfaceState == 0) || (surfaceState == 1) ) {
			return;
		}
		surfaceState = 0;
		
		try {

			handler.removeCallbacks(restartRunnable);
			
			camera = openCamera(camera, frontFacing);
			
           	// Camera.open() with no index falls back to the first back-facing camera when the
           	// preferred facing could not be opened.
           	if (camera == null){
	        	camera = Camera.open();
	        }
				
	        if(camera == null) {
	        	cameraId = -1;
	        }				
	
	        installCallbacks();
		} catch(RuntimeException ex) {
			// Runtime failures during open are reported as an SDK event rather than thrown to the
			// view system.
			MocaImpl.logSdkEvent("Warning : Camera failed. Please check your camera.");
		} catch(Exception ex) {
		}
	}

	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		if(surfaceState == 2) {
			return;
		}
		
		// releaseCamera only posts its work, so the camera is also released synchronously below;
		// the posted runnable then finds the camera already null.
		if(!cameraBusy) {
			this.releaseCamera("surfaceDestroyed");
		}

		surfaceState = 2;
		
		try {		
		
			previewing = false;	
	
				if(camera != null) {
					camera.setPreviewCallback(null);
					camera.stopPreview();
			        camera.release();
			        camera = null;
					if(listener != null) {
						listener.onStateChanged("camera", "stopped");
					}
				}			
		}
		catch(Exception ex) { }
	}
}
