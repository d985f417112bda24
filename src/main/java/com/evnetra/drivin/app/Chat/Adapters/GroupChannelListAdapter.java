package com.evnetra.drivin.app.Chat.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.Chat.model.ChannelModel;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.utils.DateUtils;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Member;
import com.twilio.chat.User;

import java.util.List;

/**
 * Rows of the user's channels: name, last update and unread count. A channel of two members is
 * named after the other member; that name is resolved once and kept in the model (foundedName).
 */
public class GroupChannelListAdapter extends RecyclerView.Adapter<GroupChannelListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ChannelModel channel);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(ChannelModel channel);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textName;
        TextView textDate;
        TextView textUnreadCount;

        ViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.text_group_channel_name);
            textDate = itemView.findViewById(R.id.text_group_channel_date);
            textUnreadCount = itemView.findViewById(R.id.text_group_channel_unread_count);
        }

        void bind(ChannelModel channelModel) {
            itemView.setTag(channelModel.getSid());
            textDate.setText(DateUtils.formatDateTime(channelModel.getDateUpdatedAsDate()));
            textUnreadCount.setVisibility(View.GONE);
            channelModel.getChannel(new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel channel) {
                    textName.setText(channelModel.getFoundedName() != null ? channelModel.getFoundedName() : channel.getFriendlyName());
                    if (channelModel.getFoundedName() == null) {
                        resolveName(channelModel, channel);
                    }
                    showUnreadCount(channelModel.getSid(), channel);
                }
            });
            itemView.setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(channelModel);
                }
            });
            itemView.setOnLongClickListener(v -> {
                if (mItemLongClickListener != null) {
                    mItemLongClickListener.onItemLongClick(channelModel);
                }
                return true;
            });
        }

        private void showUnreadCount(String sid, Channel channel) {
            channel.getUnconsumedMessagesCount(new CallbackListener<Long>() {
                @Override
                public void onSuccess(Long count) {
                    // The holder may show another channel by now.
                    if (sid.equals(itemView.getTag()) && count != null && count > 0) {
                        textUnreadCount.setText(String.valueOf(count));
                        textUnreadCount.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private final Context mContext;
    private final List<ChannelModel> mItems;
    private final String mUserId;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;

    /**
     * The list is held by reference: the owner changes it and then notifies the adapter.
     */
    public GroupChannelListAdapter(Context context, List<ChannelModel> items, String userId) {
        mContext = context;
        mItems = items;
        mUserId = userId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    private void resolveName(ChannelModel channelModel, Channel channel) {
        List<Member> members = channel.getMembers().getMembersList();
        if (members.size() != 2) {
            return;
        }
        for (Member member : members) {
            if (!member.getIdentity().equals(mUserId)) {
                member.getAndSubscribeUser(new CallbackListener<User>() {
                    @Override
                    public void onSuccess(User user) {
                        channelModel.setFoundedName(user.getFriendlyName());
                        int position = mItems.indexOf(channelModel);
                        if (position >= 0) {
                            notifyItemChanged(position);
                        }
                    }
                });
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_group_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
