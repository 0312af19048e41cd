/*
 * Accepts an incoming call or joins a group conference, but only when the needed permissions are
 * already granted; otherwise it silently does nothing. A media type containing "video" needs
 * camera and microphone, and any other type needs the microphone. A type containing "group" joins
 * the conference receive-only, and the rest go through callAccept.
 */
package app.meeting;

import android.text.TextUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.Moca;

import app.chat.media.Permission;
import app.chat.media.PermissionHelper;

public class CallAcceptTask implements Runnable
{
    public final String mediaType;
    public final String callId;
    
    /**
     * The activity argument is not stored; only the media type and call id are kept.
     */
    public CallAcceptTask(final MainActivity mainActivity, final String mediaType, final String callId) {
        this.mediaType = mediaType;
        this.callId = callId;
    }
    
    @Override
    public void run() {
        final Permission recordAudio = Permission.RECORD_AUDIO;
        if (TextUtils.isEmpty(this.mediaType)) {
            return;
        }
        if (this.mediaType.contains("video")) {
            if (!PermissionHelper.hasPermission(Permission.CAMERA, false) || !PermissionHelper.hasPermission(recordAudio, false)) {
                return;
            }
            if (this.mediaType.contains("group")) {
                Moca.instance().conferenceJoin(this.callId, "recvonly");
                return;
            }
        }
        else {
            if (!PermissionHelper.hasPermission(recordAudio, false)) {
                return;
            }
            if (this.mediaType.contains("group")) {
                Moca.instance().conferenceJoin(this.callId, "recvonly");
                return;
            }
        }
        Moca.instance().callAccept(this.callId);
    }
}
