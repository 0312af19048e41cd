/*
 * Dialog that lists participants asking for a grant or revoke of control, with accept and reject
 * on each row and a footer to dismiss or reject all. bindRequest stores the pending request and
 * its mode on the dialog, and the row listeners read them back through the adapter, so it must run
 * before any row is clicked. The request's participant ids and the displayed names are matched by
 * position. The footer is hidden when exactly one row is bound.
 */
package app.chat.media;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.meeting.MeetingModels.Presentation;
import app.meeting.PresentationManager;
import app.text.StringUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

public class GrantControlDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public TextView titleView;
    public RecyclerView recyclerView;
    public RelativeLayout bottomLayout;
    public Button dismissButton;
    public Button rejectAllButton;
    public ParticipantAdapter adapter;
    /**
     * Pending request; the row listeners and reject all both change its participantIds list.
     */
    public Presentation request;
    public List<String> participants = new ArrayList<>();
    /**
     * True for a grant request, false for a revoke. It picks the title, the accept button label,
     * and which control calls the row buttons make.
     */
    public boolean grant = false;

    public void bindRequest(List<String> participants, Presentation request, boolean grant) {
        this.participants = participants;
        this.request = request;
        this.grant = grant;
        // An empty list dismisses at once without touching the views, so the previous title and
        // rows are left as they were.
        if (this.participants.size() == 0) super.dismiss();
        else {
            titleView.setText(this.grant ? "Request for Grant control" : "Request for Revoke control");
            // The adapter is created once and reused. Setting a new layout manager and calling
            // setAdapter on every bind makes the list rebuild with the new items.
            if (adapter == null) {
                adapter = new ParticipantAdapter(this);
            }
            adapter.items = this.participants;
            LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.instance, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rcdBtnDismiss:
                super.dismiss();
                break;
            case R.id.rcdBtnRejectAll:
                // Sends a grant-control rejection for every pending participant id, then empties
                // the list so later handlers see nothing pending.
                for (String pid : request.participantIds) {
                    Moca.instance().rejectGrantControl(request.meetingId, pid);
                }
                request.participantIds.clear();
                if (PresentationManager.isPresenting(null))
                    PresentationManager.instance.logEvent("rejectcontrol");
                super.dismiss();
                break;
            default:
                break;
        }
    }

    public GrantControlDialog(Context context) {
        super(context);

        this.context = context;
        // Keeps the soft keyboard hidden and removes the title bar; requestWindowFeature has to
        // run before setContentView.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.request_control_dialog);
        titleView = (TextView) findViewById(R.id.rcdTvTitle);
        recyclerView = (RecyclerView) findViewById(R.id.rcdRvParticipants);
        bottomLayout = (RelativeLayout) findViewById(R.id.rcdRlBottom);
        dismissButton = (Button) findViewById(R.id.rcdBtnDismiss);
        rejectAllButton = (Button) findViewById(R.id.rcdBtnRejectAll);
        dismissButton.setOnClickListener(this);
        rejectAllButton.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Adapter over the displayed names; as an inner class it can also reach the dialog's footer
     * and grant flag.
     */
    public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {

        final GrantControlDialog dialog;
        public List<String> items;

        ParticipantAdapter(GrantControlDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onBindViewHolder(ParticipantViewHolder holder, int position) {
            String participent = items.get(position);

            holder.nameView.setText(participent);
            if (items.size() == 1) holder.divider.setVisibility(View.GONE);
            else holder.divider.setVisibility(View.VISIBLE);
            // New listeners are attached on every bind, so each one holds the row's current
            // position.
            holder.acceptButton.setOnClickListener(new AcceptClickListener(this, position));
            holder.rejectButton.setOnClickListener(new RejectClickListener(this, position));
            // Exactly one row hides the dismiss and reject-all footer, and more than one row shows
            // it again.
            if (items.size() == 0) dismiss();
            else if (items.size() == 1) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = StringUtils.inflateView(parent, R.layout.request_participant_list_item, parent, false);
            return new ParticipantViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ParticipantViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public final Button acceptButton;
            public final Button rejectButton;
            public View divider;

            public ParticipantViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.rpliTvRequestParticipant);
                acceptButton = itemView.findViewById(R.id.rpliBtnAcceptRequest);
                acceptButton.setText(grant ? "Grant" : "Revoke");
                rejectButton = itemView.findViewById(R.id.rpliBtnRejectRequest);
                divider = itemView.findViewById(R.id.rpliVVerticalLine);
            }
        }
    }
}
