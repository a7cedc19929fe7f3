/*
 * Holds the values for one segmented option and, on click, passes them with the clicked view to
 * LauncherActivity.handleSegmentedOptionClick, which does the actual handling.
 */
package com.ixtatia.runner;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.List;

// Forwards clicks on a segmented option to the launcher activity.
public final class SegmentedOptionClickListener implements View.OnClickListener {
    public final LauncherActivity activity;
    public final SharedPreferences preferences;
    public final String optionKey;
    public final String optionValue;
    public final String[] options;
    public final List<TextView> optionList;

    /**
     * Stores references only; the array and list are whatever the caller passes in.
     */
    public SegmentedOptionClickListener(LauncherActivity activity, SharedPreferences preferences, String optionKey, String optionValue, String[] options, List<TextView> optionList) {
        this.activity = activity;
        this.preferences = preferences;
        this.optionKey = optionKey;
        this.optionValue = optionValue;
        this.options = options;
        this.optionList = optionList;
    }

    @Override
    public void onClick(View view) {
        activity.handleSegmentedOptionClick(preferences, optionKey, optionValue, options, optionList, view);
    }
}
