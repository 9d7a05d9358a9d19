/*
 * Base for the app's menu screens. The constructor sizes the title from the activity's base text
 * sizes and font factor and attaches an adapter; subclasses then call addItem for each row. A
 * click on a row reaches the subclass's onListItemClick with the row's position. The rows live in
 * an in-memory Vector that the adapter reads, and a change of the "other texts" font factor
 * recomputes the label size and redraws the rows.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * A menu screen: a title over a list of rows, each an image and a label. A click on a row calls
 * onListItemClick with its position.
 */
public abstract class MenuListViewController extends AbstractViewController {
	private Vector<ListItem> items = new Vector<ListItem>();
	private int rowLayoutId;
	private TextView titleTextView;
	private EfficientAdapter adap;
	/**
	 * textSize3 sizes the title and textSize5 the row labels; both are kept unscaled so that a new
	 * factor can be applied to them again.
	 */
	private float textSize3;
	private float textSize5;
	/**
	 * Row label size in pixels, textSize5 times the current factor; getView reads it on every
	 * bind.
	 */
	private float size;

	public MenuListViewController(AbstractTabRootManager tabRootManager, int layoutId, int rowLayoutId) {
		super(tabRootManager, layoutId);
		this.rowLayoutId = rowLayoutId;
		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float factor = getActivity().getOtherTextFontSizeFactor();
			size = textSize5 * factor;
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			adap = new EfficientAdapter(getActivity());
			((ListView) findViewById(R.id.list_view)).setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Positions follow the order of calls, starting at 0, so a subclass's onListItemClick cases
	 * must match the order in which it adds rows. Each call refreshes the list.
	 */
	protected void addItem(int imageId, String lable) {
		items.add(new ListItem(imageId, lable));
		adap.notifyDataSetChanged();
	}

	/**
	 * The rows of the seven continents, in the order of LanguageQuizViewController's CONTINENTS.
	 */
	protected void addContinentItems() {
		addItem(R.drawable.continent_africa, StringUtils.getStringAfrica());
		addItem(R.drawable.continent_asia, StringUtils.getStringAsia());
		addItem(R.drawable.continent_australia, StringUtils.getStringAustralia());
		addItem(R.drawable.continent_europe, StringUtils.getStringEurope());
		addItem(R.drawable.continent_north_america, StringUtils.getStringNorthAmerica());
		addItem(R.drawable.continent_south_america, StringUtils.getStringSouthAmerica());
		addItem(R.drawable.continent_all, StringUtils.getStringAll());
	}

	protected abstract void onListItemClick(int position);

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// Only the "other texts" factor affects this screen; the title is resized at once, and
			// the rows pick up the new size when they are redrawn.
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				size = textSize5 * factor;
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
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

	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in its tag, so the two child lookups happen only
			// once per inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(rowLayoutId, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
				holder.listLable = (TextView) convertView.findViewById(R.id.list_label);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId));
			holder.listLable.setText(items.get(position).lable);
			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			// The listener is replaced on every bind so that a recycled row reports the position
			// it now shows, not the one it was inflated for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onListItemClick(position);
				}
			});
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Always 0; clicks go by position, so ids play no part here.
			return 0;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position).lable;
		}

		class ViewHolder {
			ImageView imageView;
			TextView listLable;
		}
	}
}
