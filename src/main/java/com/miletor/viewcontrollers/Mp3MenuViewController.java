/*
 * Shows a two-row menu, download and listen, in a ListView, and pushes the matching controller
 * onto the tab stack when a row is clicked. The row label size is kept in the field size. When the
 * font-factor preference changes it is recomputed, and notifyDataSetChanged makes the adapter
 * apply it on the next bind.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.StringUtils;

import java.util.Vector;

public class Mp3MenuViewController extends AbstractViewController {

	public static final String KEY_CONTINENT_DISPATCH_TYPE = "CONTINENT_DISPATCH_TYPE";
	public static final int DISPATCH_TYPE_QUIZ = 0;
	public static final int DISPATCH_TYPE_LEARN = 1;

	private TextView titleTextView;
	private ListView listView;
	private View v;

	private Vector<ListItem> items = new Vector<ListItem>();

	private EfficientAdapter adap;

	/**
	 * size is the row label size in pixels: textSize5 times the other-text font factor, read by
	 * getView on each bind.
	 */
	private float textSize3, textSize5, size;

	public Mp3MenuViewController(AbstractTabRootManager tabRootManager) {

		super(tabRootManager, R.layout.rd_mp3_menu);

		try {

			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			size = textSize5 * getActivity().getOtherTextFontSizeFactor();

			v = getView();

			listView = (ListView) v.findViewById(R.id.list_view);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize3*getActivity().getOtherTextFontSizeFactor() );

			// The order of items fixes the positions that onListItemClick handles: 0 is download
			// and 1 is listen.
			items.add(new ListItem(R.drawable.icon_download, StringUtils
					.getStringDownload()));
			items.add(new ListItem(R.drawable.icon_hearing, StringUtils
					.getStringListen()));

			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	
	/**
	 * Installs a new adapter so every row is re-inflated and rebound after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
					
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
	

	/**
	 * Position follows the order of items; any other position does nothing.
	 */
	protected void onListItemClick(int position) {

		switch (position) {

		// download mp3
		case 0:
			pushViewController(new DownloadLessonsViewController(
					getTabRootManager()));

			break;
			
							
		// listen
		case 1:
			pushViewController(new LessonMenuViewController(getTabRootManager()));
			break;

		default:
			break;
		}

	}

	/**
	 * Binds rows from the outer items vector, using a ViewHolder so recycled rows skip repeated
	 * findViewById lookups.
	 */
	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(Context context) {

			mInflater = LayoutInflater.from(context);
			this.context = context;

		}

		@Override
		public int getCount() {
			return (items != null) ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the row's label rather than the ListItem itself.
			return (items != null) ? items.get(position).lable : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			// Only newly inflated rows get a holder; recycled rows reuse the one stored in their
			// tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.rd_listview_content,
						null);
				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.list_image);
				holder.listLable = (TextView) convertView
						.findViewById(R.id.list_label);
				holder.clickableView = convertView
						.findViewById(R.id.clickable_view);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), items.get(position).imageId));

			holder.listLable.setText(items.get(position).lable);

			// A new listener is created on each bind with the final position, so a recycled row
			// opens the item it now shows.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					onListItemClick(position);

				}
			};

			holder.clickableView.setOnClickListener(listener);

			// Setting the size on every bind lets a changed font factor reach rows that were
			// already built.
			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView listLable;
			View clickableView;
		}

	}

	class ListItem {
		int imageId;
		String lable;

		public ListItem(int imageId, String lable) {
			this.imageId = imageId;
			this.lable = lable;
		}

	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
						

			// Only this preference key triggers an update: it rescales the title and sets a new
			// row size, which the adapter applies through notifyDataSetChanged.
			if( "KEY_FONT_FACTOR_OTHETRS".equals(key) ) {
				
				final float factor = getActivity().getOtherTextFontSizeFactor();

				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*factor );
				size = textSize5 *factor;
				
				adap.notifyDataSetChanged();

			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
