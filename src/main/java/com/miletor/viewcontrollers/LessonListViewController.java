/*
 * Shows a grid of one page of lessons, ten per page, and opens a lesson view chosen by an option
 * stored in the bundle it receives. The constructor sizes the texts and counts how many times it
 * has run, storing that count in preferences. At listed counts it offers a share dialog or a
 * rating dialog, and the rating dialog leads to either a store page or an email. Lesson rows are
 * loaded by a background task, and the grid adapter is attached only once they arrive. A
 * font-factor preference change resizes the labels and redraws the cells.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.ImageUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.util.Vector;

public class LessonListViewController  extends AbstractViewController {
	
	/**
	 * Keys written into the shared args bundle by onListItemClick just before a new view
	 * controller is pushed.
	 */
	public static final String LESSON_ID_KEY = "LESSON_ID";
	public static final String LESSON_SORT_NO_KEY = "SORT_NO";
	public static final String LESSON_WORD_KEY = "LESSON_WORD";
	public static final String LIST_INDEX_KEY = "LIST_INDEX";
		
	private GridView gridView;
	
	private Bundle args;	
	/**
	 * Each row is read by index: 0 is the lesson id, 1 the adapter item, 2 the word shown as the
	 * cell title and category name, 3 the sort number. The vector starts empty so the adapter
	 * counts 0 until the background load replaces it.
	 */
	private Vector<String []> lessons = new Vector<String []>();
	/**
	 * Zero-based page number; page n covers lessons 10n+1 to 10n+10, so page 2 queries lessons 21
	 * to 30.
	 */
	private int lessonIndex;	
	private float textSize2;
	private float textSize3;
	private float textSize1;
	private float textSizeButtonDefault;
	/**
	 * Pixel size applied to every cell title on each bind: textSize1 times the font factor,
	 * recomputed when that preference changes.
	 */
	private float size;	
	
	private TextView tvChooseACategory;	
	private Button lessonIndexButton;
	private EfficientAdapter adap;
	private TextView titleTextView;	
	private View v;
	/**
	 * Last value reported by the rating bar, reset to 0 whenever the rating dialog opens, so an
	 * untouched bar counts as 0.
	 */
	private float ratingValue;

	public LessonListViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_lesson_list);		
		try {
			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			textSize1 = getActivity().getTextSize1();
			textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
			float factor = getActivity().getOtherTextFontSizeFactor();			
			size = textSize1 * factor;
			v = getView();
			
			this.args = args;
			
			gridView = (GridView) findViewById(R.id.gridview);
			
			lessonIndexButton = (Button) v.findViewById(R.id.button_go_to_lseeon_index);
			lessonIndex = args.getInt("LESSON_INDEX");
			final String languageId = args.getString("SELECTED_LANGUAGE_ID");
			final String languageCode = Utils.getUserNativeLanguageCode();
			
			// The counter is raised each time this controller is constructed, not only at app
			// start, and the new value is stored before the prompt checks below compare against
			// it.
			int startCounter = Utils.getValue("KEY_APP_START_COUNTER", 0) + 1;
			Utils.putValue("KEY_APP_START_COUNTER", startCounter);
			
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);			
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);			
			titleTextView.setText(String.format(getString(R.string.lesson_n), 
					args.getString("LESSON_STRING_KEY")));
			
			tvChooseACategory = (TextView) v.findViewById(R.id.tv_choose_a_category);			
			tvChooseACategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);			
			lessonIndexButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
			
			// A prompt fires only when the counter exactly equals a listed value, and the loop
			// stops at the first match, so at most one share dialog appears per construction.
			for (int i = 0; i < Constants.SHARING_POPUP_INDEXES.length; i++) {
				if (Constants.SHARING_POPUP_INDEXES[i] == startCounter) {
					boolean facebookSharingEnabled = Utils.getValue("KEY_FACEBOOK_SHARING_ENABLED", Boolean.valueOf(true));
					boolean twitterSharingEnabled = Utils.getValue("KEY_TWITTER_SHARING_ENABLED", Boolean.valueOf(true));
					// When both sharing flags are false, a matching count passes without any
					// dialog.
					if (facebookSharingEnabled || twitterSharingEnabled)  {
						showShareOptions();
					}
					break;
				}
			}
			
			// Once KEY_RATING_ENABLED is stored as false by the OK or never-ask buttons, later
			// matching counts show nothing.
			for (int i = 0; i < Constants.RATING_PROMPT_INDEXES.length; i++) {
				if (Constants.RATING_PROMPT_INDEXES[i] == startCounter) {
					boolean ratingEnabled = Utils.getValue("KEY_RATING_ENABLED", Boolean.valueOf(true));
					if (ratingEnabled)  {
						showRatingCheckOptions();
					}
					break;
				}
			}	
		
			
			lessonIndexButton.setOnClickListener(new View.OnClickListener() {				
				
				@Override
				public void onClick(View v) {					
					back(1);
				}
			});
			
			// Created here but attached in onPostExecute, after lessons has been replaced, so the
			// grid never binds to a half-loaded list.
			adap = new EfficientAdapter(getActivity());	
			
			new AsyncTask<String, String, String>() {
				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
				protected void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				};
				protected String doInBackground(String... arg0) {						
					try {
					// If the query throws, the stack trace is printed and lessons keeps its
					// earlier empty vector, so the grid appears with no cells.
					lessons  = getActivity().getDatabaseAccessor().getLessonInfos(languageId, languageCode, 
							lessonIndex*10 + 1, lessonIndex*10 +10);						
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				};

				protected void onPostExecute(String result) {
					try {	
						// Three columns in landscape and two in portrait; onConfigurationChanged
						// applies the same rule after rotation.
						if (isLandscape()) {
							gridView.setNumColumns(3);
						} else {
							gridView.setNumColumns(2);
						}
						gridView.setAdapter(adap);
						
						int percent = getActivity().getResources().getInteger(R.integer.button_drawable_precent);
						spinnerProgressDialog.dismiss();
						// A percent of 0 or less leaves the button without the arrow icon.
						if (percent > 0) {
							// Posted so it runs after layout, when getHeight returns the measured
							// height rather than 0. For example, a 120 px button with percent 50
							// gets a 60 by 60 arrow.
							lessonIndexButton.post(new Runnable() {
								@Override
								public void run() {
									int height = lessonIndexButton.getHeight() * percent / 100;
									BitmapDrawable bd = new BitmapDrawable(
											ImageUtils.getResizeImage(BitmapFactory.decodeResource(
													getActivity().getResources(), R.drawable.curved_arrow), height, height));	
									lessonIndexButton.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);						
								}
							});
						}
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
				if (isLandscape()) {
					gridView.setNumColumns(3);
				} else {
					gridView.setNumColumns(2);
				}			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}




	/**
	 * Copies the tapped row into args, which is the same bundle the constructor received, so
	 * values from earlier taps are overwritten and the pushed controller shares that bundle.
	 */
	protected void onListItemClick(int position) {
		try {
			args.putInt(LIST_INDEX_KEY, position);
			args.putString(LESSON_ID_KEY, lessons.get(position)[0]);
			args.putString(LESSON_WORD_KEY, lessons.get(position)[2]);
			args.putString(LESSON_SORT_NO_KEY, lessons.get(position)[3]);
			args.putString("KEY_CATEGORY_NAME", lessons.get(position)[2]);			
			// getInt returns 0 when the key is absent, which selects the word list.
			int lessonOptionIndex = args.getInt("KEY_LESSON_OPTION_INDEX");
			// Option values other than 0 to 3 push nothing.
			switch (lessonOptionIndex) {
				case 0: 
					pushViewController(new WordListViewController(getTabRootManager(), args));
					break;
				case 1 : 
					pushViewController(new FlashCardViewController(getTabRootManager(), args));
					break;
				case 2 : 
					pushViewController(new TestListViewController(getTabRootManager(), args));
					break;
				case 3 :
					args.putInt("WEB_VIEW_TYPE", ShowWebViewController.TYPE_LOAD_URL);
					// Gives the global lesson number used in the page name. For example,
					// LESSON_INDEX 1 and position 4 give 15, formatted as "015".
					int lessonIndex = args.getInt("LESSON_INDEX", 0) * 10 + position + 1;
					args.putString(ShowWebViewController.KEY_TARGET_URL, String.format("http://www.courses.example/did_you_know/%s%03d.HTM",
							Utils.getUserNativeLanguageCode(), lessonIndex));
					args.putString(ShowWebViewController.KEY_TITLE, getString(R.string.did_you_know));
					pushViewController(new ShowWebViewController(getTabRootManager(), args));
					break;
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	public class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {			
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Follows the current lessons vector, so the count is 0 before the background load
			// finishes.
			return lessons.size();
		}

		public Object getItem(int position) {			
			return lessons.get(position)[1];
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycles convertView and reaches its views through the ViewHolder stored in the tag. It
		 * then loads the cell image from assets, sets the title and rebinds the click listener to
		 * the current position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {			
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rd_lesson_list_content, null);		
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.lesson_image);
				holder.lessontitle = (TextView) convertView.findViewById(R.id.lesson_label);				
				convertView.setTag(holder);	
				convertView.setClickable(true);			
			} else {
				holder = (ViewHolder) convertView.getTag();
			}			
			
				try {
					
					// asset images are named with a three-digit, zero-padded lesson number
					String imageFile = Integer.toString(lessonIndex * 10 + position + 1);
					
					// For example, page 0 at position 6 gives "7", which becomes "007". Numbers of
					// 100 or more keep their own digits.
					if (imageFile.length() == 1) {
						imageFile = "00" + imageFile;
					} else if (imageFile.length() == 2) {
						imageFile = "0" + imageFile;
					
					}
					
					 imageFile += ".jpg"; 
					
						Bitmap bitmap = Utils.getBitmapFromAsset(getActivity(), "lesson/" + imageFile);
					
						holder.image.setImageBitmap(bitmap);
					
					holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
				} catch (Exception e) {					
					e.printStackTrace();
				}
					
				holder.lessontitle.setTypeface(Utils.getTypeface());
				holder.lessontitle.setText(lessons.get(position)[2]);
				
				// Bound again on every call because a recycled view can now stand for a different
				// position. The whole cell is clickable.
				View.OnClickListener onClickListener = new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						onListItemClick(position);						
					}
				};
				
				convertView.setOnClickListener(onClickListener);
				
				// Set on every bind so that notifyDataSetChanged after a font change picks up the
				// new size.
				holder.lessontitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				return convertView;
		}

		class ViewHolder {
			ImageView image;
			TextView lessontitle;			
		}
	}
	
	
	/**
	 * The share button sends a plain-text ACTION_SEND through a system chooser, and the cancel
	 * button only closes the dialog.
	 */
	private void showShareOptions() {
		DialogUtils.showAlertMessage(getActivity(), getString(R.string.message_share_request), 
				new DialogUtils.OnDialogButtonClickListener() {					
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, StringUtils.getStringShareMessage());
						getActivity().startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));						
					}
				}, 
				new DialogUtils.OnDialogButtonClickListener() {					
					public void onClick(Dialog dialog) {
						dialog.dismiss();
					}
				}, getString(R.string.share), getString(R.string.cancel)
		);
	}
	
	
	/**
	 * Builds a full-screen dialog with a transparent background that cannot be cancelled with the
	 * back key, so the user must press OK, ask later or never ask.
	 */
	private void showRatingCheckOptions() {
		ratingValue = 0;
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.rd_rating_check, null);
		dialog.setContentView(view);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(false);			

		RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.rating_bar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				ratingValue = rating;				
			}
		});
		
		Button okButton = (Button) dialog.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				// Both OK and never ask turn rating prompts off for good. Ask later leaves them
				// on, so the next listed count shows this dialog again.
				Utils.putValue(getActivity(), "KEY_RATING_ENABLED", Boolean.valueOf(false));
				// A rating of 4.5 or 5 leads to the store dialog. Anything lower, such as 4.0 or
				// an untouched 0, leads to the email dialog.
				if (ratingValue >= 4.5) {
					showRatingInMarketRequent();
				} else {
					showEmailRequent();
				}				
			}
		}); 
		
		Button askLaterButton = (Button) dialog.findViewById(R.id.ask_later_button);
		askLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
			}
		}); 
		
		Button neverAskButton = (Button) dialog.findViewById(R.id.never_ask_button);
		neverAskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				Utils.putValue(getActivity(), "KEY_RATING_ENABLED", Boolean.valueOf(false));
			}
		}); 
		
		dialog.show();
	}
	
	
	/**
	 * A yes/no dialog whose positive button opens this app's store page.
	 */
	private void showRatingInMarketRequent() {		
		DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringRatingMarketRequest(), 
				new DialogUtils.OnDialogButtonClickListener() {					
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						openMarket();
					}
				}, 
				new DialogUtils.OnDialogButtonClickListener() {					
					public void onClick(Dialog dialog) {
						dialog.dismiss();							
					}
				}
		);
	}
	
	
	/**
	 * A yes/no dialog whose positive button opens the email composer.
	 */
	private void showEmailRequent() {		
		DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringEmailRequest(), 
				new DialogUtils.OnDialogButtonClickListener() {					
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						email();
					}
				}, 
				new DialogUtils.OnDialogButtonClickListener() {					
					public void onClick(Dialog dialog) {
						dialog.dismiss();							
					}
				}
		);
	}
	
	
	/**
	 * Sends to Constants.RECIPIENTS with a preset subject and an empty body. If startActivity
	 * throws, the exception is caught and printed.
	 */
	private void email() {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			sendIntent.putExtra(Intent.EXTRA_EMAIL, Constants.RECIPIENTS);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.getStringEmailSubject());		
			sendIntent.putExtra(Intent.EXTRA_TEXT, "");				
			sendIntent.setType("vnd.android.cursor.dir/email");				
			getActivity().startActivity(Intent.createChooser(sendIntent, "Email:"));	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a market details URI from this app's own package name. If no installed app handles
	 * it, startActivity throws ActivityNotFoundException, which is caught and printed.
	 */
	private void openMarket() {
		try {
			String LINK1 = "market://details?id=";
			String packageName = getActivity().getPackageName();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(LINK1 + packageName));
			getActivity().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reacts only to the font-factor key. It resizes the three fixed labels, recomputes the cell
	 * title size, and redraws the grid so every cell applies it.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				lessonIndexButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);				
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);	
				tvChooseACategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
				size = textSize1 * factor;				
				adap.notifyDataSetChanged();			
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
}
