/*
 * Shows the first quiz menu, which lists what the quiz should ask the user to find: flag, country,
 * capital or language. When play services are available, a "learn about the world" row comes
 * first. Picking that row opens the learn menu, or an offline alert when the device isn't online.
 * Any other row stores its category index in the shared args bundle and pushes
 * LanguageQuizMenu2ViewController. The same bundle instance is changed and handed on, so keys set
 * here travel to later screens.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.util.Vector;

public class LanguageQuizMenu1ViewController extends AbstractViewController {

	/**
	 * Row order is fixed at construction; the optional learn row, when present, shifts every
	 * category row down by one.
	 */
	private Vector<ListItem> items = new Vector<ListItem>();

	private ListView listView;
	private TextView titleTextView;

	private EfficientAdapter adap;

	/**
	 * The caller's bundle, changed in place and passed to whichever controller is pushed next.
	 */
	private Bundle args;

	private View v;
	
	private float textSize3 ;
	private float textSize5 ;
	private float size;
	
	public LanguageQuizMenu1ViewController(final AbstractTabRootManager tabRootManager, final Bundle bundle) {
		super(tabRootManager, R.layout.rd_lan_quiz_menu1);
		try {
			
			textSize3 = getActivity().getTextSize3(); 
			textSize5 = getActivity().getTextSize5(); 
			// Row labels use textSize5 times the factor, and the title uses textSize3 times the
			// factor.
			float factor = getActivity().getOtherTextFontSizeFactor();
			
			size = textSize5 * factor; 

			args = bundle;

			v = getView();
			listView = (ListView)v.findViewById(R.id.list_view);
			titleTextView = (TextView)v.findViewById(R.id.title_text_view);
			
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3* factor);

			if (getActivity().isPlayServiceAvailable()) {
				items.add(new ListItem(R.drawable.learn_about_world, StringUtils.getStringLearnAboutWorld()));
			}

			// Categories keep this order, 0 to 3, so that the index sent onward matches the title
			// cases in LanguageQuizMenu2ViewController.
			items.add(new ListItem(R.drawable.find_flag, StringUtils.getStringFindFlag()));
			items.add(new ListItem(R.drawable.find_country, StringUtils.getStringFindCountry()));
			items.add(new ListItem(R.drawable.find_capital, StringUtils.getStringFindCapital()));
			items.add(new ListItem(R.drawable.find_language, StringUtils.getStringFindLanguage()));

			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onListItemClick(final int position) {
		// the "learn about the world" entry is only listed first when play services are available
		boolean hasLearnItem = items.get(0).imageId == R.drawable.learn_about_world;
		if (hasLearnItem && position == 0) {
			if (Utils.isDeviceOnline(getActivity())) {
				showLearnAboutTheWorldMenu();
			} else {
				showOfflineAlert();
			}
		} else {
			// The learn row is subtracted out. For example, with the learn row, position 2 (find
			// country) sends index 1, the same as position 1 without it.
			args.putInt("LAN_QUIZ_MENU1_SELECTED_INDEX", hasLearnItem ? position - 1 : position);
			pushViewController(new LanguageQuizMenu2ViewController(getTabRootManager(), args));
		}
	}

	private void showLearnAboutTheWorldMenu() {
		// Marks the learn dispatch type so the next menu knows it was reached for learning rather
		// than for a quiz.
		args.putInt(Mp3MenuViewController.KEY_CONTINENT_DISPATCH_TYPE, Mp3MenuViewController.DISPATCH_TYPE_LEARN);
		pushViewController(new LearnAboutTheWorldMenuViewController(getTabRootManager(), args));
	}

	private void openWirelessSettings() {
		getActivity().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	private void showOfflineAlert() {
		// The first button's listener opens wireless settings, and the second continues to the
		// learn menu even while offline.
		DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringGoOnlineForAllFeatures(), new DialogUtils.OnDialogButtonClickListener() {

			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				openWirelessSettings();
			}
		}, new DialogUtils.OnDialogButtonClickListener() {

			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				showLearnAboutTheWorldMenu();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// A fresh adapter makes the list rebind its rows after the configuration change.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// Only the font factor key matters here, since the rows don't depend on the language
			// codes.
			if("KEY_FONT_FACTOR_OTHETRS".equals(key)){			
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize3* factor);
				
				size = textSize5 * factor; 
				adap.notifyDataSetChanged();				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class EfficientAdapter extends BaseAdapter implements Filterable {

		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(final Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		/**
		 * Holder-pattern binding: inflate and tag only when no recycled view is given, then set
		 * the icon, label, size and click listener.
		 */
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.rd_listview_content, null);

				holder = new ViewHolder();
				holder.imageView = (ImageView)convertView.findViewById(R.id.list_image);
				holder.listLable = (TextView)convertView.findViewById(R.id.list_label);
				holder.clickableView = convertView.findViewById(R.id.clickable_view);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId));
			holder.listLable.setText(items.get(position).lable);

			// Built per bind so it captures this position, replacing any listener left from the
			// view's previous position.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onListItemClick(position);
				}
			};
			
            holder.clickableView.setOnClickListener(onClickListener);
            // Applying the size on each bind lets a font factor change reach visible rows after
            // notifyDataSetChanged.
            holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView listLable;
			View clickableView;
		}

		@Override
		public Filter getFilter() {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position).lable : null;
		}
	}

	/**
	 * One row: a drawable resource id, which is also how the learn row is recognised, and its
	 * label.
	 */
	class ListItem {

		public ListItem(final int imageId, final String lable) {
			this.imageId = imageId;
			this.lable = lable;
		}

		int imageId;
		String lable;
	}
}
