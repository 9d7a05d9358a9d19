/*
 * Shows a list of number words in the learning language, each paired with its native-language
 * translation, and plays an audio clip when a row is tapped. The constructor reads text sizes,
 * finds its views and starts a background task that replaces the shared wordlists vector with rows
 * from the database accessor. The adapter is attached to the list only after that task finishes,
 * and it reads wordlists for every row. Tapping a row builds a PlayClickListener from the row's
 * first column, which plays a local audio file or downloads it first when it is absent. Font-size
 * preference changes recompute the sizes and redraw the rows.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DownloadCompleteListener;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.util.Vector;

public class LearnNumberViewController extends AbstractViewController {

    private View v;

    private ListView listView;

    private TextView titleTextView;

    private EfficientAdapter adap;

    /**
     * textSize3 is the base for the title, and textSize5 is the base for row text; each language's
     * factor scales textSize5 into sizeNative or sizeLearning, which getView applies on every
     * bind.
     */
    private float textSize3, textSize5, sizeNative, sizeLearning;

    /**
     * Starts empty, so getCount returns 0 until the load finishes; doInBackground replaces the
     * vector instead of adding to it, and a failed load leaves it unchanged.
     */
    private Vector<String[]> wordlists = new Vector<String[]>();

    private Bundle args;

    public LearnNumberViewController(AbstractTabRootManager tabRootManager, Bundle args) {
        super(tabRootManager, R.layout.rd_learn_numbers);
        try {

            textSize3 = getActivity().getTextSize3();
            textSize5 = getActivity().getTextSize5();
            // This factor scales only the title; row text uses the per-language factors below.
            float factor = getActivity().getOtherTextFontSizeFactor();
            sizeNative = getActivity().getNativeLangFontSizeFactor() * textSize5;
            sizeLearning = getActivity().getLearningLangFontSizeFactor() * textSize5;
            this.args = args;
            v = getView();
            listView = (ListView) v.findViewById(R.id.list_view);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);

            // Created now, but handed to the list only in onPostExecute, once wordlists holds the
            // loaded rows.
            adap = new EfficientAdapter(getActivity());

            // the adapter is attached once the number data has been loaded
            new AsyncTask<String, String, String>() {

                private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

                protected void onPreExecute() {
                    // Shown on the UI thread before loading starts and dismissed in onPostExecute.
                    spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
                    spinnerProgressDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        // Runs off the UI thread and reads the selected language id from the
                        // constructor's Bundle. Any exception is printed and swallowed, so
                        // wordlists keeps its earlier contents and the list is still attached
                        // afterwards.
                        wordlists = getActivity().getDatabaseAccessor().getNumberLessonData(args.getString("SELECTED_LANGUAGE_ID"),
                                getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode()),
                                Utils.getUserNativeLanguageCode(), Utils.getLearingLanguageCode());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                protected void onPostExecute(String result) {
                    try {
                        listView.setAdapter(adap);
                        spinnerProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }.execute();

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
            // Reads the shared vector directly, so the row count follows whatever the background
            // load assigned.
            return wordlists.size();
        }

        public Object getItem(int position) {
            // Returns column 1, the learning-language word.
            return wordlists.get(position)[1];
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A new row is inflated and its child views are cached in a ViewHolder tag; a
                // recycled row reads that holder back, so findViewById runs once per row view.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.rd_learn_numbers_content, null);

                    holder = new ViewHolder();
                    holder.buttonsLayout = (LinearLayout) convertView.findViewById(R.id.buttons_layout);
                    holder.playSoundButton = (Button) convertView.findViewById(R.id.play_sound_button);
                    holder.topWord = (TextView) convertView.findViewById(R.id.top_word_text);
                    holder.bottomWord = (TextView) convertView.findViewById(R.id.bottom_word_text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // row layout: [0] file index, [1] learning language word, [2] native language word
                holder.topWord.setText(wordlists.get(position)[1]);
                holder.topWord.setTypeface(Utils.getTypeface(context, Utils.getLearingLanguageCode()));
                holder.topWord.setGravity(Utils.getGravity(context, Utils.getLearingLanguageCode()));
                holder.bottomWord.setText(wordlists.get(position)[2]);
                holder.bottomWord.setTypeface(Utils.getTypeface(context, Utils.getUserNativeLanguageCode()));
                holder.bottomWord.setGravity(Utils.getGravity(context, Utils.getUserNativeLanguageCode()));

                // Column 0 is parsed as an integer in the listener's constructor; a non-numeric
                // value throws, the catch below prints it, and the rest of this row's setup,
                // including the text sizes, is skipped.
                PlayClickListener pListener = new PlayClickListener(wordlists.get(position)[0]);
                // The whole row and its play button share one listener. A fresh listener is set on
                // every bind and replaces the one a recycled view carried, so a tap always matches
                // the current position.
                convertView.setOnClickListener(pListener);
                holder.playSoundButton.setOnClickListener(pListener);

                // Sizes are read on each bind, so notifyDataSetChanged after a preference change
                // is enough to apply new sizes.
                holder.topWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
                holder.bottomWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            LinearLayout buttonsLayout;

            Button playSoundButton;

            TextView topWord;

            TextView bottomWord;
        }

    }

    public class PlayClickListener implements View.OnClickListener {
        private int fIndex;

        public PlayClickListener(String index) {
            fIndex = Integer.parseInt(index);
        }

        @Override
        public void onClick(View v) {
            try {
                Log.i("DREG", "HERE WE ARE");
                Utils.stopPlaying();

                MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                    }
                };
                // The row index is scaled by 20 to get the file number, e.g. index 3 gives 60;
                // that number picks both the local file name and the download URL.
                int fileNumer = fIndex * 20;
                String fileName = FileUtils.getFileName(fileNumer, getActivity());
                final File file = FileUtils.getFiftyLangFile(fileName, getActivity());
                // A file that is missing or has zero length is treated as absent and must be
                // downloaded before it can play.
                if (!file.exists() || file.length() <= 0) {
                    // download the missing audio file first, then play it
                    if (Utils.isDeviceOnline(getActivity())) {
                        DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading), getString(R.string.audio_file)),
                                Toast.LENGTH_LONG);
                        String fileUrl = FileUtils.getLessonFileURL(fileNumer);
                        DownloadCompleteListener dcl = new DownloadCompleteListener() {

                            @Override
                            public void success() {
                                // Plays the same File object that the download was written into.
                                Utils.playFile(file, getActivity(), ocl);
                            }

                            @Override
                            public void exception(Exception e) {
                                DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
                            }

                        };
                        FileUtils.downloadFile(getActivity(), file, dcl, fileUrl);
                    } else {
                        DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
                    }
                } else {
                    Utils.playFile(file, getActivity(), ocl);
                }

            } catch (Exception e) {
                // Any failure while handling the tap is shown to the user as a toast carrying the
                // exception message.
                DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // The other-text factor resizes only the title. The two language factors recompute a
            // row size and notify the adapter, so visible rows rebind with the new size.
            if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
                float factor = getActivity().getOtherTextFontSizeFactor();
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
            } else if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {
                sizeNative = getActivity().getNativeLangFontSizeFactor() * textSize5;
                adap.notifyDataSetChanged();
            } else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
                sizeLearning = getActivity().getLearningLangFontSizeFactor() * textSize5;
                adap.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
