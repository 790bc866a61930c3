/*
 * Stand-in for the switch-widget backport's SwitchPreference: a two-state preference shown with a
 * backport Switch, which also tells an OnBindViewListener each time it binds that Switch.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * In this stub, onCreateView puts a new unfocusable Switch into the widget frame, and each
 * onBindView sets it to the stored state, undoes a toggle the change listener refuses, and then
 * calls any bind listener.
 */
public class SwitchPreference extends TwoStatePreference {

    public interface OnBindViewListener {
        void onBindView(Switch switchView);
    }

    private OnBindViewListener mOnBindListener;

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBindListener(OnBindViewListener listener) {
        mOnBindListener = listener;
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        final View view = super.onCreateView(parent);
        final ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        frame.removeAllViews();
        final Switch switchView = new Switch(getContext());
        switchView.setFocusable(false);
        frame.addView(switchView);
        frame.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final Switch switchView = (Switch) ((ViewGroup) view.findViewById(android.R.id.widget_frame)).getChildAt(0);
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(isChecked());
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // A refused change puts the switch back.
                if (checked != isChecked() && callChangeListener(checked)) {
                    setChecked(checked);
                } else {
                    button.setChecked(isChecked());
                }
            }
        });
        if (mOnBindListener != null) {
            mOnBindListener.onBindView(switchView);
        }
    }
}
