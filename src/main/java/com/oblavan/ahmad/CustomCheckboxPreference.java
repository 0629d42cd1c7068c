/*
 * A checkbox preference whose title may wrap onto several lines instead of being limited to one.
 */
package com.oblavan.ahmad;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
    }

    /**
     * Declared final so subclasses cannot drop the title change; the standard binding runs first
     * and the title is adjusted afterwards.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        // Layouts that have no view with android.R.id.title are left as bound.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
