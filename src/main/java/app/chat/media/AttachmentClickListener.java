/*
 * Handles a tap on one cell of the attachment picker's grid. The tapped position selects an item
 * from the picker's list. Camera, gallery, audio and video items first check a runtime permission,
 * then either start the action through the app controller or request that permission. The two
 * document items open directly. The picker's listener must be an AppController.AttachmentCallback
 * or the cast fails. After the tap is handled, the picker's dialog is closed even when no listener
 * is set.
 */
package app.chat.media;

import android.view.View;
import android.widget.AdapterView;

import app.meeting.AppController;
import app.meeting.ChatManager;

public class AttachmentClickListener implements AdapterView.OnItemClickListener {
    public AttachmentClickListener(AttachmentPicker attachmentPicker) {
        picker = attachmentPicker;
    }

    public final AttachmentPicker picker;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener nothing is launched, but the dialog is still closed below.
        if (picker.listener != null) {
            AttachmentPicker.AttachmentListener listener = picker.listener;
            // The position indexes picker.items directly, because show() filled the adapter from
            // this same list in the same order.
            AttachmentPicker.AttachmentItem item = picker.items.get(position);
            AppController.AttachmentCallback ac = (AppController.AttachmentCallback) listener;
            switch (item.type) {
                case CameraPicture: {
                    if (PermissionHelper.hasPermission(Permission.CAMERA, false)) {
                        // The camera opens only when no call is connected; during a call the user
                        // sees a toast instead.
                        if (!ChatManager.getInstance().hasConnectedCall())
                            ac.appController.startCamera(true);
                        else ToastUtils.showToast("Video call is active");
                    } else {
                        // Each branch passes its own request code: 2009 here, and 2004, 2005 and
                        // 2006 for gallery, audio and video.
                        PermissionHelper.requestPermissions(2009, Permission.CAMERA);
                    }
                    break;
                }
                case Gallery: {
                    if (PermissionHelper.hasPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
                        // The break inside the if skips the permission request, so the request
                        // below runs only when storage access is missing.
                        ac.appController.pickFile("image/*", 1101);
                        break;
                    }
                    PermissionHelper.requestPermissions(2004, Permission.READ_EXTERNAL_STORAGE);
                    break;
                }
                case Audio: {
                    if (PermissionHelper.hasPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
                        ac.appController.pickFile("audio/*", 1102);
                        break;
                    }
                    PermissionHelper.requestPermissions(2005, Permission.READ_EXTERNAL_STORAGE);
                    break;
                }
                case Video: {
                    if (PermissionHelper.hasPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
                        ac.appController.pickFile("video/*", 1103);
                        break;
                    }
                    PermissionHelper.requestPermissions(2006, Permission.READ_EXTERNAL_STORAGE);
                    break;
                }

                // The document entries need no permission check here.
                case DocShare: {
                    ac.appController.showDocShare();
                    break;
                }

                case Docs: {
                    ac.appController.showDocs();
                    break;
                }
            }
        }
        // This runs after every tap, so the picker closes even when a permission request was made
        // instead of an action.
        if (picker.dialog != null && picker.dialog.isShowing()) {
            picker.dialog.dismiss();
        }
    }
}
