package app.meeting;

/**
 * The base of the screens that show a form or a list of settings (login, sign-in, settings, share,
 * content, breakout, media viewer); what they share is BaseFragment's screen tracking.
 */
public class SettingsBaseFragment extends BaseFragment {
}
