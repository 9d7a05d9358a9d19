/*
 * Shows a titled web page chosen by an integer type from the arguments: one of three bundled asset
 * pages, or a caller-supplied URL with its own title. The title's text size is the activity's
 * third text size times the activity's other-text font factor, and is applied again when that
 * factor's preference changes.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

public class ShowWebViewController extends AbstractViewController {

	public static final int TYPE_HELP = 0;
	public static final int TYPE_IMPRESSUM = 1;
	public static final int TYPE_PRONUNCIATION = 2;
	public static final int TYPE_LOAD_URL = 3;

	/**
	 * Argument keys read only when the type is TYPE_LOAD_URL; the title key string must match
	 * exactly, including its trailing space.
	 */
	public static final String KEY_TARGET_URL = "KEY_TARGET_URL";
	public static final String KEY_TITLE = "KEY_TITLE ";

	private View view;
	private TextView titleTextView;
	private WebView webView;
	private int type;
	/**
	 * Kept from construction so that a font-factor change can rescale the title without reading
	 * the base size again.
	 */
	private float textSize3;

	public ShowWebViewController(AbstractTabRootManager tabRootManager,
			Bundle args) {
		super(tabRootManager, R.layout.web_page);

		try {

			textSize3 = getActivity().getTextSize3();
			float factor = getActivity().getOtherTextFontSizeFactor();

			view = getView();

			titleTextView = (TextView) view.findViewById(R.id.title_text_view);

			webView = (WebView) view.findViewById(R.id.web_view);
			titleTextView
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);

			webView.getSettings().setBuiltInZoomControls(true);

			// Bundle.getInt returns 0 when the key is absent, so a missing type shows the help
			// page. A value matching none of the four types leaves the title and page empty.
			type = args.getInt("WEB_VIEW_TYPE");

			if (type == TYPE_HELP) {
				titleTextView.setText(StringUtils.getStringTabHelpInfo());
				webView.loadUrl("file:///android_asset/html/"
						+ StringUtils.getStringHelpFileName());
			} else if (type == TYPE_IMPRESSUM) {
				titleTextView.setText(StringUtils.getStringImpressum());
				webView.loadUrl("file:///android_asset/html/impressum.html");

			} else if (type == TYPE_PRONUNCIATION) {

				titleTextView.setText(StringUtils.getStringPronunciationTitle());

				// The page file name is built from the learning-language code returned by Utils.
				webView.loadUrl("file:///android_asset/pronunciataion/"
						+ Utils.getLearingLanguageCode() + ".htm");

			} else if (type == TYPE_LOAD_URL) {

				titleTextView.setText(args.getString(KEY_TITLE));
				webView.loadUrl(args.getString(KEY_TARGET_URL));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		try {

			// Reacts only to the font-factor key and rescales just the title; the page content
			// keeps its zoom level.
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {

				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
								* factor);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
