/*
 * Lists the language pairs that have lesson files on storage. A background task collects file
 * names starting with "LESSONS_" and groups them by the prefix plus four letters. It builds one
 * row per pair: the prefix, a "source > target" label and the target code. With no files it shows
 * an alert that closes the controller. Tapping a row pushes a player controller with that prefix.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LessonMenuViewController extends AbstractViewController {

	public static final String TYPE_ALL = "-100";
	
	private TextView titleTextView;
	
	private ListView listView;
	
	private float textSize3;
	private float textSize5;
	private float size;	
	
	private EfficientAdapter adap;
	/**
	 * Stays null until onPostExecute assigns the loaded rows, so the adapter guards against null.
	 */
	private Vector<String[]> items;
	
	private View v;
	
	public LessonMenuViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.rd_lessons_menu);
		try {
			
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float factor = getActivity().getOtherTextFontSizeFactor();			
			size = textSize5 * factor;
			v = getView();
			
			listView = (ListView) v.findViewById(R.id.list_view);
			
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);			
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			
			
			new AsyncTask<String, String, String>() {
				
				// Task fields carry results from doInBackground to onPostExecute, so items is
				// assigned only on the UI thread.
				private String[] lessonFiles;
				private Vector<String[]> loaded;
				
				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
				protected void onPreExecute() {
					try {
						spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
						spinnerProgressDialog.show();
					} catch (Exception e) {					
						e.printStackTrace();
					}				
				};
				
				protected String doInBackground(String... arg0) {	
					try {
						lessonFiles = FileUtils.getFileList(new FilenameFilter() {		
							@Override
							public boolean accept(File dir, String filename) {
								return filename.startsWith("LESSONS_");
							}
						});
						if (lessonFiles != null && lessonFiles.length > 0) {
							List<String> menuItems = new ArrayList<String>();
							loaded = new Vector<String[]>();
							 
							String t;
							int len = "LESSONS_".length();
							
							// prefix plus two two-letter language codes
							int offset = 4;
							len += offset;
							for (int i = 0; i < lessonFiles.length; i++) {	
								// For example, a file named "LESSONS_ENDE..." yields the key
								// "LESSONS_ENDE". A name shorter than twelve characters makes
								// substring throw, which is caught below and ends the whole scan.
								t = lessonFiles[i].substring(0, len);
								// Removes duplicate pairs and keeps the order in which they were
								// first seen.
								if (!menuItems.contains(t)) {
									menuItems.add(t);	
								}													
							}
							
							len = "LESSONS_".length();
							for (int i = 0; i < menuItems.size(); i++) {
								// "LESSONS_ENDE" becomes "ENDE", so the target is "DE" and the
								// label is "EN > DE".
								t = menuItems.get(i).substring(len);
								String targetLan = t.substring(2);
								t = t.substring(0, 2) + " > " + targetLan;
								loaded.add(new String[]{menuItems.get(i), t, targetLan});
							}
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}	
					return null;
				};

				protected void onPostExecute(String result) {
					try {	
						// If the scan threw after files were found, loaded may be null or partial.
						// A null items then makes the adapter report 0 rows.
						if (lessonFiles != null && lessonFiles.length > 0) {
							items = loaded;
							adap = new EfficientAdapter(getActivity());	
							listView.setAdapter(adap);
						} else {
							showNoSoundfileDownloadedAlert();
						}
						// Dismissed after the alert is shown, so the alert appears behind the
						// closing spinner.
						spinnerProgressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}							
				};
			}.execute(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		try {
			// Recreates the adapter so rows rebind after rotation. If loading has not finished,
			// items is null and the list is empty.
			adap = new EfficientAdapter(getActivity());	
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}

	protected void onListItemClick(int position) {
		try {
			Bundle bundle = new Bundle();				
			// Each tap builds a new bundle holding only the file prefix of the chosen pair.
			bundle.putString("KEY_LESSON_PREFIX", items.get(position)[0]);
			pushViewController(new PlayLessonsViewController(getTabRootManager(), bundle));
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * The alert's single button closes it and then finishes this controller.
	 */
	private void showNoSoundfileDownloadedAlert() {
		try {
			DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringLessonsNotDownloaded(), 
					new DialogUtils.OnDialogButtonClickListener() {					
						public void onClick(Dialog dialog) {
							dialog.dismiss();
							finish();
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		private Context context;

		public EfficientAdapter(Context context) {			
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return items != null ? items.size() : 0;
		}

		public Object getItem(int position) {			
			return items != null ? items.get(position)[1] : null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {			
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
			
				// The lower-cased target code is used as a raw resource name, e.g. "DE" looks up
				// raw "de". Id 0 means no such resource, and the image is cleared.
				String filename = items.get(position)[2].toLowerCase();					
				int id = context.getResources().getIdentifier(filename, "raw", 
						getActivity().getClass().getPackage().getName());
				if (id != 0) {
					holder.imageView.setImageResource(id);
				} else {
					holder.imageView.setImageDrawable(null);
				}
											
				
				// The typeface is chosen from the target language code of the row.
				holder.listLable.setTypeface(Utils.getTypeface(context, items.get(position)[2]));
				holder.listLable.setText(items.get(position)[1]);
				
				View.OnClickListener onClickListener = new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						onListItemClick(position);						
					}
				};
				
				// The listener is placed on the inner clickable view rather than the whole row,
				// and it is rebound on each call because the row may have been recycled.
				holder.clickableView.setOnClickListener(onClickListener);
				
				holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView listLable;
			View clickableView;
		}
	}
	
	/**
	 * Reacts only to the font-factor key: it resizes the title, recomputes the row label size and
	 * redraws the rows.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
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
	
}
