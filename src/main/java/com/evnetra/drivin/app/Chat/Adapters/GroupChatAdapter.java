/*
 * Shows one channel's messages in a RecyclerView with the newest at position 0, picking a layout
 * by whether the sender is the current user. setMessagesList loads the list, and addFirst, update
 * and delete keep it in step with the channel. Entries are matched by message id, or, for a newly
 * confirmed message, by its pending local copy. Sender names come from the user map and read state
 * from the last read index; changing either one rebinds every row.
 */
package com.evnetra.drivin.app.Chat.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.Chat.GroupChatActivity.MessageDetails;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.utils.DateUtils;
import com.twilio.chat.UserDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Messages of one channel, index 0 the newest. Own messages show their state (sending, not sent,
 * sent, read); other members' messages show the sender's name.
 */
public class GroupChatAdapter extends RecyclerView.Adapter<GroupChatAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType and mapped to a layout in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_ME = 0;
    private static final int VIEW_TYPE_OTHER = 1;

    public interface OnItemClickListener {
        void onUserMessageItemClick(MessageDetails message);
    }

    public interface OnItemLongClickListener {
        void onUserMessageItemLongClick(MessageDetails message, int position);
    }

    /**
     * Both layouts share this holder. bind checks the nickname and status views for null, so
     * either layout may leave them out.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textNickname;
        TextView textMessage;
        TextView textTime;
        TextView textStatus;

        ViewHolder(View itemView) {
            super(itemView);
            textNickname = itemView.findViewById(R.id.text_group_chat_nickname);
            textMessage = itemView.findViewById(R.id.text_group_chat_message);
            textTime = itemView.findViewById(R.id.text_group_chat_time);
            textStatus = itemView.findViewById(R.id.text_group_chat_status);
        }

        void bind(MessageDetails message, int position) {
            textMessage.setText(message.getMessage());
            // A message with no creation time shows an empty time text.
            textTime.setText(message.getCreatedAt() != null ? DateUtils.formatTime(message.getCreatedAt()) : "");
            if (textNickname != null) {
                // Falls back to the raw user id when the map has no descriptor for the sender.
                UserDescriptor user = mUsers.get(message.getUserId());
                textNickname.setText(user != null ? user.getFriendlyName() : message.getUserId());
            }
            if (textStatus != null) {
                textStatus.setText(mContext.getString(statusText(message)));
            }
            // The listener field is read at click time, so a listener set after binding still
            // receives the click.
            itemView.setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onUserMessageItemClick(message);
                }
            });
            itemView.setOnLongClickListener(v -> {
                // The holder's current position is used because rows shift when newer messages are
                // inserted at 0. A row being removed reports NO_POSITION and sends nothing.
                int current = getAdapterPosition();
                if (mItemLongClickListener != null && current != RecyclerView.NO_POSITION) {
                    mItemLongClickListener.onUserMessageItemLongClick(message, current);
                }
                // Returns true even without a listener, so a long press is always consumed and no
                // click follows it.
                return true;
            });
        }
    }

    private final Context mContext;
    private final String mCurrentUserId;
    /**
     * The adapter's own list. setMessagesList copies into it, so the caller's list is never
     * changed by add, update or delete.
     */
    private List<MessageDetails> mMessages = new ArrayList<>();
    private HashMap<String, UserDescriptor> mUsers = new HashMap<>();
    /**
     * Null until setReadMessages is called; while it is null, no own message shows as read.
     */
    private Long mLastReadIndex;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;

    public GroupChatAdapter(Context context, String currentUserId) {
        mContext = context;
        mCurrentUserId = currentUserId;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    /**
     * Replaces the list; index 0 must be the newest message.
     */
    public void setMessagesList(List<MessageDetails> messages) {
        mMessages = new ArrayList<>(messages);
        notifyDataSetChanged();
    }

    /**
     * Adds a newer message. A message from the channel takes the place of the pending local copy of
     * the same text by the same user, or of the entry with its id, if there is one.
     */
    public void addFirst(MessageDetails message) {
        // The id match comes first, so a message delivered again replaces its entry instead of
        // appearing twice.
        int position = indexOf(message.getId());
        // A message without an id is itself a local copy and is always inserted. One with an id
        // may confirm a pending copy instead: a pending "hi" by u1 at position 2, followed by a
        // channel "hi" by u1 with an id, replaces position 2 in place.
        if (position < 0 && message.getId() != null) {
            position = indexOfPendingCopy(message);
        }
        if (position >= 0) {
            mMessages.set(position, message);
            notifyItemChanged(position);
        } else {
            mMessages.add(0, message);
            notifyItemInserted(0);
        }
    }

    /**
     * Does nothing when no entry has the message's id, so updates for unlisted messages are
     * dropped.
     */
    public void update(MessageDetails message) {
        int position = indexOf(message.getId());
        if (position >= 0) {
            mMessages.set(position, message);
            notifyItemChanged(position);
        }
    }

    /**
     * An unknown or null sid leaves the list unchanged.
     */
    public void delete(String sid) {
        int position = indexOf(sid);
        if (position >= 0) {
            mMessages.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setUserHashmap(HashMap<String, UserDescriptor> users) {
        // A null map is swapped for an empty one, so bind can look names up without a null check.
        mUsers = users != null ? users : new HashMap<>();
        notifyDataSetChanged();
    }

    /**
     * Own messages up to this index count as read.
     */
    public void setReadMessages(Long lastReadIndex) {
        mLastReadIndex = lastReadIndex;
        notifyDataSetChanged();
    }

    public boolean isFailedMessage(MessageDetails message) {
        return MessageDetails.STATE_FAILED.equals(message.getState());
    }

    public boolean isTempMessage(MessageDetails message) {
        return MessageDetails.STATE_PENDING.equals(message.getState());
    }

    /**
     * Linear search. A null sid matches nothing, so pending copies, which have no id, are never
     * found here.
     */
    private int indexOf(String sid) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (sid != null && sid.equals(mMessages.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The oldest pending copy of the message, as copies are sent in order; -1 if none.
     */
    private int indexOfPendingCopy(MessageDetails message) {
        // Scans from the end, where the oldest messages sit. With two pending copies of the same
        // text, the older one is confirmed first.
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            MessageDetails pending = mMessages.get(i);
            if (pending.getId() == null && isTempMessage(pending) && message.getUserId().equals(pending.getUserId())
                    && message.getMessage().equals(pending.getMessage())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checked in order: pending, then failed, then read, otherwise sent. A message is read when
     * its index is at most mLastReadIndex, so with last read 7, index 7 shows read and index 8
     * shows sent.
     */
    private int statusText(MessageDetails message) {
        if (isTempMessage(message)) {
            return R.string.chat_message_pending;
        }
        if (isFailedMessage(message)) {
            return R.string.chat_message_failed;
        }
        if (mLastReadIndex != null && message.getMessageIndex() <= mLastReadIndex) {
            return R.string.chat_message_read;
        }
        return R.string.chat_message_sent;
    }

    @Override
    public int getItemViewType(int position) {
        // mCurrentUserId must be non-null, as equals is called on it for every row.
        return mCurrentUserId.equals(mMessages.get(position).getUserId()) ? VIEW_TYPE_ME : VIEW_TYPE_OTHER;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_ME ? R.layout.item_group_chat_me : R.layout.item_group_chat_other;
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mMessages.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }
}
