/*
 * Runs a picture memory quiz: a grid of word images is shown for a set number of seconds, then one
 * image is replaced by a question mark and the player picks its word from a list of options. Word
 * data is fetched on a background task into nextItems and nextTestItems, copied into items and
 * testItems by showImages, and drawn by AdvancedListAdapter as image rows, a label row and option
 * rows whose look depends on mode. showCounting moves mode from memorizing to exam, a tap moves it
 * to view-result, and testClicked scores the answer and either starts the next prefetched round
 * or, after NUMBER_OF_GAME answers, asks for a name and saves the score.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.FileUtils;
import com.miletor.utils.ImageUtils;
import com.miletor.utils.Utils;

import java.util.List;
import java.util.Vector;

public class PlayGameViewController extends AbstractViewController {

    /**
     * Base text sizes read from the activity in the constructor; the font factors from preferences
     * are multiplied onto them, so these stay unscaled and the factors can be reapplied whenever
     * they change.
     */
    private float textSize5;
    private float textSize4;
    private float textSize3;
    private float textSizeButtonDefault;
    private float textSize1;

    /**
     * Switches between child 0, shown while the first batch of words loads, and child 1, the game
     * list.
     */
    private ViewAnimator mainViewAnimator;

    private ListView listView;

    private TextView progressTextView;
    private Button settingButton;
    private TextView counterView;

    /**
     * Number of images in the memorizing grid, read from preferences; together with
     * numberOfOptions it sets how many words each fetch asks for.
     */
    private int numberOfImages;
    /**
     * Side length in pixels of each square grid image: half the screen width minus 10, so two
     * images fit on a row. For a 720 px wide screen this is 350.
     */
    private int imageWidthGrid;

    /**
     * Prefetched words for the next round, filled by the loadImages background task and copied
     * into items by showImages.
     */
    private Vector<ListItem> nextItems = new Vector<PlayGameViewController.ListItem>();
    /**
     * Words shown in the current grid; getCount and getView read it to lay out two images per row.
     */
    private Vector<ListItem> items = new Vector<PlayGameViewController.ListItem>();
    /**
     * Prefetched wrong options for the next round.
     */
    private Vector<ListItem> nextTestItems = new Vector<PlayGameViewController.ListItem>();
    /**
     * Options of the current round: the fetched wrong ones plus the hidden image's word, inserted
     * at listCorrectIndex by showImages.
     */
    private Vector<ListItem> testItems = new Vector<PlayGameViewController.ListItem>();
    private AdvancedListAdapter listAdapter;

    /**
     * Current phase of a round; it decides what getCount counts and what getView draws, and option
     * taps act only in MODE_EXAM.
     */
    private int mode;
    private static final int MODE_MEMOROZING = 0;
    private static final int MODE_EXAM = 1;
    private static final int MODE_VIEW_RESULT = 2;

    /**
     * Index into items of the image hidden behind the question mark during the exam.
     */
    private int gridImageIndex;
    /**
     * Position in testItems of the correct answer; testClicked compares the tapped index with it.
     */
    private int listCorrectIndex;

    /**
     * Option index the player tapped, used in MODE_VIEW_RESULT to color only that row.
     */
    private int clickedIndex;
    private View v;

    /**
     * Option count from preferences; each fetch asks for numberOfOptions - 1 wrong words, since
     * the right one comes from the grid.
     */
    private int numberOfOptions;

    /**
     * Seconds the grid stays visible before the exam starts; also the divisor for the label fade
     * in showCounting.
     */
    private int gameTime;

    private TextView scoreView;

    /**
     * Answers given so far in this game; when it reaches NUMBER_OF_GAME the name dialog is shown
     * instead of a new round.
     */
    private int testCount;

    private int successCount;

    private int errorCount;

    /**
     * Number of answered rounds that ends a game.
     */
    private static final int NUMBER_OF_GAME = 10;

    /**
     * Alpha from 0 to 255 for the label row text, lowered each second by showCounting so the
     * prompt fades, and set back to 255 when the exam starts.
     */
    private int messageColorAlpha;

    /**
     * Two zero-padded counts separated by a space, so successes fill characters 0 to 1 and errors
     * 3 to 4, the ranges showScore colors; this holds while both counts stay below 100.
     */
    private final static String SCORE_FORMAT = "%02d %02d";

    /**
     * Arguments passed to the constructor; saveData reads the lesson index from them.
     */
    private Bundle args;

    /**
     * Pixel size of the label row text.
     */
    private float size;

    private Typeface nativeTypeFace;
    private Typeface targetTypeFace;

    /**
     * Pixel size of the native-language option text; sizeLearning below is the same for the
     * learning-language text.
     */
    private float sizeNative;

    private float sizeLearning;

    /**
     * Reads text sizes and typefaces, finds the views, loads settings and sets up the adapter,
     * then starts a game in the memorizing phase with zeroed scores; loadImages(true) fetches the
     * first round and shows it. Any exception is printed and leaves the controller partly set up.
     */
    public PlayGameViewController(AbstractTabRootManager tabRootManager, Bundle args) {
        super(tabRootManager, R.layout.play_game);

        try {

            textSize1 = getActivity().getTextSize1();

            textSize3 = getActivity().getTextSize3();

            textSize4 = getActivity().getTextSize4();

            textSize5 = getActivity().getTextSize5();

            textSizeButtonDefault = getActivity().getTextSizeButtonDefault();

            float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();

            size = textSize4 * otherTextFontSizeFactor;

            sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();

            sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();

            this.args = args;

            v = getView();

            mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);

            listView = (ListView) v.findViewById(R.id.list_view);

            nativeTypeFace = Utils.getTypeface(getActivity(), Utils.getUserNativeLanguageCode());
            targetTypeFace = Utils.getTypeface(getActivity(), Utils.getLearingLanguageCode());

            settingButton = (Button) v.findViewById(R.id.button_settings);

            listView = (ListView) v.findViewById(R.id.list_view);

            counterView = (TextView) v.findViewById(R.id.counter_view);

            scoreView = (TextView) v.findViewById(R.id.score_view);

            imageWidthGrid = (getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2) - 10;

            progressTextView = (TextView) v.findViewById(R.id.progress_text_view);

            progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);

            counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);

            scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);

            settingButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * otherTextFontSizeFactor);

            // Settings must be loaded before loadImages runs, because the fetch size is built from
            // numberOfImages and numberOfOptions.
            loadSettings();

            listAdapter = new AdvancedListAdapter(getActivity());

            // Connect the adapter with the listView
            listView.setAdapter(listAdapter);

            // Opens the game preferences screen; its changes come back through
            // onSharedPreferenceChanged.
            settingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pushViewController(new GamePreferencesViewController(getTabRootManager()));
                }
            });

            // Start state of a game: memorizing, timer hidden, zero scores and a fully opaque
            // label.
            mode = MODE_MEMOROZING;

            counterView.setVisibility(View.INVISIBLE);

            testCount = 0;

            successCount = 0;

            errorCount = 0;

            messageColorAlpha = 255;

            showScore();

            // Passing true makes loadImages show the loading child first and display the round as
            // soon as the words arrive.
            loadImages(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Count and time settings update their fields for the next fetch or timer, the
     * settings-changed key restarts the game through reload, and the font factor keys rescale the
     * views from the unscaled base sizes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if ("NUMBER_OF_IMAGES_KEY".equals(key)) {
                numberOfImages = getSharedPreferences().getInt(GamePreferencesViewController.NUMBER_OF_IMAGES_KEY, GamePreferencesViewController.DEFAULT_NUMBER_OF_IMAGES);
            } else if ("NUMBER_OF_OPTIONS_KEY".equals(key)) {
                numberOfOptions = getSharedPreferences().getInt(GamePreferencesViewController.NUMBER_OF_OPTIONS_KEY, GamePreferencesViewController.DEFAULT_NUMBER_OF_OPTIONS);
            } else if ("NUMBER_OF_SECS_KEY".equals(key)) {
                gameTime = getSharedPreferences().getInt(GamePreferencesViewController.NUMBER_OF_SECS_KEY, GamePreferencesViewController.DEFAULT_NUMBER_OF_SECS);
            } else if ("PLAY_GAME_SETTING_CHANGED_KEY".equals(key)) {
                // Restarts the whole game so the new settings apply to a fresh round.
                reload();
            } else if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
                float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
                progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
                counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);
                scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
                settingButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * otherTextFontSizeFactor);
                // size is read by getView for the label row, so the new value shows on the next
                // redraw.
                size = textSize4 * otherTextFontSizeFactor;
            } else if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {
                sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
                // Option rows read sizeNative and sizeLearning in getView, so a redraw applies the
                // new size.
                listAdapter.notifyDataSetChanged();
            } else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
                sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the image count, option count and seconds from shared preferences, using the
     * GamePreferencesViewController defaults when a value is unset.
     */
    private void loadSettings() {
        try {
            numberOfImages = getSharedPreferences().getInt(GamePreferencesViewController.NUMBER_OF_IMAGES_KEY, GamePreferencesViewController.DEFAULT_NUMBER_OF_IMAGES);

            numberOfOptions = getSharedPreferences().getInt(GamePreferencesViewController.NUMBER_OF_OPTIONS_KEY, GamePreferencesViewController.DEFAULT_NUMBER_OF_OPTIONS);

            gameTime = getSharedPreferences().getInt(GamePreferencesViewController.NUMBER_OF_SECS_KEY, GamePreferencesViewController.DEFAULT_NUMBER_OF_SECS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the game with current settings: scores and phase are reset, the list is redrawn
     * with the old items, and a new first round is fetched and shown.
     */
    private void reload() {
        try {
            loadSettings();

            mode = MODE_MEMOROZING;

            counterView.setVisibility(View.INVISIBLE);

            testCount = 0;

            successCount = 0;

            errorCount = 0;

            messageColorAlpha = 255;

            showScore();

            listAdapter.notifyDataSetChanged();

            loadImages(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scores a tapped option, then waits three seconds so the colored result stays on screen
     * before moving on. The counts are updated in onPreExecute on the UI thread, before the pause
     * starts.
     */
    private void testClicked(final int index) {
        try {
            new AsyncTask<String, String, String>() {
                @Override
                protected void onPreExecute() {

                    try {
                        // index is the option's position in testItems, so a match with
                        // listCorrectIndex means the hidden word was chosen.
                        if (listCorrectIndex == index) {
                            successCount++;
                        } else {
                            errorCount++;
                        }

                        testCount++;

                        showScore();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                protected String doInBackground(String... params) {

                    try {
                        // The background step only pauses; it does no other work.
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String result) {

                    try {
                        // Once NUMBER_OF_GAME answers are in, the game ends with a name prompt;
                        // otherwise the next round uses the words prefetched during this one.
                        if (testCount >= PlayGameViewController.NUMBER_OF_GAME) {
                            DialogUtils.popForName(getActivity(), new DialogUtils.OnNameInputButtonClickListener() {

                                @Override
                                public void onClick(Dialog dialog, String name) {
                                    // An empty name keeps the dialog open with a hint toast, so a
                                    // score is not saved without a name.
                                    if (name == null || name.length() <= 0) {
                                        DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
                                    } else {
                                        dialog.dismiss();
                                        saveData(name);
                                        finish();
                                        // After saving, this view is closed and tab index 2 is
                                        // selected.
                                        getActivity().setCurrentTabIndex(2);
                                    }
                                }
                            }, new DialogUtils.OnNameInputButtonClickListener() {

                                // Second listener: closes the dialog and this view without saving.
                                @Override
                                public void onClick(Dialog dialog, String name) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        } else {
                            // Empties the grid and redraws before showImages refills it from the
                            // prefetched words.
                            resetView();
                            showImages();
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

    /**
     * Shows the score as successes in green and errors in red. For 3 right and 1 wrong the text is
     * "03 01", with span 0 to 2 green on "03" and span 3 to 5 red on "01".
     */
    private void showScore() {
        try {
            String tempScore = String.format(SCORE_FORMAT, successCount, errorCount);

            Spannable spanText = new SpannableString(tempScore);

            spanText.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_green), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_red), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            scoreView.setText(spanText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches numberOfImages + numberOfOptions - 1 random words for the learning and native
     * language off the UI thread, putting the first numberOfImages into nextItems and the rest
     * into nextTestItems. With isFirstTime the loading child is shown first and the round is
     * displayed when the fetch ends; otherwise the words wait as the prefetch for the next round.
     */
    private void loadImages(final boolean isFirstTime) {
        try {
            new AsyncTask<String, String, String>() {
                @Override
                protected void onPreExecute() {
                    try {
                        if (isFirstTime) {
                            mainViewAnimator.setDisplayedChild(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected String doInBackground(String... params) {
                    try {

                        // Each row holds, in order, word id, image file name, learning-language
                        // label and native label, as the ListItem constructor takes them. Example:
                        // 6 images and 4 options request 9 words, 6 for the grid and 3 wrong
                        // options.
                        List<String[]> gameRandomWords = getActivity().getDatabaseAccessor().getGameRandomWords(Utils.getLearingLanguageCode(), Utils.getUserNativeLanguageCode(), numberOfImages + numberOfOptions - 1);

                        // The lists are cleared before filling, so when the fetch throws, the next
                        // round gets only the words added before that point.
                        nextItems.clear();
                        nextTestItems.clear();

                        // Migrating the data into a more readable and easy to
                        // use format
                        for (int i = 0; i < numberOfImages; i++) {
                            ListItem listItem = new ListItem(gameRandomWords.get(i)[0], gameRandomWords.get(i)[1], gameRandomWords.get(i)[2], gameRandomWords.get(i)[3]);
                            nextItems.add(listItem);
                        }

                        // Starts where the grid loop stopped and takes whatever rows remain, so a
                        // shorter result gives fewer options.
                        for (int i = numberOfImages; i < gameRandomWords.size(); i++) {
                            ListItem listItem = new ListItem(gameRandomWords.get(i)[0], gameRandomWords.get(i)[1], gameRandomWords.get(i)[2], gameRandomWords.get(i)[3]);
                            nextTestItems.add(listItem);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        if (isFirstTime) {
                            showImages();
                            // The game child is shown after showImages so the list is already
                            // filled when it appears.
                            mainViewAnimator.setDisplayedChild(1);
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

    /**
     * Starts a round: copies the prefetched words into items and testItems, picks the hidden image
     * and the slot of its word among the options, shows the grid in memorizing mode and starts the
     * timer. loadImages(false) runs last, after the copy, so its fetch refills the next lists for
     * the round after this one.
     */
    private void showImages() {
        try {
            // Items are copied one by one into separate vectors, so the next loadImages can clear
            // the prefetch lists without emptying this round.
            items.clear();

            for (int i = 0; i < nextItems.size(); i++) {
                items.add(nextItems.get(i));
            }

            testItems.clear();

            for (int i = 0; i < nextTestItems.size(); i++) {
                testItems.add(nextTestItems.get(i));
            }

            // Determine which of the images to show the question for
            gridImageIndex = (int) (nextItems.size() * Math.random());

            // Determine the options list
            listCorrectIndex = (int) ((testItems.size() + 1) * Math.random());

            // testItems holds the wrong options fetched for this round (numberOfOptions - 1 at the
            // fetch), so after this step the hidden image's word sits at listCorrectIndex. For
            // example, with 2 wrong options and index 2 it is appended as the third entry.
            if (listCorrectIndex == testItems.size()) {
                testItems.add(items.get(gridImageIndex));
            } else {
                testItems.insertElementAt(items.get(gridImageIndex), listCorrectIndex);
            }

            // Memorizing mode leaves the option rows out of getCount and shows every image,
            // including the one that will be hidden.
            mode = MODE_MEMOROZING;

            listAdapter.notifyDataSetChanged();

            // Show the timer
            showCounting();

            // Prefetches the next round while this one is played.
            loadImages(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the grid so the old images disappear before the next round is shown.
     */
    private void resetView() {
        try {
            items.clear();
            listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts down gameTime seconds on a background task, updating the counter and fading the label
     * once per second, then switches to MODE_EXAM, which reveals the options and the question
     * mark. For gameTime 10 the alpha steps through 255, 229, 204 and so on down to 25, and is set
     * back to 255 at the end.
     */
    private void showCounting() {
        try {
            new AsyncTask<String, String, String>() {

                // Remaining seconds; decremented on the background thread and read in
                // onProgressUpdate.
                private int counter;

                @Override
                protected void onPreExecute() {
                    counter = gameTime;
                    counterView.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    // Redraws so the label row picks up the new messageColorAlpha.
                    if (counter > 0) {
                        listAdapter.notifyDataSetChanged();
                        counterView.setText(Integer.toString(counter));
                    }
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        while (counter > 0) {
                            // counter runs from gameTime down to 1, so alpha stays above 0 in the
                            // loop; with gameTime 0 the loop is skipped, the exam starts at once
                            // and the division is never reached.
                            messageColorAlpha = (counter * 255) / gameTime;
                            publishProgress();
                            Thread.sleep(1000);
                            counter--;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        counterView.setVisibility(View.INVISIBLE);
                        // Entering the exam makes getCount include testItems and getView swap the
                        // hidden image for the question mark.
                        mode = MODE_EXAM;
                        messageColorAlpha = 255;
                        listAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One word of a round: its id, image file name, label in the learning language and label in
     * the native language.
     */
    class ListItem {
        String wordId;
        String imageFileName;
        String targetLable;
        String nativeLable;

        public ListItem(String wordId, String imageFileName, String targetLable, String nativeLable) {
            this.wordId = wordId;
            this.imageFileName = imageFileName;
            this.targetLable = targetLable;
            this.nativeLable = nativeLable;

        }
    }

    /**
     * Lays out the game as a single list: the first ceil(n/2) rows show two images each, the next
     * row is the prompt label, and each later row is one option. For 5 images, rows 0 to 2 hold
     * images 0-1, 2-3 and 4, row 3 is the label, and rows 4 onward map to testItems indexes 0
     * onward.
     */
    public class AdvancedListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public AdvancedListAdapter(Context context) {
            this.context = context;
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unnecessary calls
            // to findViewById() on each row.
            try {
                ViewHolder holder;

                // When convertView is not null, we can reuse it directly,
                // there is no need
                // to re-inflate it. We only inflate a new View when the
                // convertView
                // supplied by ListView is null.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.vocabulary_game_content, null);

                    // Creates a ViewHolder and store references to the
                    // children views
                    // we want to bind data to.
                    holder = new ViewHolder();

                    // Each inflated row holds all three layouts and getView shows one and hides
                    // the other two, so any recycled row can be bound to any position.
                    holder.listTopView = convertView.findViewById(R.id.list_top_view);

                    holder.listMiddleLabelView = convertView.findViewById(R.id.list_middle_label_view);

                    holder.listBottomView = convertView.findViewById(R.id.list_bottom_view);

                    holder.leftImageView = (ImageView) convertView.findViewById(R.id.left_image_view);

                    holder.rightImageView = (ImageView) convertView.findViewById(R.id.right_image_view);

                    holder.labelView = (TextView) convertView.findViewById(R.id.label_view);

                    holder.mcqTopView = (TextView) convertView.findViewById(R.id.mcq_top_view);
                    // Typefaces are set once per inflated row, since they do not change during the
                    // game.
                    holder.mcqTopView.setTypeface(targetTypeFace);

                    holder.mcqBottomView = (TextView) convertView.findViewById(R.id.mcq_bottom_view);
                    holder.mcqBottomView.setTypeface(nativeTypeFace);

                    convertView.setTag(holder);
                } else {
                    // Get the ViewHolder back to get fast access to the
                    // child views.
                    holder = (ViewHolder) convertView.getTag();
                }

                // Set the correct view
                if ((position < (items.size() / 2 + items.size() % 2))) {
                    holder.listTopView.setVisibility(View.VISIBLE);

                    holder.listMiddleLabelView.setVisibility(View.GONE);

                    holder.listBottomView.setVisibility(View.GONE);

                    // Image row p shows items 2p on the left and 2p+1 on the right; a side without
                    // an item is cleared so a recycled view shows no stale picture.
                    if ((position * 2) < items.size()) {
                        // Only in the exam is the hidden image replaced by the question drawable;
                        // in memorizing and result modes all pictures are shown.
                        if ((position * 2) == gridImageIndex && mode == MODE_EXAM) {
                            holder.leftImageView.setImageBitmap(ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.question), imageWidthGrid, imageWidthGrid));
                        } else {
                            // The image file is found by prefixing "vocab_" to the stored file
                            // name, then decoded and resized to an imageWidthGrid square on each
                            // bind.
                            holder.leftImageView.setImageBitmap(ImageUtils.getResizeImage(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile("vocab_" + items.get((position * 2)).imageFileName, context).getAbsolutePath()), imageWidthGrid, imageWidthGrid));
                        }
                    } else {
                        holder.leftImageView.setImageBitmap(null);
                    }

                    if (((position * 2) + 1) < items.size()) {
                        if (((position * 2) + 1) == gridImageIndex && mode == MODE_EXAM) {
                            holder.rightImageView.setImageBitmap(ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.question), imageWidthGrid, imageWidthGrid));
                        } else {
                            holder.rightImageView.setImageBitmap(ImageUtils.getResizeImage(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile("vocab_" + items.get((position * 2) + 1).imageFileName, context).getAbsolutePath()), imageWidthGrid, imageWidthGrid));
                        }
                    } else {
                        holder.rightImageView.setImageBitmap(null);
                    }
                } else if (position == ((items.size() / 2 + items.size() % 2))) {
                    holder.listTopView.setVisibility(View.GONE);

                    holder.listMiddleLabelView.setVisibility(View.VISIBLE);

                    holder.listBottomView.setVisibility(View.GONE);

                    // Alpha comes from showCounting, so the prompt fades during the countdown.
                    holder.labelView.setTextColor(Color.argb(messageColorAlpha, 0, 0, 0));
                    holder.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

                    if (mode == MODE_MEMOROZING) {
                        holder.labelView.setVisibility(View.VISIBLE);
                        holder.labelView.setText(getString(R.string.memorize_the_images));
                    } else if (mode == MODE_EXAM) {
                        holder.labelView.setVisibility(View.VISIBLE);
                        holder.labelView.setText(getString(R.string.what_is_missing));
                    } else if (mode == MODE_VIEW_RESULT) {
                        // In result mode the label is made invisible rather than gone, so the row
                        // keeps its height.
                        holder.labelView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.listTopView.setVisibility(View.GONE);

                    holder.listMiddleLabelView.setVisibility(View.GONE);

                    holder.listBottomView.setVisibility(View.VISIBLE);

                    // Offset past the image rows and the label row. With 5 images, position 4
                    // gives 4 - 3 - 1 = 0, the first option.
                    final int testIndex = position - (items.size() / 2 + items.size() % 2) - 1;

                    int bgId = R.drawable.listitem_bg_mid;

                    // Backgrounds give the options rounded ends: first option top, last bottom,
                    // others middle; index 0 is checked first, so a single option gets the top
                    // shape.
                    if (testIndex == 0) {
                        bgId = R.drawable.listitem_bg_top;
                    } else if (testIndex == (testItems.size() - 1)) {
                        bgId = R.drawable.listitem_bg_bottom;
                    }

                    // Only the tapped row changes in result mode: success shapes if it is the
                    // correct slot, error shapes otherwise.
                    if (testIndex == clickedIndex && mode == MODE_VIEW_RESULT) {
                        if (listCorrectIndex == clickedIndex) {
                            if (testIndex == 0) {
                                bgId = R.drawable.listitem_bg_success_top;
                            } else if (testIndex == (testItems.size() - 1)) {
                                bgId = R.drawable.listitem_bg_success_bottom;
                            } else {
                                bgId = R.drawable.listitem_bg_success_mid;
                            }
                        } else {
                            if (testIndex == 0) {
                                bgId = R.drawable.listitem_bg_error_top;
                            } else if (testIndex == (testItems.size() - 1)) {
                                bgId = R.drawable.listitem_bg_error_bottom;
                            } else {
                                bgId = R.drawable.listitem_bg_error_mid;
                            }
                        }
                    }

                    holder.listBottomView.setBackgroundResource(bgId);

                    ListItem listItem = testItems.get(testIndex);

                    holder.mcqTopView.setText(listItem.targetLable);
                    holder.mcqTopView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);

                    holder.mcqBottomView.setText(listItem.nativeLable);
                    holder.mcqBottomView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);

                    // A new listener is set on each bind so it captures this row's testIndex.
                    holder.listBottomView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Taps count only in the exam; switching to result mode at once means
                            // further taps during testClicked's three-second pause do nothing.
                            if (mode == MODE_EXAM) {
                                clickedIndex = testIndex;
                                mode = MODE_VIEW_RESULT;
                                listAdapter.notifyDataSetChanged();
                                testClicked(testIndex);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Rows have no stable ids; every position returns 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Image rows, plus the label row, plus the options once the exam
         * has started.
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            int count = 0;

            if (items != null) {
                // Image rows round up, so 5 images give 3 rows; the label row is added only when
                // there is at least one image row, and options only once the timer has ended.
                count = (items.size() / 2 + items.size() % 2);

                if (count > 0) {
                    count = count + 1;
                }

                if (mode != MODE_MEMOROZING) {
                    count = count + testItems.size();
                }
            }

            return count;
        }

        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        /**
         * The cells (view holders).
         */
        class ViewHolder {
            View listTopView;
            View listMiddleLabelView;
            View listBottomView;

            ImageView leftImageView;
            ImageView rightImageView;

            TextView labelView;

            TextView mcqTopView;
            TextView mcqBottomView;
        }
    }

    /**
     * Save the data
     */
    private void saveData(String name) {
        // Score
        String score = Integer.toString(Math.round((successCount * 100) / (successCount + errorCount))) + " %";

        // The score string is a whole percentage followed by " %": for 7 right and 3 wrong, 700 /
        // 10 gives "70 %". It is stored with the player's name, the learning language's id and the
        // lesson index.
        String languageId = getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode());

        // Lesson index from the constructor arguments, 0 when none was passed.
        int levelIndex = args.getInt("LESSON_INDEX", 0);

        // Save the score
        getActivity().getDatabaseAccessor().saveScore(name, score, languageId, Integer.toString(levelIndex));

        // Save the time
        Utils.putValue("SCORE_DATA_CHANGED_TIME", System.currentTimeMillis());
    }
}
