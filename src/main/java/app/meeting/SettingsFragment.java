/*
 * Shows the top-level settings list and routes taps on its rows. onCreateView builds the
 * RecyclerView with a SettingsAdapter, falls back to the default settings id and title, and posts
 * a SettingsListLoader for that id on the fragment's handler. Row taps read items by position.
 * Known keys build a map for the SettingsItem screen, a Button row wires a join action, and
 * signOut unregisters from Moca and posts a LogoutTask. A static instance points to the fragment
 * attached last.
 */
package app.meeting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.media.RecyclerItemClickListener;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends SettingsBaseFragment
{
    /* ================= CLASS FIELDS ================= */

    /* ================= CONSTRUCTOR ================= */
    public SettingsFragment()
    {
        // Tags this fragment as the Settings screen through the inherited screenType field.
        this.screenType = MeetingModels.Screen.Settings;
    }

    /* ================= OVERRIDES ================= */
    @Override
    public void onAttach(Activity context)
    {
        // The Activity overload of onAttach records the static instance before the base call.
        instance = this;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        RecyclerView rvContacts = (RecyclerView) view.findViewById(R.id.sfRvContacts);

        rvContacts.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        rvContacts.setItemAnimator(new DefaultItemAnimator());
        rvContacts.addItemDecoration(new DividerItemDecoration(rvContacts.getContext(), DividerItemDecoration.HORIZONTAL));

        RelativeLayout rlDebug = (RelativeLayout) view.findViewById(R.id.sfRlDebug);
        // The debug row stays hidden.
        rlDebug.setVisibility(View.GONE);

        adapter = new SettingsAdapter(rvContacts);
        rvContacts.setAdapter(adapter);

        // If either value is missing, both are reset together, so an id never keeps a mismatched
        // title.
        if(TextUtils.isEmpty(settingsId) || TextUtils.isEmpty(settingsTitle)) {
            settingsId = "setting"; settingsTitle = "Settings";
        }

        // As a landing tab, only the shown page sets the bar.
        if (getUserVisibleHint())
            MainActivity.instance.setActionBarTexts(null, settingsTitle, null, null);
        // Posting defers the load to a later turn of the handler's looper, after onCreateView has
        // returned.
        handler.post(new SettingsListLoader(this, settingsId));
        RecyclerItemClickListener listener = new RecyclerItemClickListener(MainActivity.instance, rvContacts, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position)
            {
                // position must index items the same way the adapter lists them.
                final MeetingModels.SettingItem item = items.get(position);

                // The join button's listener is attached only when its row is tapped. It acts only
                // for the joinMeeting key and only while the meeting dialog's settings are
                // showing.
                if(item.type == MeetingModels.ItemType.Button) {
                    Button btnJoin = view.findViewById(R.id.siBtnTitle);
                    btnJoin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.key.equalsIgnoreCase("joinMeeting") && MeetingDialog.isSettingsShowing())
                                MeetingDialog.instance.joinMeeting();
                        }
                    });
                }

                // The map starts with one entry, so the size check below is true only when a known
                // key has added a type and title. signOut and unknown keys navigate nowhere.
                HashMap<String,String> data = new HashMap<>();
                data.put("SETTING_LEFT","left");

                if (item.key.equalsIgnoreCase("profile")) {
                    data.put("SETTING_TYPE","profile");
                    data.put("SETTING_TITLE", "My Profile");
                } else if (item.key.equalsIgnoreCase("contacts")) {
                    data.put("SETTING_TYPE","contacts");
                    data.put("SETTING_TITLE", "Contacts");
                } else if (item.key.equalsIgnoreCase("meeting")) {
                    data.put("SETTING_TYPE","meeting");
                    data.put("SETTING_TITLE", "Meeting Settings");
                } else if (item.key.equalsIgnoreCase("chat")) {
                    data.put("SETTING_TYPE","chat");
                    data.put("SETTING_TITLE", "Notifications");
                } else if (item.key.equalsIgnoreCase("about")) {
                    data.put("SETTING_TYPE","about");
                    data.put("SETTING_TITLE", "About " + MainActivity.appName);
                } else if (item.key.equalsIgnoreCase("signOut")) {
                    // The server lets the user go (MocaListener.onUserUnregistered); the app drops back to the login screen.
                    Moca.instance().unregister(1);
                    // The logout work is posted rather than run inline, and only after the
                    // unregister call.
                    handler.post(new LogoutTask(SettingsFragment.this));
                }

                if(data.size() > 1)
                    MainActivity.instance.navigateTo(MeetingModels.Screen.SettingsItem,data);
            }

            @Override
            public void onItemLongClick(View view, int position)
            {

            }
        });

        rvContacts.addOnItemTouchListener(listener);
        adapter.notifyDataSetChanged();
        return view;
    }

    /* ================= GETTERS & SETTERS ================= */
    /* ================= FUNCTIONS ================= */

    /* ================= INNER CLASSES & INTERFACES ================= */

    /* ================= OTHER CODE NOT SURE WHERE TO PUT YET ================= */
    public SettingsAdapter adapter = null;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    public final Handler handler = new Handler();
    public final ArrayList<MeetingModels.SettingItem> items = new ArrayList<>();

    /**
     * Set in onAttach.
     */
    public static SettingsFragment instance = null;

    /**
     * Id and title of the list to load. onCreateView resets both to defaults when either is empty.
     */
    public String settingsId;
    public String settingsTitle;
}
