package app.meeting;

/**
 * The app's model types and enums, held in one place.
 */
public class MeetingModels {

    public enum Screen {
        None, Login, SignIn, Landing, Meeting, SettingsItem, Recording, CallView, Participant, Settings,
        ImagePreview, Crop, ParticipantList, BreakoutSession, BreakoutSessions, ContactsPicker, Content,
        ContentView, Share, ScreenShare, DocShare, Whiteboard, AppOutOfDate
    }
}
