/*
 * Lists file paths in a RecyclerView and shows only the last name segment of each path. Taps are
 * reported by row position. setlist replaces the backing list and redraws every row, and the
 * listener gets an index that the caller looks up in that list.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;

import java.io.File;
import java.util.ArrayList;

public class DocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mInflater;
    private final Context mContext;
    private OnDocumentClickListener mListener;
    /**
     * Holds full path strings. The display trims them, but the list itself is never changed by the
     * adapter.
     */
    private ArrayList<String> documentList;


    public DocumentAdapter(Context c, ArrayList<String> documentList, OnDocumentClickListener listener) {
        this.mContext = c;
        this.mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.documentList = documentList;
        this.mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_document_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder)holder).bind(position,documentList.get(position));
    }

    @Override
    public int getItemCount() {
        return documentList.size();
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged, which rebinds every visible row.
     */
    public void setlist(ArrayList<String> documentList) {
        this.documentList = documentList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        View relativeLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.textViewName);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);

        }
        /**
         * Treats the string as a path, so "/storage/docs/report.pdf" shows as "report.pdf" and a
         * bare name like "a.txt" shows unchanged.
         */
        public void bind( final int rowPos, String documentList) {
            File oldFile = new File(documentList);
            String fileName = oldFile.getName();

            textViewName.setText(fileName);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the bind-time position, not the path. Two rows with the same file name
                    // are told apart only by this index.
                    mListener.onClick(rowPos);
                }
            });
        }

    }

    public interface OnDocumentClickListener{
        void onClick(int rowPos);
    }

}
