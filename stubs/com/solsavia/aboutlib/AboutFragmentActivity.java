/*
 * Stand-in for the maker's about library (com.solsavia.aboutlib): shows the app name and version on
 * the theme colour handed in, with rows for the download, email and web icons handed in that open
 * the store page, an email to the developer and the server page.
 */
package com.solsavia.aboutlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        final String appName = extras.getString("app_name", "");
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version line stays empty.
        }

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(header(this, appName + (version == null ? "" : " " + version), extras.getInt("theme_color", Color.DKGRAY)));
        addRow(content, extras.getInt("download_icon"), "Download",
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        addRow(content, extras.getInt("email_icon"), "Email",
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, appName));
        final String web = extras.getString("server_data_path");
        if (web != null) {
            addRow(content, extras.getInt("web_icon"), "Website", new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        }
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }

    /**
     * A title bar in the given colour; the help library uses it too.
     */
    public static TextView header(Activity activity, String title, int color) {
        final TextView header = new TextView(activity);
        header.setText(title);
        header.setTextSize(22);
        header.setTextColor(Color.WHITE);
        header.setBackgroundColor(color);
        final int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        return header;
    }

    private void addRow(LinearLayout content, int icon, String label, final Intent intent) {
        final TextView row = new TextView(this);
        row.setText(label);
        row.setTextSize(18);
        row.setGravity(Gravity.CENTER_VERTICAL);
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        if (icon != 0) {
            row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(Intent.createChooser(intent, null));
            }
        });
        content.addView(row);
    }
}
