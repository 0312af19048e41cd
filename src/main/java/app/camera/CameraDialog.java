/*
 * Runs a full-screen camera dialog: show wires the buttons, creates a CameraPreview bound to the
 * preview surface and fills the size spinner from the camera's supported picture sizes. Clicks
 * toggle continuous focus, switch between camera 0 and 1, cancel, or take a picture at a size
 * chosen against maxWidth and maxHeight. CameraPreview saves the shot and opens a PreviewDialog,
 * whose reference is stored back here so dismissDialog can close both. Delayed runnables on the
 * shared handler re-enable buttons and show the focus button, and the static ready flag stops them
 * touching buttons after dismissal.
 */
package app.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import app.chat.media.MediaFiles;
import app.meeting.MeetingModels;

import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class CameraDialog implements CameraHost, DialogInterface.OnDismissListener, View.OnClickListener {

  /**
   * Empty type, but PreviewDialog and CancelListener cast the stored callback to AppController, so
   * the object passed to show must be one.
   */
  public interface Callback 
  {

  }
	
  /**
   * Static, so it is shared by every CameraDialog; set true in show and false in dismissDialog,
   * and the enabler runnables check it.
   */
  public static boolean ready = false;
  public Spinner sizeSpinner = null;
  public Dialog dialog = null;
  public SurfaceView preview = null;
  /**
   * Holds WIDTHxHEIGHT strings; buildSizeAdapter clears and refills this same list, which also
   * backs the spinner adapter, and onClick reads it to pick the picture size.
   */
  public List<String> sizes = new ArrayList<String>();
  /**
   * Toggled between 0 and 1 by the switch button and copied into camera.cameraId before reopening.
   */
  public int cameraId = 0;
  public int maxWidth = 0;
  public int maxHeight = 0;
  public ImageButton takePictureButton;
  public ImageButton switchCameraButton;
  public ImageButton cameraButton;
  public ImageButton autoFocusButton;
  /**
   * Set by PictureSaveTask once the file is written, together with previewDialog below.
   */
  public String savedPath = null;
  public Activity activity;
  /**
   * All delayed runnables go through this one handler, and each is removed before being reposted
   * so only one of each is pending.
   */
  public Handler handler = new Handler();
  public CameraPreview camera = null;
  public PreviewDialog previewDialog = null ;
  public Callback callback = null;
  public boolean autoFocusEnabled = false;

  /**
   * Builds and shows the camera dialog: the preview surface opens camera cameraId, the spinner
   * lists its picture sizes, and a picture taken is saved as a new sent image. maxWidth and
   * maxHeight bound the picture size that is taken.
   */
  public void show( Activity activity, Callback callback, int maxWidth, int maxHeight )
  {
    this.activity = activity;
    this.callback = callback;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    dialog = new Dialog( activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
    dialog.setContentView( R.layout.take_picture_camera );
    preview = (SurfaceView) dialog.findViewById( R.id.tpcRlSvPreview );
    sizeSpinner = (Spinner) dialog.findViewById( R.id.tpcRlSpSize );
    takePictureButton = (ImageButton) dialog.findViewById( R.id.tpcRlIBtnTakePicture );
    switchCameraButton = (ImageButton) dialog.findViewById( R.id.tpcRlIBtnSwitchCamera );
    autoFocusButton = (ImageButton) dialog.findViewById( R.id.tpcRlIBtnAutoFocus );
    takePictureButton.setOnClickListener( this );
    switchCameraButton.setOnClickListener( this );
    autoFocusButton.setOnClickListener( this );
    dialog.findViewById( R.id.tpcRlIBtnCancel ).setOnClickListener( this );

    camera = new CameraPreview( activity );
    camera.callback = this;
    camera.cameraId = cameraId;
    // The name is fixed once per show, so every picture taken while this dialog is open writes to
    // the same path.
    camera.savePath = MediaFiles.getNewFileName( MeetingModels.FileType.FtImage, "camera.jpg" );
    camera.holder = preview.getHolder();
    camera.holder.addCallback( camera );
    // If the surface has not opened the camera yet, buildSizeAdapter opens camera cameraId briefly
    // just to read its sizes.
    sizeSpinner.setAdapter( buildSizeAdapter( activity, cameraId ) );

    dialog.setOnDismissListener( this );
    dialog.setOnCancelListener( new CancelListener( this ) );
    // Set before showing so enabler runnables posted from clicks may act.
    ready = true;
    dialog.show();
    // Checks focus modes a quarter second later, giving surfaceCreated time to open the camera; if
    // it is still closed the focus button is hidden.
    handler.postDelayed( focusChecker, 250 );
  }

  @Override
  public void onClick(View v)
  {
    // Any exception here, such as a malformed size string or a failing camera call, is swallowed
    // and the click does nothing further.
    try
    {
      switch( v.getId() )
      {
        case R.id.tpcRlIBtnAutoFocus:
          // turn on/off auto-focus
          autoFocusEnabled = !autoFocusEnabled;
          // The flag flips even without a camera, so a later press applies the opposite of the
          // current state.
          if( camera == null ) {
            return;
          }
          camera.setAutoFocus( autoFocusEnabled );
          break;

        case R.id.tpcRlIBtnCancel:
          dismissDialog();
          break;

        case R.id.tpcRlIBtnSwitchCamera:
          // disable the switch button for three seconds
          switchCameraButton.setEnabled( false );
          // Removing first means a quick second press restarts the three-second delay instead of
          // queuing another runnable.
          handler.removeCallbacks( switchEnabler );
          handler.postDelayed( switchEnabler, 3000 );
          // toggle the camera id
          if( cameraId == 1 )
          {
            cameraId = 0;
            switchCameraButton.setBackgroundResource( R.drawable.camera_back );
          }
          else
          {
            cameraId = 1;
            switchCameraButton.setBackgroundResource( R.drawable.camera_front );
          }

          // reopen the preview on the selected camera
          Camera opened = camera.camera;
          // The old camera is stopped and released before openCamera so the other camera can be
          // opened while this one is no longer held.
          if( opened != null )
          {
            opened.stopPreview();
            camera.camera.cancelAutoFocus();
            camera.camera.release();
            camera.camera = null;
          }
          camera.cameraId = cameraId;
          camera.openCamera();
          // Re-runs the focus check for the newly opened camera.
          handler.removeCallbacks( focusChecker );
          handler.postDelayed( focusChecker, 250 );

          // new list of sizes
          ArrayAdapter<String> adp = buildSizeAdapter( activity, cameraId );
          sizeSpinner.setAdapter( adp );

          // no sizes for this camera: close the dialog
          if( sizes.size() == 0 )
          {
            dismissDialog();
          }
          break;

        case R.id.tpcRlIBtnTakePicture:
          // Disabled for three seconds against repeated shots; takePictureEnabler re-enables it
          // only while ready holds.
          takePictureButton.setEnabled( false );
          handler.removeCallbacks( takePictureEnabler );
          handler.postDelayed( takePictureEnabler, 3000 );

          // The pending re-enable is cancelled and the dialog closes instead of taking a picture.
          if(sizes == null || sizes.size() == 0) {
            handler.removeCallbacks( takePictureEnabler );
            dismissDialog();
            break;
          }
          // Example: sizes [1280x720, 640x480] with max 800x600: the last size fits, so the loop
          // skips 1280x720 and picks 640x480. With max 320x240 the last size does not fit and
          // 640x480 is taken unchanged.
          String lastSize = sizes.get( sizes.size()-1 );
          String[] dims = lastSize.split( "x" );
          int width = Integer.parseInt( dims[ 0 ] );
          int height = Integer.parseInt( dims[ 1 ] );
          // if the last listed size fits within maxWidth/maxHeight,
          // take the first listed size that fits those limits.
          if( maxWidth >= width && maxHeight >= height )
          {
            for( int i = 0; i < sizes.size(); i++ )
            {
              dims = sizes.get( i ).split( "x" );
              int tmpWidth = Integer.parseInt( dims[ 0 ] );
              int tmpHeight = Integer.parseInt( dims[ 1 ] );
              // if the current width/height fit the maxWidth/maxHeight limits,
              // use those as the width/height and break
              if( tmpWidth <= maxWidth && tmpHeight <= maxHeight )
              {
                width = tmpWidth;
                height = tmpHeight;
                break;
              }
            }
          }
          // take the picture
          camera.takePicture( width, height );
          break;
      }
    }
    catch( Exception ignore )
    {

    }
  }

  @Override
  public void onDismiss(DialogInterface 
                          dialog) 
  {
    // Every way of closing, such as back or the OK button, runs the same cleanup; the null check
    // in dismissDialog makes later calls do nothing.
    dismissDialog();
  }

  /**
   * Reads camera.camera, so show must have created camera first; a closed camera leaves
   * hasContinuousFocus false and hides the button.
   */
  public Runnable focusChecker = new Runnable() {
    @Override
    public void run() {
      // show the focus button only when continuous auto-focus is supported
      boolean hasContinuousFocus = false;
      Camera opened = camera.camera;
      if( opened != null ) {
        List<String> modes = opened.getParameters().getSupportedFocusModes();
        if( modes.size() > 0 ) {
          Iterator<String> iterator = modes.iterator();
          while( iterator.hasNext() ) {
            if( iterator.next().equalsIgnoreCase( "continuous-picture" ) ) {
              hasContinuousFocus = true;
              break;
            }
          }
        }
      }
      if( hasContinuousFocus ) {
        autoFocusButton.setVisibility( View.VISIBLE );
      } else {
        autoFocusButton.setVisibility( View.GONE );
      }
    }
  };

  public Runnable takePictureEnabler = new Runnable() {
    @Override
    public void run() {
      // ready is false after dismissDialog, so a re-enable still pending from a closed dialog
      // leaves the button alone.
      if( takePictureButton != null && ready ) {
        takePictureButton.setEnabled( true );
      }
    }
  };

  public Runnable switchEnabler = new Runnable() {
    @Override
    public void run() {
      if( switchCameraButton != null && ready ) {
        switchCameraButton.setEnabled( true );
      }
    }
  };

  /**
   * Returns an adapter backed by the sizes field itself, so the list onClick reads is exactly what
   * the spinner shows.
   */
  public final ArrayAdapter<String> buildSizeAdapter( Activity act, int cameraId ) {
    sizes.clear();

    List<Camera.Size> psizes = new ArrayList<Camera.Size>();
    // Throws NullPointerException if called before show has created the CameraPreview.
    Objects.requireNonNull( camera );
    List<Camera.Size> tmp = null;
    try{
      if( camera.camera != null ) {
        tmp = camera.camera.getParameters().getSupportedPictureSizes();
      } else {
        // the camera isn't open, so open it just to read its sizes
        Camera probe = Camera.open( cameraId );
        if( probe != null ) {
          tmp = probe.getParameters().getSupportedPictureSizes();
          // Released at once so the camera is free for openCamera.
          probe.release();
        }
      }
    }
    catch( Exception ignore ) {

    }
    
    // A failure to open or read leaves tmp null, so psizes and the size list stay empty.
    if( tmp != null && tmp.size() != 0 ) {
      // build a sorted list of the larger sizes
      for( int i = 0; i < tmp.size(); i++ )
      {
        psizes.add( tmp.get( i ) );
        if( i == 0 ) {
          continue;
        }
        // One pass swaps adjacent entries when the earlier is smaller in both dimensions. Example:
        // [640x480, 1280x720] becomes [1280x720, 640x480]; a pair equal in either dimension stays
        // as it is.
        if( psizes.get( i - 1 ).width < tmp.get( i ).width && 
            psizes.get( i - 1 ).height < tmp.get( i ).height )
        {
          Collections.swap( psizes, i - 1, i );
        }
      }
    }

    // build a list of actual photo sizes.
    for( int i = 0; i < psizes.size(); i++ )
    {
      // Each entry has the WIDTHxHEIGHT form that onClick splits on x.
      String size = String.valueOf( psizes.get( i ).width ) + 
        "x" + String.valueOf( psizes.get( i ).height );
      sizes.add( size );
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<String>( act, android.R.layout.simple_spinner_item, sizes );
    adapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item );

    return adapter;
  }
  
  /**
   * Closes this dialog and any open preview dialog, then clears ready; the camera is not released
   * here but in CameraPreview.surfaceDestroyed.
   */
  public void dismissDialog() 
  {
    if( dialog != null )
    {
      if( dialog.isShowing() ) dialog.dismiss();
      // Nulling dialog makes later calls skip the whole block.
      dialog = null;
      if( previewDialog != null && previewDialog.dialog != null ) {
        previewDialog.dialog.dismiss();
      }
      ready = false;
    }
  }
}
