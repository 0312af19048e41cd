/*
 * Refills a SettingsFragment's item list for the one settings page selected by key, then hands the
 * list to the fragment's adapter. Each page is a fixed sequence of SettingItem rows made from four
 * item types: separators, switches, text rows and info captions. Only the "setting" page reads
 * live data, from Preferences.instance.profile and MainActivity.loginUser. Because the list is
 * cleared first, running it twice for the same key gives the same rows rather than duplicates.
 */
package app.meeting;

import android.text.TextUtils;

import com.pelvino.nirvana.MainActivity;

import java.util.ArrayList;

public class SettingsListLoader implements Runnable {
    public final String key;
    public final SettingsFragment screen;

    public SettingsListLoader(SettingsFragment screen, String key) {
        this.screen = screen;
        this.key = key;
    }

    @Override
    public void run() {
        // The local aliases only shorten the item-type references in the case blocks.
        MeetingModels.ItemType switchType = MeetingModels.ItemType.Switch;
        MeetingModels.ItemType textType = MeetingModels.ItemType.Text;
        MeetingModels.ItemType infoType = MeetingModels.ItemType.Info;
        MeetingModels.ItemType separatorType = MeetingModels.ItemType.Separator;
        // Clearing first means each run replaces the previous page's rows, and a key that matches
        // no case leaves the list empty.
        screen.items.clear();
        // Keys are compared exactly, since a switch on String uses equals, so "About" matches no
        // case.
        switch (key) {
            case "about":
                // about screen items
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                // The version row carries the literal "1.0000" as built here rather than a value
                // read at runtime.
                screen.items.add(new MeetingModels.SettingItem("version", "Version", textType, true, "1.0000", true));
                screen.items.add(new MeetingModels.SettingItem("policy", "Privacy Policy", textType, true));
                break;

            case "meeting":
                // meeting screen items
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                // Each switch row is followed by an info row on the same topic, with separators
                // between the pairs, giving 7 switch and info pairs and 8 separators on this page.
                screen.items.add(new MeetingModels.SettingItem("deviceAudio", "Audio Connect Device Audio", switchType));
                screen.items.add(new MeetingModels.SettingItem("audioInfo", "Automatically connect audio using internet when joining a meeting", infoType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("deviceCall", "Automatically Call My Number", switchType));
                screen.items.add(new MeetingModels.SettingItem("callInfo", "Automatically call your number when joining a meeting.This may not be available for all meetings.", infoType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("deviceMute", "Always Mute My Microphone", switchType));
                screen.items.add(new MeetingModels.SettingItem("muteInfo", "Always mute my microphone when joining a meeting", infoType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("deviceVideo", "Always Turn Off My Video", switchType));
                screen.items.add(new MeetingModels.SettingItem("videoInfo", "Always turn off my video when joining a meeting", infoType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("deviceCaption", "Closed Captioning", switchType));
                // The caption hint text comes from the shared MeetingModels.closedCaptionHint
                // constant rather than a literal.
                screen.items.add(new MeetingModels.SettingItem("captionInfo", MeetingModels.closedCaptionHint, infoType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("deviceShow", "Show My Connected Time", switchType));
                screen.items.add(new MeetingModels.SettingItem("showInfo", "Display a clock showing how long you have been connected to the meeting", infoType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("deviceDrive", "Driving Mode", switchType));
                screen.items.add(new MeetingModels.SettingItem("driveInfo", "Automatically connect audio using internet when joining a meeting", infoType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                break;

            case "chat":
                // chat screen items
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                // Rows appear in the order they are added, so reordering these lines reorders the
                // chat page.
                screen.items.add(new MeetingModels.SettingItem("linkPreview", "Include link preview", switchType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                // Uppercase info rows like this one head the group of text options or switches
                // that follow them, up to the next separator.
                screen.items.add(new MeetingModels.SettingItem("notificationInfo", "RECEIVE NOTIFICAITONS FOR:", infoType));
                screen.items.add(new MeetingModels.SettingItem("allMsg", "All messages", textType));
                screen.items.add(new MeetingModels.SettingItem("private", "Only private messages or mentions", textType));
                screen.items.add(new MeetingModels.SettingItem("nothing", "Nothing", textType));
                screen.items.add(new MeetingModels.SettingItem("exception", "With exceptions for channels", textType, true, "Not Set", true));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("unreadMsg", "UNREAD MESSAGES", infoType));
                screen.items.add(new MeetingModels.SettingItem("keepUnread", "Keep all unread messages on top", switchType));
                screen.items.add(new MeetingModels.SettingItem("showUnread", "Show unread message count for channels(1)", switchType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("receiveNoti", "Receive notifications for keywords", textType, true, "Not Set", false));
                screen.items.add(new MeetingModels.SettingItem("disable", "Disable when in meeting", switchType));
                screen.items.add(new MeetingModels.SettingItem("dnd", "Do not disturb", textType, true));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("channelInfo", "WHEN VIEWING UNREAD MESSAGES IN A CHANNEL:", infoType));
                screen.items.add(new MeetingModels.SettingItem("startFirst", "Start at the first unread", textType));
                screen.items.add(new MeetingModels.SettingItem("startLatest", "Start at the latest", textType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("whenNotify", "WHEN TO NOTIFY ME:", infoType));
                screen.items.add(new MeetingModels.SettingItem("active", "Always, even if I am active on desktop", textType));
                screen.items.add(new MeetingModels.SettingItem("notActive", "Only when I am not active on desktop", textType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                screen.items.add(new MeetingModels.SettingItem("howNotify", "HOW TO NOTIFY ME:", infoType));
                screen.items.add(new MeetingModels.SettingItem("alert", "Alert Sound", switchType));
                screen.items.add(new MeetingModels.SettingItem("vibrate", "Vibrate", switchType));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                break;

            case "setting":
                // settings screen items
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                // The profile may be null, but MainActivity.loginUser is dereferenced directly and
                // must be set before this page is built.
                MeetingModels.MeetingOptions temp = Preferences.instance.profile;
                MeetingModels.AppUser user = MainActivity.loginUser;
                String displayName = user.displayName;
                String email = user.email;
                // When a profile exists, its photoUrl is overwritten with the user's current
                // picture, and a non-empty nickname replaces the display name.
                if (temp != null) {
                    temp.photoUrl = user.profilePicture;
                    if (!TextUtils.isEmpty(temp.nickname)) displayName = temp.nickname;
                }
                if (TextUtils.isEmpty(displayName)) displayName = "Name";
                if (TextUtils.isEmpty(email)) email = "Email";
                screen.items.add(new MeetingModels.SettingItem("profile", displayName, email, textType, true, true));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));

                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                // The title is built with String.format from MainActivity.appName, so an app name
                // X gives "About X".
                screen.items.add(new MeetingModels.SettingItem("about", String.format("About %s", MainActivity.appName), textType, true));
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                // Sign Out is added last, after the About row and its separator.
                screen.items.add(new MeetingModels.SettingItem("signOut", "Sign Out", textType));
                break;

            case "contacts":
                // contacts screen items
                screen.items.add(new MeetingModels.SettingItem("", "", separatorType));
                // The contacts page has one leading separator followed by its two text rows.
                screen.items.add(new MeetingModels.SettingItem("phoneContacts", "Phone Contacts Matching", textType, true));
                screen.items.add(new MeetingModels.SettingItem("contactReq", "Contacts Requests", textType, true));
                break;
        }
        // This runs after every key, so even an unmatched key passes the now-empty list to the
        // adapter.
        screen.adapter.setItems(screen.items);
    }
}
