/*
 * Owns the android.hardware.Camera for the dialog's preview surface: surface callbacks open,
 * orient and release it, and openCamera is also called directly when switching cameras or toggling
 * focus. takePicture sets the picture size and requests a JPEG; the bytes go to a PictureSaveTask,
 * which writes them to savePath rotated to match displayOrientation, builds a PreviewDialog on the
 * UI thread and restarts the preview. setCameraOrientation must have run before a shot, since the
 * saved rotation depends on the displayOrientation it records.
 */
package app.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;

public class CameraPreview implements SurfaceHolder.Callback {
  /**
   * Holds the CameraDialog; PictureSaveTask casts it back to store the saved path and the preview
   * dialog.
   */
  public CameraHost callback;
  public int cameraId = 0;
  /**
   * Set only by setCameraOrientation; PictureSaveTask picks the JPEG rotation from it.
   */
  public int displayOrientation = 0;
  public Camera camera;
  public int pictureWidth = 0;
  public int pictureHeight = 0;
  public boolean autoFocusOn = false;
  public Activity activity;
  public SurfaceHolder holder;
  public String savePath;

  /**
   * Ignores the focus result; it only gives autoFocus a callback to run.
   */
  public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

  };

  /**
   * Returns at once when the state is unchanged. Enabling sets continuous-picture focus and starts
   * a focus run; disabling cancels it.
   */
  public void setAutoFocus( boolean autoFocus ) {
    if( autoFocusOn == autoFocus ) {
      return;
    }

    autoFocusOn = autoFocus;
    // Exceptions from opening are ignored inside openCamera; the code below runs only while camera
    // is non-null.
    openCamera();

    if( camera != null ) {
      Camera.Parameters params = camera.getParameters();

      if( autoFocusOn ) {
        params.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
        camera.setParameters( params );
        camera.autoFocus( autoFocusCallback );
      } else {
        camera.cancelAutoFocus();
        camera.autoFocus(null);
      }
    }
  }

  public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

    @Override
    public void onPictureTaken( byte[] data, Camera camera ) {
      // Saving runs off the UI thread; the task's onPreExecute shows a progress dialog first.
      new PictureSaveTask().execute( data );
    }

  };

  public class PictureSaveTask extends AsyncTask<byte[], Void, Void> {
    public ProgressDialog progressDialog;

    /**
     * Decodes twice: first only the bounds, to pick a sample size against pictureWidth and
     * pictureHeight, then the pixels, and finally rotates by degrees. Example: a 4000x3000 JPEG
     * with a 1280x960 target gives round(3.125) = 3 for both ratios, so inSampleSize is 3.
     */
    public final Bitmap decodeRotated( byte[] data, int degrees ) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;

      BitmapFactory.decodeByteArray( data, 0, data.length, options );

      int width = pictureWidth;
      int height = pictureHeight;

      int reqHeight = height;
      int reqWidth = width;
      int inSampleSize = 1;

      if( options.outHeight > reqHeight || options.outWidth > reqWidth ) {
        // Calculate ratios of height and width to requested height and width
        final int heightRatio = Math.round( (float) options.outHeight / (float) reqHeight );
        final int widthRatio = Math.round( (float) options.outWidth / (float) reqWidth );

        // Choose the smallest ratio as inSampleSize value, this will guarantee
        // a final image with both dimensions larger than or equal to the
        // requested height and width.
        inSampleSize = Math.min( heightRatio, widthRatio );
      }

      // Decode bitmap with inSampleSize set
      options.inSampleSize = inSampleSize;
      options.inJustDecodeBounds = false;
      Bitmap bitmap = BitmapFactory.decodeByteArray( data, 0, data.length, options );

      Matrix matrix = new Matrix();
      matrix.postRotate( degrees );

      return Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
    }

    @Override
    public Void doInBackground( byte[]... data ) {
      try {
        File file = new File( savePath );
        FileOutputStream os = new FileOutputStream( file );
        Camera.CameraInfo info = new Camera.CameraInfo();

        switch( displayOrientation ) {
          // At 0 the camera's bytes are written unchanged, with no decode or re-encode.
          case 0:
            os.write( data[ 0 ] );
            break;
          case 90:
            // Front cameras use 270 here and 90 in the 270 case, the reverse of back cameras.
            Camera.getCameraInfo( cameraId, info );
            if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) 
              jpegRotation = 270;
            else
              jpegRotation = 90;
            decodeRotated( data[ 0 ], jpegRotation ).compress( Bitmap.CompressFormat.JPEG, 100, os );
            break;

          case 180:
            jpegRotation = 180;
            decodeRotated( data[ 0 ], jpegRotation ).compress( Bitmap.CompressFormat.JPEG, 100, os );
            break;

          case 270:
            Camera.getCameraInfo( cameraId, info );
            if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
              jpegRotation = 90;
            else
              jpegRotation = 270;
            decodeRotated( data[ 0 ], jpegRotation ).compress( Bitmap.CompressFormat.JPEG, 100, os );
            break;

          // any other orientation keeps the last rotation used
          default:
            decodeRotated( data[ 0 ], jpegRotation ).compress( Bitmap.CompressFormat.JPEG, 100, os );
            break;
        }
        os.close();

        // hand the saved picture to the dialog and show its preview
        CameraDialog host = (CameraDialog) callback;
        host.savedPath = savePath;
        PreviewDialog previewDialog = new PreviewDialog();
        host.previewDialog = previewDialog;
        Activity hostActivity = host.activity;
        previewDialog.host = host;
        previewDialog.activity = hostActivity;
        previewDialog.filePath = host.savedPath;
        previewDialog.width = pictureWidth;
        previewDialog.height = pictureHeight;
        // Dialog views must be built on the UI thread, so the setup is posted there.
        hostActivity.runOnUiThread( new PreviewSetup( previewDialog ) );

        // start the camera preview again, so the user can take another shot.
        try {
          setCameraOrientation( activity, cameraId, camera );
          camera.setPreviewDisplay( holder );
          camera.startPreview();
        } catch( Exception ignore ) {}
        progressDialog.dismiss();
      } catch( Exception e ) {
        Log.e( "CameraPreview", "Saving the picture failed", e );
        progressDialog.dismiss();
      }
      return null;
    }

    @Override
    public void onPreExecute() {
      // Runs on the UI thread before doInBackground, so progressDialog is set before the task uses
      // it.
      progressDialog = new ProgressDialog( activity );
      progressDialog.setMessage("Please wait...");
      progressDialog.show();
    }

  }

  public CameraPreview( Activity act ) {
    activity = act;
  }
  
  @Override
  public void surfaceCreated( SurfaceHolder holder ) {
    openCamera();
  }

  @Override
  public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
    // Uses the stored holder field, which CameraDialog set to this same surface's holder.
    if( camera != null ) {
      try {
        setCameraOrientation( activity, cameraId, camera );

        // start preview with new settings
        camera.setPreviewDisplay( this.holder );
        camera.startPreview();
      } catch( Exception e ) {
      }
    }
  }

  @Override
  public void surfaceDestroyed( SurfaceHolder holder ) {
    if( camera != null )
    {
      // Releasing on destroy frees the device camera; nulling the field tells later calls no
      // camera is open.
      camera.stopPreview();
      camera.cancelAutoFocus();
      camera.release();
      camera = null;
    }
  }
  /**
   * Starts at -1 and keeps the last rotation chosen; the default branch of doInBackground reuses
   * it.
   */
  public int jpegRotation = -1;

  /**
   * Example: a back camera mounted at 90 with display rotation 0 gives (90 - 0 + 360) % 360 = 90;
   * a front camera at 270 with rotation 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
   */
  public final void setCameraOrientation( Activity activity, int cameraId, android.hardware.Camera camera ) {
    android.hardware.Camera.CameraInfo info =
            new android.hardware.Camera.CameraInfo();
    android.hardware.Camera.getCameraInfo( cameraId, info );
    int rotation = activity.getWindowManager().getDefaultDisplay()
            .getRotation();
    int degrees = 0;
    switch( rotation ) {
    case Surface.ROTATION_0:
      degrees = 0;
      break;
    case Surface.ROTATION_90:
      degrees = 90;
      break;
    case Surface.ROTATION_180:
      degrees = 180;
      break;
    case Surface.ROTATION_270:
      degrees = 270;
      break;
    }

    int result;
    if( info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT ) {
      result = ( info.orientation + degrees ) % 360;
      result = ( 360 - result ) % 360;  // compensate the mirror
    } else {  // back-facing
      result = ( info.orientation - degrees + 360 ) % 360;
    }
    displayOrientation = result;
    camera.setDisplayOrientation( result );
  }

  public final void openCamera() {
    try {
      // Exceptions are ignored here; callers check camera for null.
      camera = Camera.open( cameraId );
      if( camera != null ) {
        setCameraOrientation( activity, cameraId, camera );
        camera.setPreviewDisplay( holder );
        camera.startPreview();
      }
    } catch( Exception ignore ) {}
  }

  public boolean takePicture( int width, int height ) {
    pictureWidth = width;
    pictureHeight = height;
    // Returns false and takes nothing when no camera is open; the stored size is still used later
    // by decodeRotated and the preview dialog.
    if( camera != null ) {
      Camera.Parameters params = camera.getParameters();
      params.setPictureSize( pictureWidth, pictureHeight );
      camera.setParameters( params );
      camera.takePicture( null, null, pictureCallback );
      return true;
    }
    return false;
  }

}
