/*
 * Shows the second quiz menu, which lists what the quiz should show as the clue for the category
 * chosen in the first menu. It starts from four options in the same order as the first menu's
 * categories. The option matching the chosen category is removed, and the language category gets
 * an extra text option. The title names the chosen category. A click converts the list position
 * back to a full option index, writes both indexes and the quiz dispatch type into the shared args
 * bundle, and pushes LearnAboutTheWorldMenuViewController.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import com.miletor.utils.StringUtils;

import java.util.Vector;

/*
 * quiz menu
 */
public class LanguageQuizMenu2ViewController extends AbstractViewController {

	private Vector<ListItem> items = new Vector<ListItem>();
	
	private ListView listView;
	private TextView titleTextView;

	private EfficientAdapter adap;

	/**
	 * The bundle from the first menu, changed in place and handed to the next controller.
	 */
	private Bundle args;

	/**
	 * The first menu's category index, 0 to 3 for flag, country, capital and language.
	 */
	private int selectedIndexMenu1;

	private View v;

	private float textSize3 ;
	private float textSize5 ;
	private float size;
	
	public LanguageQuizMenu2ViewController(final AbstractTabRootManager tabRootManager, final Bundle bundle) {
		super(tabRootManager, R.layout.rd_lan_quiz_menu2);
		
		try {			
			textSize3 = getActivity().getTextSize3(); 
			textSize5 = getActivity().getTextSize5(); 
			float factor = getActivity().getOtherTextFontSizeFactor();
			
			size = textSize5 * factor; 
			
			this.args = bundle;
			
			v = getView();
			listView = (ListView)v.findViewById(R.id.list_view);
			titleTextView = (TextView)v.findViewById(R.id.title_text_view);

			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3* factor);
			
			// Option positions 0 to 3 match the first menu's category indexes, which lets the
			// removal below work by index.
			items.add(new ListItem(R.drawable.show_flag, StringUtils.getStringShowFlag()));
			items.add(new ListItem(R.drawable.show_country, StringUtils.getStringShowCountry()));			
			items.add(new ListItem(R.drawable.show_capital, StringUtils.getStringShowCapital()));			
			items.add(new ListItem(R.drawable.show_language, StringUtils.getStringShowLanguage()));						

			// drop the option that matches what the quiz asks to find
			selectedIndexMenu1 = args.getInt("LAN_QUIZ_MENU1_SELECTED_INDEX", -1);		
			// Removes by position. For example, index 1 removes the country option and leaves
			// flag, capital and language.
			items.remove(selectedIndexMenu1);
			switch (selectedIndexMenu1) {
			case 0:
				titleTextView.setText(StringUtils.getStringFindFlag());
				break;

			case 1:
				titleTextView.setText(StringUtils.getStringFindCountry());
				break;

			case 2:
				titleTextView.setText(StringUtils.getStringFindCapital());
				break;

			case 3:
				titleTextView.setText(StringUtils.getStringFindLanguage());
				// For the language category the language option is already gone, so a text option
				// is appended as the fourth row, reusing the language icon.
				items.add(new ListItem(R.drawable.show_language, StringUtils.getStringShowText()));	
				break;
			default:
				break;
			}

			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			adap = new EfficientAdapter(getActivity());
			// A fresh adapter makes the list rebind its rows after the configuration change.
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onListItemClick(final int position) {

		// Marks the quiz dispatch type for the next menu.
		args.putInt(Mp3MenuViewController.KEY_CONTINENT_DISPATCH_TYPE, Mp3MenuViewController.DISPATCH_TYPE_QUIZ);
		// Written again so the next controller receives both indexes together.
		args.putInt("LAN_QUIZ_MENU1_SELECTED_INDEX", selectedIndexMenu1);

		// map the list position back to the full option index, skipping the removed entry
		if (position < selectedIndexMenu1) {
			args.putInt("LAN_QUIZ_MENU2_SELECTED_INDEX", position);
		} else {
			args.putInt("LAN_QUIZ_MENU2_SELECTED_INDEX", position + 1);
		}

		pushViewController(new LearnAboutTheWorldMenuViewController(getTabRootManager(), args));
	}

	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {			
			// Only the font factor key is handled; the title and row sizes are rescaled from the
			// stored base sizes.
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
		 * Holder-pattern binding: inflate and tag only new views, then set the icon, label, size
		 * and a position-bound click listener.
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

			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onListItemClick(position);
				}
			};
			
            holder.clickableView.setOnClickListener(onClickListener);
            // Set on every bind so a font factor change reaches visible rows after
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

		
		public Object getItem(int position) {
			return items != null ? items.get(position).lable : null;
		}
	}

	/**
	 * One row: a drawable resource id and its label text.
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
