package app.meeting;

import android.content.Context;
import android.text.TextUtils;

import app.text.StringUtils;

import com.pelvino.nirvana.R;

public class MeetingUrls {

	/**
	 * Use a pre-defined meeting base URL instead of computing it at runtime.
	 */
	public static String baseUrl = "";

	/**
	 * Returns the meeting URL.
	 */
	public static String getMeetingUrl(Context ctx) {
		// An empty baseUrl falls back to the primary sub-domain resource; the result ends in
		// "meetingid=" so the id can be appended.
		if (TextUtils.isEmpty(MeetingUrls.baseUrl)) {
			return StringUtils.concatThree("https://", ctx.getResources().getString(R.string.app_primary_sub_domain),
					"/web/meeting.php?meetingid=");
		} else {
			return MeetingUrls.baseUrl;
		}
	}
}
