/*
 * Builds the info tab's list of icon-and-label rows and opens a different screen, page or task for
 * each row. loadListData fills the shared items vector. It adds a grammar row and a pronunciation
 * row only when both language codes are set and matching data or an asset page exists, then adds
 * seven fixed rows. EfficientAdapter draws those rows at the label size held in the size field. A
 * click is routed to onListItemClick by the row's drawable id. Preference changes either rebuild
 * the list after a language change or rescale the title and row text after a font factor change.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.DeleteFiles2;
import com.miletor.fr.R;
import com.miletor.fr.VolumePreferencesActivity2;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

/*
 * info controller 
 */
public class InfoViewController extends AbstractViewController {

	/**
	 * Row order in the list is the order of this vector, and each row's imageId also serves as the
	 * action key in onListItemClick.
	 */
	private Vector<ListItem> items = new Vector<ListItem>();

	private ListView listView;
	private TextView titleTextView;
	/**
	 * Replaced on every configuration change; onSharedPreferenceChanged and loadListData notify
	 * whichever instance is current.
	 */
	private EfficientAdapter adap;
	private View v;

	// grammar
	private String grammarTitle;
	private String grammarUrl;
	private boolean isGrammarShowing;
	private boolean isPronunciataionShowing;

	/**
	 * Base pixel sizes from the activity, kept so every font factor change scales from the same
	 * base rather than compounding.
	 */
	private float textSize3 ;
	private float textSize5 ;
	private float size;
	
	public InfoViewController(final AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.rd_info);
		try {
			
			textSize3 = getActivity().getTextSize3(); 
			textSize5 = getActivity().getTextSize5(); 
			float factor = getActivity().getOtherTextFontSizeFactor();
			
			// For example, textSize5 of 20 px and a factor of 1.5 give 30 px for each row label.
			size = textSize5 * factor; 
			
			// The root view inflated by the superclass from R.layout.rd_info.
			v = getView();
			listView = (ListView)v.findViewById(R.id.list_view);
			titleTextView = (TextView)v.findViewById(R.id.title_text_view);
						
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3* factor);
			
			// The adapter must exist before loadListData runs, because loadListData ends by
			// notifying it.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
			loadListData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.custom.tab.AbstractViewController#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// A fresh adapter makes the list rebind every row after the configuration change;
			// items itself is kept.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// Both optional rows depend on the native and learned language codes, so a change to
			// either rebuilds the whole list.
			if("SELECTED_LANGUAGE_CODE".equals(key)||"LEARNING_LANGUAGE_CODE".equals(key))
			{
				loadListData();
				
				return;
			}
			
			if("KEY_FONT_FACTOR_OTHETRS".equals(key)){			
				float factor = getActivity().getOtherTextFontSizeFactor();
				// The title is rescaled directly, while row labels pick up the new size on their
				// next bind after notifyDataSetChanged.
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize3* factor);
				
				size = textSize5 * factor; 
				adap.notifyDataSetChanged();				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds items from scratch and resets both showing flags on each call. With either language
	 * code null, only the seven fixed rows appear.
	 */
	private void loadListData()
	{
		try {
			items.clear();
			
			String nativeLanCode = Utils.getUserNativeLanguageCode();
			String targetLanCode = Utils.getLearingLanguageCode();
			isGrammarShowing = false;
			isPronunciataionShowing = false;
			if(nativeLanCode != null && targetLanCode != null)
			{
				Map<String, String>  grammarData = getActivity().getDatabaseAccessor().getGrammarData(targetLanCode, nativeLanCode);
				
				 grammarTitle = grammarData.get("GRAMMAR_TITLE");
				 grammarUrl = grammarData.get("GRAMMAR_URL");				
				// The grammar row needs both a title and a URL, since a click needs the URL.
				if(grammarTitle != null && grammarUrl != null){				
					items.add(new ListItem(R.drawable.grammar, grammarData.get("GRAMMAR_TITLE")));
					isGrammarShowing = true;
				}

				// pronunciation entry only when an asset page exists for the learned language
				if(Arrays.asList(getActivity().getResources().getAssets().list("pronunciataion")).contains(targetLanCode + ".htm"))
				{
					items.add(new ListItem(R.drawable.pronunciation, StringUtils.getStringPronunciationTitle()));
					isPronunciataionShowing = true;
				}				
			}			

			items.add(new ListItem(R.drawable.mp3, StringUtils.getStringDeleteSoundFilesTitle()));	
			items.add(new ListItem(R.drawable.loudness,  StringUtils.getStringVolumeSettingTitle()));
			items.add(new ListItem(R.drawable.text_size, getString(R.string.text_size_settings)));
			items.add(new ListItem(R.drawable.help, StringUtils.getStringHelpTitle()));			
			items.add(new ListItem(R.drawable.book, StringUtils.getStringBuyTheBook()));            
			items.add(new ListItem(R.drawable.imprint, StringUtils.getStringImpressum()));			
			items.add(new ListItem(R.drawable.disclaimer,StringUtils.getStringDisclaimer()));
			
			// Without this notification the list keeps drawing the previous rows.
			adap.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	protected void onListItemClick(final int position, final int imageId) {
		// The action is chosen from the row's drawable id alone, so moving rows around doesn't
		// change what each one does.
		switch (imageId) {
		case R.drawable.grammar:
			try {
				
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+grammarUrl));
				getActivity().startActivity(i);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		
			case R.drawable.pronunciation: {
				try {
					Bundle bundle = new Bundle();
					// WEB_VIEW_TYPE picks the page that ShowWebViewController shows.
					bundle.putInt("WEB_VIEW_TYPE", ShowWebViewController.TYPE_PRONUNCIATION);
					// Pushes the web page controller onto this tab's stack, so going back returns
					// to this list.
					pushViewController(new ShowWebViewController(getTabRootManager(),bundle));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		case R.drawable.help: {
			try {	
				Bundle bundle = new Bundle();
				bundle.putInt("WEB_VIEW_TYPE", ShowWebViewController.TYPE_HELP);
				pushViewController(new ShowWebViewController(getTabRootManager(),bundle));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		break;
			
		case R.drawable.imprint: {
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("WEB_VIEW_TYPE", ShowWebViewController.TYPE_IMPRESSUM);
				pushViewController(new ShowWebViewController(getTabRootManager(),bundle));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		break;
			
			
		case R.drawable.disclaimer:
			try {
				// Opens a fixed page in an external viewer. If no app can handle it, the exception
				// is caught and printed.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.disclaimer.de/disclaimer.htm"));
				getActivity().startActivity(i);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.drawable.book:
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bookshop.example/book2/buybook.htm"));
				getActivity().startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.drawable.mp3:
			try {

				showDeleteFileOption();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.drawable.loudness:
			try {

				// Volume settings run as their own activity instead of a controller on this tab's
				// stack.
				Intent i = new Intent(getActivity(), VolumePreferencesActivity2.class);
				getActivity().startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
            case R.drawable.text_size:
                {
                    try {
                        // Text size settings stay inside the tab as a pushed controller.
                        TextSizeSettingsViewController controller = new TextSizeSettingsViewController(getTabRootManager());
                        pushViewController(controller);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
		default:
			break;
		}
	}

	
	/**
	 * Shows a spinner on the UI thread, reads the language info off the UI thread, then starts
	 * DeleteFiles2 with that info as the KEY_LANG_INFO extra. If the read fails, fileInfo stays
	 * null and DeleteFiles2 is still started.
	 */
	private void showDeleteFileOption() {
		new AsyncTask<String, String, String>() {
			private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
			private String fileInfo;
			protected void onPreExecute() {

				spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
				spinnerProgressDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {

				try {
					fileInfo = getActivity().getDatabaseAccessor().getLanguageInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The result is carried in fileInfo rather than in the return value.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					Intent deleteFileIntent = new Intent(getActivity(), DeleteFiles2.class);
					deleteFileIntent.putExtra("KEY_LANG_INFO", fileInfo);
					getActivity().startActivity(deleteFileIntent);
					spinnerProgressDialog.dismiss();
				} catch (Exception e) {
					// Any failure to start the activity is shown to the user as a long toast with
					// the exception message.
					DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
				}
			}
		}.execute();
	}

	/**
	 * Reads the outer controller's items and size directly, so it never holds its own copy of the
	 * rows.
	 */
	public class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(final Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			// Only new row views are inflated and get a holder; recycled views reuse the holder
			// stored in their tag.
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

			// The bitmap is decoded from the resource on every bind, including for recycled views.
			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId));
			holder.listLable.setText(items.get(position).lable);

			// A new listener is built on each bind so it captures this position, replacing the one
			// a recycled view had for its old position.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onListItemClick(position, items.get(position).imageId);
				}
			};
			
            holder.clickableView.setOnClickListener(onClickListener);
            // The label size is set on every bind, which is how a new font factor reaches rows
            // already on screen.
            holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView listLable;
			View clickableView;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		
		public Object getItem(int position) {
			return items != null ? items.get(position).lable : null;
		}
	}

	/**
	 * One row: a drawable resource id that also selects the click action, and the label text.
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
