/*
 * Shows messages in a RecyclerView, each row with a title, body and creation time formatted by
 * DateUtils.formatETATimeUTC. Tapping a row's inner view passes the row's position, not the
 * message, to the OnAssignOrderClickListener given at construction. The caller resolves that
 * position against the list it supplied.
 */
package com.evnetra.drivin.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Message;
import com.evnetra.drivin.app.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class ShowMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnAssignOrderClickListener {
        void onClick(int item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewTitle;
        TextView textViewDate;
        TextView textViewMessage;
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            textViewMessage = itemView.findViewById(R.id.textViewMessage);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            view = itemView.findViewById(R.id.view);
        }

        /**
         * Runs on every rebind, so text, date and click target always match the message at this
         * position.
         */
        public void bind(final int position, Message message) {
            textViewTitle.setText(message.getTitle());
            textViewMessage.setText(message.getMessage());
            try {
                textViewDate.setText(DateUtils.formatETATimeUTC(mContext, message.getCreated_at()));
            } catch (ParseException e) {
                e.printStackTrace();
                textViewDate.setText("");
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured at bind time.
                    mListener.onClick(position);
                }
            });
        }


    }

    private final Context mContext;
    /**
     * Holds the caller's list reference; the row count and bound rows read it directly.
     */
    private ArrayList<Message> list;
    private final LayoutInflater mInflater;
    private OnAssignOrderClickListener mListener;

    public ShowMessagesAdapter(Context context, ArrayList<Message> messages, OnAssignOrderClickListener listener) {
        mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
        this.list = messages;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_show_message_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).bind(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
