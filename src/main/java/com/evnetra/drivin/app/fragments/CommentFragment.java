/*
 * Dialog for editing a comment. It shows the text given to newInstance and, on accept, hands the
 * entered text to an AddressDataListener and closes. Cancel closes the dialog without a callback.
 */
package com.evnetra.drivin.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.evnetra.drivin.app.R;

public class CommentFragment extends DialogFragment {
    private String commentTxt;
    private AddressDataListener mListener;

    public interface AddressDataListener {
        void setAddressComment(String comment);
    }

    /**
     * The listener and the comment are kept only in fields, so an instance recreated by the system
     * has no listener, and accept then only closes the dialog.
     */
    public static CommentFragment newInstance(String comment, AddressDataListener listener) {
        CommentFragment fragment = new CommentFragment();
        fragment.mListener = listener;
        fragment.commentTxt = comment;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog's content is set, which is why
        // this step comes first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        View view = inflater.inflate(R.layout.add_comment_fragment, container, false);

        final EditText comment = view.findViewById(R.id.txt_comment);
        if (commentTxt != null) comment.setText(commentTxt);

        LinearLayout cancelButton = view.findViewById(R.id.layout_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        LinearLayout acceptButton = view.findViewById(R.id.layout_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text leaves the dialog open with no callback. The check does not trim, so
                // text made only of spaces is accepted.
                if (!comment.getText().toString().isEmpty()) {
                    updateAddressScenario(comment.getText().toString());
                }
            }
        });

        return view;
    }

    /**
     * This method is public, so a caller can also submit a comment directly; with no listener, it
     * only dismisses the dialog.
     */
    public void updateAddressScenario(final String comment) {
        if (mListener != null) mListener.setAddressComment(comment);
        dismissAllowingStateLoss();
    }
}
