/*
 * Builds and shows the PreviewDialog's views; PictureSaveTask posts it to the UI thread with
 * runOnUiThread after the picture file is written. It loads the saved file as a sampled bitmap, or
 * a greyed fallback icon when the file cannot be read or decoded, and fills in the path,
 * resolution and size texts. The holder's view fields are assigned here, so holder.dialog exists
 * and the buttons reach holder.onClick only after run has completed.
 */
package app.camera;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.media.BitmapUtils;
import app.chat.media.DensityUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.io.File;

public class PreviewSetup implements Runnable {
  public final PreviewDialog holder;

  @Override
  public void run() {

    holder.dialog = new Dialog( holder.activity );
    holder.dialog.setCanceledOnTouchOutside(false);
    holder.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    holder.dialog.setContentView(R.layout.take_picture_preview);
    holder.imageView = (ImageView) holder.dialog.findViewById(R.id.tppRlIvPreview);
    holder.filePathView = (TextView) holder.dialog.findViewById(R.id.tppRlTvFilePath);
    holder.resolutionView = (TextView) holder.dialog.findViewById(R.id.tppRlTvResolution);
    holder.fileSizeView = (TextView) holder.dialog.findViewById(R.id.tppRlTvFileSize);
    holder.infoLabel = (TextView) holder.dialog.findViewById(R.id.tppRlTvInfoLabel);
    holder.resolutionLabel = (TextView) holder.dialog.findViewById(R.id.tppRlTvResLabel);
    holder.fileSizeLabel = (TextView) holder.dialog.findViewById(R.id.tppRlTvFileSizeLabel);
    holder.okButton = (Button) holder.dialog.findViewById(R.id.tppRlOkBtn);
    holder.retryButton = (Button) holder.dialog.findViewById(R.id.tppRlRetryBtn);
    holder.imageInfoLayout = (RelativeLayout) holder.dialog.findViewById(R.id.tppRlImageInfo);

    holder.okButton.setOnClickListener(holder);
    holder.retryButton.setOnClickListener(holder);

    Bitmap bitmap;

    // the preview size depends on the screen density
    if( DensityUtils.isHighDensity ) {
      // These fixed bounds replace the picture size PictureSaveTask stored, so the resolution text
      // shows them, for example 640x960 on high density screens.
      holder.width = 640;
      holder.height = 960;
    } else {
      holder.width = 320;
      holder.height = 480;
    }

    if( BitmapUtils.isReadableFile( holder.filePath ) ) {
      bitmap = BitmapUtils.decodeSampledFile( holder.filePath, holder.width, holder.height );
    } else {
      bitmap = null;
    }
    if( bitmap == null ) {
      bitmap = BitmapUtils.decodeSampledResource( R.drawable.profile_icon,
              holder.width, holder.height );
      holder.imageView.setColorFilter( Color.GRAY );
    }
    holder.imageView.setImageBitmap( bitmap );
    holder.resolutionView.setText( String.valueOf( holder.width ) + "x" + String.valueOf( holder.height ) );
    holder.filePathView.setText( holder.filePath );
    // The division is integer before widening to double, so 1536 bytes gives 1 and the text reads
    // 1.0 Kb.
    double kilos = new File( holder.filePath ).length() / 1024;
    holder.fileSizeView.setText( String.valueOf( kilos ) + " Kb" );

    holder.infoLabel.setText("File Path:");
    holder.resolutionLabel.setText("Resolution:");
    holder.fileSizeLabel.setText("Size:");
    // The info block is filled in but stays hidden.
    holder.imageInfoLayout.setVisibility( View.GONE );

    RelativeLayout parent;
    RelativeLayout title;
    parent = (RelativeLayout) holder.dialog.findViewById( R.id.tppRlParent );
    title = (RelativeLayout) holder.dialog.findViewById( R.id.tppRlTitle );
    String backgroundColor = MainActivity.themeColor;
    title.setBackgroundColor( Color.GRAY );
    parent.setBackgroundColor( MainActivity.getAppBgColor() );

    holder.dialog.show();
  }

  public PreviewSetup( PreviewDialog holder ) {
    this.holder = holder;
  }
  
}
