package com.solsavia.headphoneconnect.settings.about.thirdparty;

import android.graphics.Typeface;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainUtils;
import com.solsavia.headphoneconnect.settings.about.AboutFragment;
import com.solsavia.headphoneconnect.settings.about.AboutItem;
import com.solsavia.headphoneconnect.settings.about.AboutParser;

/**
 * Lists the third-party libraries the app is built with, each with its author, copyright and
 * licence. Tapping a library opens its link.
 */
public class ThirdPartyFragment extends AboutFragment {
    public static final String TAG = ThirdPartyFragment.class.getSimpleName();

    public static AboutFragment newInstance() {
        return new ThirdPartyFragment();
    }

    @Override public void prepViewHolder(AboutFragment.ItemAdapter.ItemViewHolder mHolder) {
        mHolder.title.setTypeface(mHolder.title.getTypeface(), Typeface.BOLD);
        // The author is followed by the copyright line and the licence.
        mHolder.subTitle.setText(mHolder.item.getSubTitle()
                + "\n" + mHolder.item.getExtras().get(AboutParser.ATTRIBUTE_COPYRIGHT)
                + "\n" + mHolder.item.getExtras().get(AboutParser.ATTRIBUTE_LICENSE));
    }

    @Override public int getAboutFragmentResource() {
        return R.raw.about_third_party;
    }

    @Override public void onAboutItemClicked(AboutItem mItem, int index) {
        // The link extra is cast to String, so an item whose link attribute is stored as another
        // type throws ClassCastException here.
        MainUtils.openUrlInBrowser(mActivity, mPrefs, (String) mItem.getExtras().get(AboutParser.ATTRIBUTE_LINK));
    }

    @Override public void onAboutHeaderActionClicked(AboutItem mItem) {}

    @Override public int getImageResourceForAboutItem(AboutItem mAboutItem) {
        return -1;
    }

    @Override public int getImageResourceForAboutHeader(AboutItem mAboutItem) {
        return -1;
    }
}
