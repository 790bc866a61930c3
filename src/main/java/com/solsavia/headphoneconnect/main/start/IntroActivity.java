/*
 * Shows the first-run introduction: three AppIntro slides, each with its own title, description
 * and background color but sharing one icon and the same text colors, and closes itself when the
 * user skips or finishes. StartActivity launches it on the first app open right after starting
 * MainActivity, so finishing here leaves MainActivity in view.
 */
package com.solsavia.headphoneconnect.main.start;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.solsavia.headphoneconnect.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro {

    public static final String TAG = IntroActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Colors are resolved through ContextCompat, which works on all API levels.
        setBarColor(ContextCompat.getColor(this, R.color.start_intro_activity_appbar));
        setSeparatorColor(ContextCompat.getColor(this, R.color.start_intro_activity_divider));
        setSeparatorColor(ContextCompat.getColor(this, R.color.start_intro_activity_divider));

        // Slides appear in the order they are added; only the texts and the background color
        // differ between them.
        addSlide(AppIntroFragment.newInstance(getString(R.string.start_intro_slide_title_1),
                getString(R.string.start_intro_slide_description_1),
                R.drawable.ic_done_white,
                ContextCompat.getColor(this, R.color.start_intro_slide_background_1),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_title),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_description)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.start_intro_slide_title_2),
                getString(R.string.start_intro_slide_description_2),
                R.drawable.ic_done_white,
                ContextCompat.getColor(this, R.color.start_intro_slide_background_2),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_title),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_description)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.start_intro_slide_title_3),
                getString(R.string.start_intro_slide_description_3),
                R.drawable.ic_done_white,
                ContextCompat.getColor(this, R.color.start_intro_slide_background_3),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_title),
                ContextCompat.getColor(this, R.color.start_intro_slide_text_description)));

    }

    /**
     * Skipping and finishing both just close the activity after the library's own handling;
     * nothing here records that the intro was seen, since StartActivity picks it from the open
     * counter alone.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {

        super.onSkipPressed(currentFragment);

        finish();

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {

        super.onDonePressed(currentFragment);

        finish();
    }

    /**
     * No per-slide behavior; the override only defers to the library.
     */
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {

        super.onSlideChanged(oldFragment, newFragment);

    }

}
