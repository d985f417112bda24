/*
 * Lists users with one check box each and keeps the checked user ids in the adapter, so checks
 * follow users rather than recycled rows or a replaced list. Each toggle updates the id set first
 * and then tells the optional listener the user and its new state. Tapping anywhere on the row
 * toggles its box.
 */
package com.evnetra.drivin.app.Chat.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.Chat.CreateGroupChannelActivity.PusherUser;
import com.evnetra.drivin.app.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Users with a check box each. Checks are kept by user id, so they survive a reload of the list.
 */
public class SelectableUserListAdapter extends RecyclerView.Adapter<SelectableUserListAdapter.ViewHolder> {

    public interface OnItemCheckedChangeListener {
        void OnItemChecked(PusherUser user, boolean isChecked);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        TextView textName;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox_selectable_user);
            textName = itemView.findViewById(R.id.text_selectable_user_name);
        }

        void bind(PusherUser user) {
            textName.setText(user.getName());
            // The listener is cleared first so that setting a recycled box does not report a change.
            checkBox.setOnCheckedChangeListener(null);
            // The state comes from the id set, not from the recycled view, so a reused box shows
            // this user's check.
            checkBox.setChecked(mCheckedIds.contains(user.getId()));
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // A set, so checking an id that is already checked adds nothing.
                    mCheckedIds.add(user.getId());
                } else {
                    mCheckedIds.remove(user.getId());
                }
                if (mCheckedChangeListener != null) {
                    mCheckedChangeListener.OnItemChecked(user, isChecked);
                }
            });
            // Goes through the change listener set above, so a row tap updates the set and
            // notifies exactly like a box tap.
            itemView.setOnClickListener(v -> checkBox.toggle());
        }
    }

    private final Context mContext;
    private List<PusherUser> mUsers = new ArrayList<>();
    /**
     * Not cleared by setUserList, so ids checked before a reload stay checked, even ids no longer
     * in the list.
     */
    private final Set<String> mCheckedIds = new HashSet<>();
    private OnItemCheckedChangeListener mCheckedChangeListener;

    public SelectableUserListAdapter(Context context) {
        mContext = context;
    }

    public void setItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    public void setUserList(List<PusherUser> users) {
        // Kept by reference, not copied, so later changes to the caller's list show after the next
        // notify.
        mUsers = users;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_selectable_user, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mUsers.get(position));
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }
}
