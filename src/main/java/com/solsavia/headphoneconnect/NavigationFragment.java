/*
 * Drawer contents: a list of the four list types, where the row position is also the type number
 * passed to MainActivity.setNewFragment, plus four footer text views that pass their own view ids
 * to MainActivity.navigationAction. mSelected, taken from the "selected" argument or from saved
 * state, decides which row's indicator shows the theme color. Rows 1 and 3 are refused with a
 * purchase dialog while the "sumto" market preference is false. The host must be a MainActivity,
 * since every callback casts getActivity() to it.
 */
package com.solsavia.headphoneconnect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solsavia.headphoneconnect.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.headphoneconnect.settings.Settings;

import java.util.ArrayList;

public class NavigationFragment extends Fragment {

    private static final String TAG = NavigationFragment.class.getSimpleName();

    private ListView mListView;
    
    private EfficientAdapter mAdapter;
    
    private ArrayList<StringNum> mTitles;
    
    private int mSelected;
    
    /**
     * Stores the first type in the arguments so it survives fragment recreation; onCreate reads it
     * only when there is no saved state.
     */
    public static NavigationFragment newInstance(int selected) {
        final NavigationFragment f = new NavigationFragment();

        final Bundle args = new Bundle();
        args.putInt("selected", selected);
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are added once. Their order 0..3 must match the type numbers and
        // MainActivity.getTitleForType, because clicks use the row position as the type.
        if (mTitles == null || mTitles.isEmpty()) {
            if (mTitles == null) {
                mTitles = new ArrayList<StringNum>();
            }
            mTitles.add(new StringNum(getString(R.string.headphones_connected), HeadphoneConnect.CONNECT));
            mTitles.add(new StringNum(getString(R.string.headphones_disconnected), HeadphoneConnect.DISCONNECT));
            mTitles.add(new StringNum(getString(R.string.connect_black_list), HeadphoneConnect.BLACKLIST_CONNECT));
            mTitles.add(new StringNum(getString(R.string.disconnect_black_list), HeadphoneConnect.BLACKLIST_DISCONNECT));
        }
        
        // Saved state wins over the argument, so the highlight survives rotation.
        if (savedInstanceState != null) {
            mSelected = savedInstanceState.getInt("mSelected");
        } else {
            mSelected = getArguments().getInt("selected");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate filled mTitles and onCreateView set mListView, so the adapter has
        // data and a view to attach to.
        mAdapter = new EfficientAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions 1 and 3 are the locked types. When refused, setNewFragment(-1) only
                // closes the drawer, and mSelected stays unchanged, so the highlight stays on the
                // current row.
                if (position == 3 || position == 1) {
                    boolean disconnectEnabled = InAppMarketFragmentActivity.getMarketPreference(getActivity())
                            .getBoolean("sumto", false);
                    if (!disconnectEnabled) {
                        Settings.showPurchaseDialog(getActivity(),
                                R.string.disconnect_purchase_title,
                                R.string.disconnect_purchase_dialog_message);
                        ((MainActivity)getActivity()).setNewFragment(-1);
                        return;
                    }
                }
                // The highlight is moved before the activity swaps the list, and
                // notifyDataSetChanged then redraws every indicator.
                mSelected = position;
                ((MainActivity)getActivity()).setNewFragment(position);
                mAdapter.notifyDataSetChanged();
            }
            
        });
        

        // All four footer entries share one handler body; the clicked view's id picks the action
        // inside navigationAction.
        TextView textView = (TextView) getView().findViewById(R.id.navigation_action_settings);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigationAction(view.getId());
            }
            
        });
        
        textView = (TextView) getView().findViewById(R.id.navigation_action_in_app_market);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigationAction(view.getId());
            }
            
        });
        
        textView = (TextView) getView().findViewById(R.id.navigation_action_about);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigationAction(view.getId());
            }
            
        });
        
        textView = (TextView) getView().findViewById(R.id.navigation_action_help);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigationAction(view.getId());
            }
            
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_fragment, container,
                false);

        mListView = (ListView) view.findViewById(R.id.list_view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mSelected", mSelected);

        // Always call the superclass implementation of this method.
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads mTitles and mSelected from the enclosing fragment, so changes to either show after
     * notifyDataSetChanged; the item id is just the position.
     */
    private class EfficientAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public EfficientAdapter(Context _context) {
            mInflater = LayoutInflater.from(_context);
            mContext = _context;
        }

        public int getCount() {
            return mTitles == null ? 0 : mTitles.size();
        }

        public StringNum getItem(int i) {
            return mTitles.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; recycled rows keep
            // their ViewHolder in the tag, which saves the findViewById calls.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.navigation_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.navigation_title);
                holder.indicator = (ImageView) convertView
                        .findViewById(R.id.indicator);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(mTitles.get(position).name);
            // The selected row gets the theme color resource, others a fixed light gray drawable.
            // Both branches must set the image, since a recycled row keeps its previous one.
            if (position == mSelected) {
                holder.indicator.setImageResource(R.color.app_theme_color);
            } else {
                holder.indicator.setImageDrawable(new ColorDrawable(Color.parseColor("#d2d2d2")));
            }

            return convertView;
        }

        class ViewHolder {
            TextView name;
            ImageView indicator;
        }
    }
    
    /**
     * Title paired with its type number; rows are matched by list position, and num is not read in
     * this class.
     */
    public class StringNum {
        public String name;
        public int num;
        
        public StringNum(String _name, int _num) {
            name = _name;
            num = _num;
        }
    }
}
