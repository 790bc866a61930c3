/*
 * Shows a list of apps as a two-column grid in a dialog, and opens an app when its tile is tapped.
 * The constructor stores the apps and builds the content with createView before creating the
 * dialog, so the list must be set before construction. show() only displays it. Tapping a tile
 * starts that package's launch intent and dismisses the dialog. A cancel also leads to a dismiss,
 * and every dismiss finishes the host activity, so the activity lives only as long as the dialog.
 * Colors come from the default shared preferences, with fixed fallbacks.
 */
package com.solsavia.headphoneconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.headphoneconnect.data.AppInfo;

import java.util.ArrayList;

public class AppDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{

	public static final String	TAG	= AppDialog.class.getSimpleName();

	private Activity			mContext;
	private Dialog				mDialog;
	private ArrayList<AppInfo>	mApps;
	@SuppressWarnings("unused")
	private int					mType;

	public AppDialog(Activity context, ArrayList<AppInfo> apps, int type)
	{
		mContext = context;
		mApps = apps;
		mType = type;

		AlertDialog.Builder dialogBuilder;
		// The Builder constructor that takes a theme exists only from Honeycomb (API 11) on, so
		// older devices get the default theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			dialogBuilder = new AlertDialog.Builder(mContext);
		}
		else
		{
			dialogBuilder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
		}
		// Cancelling (back key or a touch outside) goes to onCancel, which dismisses, which in
		// turn reaches onDismiss and finishes the activity.
		dialogBuilder.setOnCancelListener(this);

		View view = createView();
		dialogBuilder.setView(view);

		mDialog = dialogBuilder.create();
		mDialog.setOnDismissListener(this);
		mDialog.setCanceledOnTouchOutside(true);
		// This is called before show(), because window features must be requested before the
		// dialog's content is laid out.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window lets the layout's own background color, set in createView, be the
		// only visible background.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	public void show()
	{
		mDialog.show();
	}

	public View createView()
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

		LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.app_pick_fragment_dialog, null);
		LinearLayout rowHolder = (LinearLayout) dialogLayout.findViewById(R.id.holder);
		// If the preference is unset, the fallback is an opaque light grey.
		dialogLayout.setBackgroundColor(pref.getInt("dialog_background_color", 0xFFD8D8D8));
		if (mApps != null)
		{
			// Each row holds two apps
			Integer n = 0;
			// The loop steps by two, one row per pair. With 5 apps, rows start at n = 0, 2 and 4,
			// and the third row has only its first tile filled.
			while (n < mApps.size())
			{
				LinearLayout row = (LinearLayout) inflater.inflate(R.layout.app_pick_fragment_row, null, false);

				((TextView) row.findViewById(R.id.title_1)).setText(mApps.get(n).appname);
				((TextView) row.findViewById(R.id.title_1)).setTextColor(pref.getInt("dialog_text_color", 0xFF000000));
				((ImageView) row.findViewById(R.id.icon_1)).setImageDrawable(mApps.get(n).icon);

				// The index is copied to a final local because the anonymous listener cannot
				// capture n, which keeps changing as the loop runs.
				final int firstIndex = n;
				((LinearLayout) row.findViewById(R.id.item_1)).setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage(mApps.get(firstIndex).pname));
						mDialog.dismiss();
					}

				});

				if (n + 1 < mApps.size())
				{
					StateListDrawable sld = new StateListDrawable();
					sld.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pref.getInt("dialog_selected_color", 0xFF0001FF)));
					sld.addState(new int[] {}, new ColorDrawable(android.graphics.Color.TRANSPARENT));

					((TextView) row.findViewById(R.id.title_2)).setText(mApps.get(n + 1).appname);
					((ImageView) row.findViewById(R.id.icon_2)).setImageDrawable(mApps.get(n + 1).icon);
					((TextView) row.findViewById(R.id.title_2)).setTextColor(pref.getInt("dialog_text_color", 0xFF000000));

					final int secondIndex = n + 1;
					((LinearLayout) row.findViewById(R.id.item_2)).setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage(mApps.get(secondIndex).pname));
							mDialog.dismiss();
						}

					});
				}
				else
				{
					// INVISIBLE, unlike GONE, keeps the second slot's space, so a lone last tile
					// stays the same width as the tiles above it.
					row.findViewById(R.id.item_2).setVisibility(View.INVISIBLE);
				}
				rowHolder.addView(row);
				n = n + 2;
			}
		}
		return dialogLayout;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		mDialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Every way of closing the dialog ends here, so the activity never stays open without it.
		mContext.finish();
	}

}
