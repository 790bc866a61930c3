/*
 * Stand-in for the maker's help library (com.solsavia.helplib): shows the app name on the theme
 * colour handed in, then the help pages handed in as texts ("titles_titles"), one numbered section
 * each.
 */
package com.solsavia.helplib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsavia.aboutlib.AboutFragmentActivity;

import java.util.ArrayList;

public class HelpFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        final int color = extras.getInt("theme_color", Color.DKGRAY);

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(AboutFragmentActivity.header(this, extras.getString("app_name", ""), color));
        final ArrayList<String> pages = extras.getStringArrayList("titles_titles");
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; pages != null && i < pages.size(); i++) {
            final TextView number = new TextView(this);
            number.setText((i + 1) + " / " + pages.size());
            number.setTextColor(color);
            number.setPadding(padding, padding, padding, 0);
            content.addView(number);
            final TextView page = new TextView(this);
            page.setText(pages.get(i));
            page.setTextSize(16);
            page.setPadding(padding, padding / 2, padding, padding);
            content.addView(page);
        }
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }
}
