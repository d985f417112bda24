package com.evnetra.drivin.app.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base for fragments that can consume the back button. The default leaves it to the activity.
 */
public class BackableFragment extends Fragment {

    /**
     * @return true if the fragment has handled the back navigation, false if the activity can execute the default
     * behavior.
     */
    public boolean onBackPressed() {
        return false ;
    }
}
