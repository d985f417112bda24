/*
 * Shows a list of image files, each with its name, a preview loaded by Picasso and a delete button
 * that reports the ImageObject and its position to the listener; the adapter itself removes
 * nothing from the list.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.ImageObject;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ImageToDeleteAdapter extends ArrayAdapter<ImageObject> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<ImageObject> list;
    private ImageDeleteAdapterListener mListener;

    /**
     * Passing the list to super lets the inherited getCount and getItem read it directly, while
     * the rows themselves are inflated from list_item_image_delete in getView.
     */
    public ImageToDeleteAdapter(Context context, List<ImageObject> list, ImageDeleteAdapterListener adapterListener) {
        super(context, R.layout.list_item_ordenes, list);
        this.mContext = context;
        this.list = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = adapterListener;
    }


    public interface ImageDeleteAdapterListener {
        void onImageSelected(ImageObject imageObject, int position);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call, and Picasso loads the file at getFilePath into the
        // preview asynchronously.
        View rowview = mInflater.inflate(R.layout.list_item_image_delete, parent, false);
        final ImageObject imageObject = getItem(position);

        final TextView textViewName = (TextView) rowview.findViewById(R.id.textViewName);
        final ImageView imageView = (ImageView) rowview.findViewById(R.id.imageView);
        final ImageButton imageButtonDelete = (ImageButton) rowview.findViewById(R.id.imageButtonDelete);
        File imgFile = new File(imageObject.getFilePath());
        Picasso.with(mContext).load(imgFile).into(imageView);

        textViewName.setText(imageObject.getFileName());

        imageButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onImageSelected(imageObject, position);
            }
        });


        return rowview;


    }

}
