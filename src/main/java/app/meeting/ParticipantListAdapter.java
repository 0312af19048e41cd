/*
 * Shows a list of names with an initials badge, each marked " (you)", with the info and time
 * fields hidden. MeetingFragment fills it with the single local-user name. Tapping a row opens the
 * profile settings page through ProfileClickListener.
 */
package app.meeting;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.R;

import java.util.ArrayList;

import app.text.StringUtils;

public class ParticipantListAdapter extends RecyclerView.Adapter {

    /**
     * Filled by the caller; the adapter never changes it itself.
     */
    public final ArrayList<String> names = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = StringUtils.inflateView(parent, R.layout.info_item, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ParticipantViewHolder viewHolder = (ParticipantViewHolder) holder;
        String name = names.get(position);
        // Initials are set only for a non-empty name; otherwise the badge text is left as it was.
        if (!TextUtils.isEmpty(name))
            viewHolder.initialView.setText(MeetingModels.initials(name));

        viewHolder.nameView.setText(name + " (you)");
        viewHolder.infoView.setVisibility(View.GONE);
        viewHolder.timeView.setVisibility(View.GONE);

        // A new listener is attached on each bind; the listener does not use the adapter it
        // receives.
        viewHolder.rootLayout.setOnClickListener(new ProfileClickListener(this));
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    public class ParticipantViewHolder extends RecyclerView.ViewHolder {

        public TextView initialView;
        public TextView nameView;
        public TextView infoView;
        public TextView timeView;
        public RelativeLayout rootLayout;

        public ParticipantViewHolder(View view) {
            super(view);

            initialView = (TextView) view.findViewById(R.id.infoTvChar);

            nameView = (TextView) view.findViewById(R.id.infoTvDisplayName);
            infoView = (TextView) view.findViewById(R.id.infoTvInfo);
            timeView = (TextView) view.findViewById(R.id.infoTvTime);

            rootLayout = (RelativeLayout) view.findViewById(R.id.infoRlRoot);
        }
    }
}
