package app.meeting;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.chat.media.Prefs;
import app.chat.media.ToastUtils;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

/**
 * Removes the profile photo on the server, then clears it locally; with no photo set, the tap does
 * nothing.
 */
public class ClearPhotoConfirm implements DialogInterface.OnClickListener {
    public final CallScreenHost owner;

    public ClearPhotoConfirm(CallScreenHost owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MeetingModels.MeetingOptions settings = owner.profile;
        if (settings != null && !TextUtils.isEmpty(settings.photoUrl)) {
            boolean success = Moca.instance().removeProfilePicture() == MOCA_STATUS_CODE.MOCA_STATUS_OK;
            if (success) {
                ToastUtils.showToast("Photo deleted");
                // Local state is cleared only after the server confirms, so a failed request
                // leaves the photo in place and the user can retry.
                owner.profile.photoUrl = "";
                Prefs.currentInstance.putString("PROFILEPHOTO", "");
                owner.refreshItem("profilePhoto");
            } else {
                ToastUtils.showToast("Try again later");
            }
        }
    }
}
