/*
 * Shows the vocabulary topics for the user's native and learning language as a list with an image
 * and two labels per row, and opens a topic's menu when a row is tapped. The constructor reads the
 * topics from the database accessor on a background task, copies them into items on the UI thread
 * and only then attaches EfficientAdapter, which reads the controller's fields (items, typefaces,
 * sizes, isLicensed) each time it binds a row. A tap goes through onListItemClick: in playing mode
 * it plays the topic's sound, waits one second and then calls showMenu; otherwise it calls
 * showMenu at once. Without a license only the first NUMBER_OF_FREE_LESSON topics open, and the
 * rest lead to showPurchaseDialog and purchase. Preference changes update the license state and
 * font sizes and refresh the rows.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class VocabularyTopicsViewController extends AbstractViewController {

    /**
     * One topic row; imageFileName is used both for the row image (with a "vocab_" prefix) and,
     * with ".jpg" swapped for ".mp3", for the topic's sound file, while id is what showMenu passes
     * on.
     */
    class ListItem {
        String imageFileName, id, nativeLable, targetLable;

        public ListItem(String imageFileName, String id, String nativeLable, String targetLable) {
            this.imageFileName = imageFileName;
            this.id = id;
            this.nativeLable = nativeLable;
            this.targetLable = targetLable;
        }
    }

    /**
     * Reads the outer controller's fields directly rather than copies, so a change to sizes or
     * isLicensed shows up on the next bind after notifyDataSetChanged or a new adapter.
     */
    public class EfficientAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater mInflater;
        private Context context;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            // items is created with the controller and never set to null here, so the count is
            // simply the number of loaded topics.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the row's nativeLable string, not the ListItem.
            return items != null ? items.get(position).nativeLable : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            try {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.rd_vocabulary_topics_content, null);
                    holder = new ViewHolder();
                    holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
                    holder.listLableTop = (TextView) convertView.findViewById(R.id.list_label_top);
                    holder.listLableTop.setTypeface(targetTypeface);
                    holder.listLableBottom = (TextView) convertView.findViewById(R.id.list_label_bottom);
                    holder.listLableBottom.setTypeface(nativeTypeface);
                    holder.clickableView = convertView.findViewById(R.id.clickable_view);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The image is decoded from a file on the UI thread at every bind; for
                // imageFileName "a.jpg" the file read is "vocab_a.jpg".
                holder.imageView
                        .setImageBitmap(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile("vocab_" + items.get(position).imageFileName, context).getAbsolutePath()));
                // The top view shows targetLable in the learning-language typeface, and the bottom
                // view shows nativeLable in the native typeface.
                holder.listLableTop.setText(items.get(position).targetLable);
                holder.listLableBottom.setText(items.get(position).nativeLable);

                // A new listener is made on every bind so that it captures this position, which
                // matters because a recycled row may now show a different topic.
                View.OnClickListener clicklistener = new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        onListItemClick(position);
                    }
                };

                // Topics beyond the free ones are greyed out for unlicensed users
                if (!isLicensed) {
                    // With NUMBER_OF_FREE_LESSON at 25, positions 0 to 24 keep the normal black
                    // and grey colors and position 25 onward has both labels grey, matching the
                    // rows that showMenu refuses.
                    if (position < NUMBER_OF_FREE_LESSON) {
                        holder.listLableTop.setTextColor(Color.BLACK);
                        holder.listLableBottom.setTextColor(0xFF999999);
                    } else {
                        holder.listLableTop.setTextColor(0xFF999999);
                        holder.listLableBottom.setTextColor(0xFF999999);
                    }
                } else {
                    holder.listLableTop.setTextColor(Color.BLACK);
                    holder.listLableBottom.setTextColor(0xFF999999);
                }

                // Sizes are in pixels and are recomputed by onSharedPreferenceChanged before it
                // refreshes the list.
                holder.listLableTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
                holder.listLableBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);

                holder.clickableView.setOnClickListener(clicklistener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView listLableTop, listLableBottom;
            View clickableView;
        }

        @Override
        public Filter getFilter() {
            return null;
        }
    }

    /**
     * Same threshold as in getView and showMenu: an unlicensed user may open positions below it,
     * and any position at or above it opens the purchase dialog.
     */
    private final static int NUMBER_OF_FREE_LESSON = 25;

    /**
     * Filled once, on the UI thread in onPostExecute; a list position indexes straight into it.
     */
    private Vector<ListItem> items = new Vector<ListItem>();

    private ListView listView;
    private View v;
    private TextView titleTextView;
    private Button soundToggleButton;

    private String nativeLanguageCode, targetLanguageCode, soundFileName;
    /**
     * isBusy stays true from the start of a sound until the menu opens after the pause, so taps in
     * between are ignored; isPlayingMode starts equal to isAudioAvailable and is flipped by the
     * sound button.
     */
    private boolean isAudioAvailable, isPlayingMode, isLicensed, isBusy;
    /**
     * textSize3 and textSize5 are base sizes from the activity; sizeNative and sizeLearning are
     * textSize5 times the matching font factor.
     */
    private float textSize3, textSize5, sizeNative, sizeLearning;
    private Typeface nativeTypeface, targetTypeface;
    private EfficientAdapter adap;

    public VocabularyTopicsViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.rd_vocabulary_topics);
        try {
            textSize3 = getActivity().getTextSize3();
            textSize5 = getActivity().getTextSize5();
            float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
            // For example textSize5 of 40 px and a factor of 1.5 give rows 60 px text.
            sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
            sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();

            v = getView();

            listView = (ListView) v.findViewById(R.id.listview);
            soundToggleButton = (Button) v.findViewById(R.id.sound_button);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * (otherTextFontSizeFactor));

            nativeLanguageCode = Utils.getUserNativeLanguageCode();
            nativeTypeface = Utils.getTypeface(getActivity(), nativeLanguageCode);

            targetLanguageCode = Utils.getLearingLanguageCode();

            // Sound exists only when the learning language code appears in
            // Constants.VOCABULARY_AUDIOS; otherwise playing mode can never be switched on.
            this.isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(this.targetLanguageCode);
            targetTypeface = Utils.getTypeface(getActivity(), targetLanguageCode);
            isLicensed = getActivity().isLicensed(targetLanguageCode);

            soundToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Without audio the button only shows a message and leaves isPlayingMode
                    // false.
                    if (isAudioAvailable) {
                        isPlayingMode = !isPlayingMode;
                        handleMode();
                    } else {
                        DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
                    }
                }
            });

            isBusy = false;
            isPlayingMode = isAudioAvailable;
            // Sets the button image to match the starting mode before the list loads.
            handleMode();

            // The query runs off the UI thread into the private loaded vector; items is touched
            // only in onPostExecute, and the adapter is created there after the copy, so it never
            // sees a half-filled list.
            new AsyncTask<String, String, String>() {
                private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
                private Vector<ListItem> loaded = new Vector<ListItem>();

                @Override
                protected void onPreExecute() {
                    spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
                    spinnerProgressDialog.show();
                }

                @Override
                protected String doInBackground(String... arg0) {
                    try {
                        // Each row is {id, nativeLable, targetLable, imageFileName}.
                        List<String[]> data = getActivity().getDatabaseAccessor().getVocabularyTopics(nativeLanguageCode, targetLanguageCode);
                        for (int i = 0; i < data.size(); i++) {
                            // Column 3 becomes imageFileName and columns 0 to 2 become id,
                            // nativeLable and targetLable; a row {"7", "X", "Y", "x.jpg"} gives
                            // image "x.jpg" and id "7".
                            loaded.add(new ListItem(data.get(i)[3], data.get(i)[0], data.get(i)[1], data.get(i)[2]));
                        }
                    } catch (Exception e) {
                        // If the query fails part way, the rows already added are still shown.
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {

                    try {
                        // adap stays null until this line, so refresh calls made earlier end in
                        // the surrounding catch blocks.
                        items.addAll(loaded);
                        adap = new EfficientAdapter(getActivity());
                        listView.setAdapter(adap);
                        spinnerProgressDialog.dismiss();
                        // Prompt unlicensed users to purchase on every third counted start
                        if (!isLicensed && ((getActivity().getStartCount() + getActivity().updateCounter()) % 3) == 0) {
                            showPurchaseDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only shows isPlayingMode on the button background; callers must change the flag first.
     */
    private void handleMode() {
        try {
            if (isPlayingMode) {
                soundToggleButton.setBackgroundResource(R.drawable.icon_sound_on);
            } else {
                soundToggleButton.setBackgroundResource(R.drawable.icon_sound_off);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onListItemClick(final int position) {
        // A tap while a sound and its pause are running is dropped entirely, not queued.
        if (!isBusy) {
            if (this.isPlayingMode) {
                if (this.isAudioAvailable) {
                    // The name joins the code and the prefix with no separator: code "DE" and
                    // image "food.jpg" give "DEvocab_food.mp3"; replace swaps every ".jpg" in the
                    // name.
                    soundFileName = targetLanguageCode + "vocab_" + items.get(position).imageFileName.replace(".jpg", ".mp3");
                    // Set before playback starts so that a second tap during the sound is ignored.
                    isBusy = true;
                    Utils.playFile(FileUtils.getFiftyLangFile(soundFileName, getActivity()), getActivity(), new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            // Short pause after the sound before opening the topic
                            new AsyncTask<String, String, String>() {
                                @Override
                                protected String doInBackground(String... arg0) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    showMenu(position);
                                    // Cleared only after the menu has been requested, so the next
                                    // tap is accepted once the topic is open.
                                    isBusy = false;
                                }
                            }.execute();
                        }
                    });
                } else {
                    DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
                }
            } else {
                // Without playing mode the topic opens at once and isBusy is not used.
                showMenu(position);
            }
        }
    }

    private void showMenu(int position) {

        // The license check is made here as well as by the row colors, so a greyed row can never
        // open its topic.
        if (!isLicensed
                && position >= NUMBER_OF_FREE_LESSON) {
            showPurchaseDialog();
        } else {
            Bundle bundle = new Bundle();
            // The topic's id and its native label are the two values the menu controller receives.
            bundle.putString("KEY_TOPICS_ID", items.get(position).id);
            bundle.putString("KEY_TOPICS_NAME", items.get(position).nativeLable);
            pushViewController(new VocabularyMenuViewController(getTabRootManager(), bundle));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            // Only a change from unlicensed to licensed refreshes the rows, turning greyed rows
            // black; the new value is kept in either case.
            if ("IN_APP_PURCHASED_ITEM_CHANGED_TIME".equals(key)) {
                boolean licensedNow = getActivity().isLicensed(targetLanguageCode);
                if (licensedNow != isLicensed) {
                    isLicensed = licensedNow;
                    if (isLicensed) {
                        adap.notifyDataSetChanged();
                    }
                }
            } else if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
                float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
                // The title size is set directly because it is not part of the adapter.
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * (otherTextFontSizeFactor));
            } else if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {
                // Row sizes are read by getView, so the new size appears after
                // notifyDataSetChanged.
                sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
                adap.notifyDataSetChanged();
            } else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
                sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();
                adap.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPurchaseDialog() {
        try {
            // Full-screen, transparent and not cancelable, so only the three buttons close it.
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.rd_purchase_request_layout, null);
            dialog.setContentView(view);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);

            ((TextView) dialog.findViewById(R.id.text_view)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (getActivity().getOtherTextFontSizeFactor()) * getResources().getDimensionPixelSize(R.dimen.dialog_text_size));

            final Typeface targetTypeface = Utils.getTypeface(getActivity(), targetLanguageCode);

            final Button buyAllButton = (Button) dialog.findViewById(R.id.buy_all_button);
            final Button invisibleBuyAllButton = (Button) dialog.findViewById(R.id.invisible_buy_all_button);
            final Button buyThisButton = (Button) dialog.findViewById(R.id.buy_this_button);
            final Button invisibleBuyThisButton = (Button) dialog.findViewById(R.id.invisible_buy_this_button);
            final Button notNowButton = (Button) dialog.findViewById(R.id.not_now_button);

            // In mono-lingual builds both buy-all buttons are hidden, leaving only buying this
            // language and declining.
            if (Constants.IS_MONO_LINGUAL) {
                buyAllButton.setVisibility(View.GONE);
                invisibleBuyAllButton.setVisibility(View.GONE);
            }

            // For the target code "BN" no learning-language typeface is applied to any button, and
            // the buy text is built from the string "Bangla" instead of the code.
            if (!"BN".equals(targetLanguageCode)) {
                buyAllButton.setTypeface(targetTypeface);
                invisibleBuyAllButton.setTypeface(targetTypeface);
            }

            if (!"BN".equals(targetLanguageCode)) {
                buyThisButton.setText(StringUtils.getStringBuyButton(targetLanguageCode));
                buyThisButton.setTypeface(targetTypeface);
                // Each invisible button is given the same text and typeface as its visible
                // counterpart.
                invisibleBuyThisButton.setText(StringUtils.getStringBuyButton(targetLanguageCode));
                invisibleBuyThisButton.setTypeface(targetTypeface);
            } else {
                buyThisButton.setText(StringUtils.getStringBuyButton("Bangla"));
                invisibleBuyThisButton.setText(StringUtils.getStringBuyButton("Bangla"));
            }

            if (!"BN".equals(targetLanguageCode)) {
                notNowButton.setTypeface(targetTypeface);
            }

            // Every button dismisses the dialog before acting, so the dialog is gone even if the
            // purchase request fails.
            buyAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // "ALL" is passed through purchase to Utils.getProductId the same way a
                    // language code is.
                    purchase("ALL");
                }
            });

            buyThisButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    purchase(targetLanguageCode);
                }
            });

            notNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter hides the field of the same name, so the product id comes from the argument,
     * which may be "ALL". A purchase is requested only while the device is online; otherwise a
     * go-online message is shown.
     */
    private void purchase(String targetLanguageCode) {
        try {
            if (Utils.isDeviceOnline(getActivity())) {
                getActivity().requestPurchase(Utils.getProductId(targetLanguageCode));
            } else {
                DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringGoOnlineBuy());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
