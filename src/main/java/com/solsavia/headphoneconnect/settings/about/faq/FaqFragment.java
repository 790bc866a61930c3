/*
 * Fills AboutFragment's hooks for the questions screen: the items come from raw/about_faq, titles
 * are drawn bold, clicks on items and header actions do nothing, and no item or header gets an
 * image.
 */
package com.solsavia.headphoneconnect.settings.about.faq;

import android.graphics.Typeface;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.settings.about.AboutFragment;
import com.solsavia.headphoneconnect.settings.about.AboutItem;

/**
 * Lists the frequently asked questions as About items: the question is the title and the answer
 * the subtitle. The items open nothing.
 */
public class FaqFragment extends AboutFragment {
    public static final String TAG = FaqFragment.class.getSimpleName();

    public static AboutFragment newInstance() {
        return new FaqFragment();
    }

    @Override public void prepViewHolder(AboutFragment.ItemAdapter.ItemViewHolder mHolder) {
        // Keeps the title's current typeface family and only adds bold.
        mHolder.title.setTypeface(mHolder.title.getTypeface(), Typeface.BOLD);
    }

    @Override public int getAboutFragmentResource() {
        return R.raw.about_faq;
    }

    @Override public void onAboutItemClicked(AboutItem mItem, int index) {}

    @Override public void onAboutHeaderActionClicked(AboutItem mItem) {}

    @Override public int getImageResourceForAboutItem(AboutItem mAboutItem) {
        // -1 is returned for every item, and for every header below, as the image resource, so the
        // list shows only text.
        return -1;
    }

    @Override public int getImageResourceForAboutHeader(AboutItem mAboutItem) {
        return -1;
    }
}
