/*
 * Binds a list of Message objects to inbox rows in a RecyclerView, showing subject, friendly date,
 * body, read state, a thumbnail and a small Enter/Exit or attachment icon, plus a delete icon
 * while delete mode is on. The list given to the constructor is held by reference, and add, remove
 * and swap change it in place before notifying the RecyclerView, so item changes should go through
 * them. Inflation and binding catch OutOfMemoryError, log it to Crashlytics and request garbage
 * collection; inflation retries once and then falls back to a bare View, whose holder
 * onBindViewHolder skips.
 */
package com.galvanix.accesscontrol.controls.inbox;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.fragments.InboxFragment;

import java.util.ArrayList;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> {
    /**
     * Shared with whoever passed it in; getItemCount and onBindViewHolder read it directly, so
     * changes made outside this adapter need a notify call.
     */
    public ArrayList<Message> messages;
    /**
     * Read on every bind to show or hide each row's delete icon; refreshWithDeleteMode changes it
     * and rebinds all rows.
     */
    private boolean isDeleteMode = false;
    private static final String TAG = "InboxAdapter";

    public InboxAdapter(ArrayList<Message> messages) {
        this.messages = messages;
    }

    public void add(int position, Message message) {
        messages.add(position, message);
        notifyItemInserted(position);
    }

    public void remove(Message message) {
        // Message does not override equals, so this matches only the same object; a message not in
        // the list gives -1 and remove(-1) throws.
        int position = messages.indexOf(message);
        messages.remove(position);
        notifyItemRemoved(position);
    }

    public void swap(ArrayList<Message> newList) {
        // The held list is cleared and refilled rather than replaced, so the reference the caller
        // gave the constructor keeps showing the current rows.
        messages.clear();
        messages.addAll(newList);
        notifyDataSetChanged();
    }

    public void refreshWithDeleteMode(boolean isDeleteMode) {
        this.isDeleteMode = isDeleteMode;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // attachToRoot is false because RecyclerView attaches each row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_item, parent, false);
            return new ViewHolder(view);
        }catch (OutOfMemoryError e) {
            Crashlytics.log(Log.ERROR, TAG, "Could not inflate view.");
            Crashlytics.logException(e);
            // Garbage collection is requested before the one retry.
            System.gc();
            try {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_item, parent, false);
                return new ViewHolder(view);
            }catch (OutOfMemoryError e2) {
                Crashlytics.log(Log.ERROR, TAG, "Could not inflate view a second time.");
                Crashlytics.logException(e2);
                // A plain View has no ids, so every findViewById in the holder returns null and
                // tvSubject being null marks the row as unbindable.
                return new ViewHolder(new View(parent.getContext()));
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A null holder, or one over the bare View of a failed inflation, is skipped and nothing
        // is bound.
        if (holder == null || holder.tvSubject == null) {
            return;
        }

        try {
            Message message = messages.get(position);

            holder.tvSubject.setText(message.subject);

            holder.tvDate.setText(InboxFragment.dateFriendly(message.creationDate));

            holder.tvBody.setText(message.body);

            // Check the message type
            if (message.messageType.equalsIgnoreCase("Enter") ||
                    message.messageType.equalsIgnoreCase("Exit") ||
                    message.subject.isEmpty()) {
                // Enter and Exit entries, and messages with an empty subject, show no subject
                // line; messageType and subject must be non-null here.
                holder.tvSubject.setVisibility(View.GONE);
            } else  {
                holder.tvSubject.setVisibility(View.VISIBLE);
            }

            // Unread messages get the dot and bold subject and body; both branches set every
            // property because holders are reused for other messages.
            if (message.isRead) {
                holder.ivUnread.setVisibility(View.INVISIBLE);
                holder.tvSubject.setTypeface(null, Typeface.NORMAL);
                holder.tvBody.setTypeface(null, Typeface.NORMAL);
            } else {
                holder.ivUnread.setVisibility(View.VISIBLE);
                holder.tvSubject.setTypeface(null, Typeface.BOLD);
                holder.tvBody.setTypeface(null, Typeface.BOLD);
            }

            if (message.subject.isEmpty() || holder.tvSubject.getVisibility() == View.GONE) {
                // With the subject hidden the body may use three lines, otherwise two, so the body
                // takes over the subject's space.
                holder.tvBody.setMaxLines(3);
            } else {
                holder.tvBody.setMaxLines(2);
            }
            holder.tvBody.setEllipsize(TextUtils.TruncateAt.END);

            // Set the logo image for the message
            int placeHolderImage = R.drawable.mail;
            if (message.messageType.equalsIgnoreCase("Enter") ||
                    message.messageType.equalsIgnoreCase("Exit")) {
                // Enter and Exit entries use a portrait placeholder instead of the mail icon.
                placeHolderImage = R.drawable.missing_profile_portrait;
            }
            if (!message.thumbnail.isEmpty()) {
                // The placeholder shows while the thumbnail loads; without a thumbnail the
                // placeholder itself is loaded into the icon.
                Glide.with(holder.ivIcon.getContext())
                        .load(message.thumbnail)
                        .placeholder(placeHolderImage).into(holder.ivIcon);
            } else {
                Glide.with(holder.ivIcon.getContext()).load(placeHolderImage).into(holder.ivIcon);
            }

            // Set the small icon, such as enter or exit, or paperclip indicating attachment
            if (message.messageType.equalsIgnoreCase("Enter")) {
                Glide.with(holder.ivIconSmall.getContext()).load(R.drawable.enter_green).into(holder.ivIconSmall);
                holder.ivIconSmall.setVisibility(View.VISIBLE);
            } else if (message.messageType.equalsIgnoreCase("Exit")) {
                Glide.with(holder.ivIconSmall.getContext()).load(R.drawable.exit_red).into(holder.ivIconSmall);
                holder.ivIconSmall.setVisibility(View.VISIBLE);
            } else if (!message.fileURL.isEmpty() && !message.fileURL.equals("null")) {
                Glide.with(holder.ivIconSmall.getContext()).load(R.drawable.paperclip).into(holder.ivIconSmall);
                holder.ivIconSmall.setVisibility(View.VISIBLE);
            } else {
                // Clearing the image is needed because a recycled holder would otherwise keep the
                // previous message's small icon.
                holder.ivIconSmall.setImageResource(android.R.color.transparent);
                holder.ivIconSmall.setVisibility(View.INVISIBLE);
            }

            if (isDeleteMode) {
                holder.ivDelete.setVisibility(View.VISIBLE);
            } else {
                holder.ivDelete.setVisibility(View.GONE);
            }
        } catch (OutOfMemoryError e) {
            Crashlytics.log(Log.ERROR, TAG, "Could not bind viewholder.");
            Crashlytics.logException(e);
            // The row may be left partly bound, still showing values from the message it last
            // held.
            System.gc();
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSubject;
        public TextView tvBody;
        public TextView tvDate;
        public ImageView ivUnread;
        public ImageView ivIcon;
        public ImageView ivIconSmall;
        public ImageView ivDelete;


        public ViewHolder(View itemView) {
            super(itemView);
            try {
                // Any id missing from the inflated layout leaves its field null.
                tvSubject = itemView.findViewById(R.id.tv_subject);
                tvBody = itemView.findViewById(R.id.tv_body);
                tvDate = itemView.findViewById(R.id.tv_date);
                ivUnread = itemView.findViewById(R.id.iv_unread);
                ivIcon = itemView.findViewById(R.id.iv_icon);
                ivIconSmall = itemView.findViewById(R.id.iv_icon_small);
                ivDelete = itemView.findViewById(R.id.iv_delete);
            } catch (Exception e) {
                Log.e(TAG, "Could not attach view from viewholder.", e);
            }
        }
    }

    /**
     * Listener for when a message is clicked
     */
    public interface RecyclerClickListener {
        /**
         * Receives the tapped row view and its adapter position.
         */
        void onItemClick(View v, int position);
    }
}
