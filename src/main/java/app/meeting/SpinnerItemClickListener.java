package app.meeting;

import android.view.View;
import android.widget.AdapterView;

public class SpinnerItemClickListener implements AdapterView.OnItemClickListener {
   public final MediaViewerFragment owner;

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // position indexes both playlistNames and playlistFileNames, so the two lists must stay
      // parallel. The path is set before playCurrent reads it.
      owner.currentMediaPath = owner.playlistNames.get(position).path;
      owner.currentImageView.setText(owner.playlistFileNames.get(position));
      owner.playCurrent();
   }

   public SpinnerItemClickListener(MediaViewerFragment owner) {
      this.owner = owner;
   }
}
