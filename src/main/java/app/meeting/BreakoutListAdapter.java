/*
 * Shows a meeting's breakout sessions as rows in a list. setBreakouts first copies the sessions in
 * and fills each session's display strings (state, duration, participant list) by writing them
 * into its info object. onBindViewHolder then reads only those prepared strings plus ownership
 * checks. Callers must call notifyDataSetChanged themselves after setBreakouts, because
 * setBreakouts does not notify. The row menu icon opens a ParticipantMenuOpener for the bound
 * session.
 */
package app.meeting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.Objects;

import app.text.StringUtils;

public class BreakoutListAdapter extends RecyclerView.Adapter {

    /**
     * Backing rows, replaced wholesale by setBreakouts; the holds the same session objects the
     * caller passed, not copies.
     */
    public final ArrayList<MeetingModels.MeetingSession> breakouts = new ArrayList<>();
    /**
     * When true, rows hide the breakout id and the menu icon entirely.
     */
    public boolean hideActions = false;

    /**
     * Caches the row's views once per inflated item so binding avoids repeated findViewById
     * lookups.
     */
    public static class BreakoutViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText, idText, ownerText, participantsText, timeText, stateText;
        public ImageView moreIcon;
        public RelativeLayout rootLayout;

        public BreakoutViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.bliTvBreakOutTitle);
            moreIcon = itemView.findViewById(R.id.bliIvMore);
            idText = itemView.findViewById(R.id.bliTvBreakOutId);
            ownerText = itemView.findViewById(R.id.bliTvBreakOutOwner);
            participantsText = itemView.findViewById(R.id.bliTvBreakOutParticipants);
            timeText = itemView.findViewById(R.id.bliTvBreakOutTime);
            stateText = itemView.findViewById(R.id.bliTvState);
            rootLayout = itemView.findViewById(R.id.bliRlRoot);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BreakoutViewHolder breakoutViewHolder = (BreakoutViewHolder) holder;
        MeetingModels.MeetingSession breakout = breakouts.get(position);

        breakoutViewHolder.titleText.setText(breakout.info.title);
        breakoutViewHolder.idText.setText(breakout.info.breakoutId);
        breakoutViewHolder.timeText.setText(breakout.info.durationText);
        breakoutViewHolder.participantsText.setText(breakout.info.participantsText);
        // The state label is forced visible on each bind, so a recycled row never keeps a hidden
        // state from elsewhere.
        breakoutViewHolder.stateText.setVisibility(View.VISIBLE);
        breakoutViewHolder.stateText.setText(breakout.info.stateText);
        // Reset on every bind because rows are recycled.
        breakoutViewHolder.titleText.setTextColor(Color.BLACK);
        breakoutViewHolder.idText.setTextColor(Color.BLACK);
        breakoutViewHolder.timeText.setTextColor(Color.BLACK);
        breakoutViewHolder.participantsText.setTextColor(Color.BLACK);
        breakoutViewHolder.stateText.setTextColor(Color.BLACK);

        // Rows for an active breakout or one owned by the signed-in user read "You" as owner and
        // get the body background; all others show the owner id on the lighter background.
        if (breakout.info.isActive || MainActivity.isSelf(breakout.info.ownerId)) {
            breakoutViewHolder.ownerText.setText("You");
            breakoutViewHolder.rootLayout.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.colorBgBody));
        }
        else {
            breakoutViewHolder.ownerText.setText(breakout.info.ownerId);
            breakoutViewHolder.rootLayout.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.colorBgLightWhite));
        }

        if (hideActions) {
            breakoutViewHolder.idText.setVisibility(View.GONE);
            breakoutViewHolder.moreIcon.setVisibility(View.GONE);
        }
        else {
            breakoutViewHolder.idText.setVisibility(View.VISIBLE);
            breakoutViewHolder.moreIcon.setVisibility(View.VISIBLE);

            // Outside active or self-owned breakouts, the menu is offered only if the user is
            // among the breakout's participants; e.g. participants ["a","b"] without the user
            // hides the icon and returns before any click listener is attached.
            if (!breakout.info.isActive && !MainActivity.isSelf(breakout.info.ownerId)) {
                boolean found = false;
                for (MeetingModels.Participant participant : breakout.participants) {
                    if (MainActivity.isSelf(participant.id)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    breakoutViewHolder.moreIcon.setVisibility(View.GONE);
                    return;
                }
            }

            breakoutViewHolder.moreIcon.setVisibility(View.VISIBLE);
            breakoutViewHolder.moreIcon.setBackgroundResource(R.drawable.ic_more_vertical);
            // A fresh listener is created per bind so it captures this row's session rather than
            // whichever one a recycled holder showed earlier.
            breakoutViewHolder.moreIcon.setOnClickListener(new ParticipantMenuOpener(this, breakoutViewHolder, breakout));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to the parent, as RecyclerView adds the item view itself.
        View itemView = StringUtils.inflateView(parent, R.layout.breakouts_list_item, parent, false);
        return new BreakoutViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return breakouts.size();
    }

    /**
     * Rebuilds the row list from the given sessions and stores the hideActions flag; the display
     * strings it writes live on each session's shared info object.
     */
    public void setBreakouts(ArrayList<MeetingModels.MeetingSession> breakouts, boolean hideActions) {
        // Cleared first, so if a session without info throws below, the list is left holding only
        // the sessions processed before it and hideActions keeps its old value.
        this.breakouts.clear();
        for (MeetingModels.MeetingSession session : breakouts) {
            MeetingModels.ParticipantInfo info = session.info;
            MeetingModels.CallStatus callStatus = session.callStatus;
            ArrayList<MeetingModels.Participant> participants = session.participants;

            Objects.requireNonNull(info);

            // CallStatus None is shown as "Initiated"; any other status shows the enum constant's
            // name.
            info.stateText = callStatus == MeetingModels.CallStatus.None ? "Initiated" : callStatus.name();
            StringBuilder builder = StringUtils.newStringBuilder("Duration (");

            // Find the duration type matching the stored minutes, falling back to None
            MeetingModels.ExpiryOption[] durationTypes = MeetingModels.ExpiryOption.values();
            // Default when no option's value equals the stored minutes; e.g. a duration matching
            // no option yields "Duration (" + None's label + ")".
            MeetingModels.ExpiryOption durationType = MeetingModels.ExpiryOption.None;
            for (int j = 0; j < durationTypes.length; j++) {
                if (info.duration == durationTypes[j].value) {
                    durationType = durationTypes[j];
                    break;
                }
            }
            info.durationText = StringUtils.appendTwoAndReturn(builder, durationType.label, ")");

            // Joins participant ids with ", ", skipping the separator after the last; ids a, b, c
            // give "a, b, c" and an empty list gives an empty string.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < participants.size(); i++) {
                sb.append(participants.get(i).id);
                if (i != participants.size() - 1) {
                    sb.append(", ");
                }
            }

            info.participantsText = sb.toString();
            this.breakouts.add(session);
        }

        this.hideActions = hideActions;
    }
}
