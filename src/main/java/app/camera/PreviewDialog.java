/*
 * Shows the taken picture with OK and Retry buttons; PreviewSetup builds its views and makes this
 * object their click listener. host must be the CameraDialog, whose callback is cast to
 * AppController to send the file.
 */
package app.camera;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.meeting.AppController;
import app.meeting.MeetingModels;

import com.pelvino.nirvana.R;

import java.io.File;

public class PreviewDialog implements View.OnClickListener {
  public CameraHost host;
  public Activity activity;
  public Dialog dialog = null;
  public ImageView imageView;
  public TextView filePathView;
  public TextView resolutionView;
  public TextView fileSizeView;
  public TextView infoLabel;
  public TextView resolutionLabel;
  public TextView fileSizeLabel;
  public Button okButton;
  public Button retryButton;
  public String filePath = null;
  public int width = 0;
  public int height = 0;
  public RelativeLayout imageInfoLayout;

  @Override
  public void onClick(View v) 
  {
    switch( v.getId() ) 
    {
      // OK sends savedPath, the same path as filePath, as an image and closes the camera dialog as
      // well.
      case R.id.tppRlOkBtn:
        dialog.dismiss();
        CameraDialog p = (CameraDialog)host;
        ((AppController)p.callback).sendFile(MeetingModels.FileType.FtImage, p.savedPath);
        p.dismissDialog();
        break;

      // Retry only closes this dialog and removes the file, leaving the camera dialog open for
      // another shot.
      case R.id.tppRlRetryBtn:
        dialog.dismiss();
        // delete the unwanted image
        new File( filePath ).delete();
        break;
    }
  }

}
