/*
 * Runs a floating preview of an ongoing media call. setOverlayVisible picks a connected session
 * and either hooks up live video or fills the preview with a caller picture or initials. The
 * single static instance is both the touch listener of the preview and the video listener, so it
 * gets drag gestures and the local and remote video views. Views and session state sit in static
 * fields that must be assigned before setOverlayVisible(true) runs. The instance fields hold drag
 * offsets, tap timing and a delayed task that re-registers the video listener. hideOverlay
 * detaches that listener and hides the preview.
 */
package app.meeting;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.media.AnimUtils;
import app.chat.media.BitmapUtils;
import app.chat.media.DensityUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.OnMocaVideoListener;
import com.pelvino.tritonsdk.PanZoomImageView;

import java.util.Iterator;

public class CallController implements OnMocaVideoListener, View.OnTouchListener {
   /**
    * Created when the class loads. Static code reaches the instance fields through it, and it is
    * the object registered as touch and video listener.
    */
   public static CallController instance = new CallController();
   public static RelativeLayout pipContainer;
   public static TextView nameView;
   public static LinearLayout localContainer;
   public static LinearLayout remoteContainer;
   public static RelativeLayout infoOverlay;
   public static RelativeLayout previewRoot;
   public static FrameLayout rootFrame;
   /**
    * Set by the last successful show and never cleared on hide, so hideOverlay and
    * attachListenerTask still read it afterwards.
    */
   public static MeetingModels.MeetingState activeSession;
   /**
    * Smallest Y the preview may be dragged to. It is also added to margin to get the
    * drop-to-dismiss threshold.
    */
   public static int topBound;
   /**
    * Current state, so that a repeated call with the same value does nothing.
    */
   public static boolean overlayShown = false;
   /**
    * When true, the next show slides the preview to 100dp by 100dp. It is set again after a
    * drag-out dismissal.
    */
   public static boolean firstShow = true;
   /**
    * Cleared when the preview is dropped past the bottom. While false, every setOverlayVisible
    * call is ignored.
    */
   public static boolean draggable = true;
   /**
    * Drag limits in pixels. While they stay at -1, every move fails the bounds check, because newX
    * would have to be below -1 minus the width.
    */
   public static int maxX = -1;
   public static int maxY = -1;
   public LinearLayout localView;
   /**
    * Set on ACTION_DOWN and compared on ACTION_UP against a 200 ms tap threshold.
    */
   public long touchDownTime;
   /**
    * Screen height in pixels, read once in the constructor.
    */
   public final int margin;
   /**
    * Offset from the finger's raw position to the view's position at ACTION_DOWN, so the view
    * keeps its grip point while it moves.
    */
   public float dragOffsetX;
   public float dragOffsetY;
   /**
    * Assigned to each remote view in onUpdateRemoteView.
    */
   public static final int remoteViewId = 740528154;
   /**
    * Re-registers this instance as video listener after a 2-second delay. Callers remove it before
    * posting it again, so at most one copy is pending.
    */
   public final Runnable attachListenerTask;

   /**
    * Shows or hides the preview. It does nothing when the state would not change or when dragging
    * was disabled. If a show finds no qualifying session, visible becomes false and the hide
    * branch runs.
    */
   public static void setOverlayVisible(boolean visible) {
      if (overlayShown != visible && draggable) {
         if (visible) {
            boolean found = false;
            // Sessions are checked in the order of getCallerIds, and the first that qualifies
            // wins.
            Iterator callerIds = ChatManager.getInstance().getCallerIds().iterator();

            while(callerIds.hasNext()) {
               String callerId = (String)callerIds.next();
               MeetingModels.MeetingState session = ChatManager.getInstance().findCall(null, callerId);
               if (!session.isMediaCall() || !session.isCallConnected()) {
                  continue;
               }

               // Sessions that do not both send and receive need another participant sending video
               if (!TextUtils.isEmpty(session.mediaDirection) && !session.mediaDirection.equals("sendrecv")) {
                  boolean hasRemoteVideo = false;

                  for(int index = 0; index < session.participants.size(); ++index) {
                     MeetingModels.Participant participant = session.participants.get(index);
                     // Remote means not self per MainActivity.isSelf. The size check runs before
                     // contains.
                     if (!MainActivity.isSelf(participant.id) && participant.mediaTypes.size() != 0 && participant.mediaTypes.contains("video")) {
                        hasRemoteVideo = true;
                        break;
                     }
                  }

                  if (!hasRemoteVideo) {
                     continue;
                  }
               }

               activeSession = session;
               found = true;
               break;
            }

            if (!found) {
               visible = false;
            }
         }

         overlayShown = visible;
         if (visible && activeSession != null) {
            // post queues the size update on rootFrame's message queue, so it runs after the
            // current UI work.
            rootFrame.post(new ViewSizeUpdater());
            previewRoot.setVisibility(View.VISIBLE);
            previewRoot.bringToFront();
            previewRoot.setOnTouchListener(instance);
            // The screen stays on only for video calls.
            previewRoot.setKeepScreenOn(activeSession.isVideoCall());
            if (firstShow) {
               firstShow = false;
               // The one-second slide runs only on the first show after start or after a drag-out
               // dismissal.
               previewRoot.animate().x((float)DensityUtils.dpToPx(100)).y((float)DensityUtils.dpToPx(100)).setDuration(1000L).start();
            }

            if (activeSession.isVideoCall()) {
               Moca.instance().setVideoListener(activeSession.meetingId, instance);
               // Drops any pending re-registration before a new one is posted, so the task does
               // not run twice. While either side holds the call, nothing is posted.
               MainActivity.instance.handler.removeCallbacks(instance.attachListenerTask);
               if (!activeSession.localHold && !activeSession.remoteHold) {
                  MainActivity.instance.handler.postDelayed(instance.attachListenerTask, 2000L);
               }

               infoOverlay.setVisibility(View.VISIBLE);
               nameView.setVisibility(View.GONE);
            } else {
               // Picture source: the own login profile picture (with the current user as contact)
               // when the conference is self, the group picture for groups, otherwise the contact
               // picture.
               String conferenceId = activeSession.conferenceId;
               MeetingModels.ContactUser contact = ChatManager.getInstance().findGroup(conferenceId);
               String picturePath;
               if (MainActivity.isSelf(conferenceId)) {
                  picturePath = MainActivity.loginUser.profilePicture;
                  contact = MeetingModels.ContactUser.currentUser(true);
               } else if (contact.isGroup) {
                  picturePath = Moca.instance().getGroupPicture(contact.groupId, false);
               } else {
                  picturePath = Moca.instance().getContactPicture(contact.contactId, false);
               }

               String photoUri = contact.photoUri;
               ImageView imageView = new ImageView(MainActivity.instance);
               Bitmap bitmap;
               // Fallback order: a valid image file at picturePath, then photoUri loaded through
               // MediaStore, then null. Any exception while loading also gives null.
               if (BitmapUtils.isValidImage(picturePath)) {
                  bitmap = BitmapUtils.decodeSampledFile(picturePath, -1, -1);
               } else if (photoUri != null) {
                  Uri uri = Uri.parse(photoUri);
                  if (uri != null) {
                     try {
                        bitmap = MediaStore.Images.Media.getBitmap(BitmapUtils.appContext.getContentResolver(), uri);
                     } catch (Exception e) {
                        bitmap = null;
                     }
                  } else {
                     bitmap = null;
                  }
               } else {
                  bitmap = null;
               }

               Bitmap shownBitmap;
               // Without a bitmap, non-empty initials win; otherwise the large default buddy
               // drawable is shown with the app icon tint.
               if (bitmap == null) {
                  if (!TextUtils.isEmpty(MeetingModels.initials(MainActivity.isSelf(activeSession.conferenceId) ? MainActivity.loginUser.displayName : activeSession.displayName))) {
                     // Initials are shown as text instead of a picture
                     imageView = null;
                  } else {
                     nameView.setVisibility(View.GONE);
                     infoOverlay.setVisibility(View.VISIBLE);
                     shownBitmap = BitmapUtils.decodeSampledResource(R.drawable.no_buddy_large, -1, -1);
                     imageView.setColorFilter(MainActivity.getIconTint());
                     imageView.setImageBitmap(shownBitmap);
                  }
               } else {
                  // The crop size depends on DensityUtils.isTablet: 350 or 450.
                  shownBitmap = BitmapUtils.circleCrop(bitmap, DensityUtils.isTablet ? 350 : 450);
                  imageView.setImageBitmap(shownBitmap);
               }

               // A null imageView means initials mode: the text view shows and the picture overlay
               // hides.
               if (imageView == null) {
                  String initials = MeetingModels.initials(MainActivity.isSelf(activeSession.conferenceId) ? MainActivity.loginUser.displayName : activeSession.displayName);
                  nameView.setText(initials);
                  nameView.setVisibility(View.VISIBLE);
                  infoOverlay.setVisibility(View.GONE);
               } else {
                  nameView.setVisibility(View.GONE);
                  infoOverlay.setVisibility(View.VISIBLE);
                  // Puts the picture in place of whatever the remote container held and clears
                  // both backgrounds to transparent.
                  remoteContainer.removeAllViews();
                  remoteContainer.addView(imageView);
                  remoteContainer.setBackgroundColor(MainActivity.instance.getResources().getColor(android.R.color.transparent));
                  remoteContainer.setBackground(null);
                  infoOverlay.setBackgroundColor(MainActivity.instance.getResources().getColor(android.R.color.transparent));
                  infoOverlay.setBackground(null);
               }
            }
         } else {
            instance.hideOverlay();
         }
      }

   }

   /**
    * Cancels the pending re-registration and detaches the video listener for video sessions before
    * the preview goes away. activeSession is left as it was.
    */
   public final void hideOverlay() {
      overlayShown = false;
      MainActivity.instance.handler.removeCallbacks(this.attachListenerTask);
      if (activeSession != null && activeSession.isVideoCall()) {
         Moca.instance().setVideoListener(activeSession.meetingId, null);
      }

      previewRoot.setKeepScreenOn(false);
      previewRoot.setVisibility(View.GONE);
   }

   /**
    * Only video calls are resized. The plain path sets pipContainer to a 5dp square when the
    * session is connected, and to -1 (MATCH_PARENT) otherwise. The animated path plays
    * cam_zoom_out and applies the plain path when the "end" event arrives. localView must be
    * non-null for the animated path.
    */
   public final void updateLayoutSize(boolean animate) {
      if (activeSession.isVideoCall()) {
         if (!animate) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pipContainer.getLayoutParams();
            int size;
            if (activeSession.isConnected()) {
               size = DensityUtils.dpToPx(5);
            } else {
               size = -1;
            }

            layoutParams.height = size;
            layoutParams.width = size;
            pipContainer.setLayoutParams(layoutParams);
         } else {
            this.localView.setClipToOutline(true);
            View container = pipContainer;
            AnimUtils.AnimationEndListener listener = new AnimUtils.AnimationEndListener() {
               @Override
               public void onAnimationEvent(String event, View view) {
                  if (event.equals("end")) {
                     CallController.this.updateLayoutSize(false);
                     CallController.this.localView.setClipToOutline(true);
                  }

               }
            };
            Animation animation = AnimationUtils.loadAnimation(MainActivity.instance, R.anim.cam_zoom_out);
            // The listener is passed to AnimUtils together with the animation before the animation
            // starts.
            new AnimUtils(container, animation, listener);
            if (animation != null) {
               container.startAnimation(animation);
            }
         }
      }

   }

   /**
    * Only the preview root is handled, but every event on any view is reported as consumed.
    */
   @Override
   public boolean onTouch(View view, MotionEvent event) {
      if (view.getId() == R.id.cmRlSingleActiveSession) {
         float width = (float)view.getWidth();
         float height = (float)view.getHeight();
         switch(event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            this.touchDownTime = System.currentTimeMillis();
            this.dragOffsetX = view.getX() - event.getRawX();
            this.dragOffsetY = view.getY() - event.getRawY();
            break;
         case MotionEvent.ACTION_UP:
            // Dropping the preview below the bottom edge dismisses it
            if (event.getRawY() + height > (float)(this.margin + topBound)) {
               // Clearing draggable blocks later setOverlayVisible calls. firstShow is set again
               // so that a later show slides in.
               draggable = false;
               firstShow = true;
               instance.hideOverlay();
               return true;
            }

            // A short tap opens the call screen
            if (System.currentTimeMillis() - this.touchDownTime < 200L) {
               // Only the view is hidden: overlayShown stays true and the video listener stays
               // attached.
               previewRoot.setVisibility(View.GONE);
               if (activeSession != null && activeSession.isMediaCall()) {
                  MainActivity.instance.showScreen(MeetingModels.Screen.CallView, activeSession.topic);
               }
            }
            break;
         case MotionEvent.ACTION_MOVE:
            float newX = event.getRawX() + this.dragOffsetX;
            float newY = event.getRawY() + this.dragOffsetY;
            // A move is applied only if the view stays strictly inside 0..maxX and topBound..maxY.
            // Otherwise the view stays where it was, with no clamping. Example: maxX 1080 and
            // width 300 allow newX from just above 0 to just below 780.
            if (!((double)newX <= 0.0D) && newY > (float)topBound && !((double)newX >= (double)((float)maxX - width)) && !((double)newY >= (double)((float)maxY - height))) {
               // A zero duration moves the view at once.
               view.animate().x(event.getRawX() + this.dragOffsetX).y(event.getRawY() + this.dragOffsetY).setDuration(0L).start();
            }
         }
      }

      return true;
   }

   /**
    * Empty values are ignored, and the checks ignore case. Every valid update cancels a pending
    * re-registration. A camera start resizes the preview, any other camera state schedules
    * re-registration in 2 seconds, and other sources only cancel.
    */
   @Override
   public void onUpdateVideoInfo(String source, String state) {
      if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(state)) {
         source = source.toLowerCase();
         String lowerState = state.toLowerCase();
         MainActivity.instance.handler.removeCallbacks(this.attachListenerTask);
         if (source.contains("camera")) {
            if (lowerState.contains("start")) {
               this.updateLayoutSize(false);
            } else {
               MainActivity.instance.handler.postDelayed(this.attachListenerTask, 2000L);
            }
         }
      }

   }

   @Override
   public void onUpdateLocalView(LinearLayout view) {
      try {
         // The container is emptied even when view is null. In that case localView keeps the
         // previous view.
         localContainer.removeAllViews();
         if (view != null) {
            this.localView = view;
            // A view can have only one parent, so it is removed from the old parent first.
            // Otherwise addView throws IllegalStateException, which the empty catch would swallow.
            if (view.getParent() != null) {
               ((ViewGroup)view.getParent()).removeView(view);
            }

            localContainer.addView(view);
            this.localView.setClipToOutline(true);
            this.updateLayoutSize(false);
         }
      } catch (Exception e) {
      }

   }

   @Override
   public void onUpdateRemoteView(PanZoomImageView view) {
      try {
         // Same pattern as onUpdateLocalView: empty the container, then move the view in from any
         // former parent.
         remoteContainer.removeAllViews();
         if (view != null) {
            if (view.getParent() != null) {
               ((ViewGroup)view.getParent()).removeView(view);
            }

            remoteContainer.addView(view);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setId(remoteViewId);
            // After addView inside a LinearLayout, the params are LinearLayout.LayoutParams, so
            // the cast holds.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(layoutParams);
            // Stretches the remote image vertically by 1.75 on top of the center crop.
            view.setScaleY(1.75F);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Runs while the class loads, because of the static instance, so DensityUtils.getScreenInfo
    * must already work at that point.
    */
   public CallController() {
      this.margin = DensityUtils.getScreenInfo().height;
      this.dragOffsetX = 0.0F;
      this.dragOffsetY = 0.0F;
      this.localView = null;
      this.attachListenerTask = new Runnable() {
         @Override
         public void run() {
            // Re-registers only while the session is still a connected video call and neither side
            // holds it.
            if (CallController.activeSession != null && CallController.activeSession.isConnected() && CallController.activeSession.isVideoCall() && !CallController.activeSession.localHold && !CallController.activeSession.remoteHold) {
               Moca.instance().setVideoListener(CallController.activeSession.meetingId, CallController.this);
            }

         }
      };
   }
}
