/*
 * Shows a fixed menu of four test types, each with an icon and a label. Tapping a row pushes the
 * matching test controller and passes it the Bundle this controller was built with. Label text
 * size follows the "other text" font factor and is updated when that preference changes.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.StringUtils;

import java.util.Vector;

/**
 * Test list screen.
 */
public class TestListViewController extends AbstractViewController {
	private EfficientAdapter adap;
	private View v;
	private Bundle args;
	private ListView listView;
	private TextView titleTextView;
	/**
	 * The order here must match the cases in onListItemClick: position 0 opens the multiple-choice
	 * test, 1 word order, 2 bubble and 3 fill-in-the-blank.
	 */
	private Vector<ListItem> items = new Vector<ListItem>();
	private float size, textSize3, textSize5;

	/**
	 * Constructor.
	 * @param tabRootManager instance of the tab manager
	 * @param bundle parameters
	 */
	public TestListViewController(final AbstractTabRootManager tabRootManager, final Bundle bundle) {
		super(tabRootManager, R.layout.rd_test_list);
		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float factor = getActivity().getOtherTextFontSizeFactor();
			// size is the row label size. The title uses textSize3 with the same factor.
			size = textSize5 * factor;
			// Kept unchanged and handed to whichever test controller is opened.
			args = bundle;
			v = getView();

			listView = (ListView) v.findViewById(R.id.list_view);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			adap = new EfficientAdapter(getActivity());

			items.add(new ListItem(R.drawable.mcq, StringUtils.getStringMultipeChoice()));
			items.add(new ListItem(R.drawable.wordorder, StringUtils.getStringWordOrder()));
			items.add(new ListItem(R.drawable.bubble, StringUtils.getStringBubble()));
			items.add(new ListItem(R.drawable.fillintheblank, StringUtils.getStringFillInTheBlank()));
			
			listView.setAdapter(adap);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * called on orientation change from landscape to portrait and vice versa.
	 * @param newConfig the resource configuration.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		try {
			// Setting a fresh adapter makes the list rebuild its rows after the configuration
			// change.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Adapter for the list of tests.
	 */
	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		/**
		 * Constructor.
		 * @param context the context.
		 */
		public EfficientAdapter(final Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rd_listview_content, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
				holder.listLable = (TextView) convertView.findViewById(R.id.list_label);
				holder.clickableView = convertView.findViewById(R.id.clickable_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The icon bitmap is decoded from resources again on every bind, including for
			// recycled rows.
			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId));
			holder.listLable.setText(items.get(position).lable);
			// The listener captures this row's position, and it is attached to clickable_view
			// rather than to the row itself.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(final View v) {
					onListItemClick(position);
				}
			};
			holder.clickableView.setOnClickListener(onClickListener);
			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			return convertView;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(final int position) {
			return items != null ? items.get(position).lable : null;
		}

		class ViewHolder {
			ImageView imageView;
			TextView listLable;
			View clickableView;
		}
	}

	/**
	 * Opens the test at the given list position.
	 */
	protected void onListItemClick(final int position) {
		// Maps the row position to a test controller. Positions outside 0 to 3 are ignored.
		switch (position) {
		case 0:
			pushViewController(new McqViewController(getTabRootManager(), args));
			break;
		case 1:
			pushViewController(new WordOrderingViewController(getTabRootManager(), args));
			break;
		case 2:
			pushViewController(new BubbleViewController(getTabRootManager(), args));
			break;
		case 3:
			pushViewController(new FillInTheBlankViewController(getTabRootManager(), args));
			break;
		default:
			break;
		}
	}

	/**
	 * method to update the Font size.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		try {
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				// getView reads size, so notifying the adapter resizes the visible labels.
				size = textSize5 * factor;
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pairs an icon drawable resource id with its label for one menu row.
	 */
	class ListItem {
		int imageId;
		String lable;

		public ListItem(final int imageId, final String lable) {
			this.imageId = imageId;
			this.lable = lable;
		}
	}
}
