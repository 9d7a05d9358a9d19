/*
 * Runs a listening quiz on numbers in the learning language. The constructor sizes and styles the
 * views and wires the play button and the four option views, then loads test rows from the
 * database on a background task and shows the first question. A question pairs the row at count
 * with the rows 10, 20 and 30 further on, placed by correctIndex. Options accept taps only after
 * the play button's clip has finished, and isBusy blocks input while data loads, while answer
 * audio plays and during the delay after an answer. After the last correct answer the user is
 * asked for a name and a percentage score is saved.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DialogUtils.SpinnerProgressDialog;
import com.miletor.utils.DownloadCompleteListener;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListeningComprehensionViewController extends
        AbstractViewController {
    /**
     * Base pixel sizes from the activity: titles and counters use textSize3 times the general
     * factor, and options use textSize4 times the learning-language factor.
     */
    private float textSize3;
    private float textSize4;

    private Button topImageButton;
    private TextView bottomTextView;
    private TextView titleTextView;
    private TextView successCountVirew;
    private TextView errorCountVirew;

    private TextView option1;
    private TextView option2;
    private TextView option3;
    private TextView option4;

    /**
     * Set when the current question's clip finishes, or when it cannot be played. Options refuse
     * taps until then, and showData clears it for each new question.
     */
    private boolean isListened;

    /**
     * Each row holds a number in [0], which selects an audio file, and display text in [1]. The
     * question count is size / 4, so 40 rows make 10 questions.
     */
    private List<String[]> testData;
    private int successCount;
    private int errorCount;
    /**
     * Position 0..3 of the correct row among the four options. It is picked in showData and read
     * by getCurrentData, the play button and optionClicked.
     */
    private int correctIndex;
    private View v;

    /**
     * The play button and the options ignore taps while this is set.
     */
    private boolean isBusy;
    private Bundle args;
    /**
     * Zero-based number of the current question, which is also the testData index of its correct
     * row.
     */
    private int count;
    /**
     * Incremented each time a clip cannot be played because the device is offline.
     */
    private int messageShowCount;

    public ListeningComprehensionViewController(
            AbstractTabRootManager rootManager, Bundle args) {
        super(rootManager, R.layout.rd_listening_comprehension);

        try {
            getActivity().hideTabWidget();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            textSize3 = getActivity().getTextSize3();
            textSize4 = getActivity().getTextSize4();
            float otherTextSize = getActivity().getOtherTextFontSizeFactor();
            float langFactorSize = getActivity().getLearningLangFontSizeFactor();

            this.args = args;
            v = getView();
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            bottomTextView = (TextView) v.findViewById(R.id.bottom_text_view);
            successCountVirew = (TextView) v.findViewById(R.id.success_count);
            errorCountVirew = (TextView) v.findViewById(R.id.error_count);
            topImageButton = (Button) v.findViewById(R.id.top_image_button);
            option1 = (TextView) v.findViewById(R.id.text_view1);
            option2 = (TextView) v.findViewById(R.id.text_view2);
            option3 = (TextView) v.findViewById(R.id.text_view3);
            option4 = (TextView) v.findViewById(R.id.text_view4);

            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextSize);
            successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextSize);
            errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextSize);
            option1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * langFactorSize);
            option2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * langFactorSize);
            option3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * langFactorSize);
            option4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * langFactorSize);

            Typeface ft = Utils.getTypeface(
                    getActivity(), Utils.getLearingLanguageCode());
            option1.setTypeface(ft);
            option2.setTypeface(ft);
            option3.setTypeface(ft);
            option4.setTypeface(ft);
            bottomTextView.setTypeface(ft);

            topImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This also blocks replay during the audio and delay that follow an answer.
                    if (isBusy) {
                        return;
                    }

                    // Plays the correct row's clip. Its completion unlocks the options, and
                    // playNumberFile also calls it with null when playback fails.
                    playNumberFile(Integer.parseInt(getCurrentData().get(correctIndex)[0]), new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            isListened = true;
                        }
                    });
                }
            });

            // Each option passes its fixed position, which optionClicked compares with
            // correctIndex.
            option1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(0, v);
                }
            });

            option2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(1, v);
                }
            });

            option3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(2, v);
                }
            });

            option4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(3, v);
                }
            });

            count = 0;
            errorCount = 0;
            successCount = 0;
            messageShowCount = 0;
            // Input stays locked until showData clears isBusy after loading.
            isBusy = true;
            new AsyncTask<String, String, String>() {
                private SpinnerProgressDialog spinnerProgressDialog;

                @Override
                protected void onPreExecute() {
                    spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
                    spinnerProgressDialog.show();
                }

                @Override
                protected String doInBackground(String... arg0) {
                    try {
                        // Runs off the main thread. On failure testData stays null and the
                        // exception is only printed.
                        testData = getActivity().getDatabaseAccessor().getNumberTestData(getActivity().getDatabaseAccessor()
                                .getLanguageId(Utils.getLearingLanguageCode()), Utils.getLearingLanguageCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // This runs back on the main thread, so views can be filled. The spinner
                        // is dismissed only after the first question is shown.
                        showData();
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

    @Override
    public void onDestroy() {
        try {
            // Undoes the constructor's tab hiding and portrait lock.
            getActivity().showTabWidget();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Shows the correct row's text under the options. It must be called before count advances.
     */
    private void fillBottomFields(int correctTextIndex) throws Exception {
        bottomTextView.setText(testData.get(count)[1]);
    }

    private void clearBottomFields() throws Exception {
        bottomTextView.setText("");
    }


    /**
     * Handles a tap on option 0..3. The tap is refused with a toast until the clip has been heard
     * and ignored while busy; otherwise it is scored, coloured and passed to processNext. After a
     * wrong answer isListened stays true, so the user may try again without replaying.
     */
    private void optionClicked(int index, View v) {
        try {
            if (!isListened) {
                DialogUtils.showToast(getActivity(), StringUtils.getStringListenSoundFirst(), Toast.LENGTH_SHORT);
                return;
            } else if (isBusy) {
                return;
            }

            // Locked before scoring so that a second tap during the answer's audio cannot be
            // counted twice.
            isBusy = true;
            boolean isCorrect = true;

            if (correctIndex == index) {
                successCount++;
                successCountVirew.setText(Integer.toString(successCount));
                v.setBackgroundResource(
                        R.drawable.button_fill_in_the_blank_background_success);
            } else {
                isCorrect = false;
                errorCount++;
                errorCountVirew.setText(Integer.toString(errorCount));
                v.setBackgroundResource(
                        R.drawable.button_fill_in_the_blank_background_error);
            }

            processNext(isCorrect, index, v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the tapped option's clip, then waits until a fixed time after the tap: 3000 ms for a
     * correct answer, 1000 ms for a wrong one. A correct answer leads to the next question or, on
     * the last one, to the name dialog; a wrong one resets the option and unlocks input.
     */
    private void processNext(final boolean isCorrect, final int index, final View v) {
        try {
            if (isCorrect) {
                fillBottomFields(index);
            }
            // Taken before playback so the wait counts from the tap. For example, a correct answer
            // whose clip ends 1200 ms later waits another 1800 ms; a clip longer than the limit
            // gives a negative wait, clamped to 0.
            final long time = System.currentTimeMillis();

            // getCurrentData rebuilds the list that is on screen, because count and correctIndex
            // have not changed yet, so index picks the tapped option's row.
            playNumberFile(Integer.parseInt(getCurrentData().get(index)[0]), new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        boolean isShowNew = false;

                        // Advances only when a later question exists. With 40 rows there are 10
                        // questions and count stops at 9, so the correct answer at count 9 leaves
                        // isShowNew false.
                        if (isCorrect && count < testData.size() / 4 - 1) {
                            count++;
                            isShowNew = true;
                        }

                        long timeToWait = 0;

                        if (isCorrect) {
                            timeToWait = time + 3000 - System.currentTimeMillis();
                        } else {
                            timeToWait = time + 1000 - System.currentTimeMillis();
                        }

                        // The rest runs after the wait without holding up the screen.
                        final boolean showNew = isShowNew;
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    clearBottomFields();

                                    if (isCorrect) {
                                        if (showNew) {
                                            // showData picks a new correctIndex and clears both
                                            // isBusy and isListened.
                                            showData();
                                        } else {
                                            // Last question answered: isBusy stays set, so the
                                            // quiz stays locked while the name dialog is open.
                                            DialogUtils.popForName(getActivity(), new DialogUtils.OnNameInputButtonClickListener() {
                                                @Override
                                                public void onClick(Dialog dialog, String name) {
                                                    // An empty name keeps the dialog open and shows a
                                                    // toast. A name saves the score, calls finish and
                                                    // switches to tab 2.
                                                    if (name == null || name.length() <= 0) {
                                                        DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
                                                        return;
                                                    }
                                                    dialog.dismiss();
                                                    saveData(name);
                                                    finish();
                                                    getActivity().setCurrentTabIndex(2);
                                                }
                                            }, new DialogUtils.OnNameInputButtonClickListener() {
                                                @Override
                                                public void onClick(Dialog dialog, String name) {
                                                    // This second listener leaves without saving a
                                                    // score.
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            });
                                        }
                                    } else {
                                        // Only the tapped option is reset; the error counter keeps
                                        // the wrong answer.
                                        v.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                                        isBusy = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, Math.max(timeToWait, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The correct entry is inserted at correctIndex among three others taken 10, 20 and 30 entries further on.
    private List<String[]> getCurrentData() {
        List<String[]> data = new ArrayList<String[]>();
        data.add(testData.get(count + 10));
        data.add(testData.get(count + 20));
        data.add(testData.get(count + 30));
        // Inserting into the three-entry list works for any correctIndex from 0 to 3; for example,
        // 3 appends the correct row last. testData must hold at least count + 31 rows.
        data.add(correctIndex, testData.get(count));

        return data;
    }

    /**
     * Starts a question by picking a random correct slot, setting the title and resetting
     * backgrounds and texts, then unlocks input and requires a fresh listen.
     */
    private void showData() {
        try {
            // Math.random() is below 1, so the cast truncates to 0..3.
            correctIndex = (int) (4 * Math.random());
            List<String[]> data = getCurrentData();

            // For example, count 0 with 40 rows shows "1/10".
            titleTextView.setText(Integer.toString(count + 1) + "/" + testData.size() / 4);

            option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
            option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
            option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
            option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);

            option1.setText(data.get(0)[1]);
            option2.setText(data.get(1)[1]);
            option3.setText(data.get(2)[1]);
            option4.setText(data.get(3)[1]);
            // These are cleared only after the views are filled, so an exception above leaves
            // input locked.
            isBusy = false;
            isListened = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any current playback, multiplies the row number by 20 to get the lesson file index,
     * and plays a local copy if it exists; otherwise it downloads the file first when online. When
     * the clip cannot be played, the listener is still called with null so the quiz keeps moving.
     */
    private void playNumberFile(int index, final OnCompletionListener onCompletionListener) {
        Utils.stopPlaying();
        index = index * 20;

        String fileName = FileUtils.getFileName(index, getActivity());
        final File toFile = FileUtils.getFiftyLangFile(fileName, getActivity());
        // A zero-length file counts as missing and is downloaded again.
        if (toFile.exists() && toFile.length() > 0) {
            Utils.playFile(toFile, getActivity(), onCompletionListener);
        } else if (Utils.isDeviceOnline(getActivity())) {
            DialogUtils.showToast(getActivity(),
                    String.format(getString(R.string.downloading), getString(R.string.audio_file)), Toast.LENGTH_SHORT);
            String urlStr = FileUtils.getLessonFileURL(index);
            DownloadCompleteListener dcl = new DownloadCompleteListener() {
                @Override
                public void success() {
                    Utils.playFile(toFile, getActivity(), onCompletionListener);
                }

                @Override
                public void exception(Exception e) {
                    // Completion is signalled on failure too, so a failed download still unlocks
                    // the options or advances after an answer.
                    onCompletionListener.onCompletion(null);
                    DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
                }
            };
            FileUtils.downloadFile(getActivity(), toFile, dcl, urlStr);
        } else {
            // Offline with no local copy, completion is signalled at once so the same flow
            // continues without audio.
            onCompletionListener.onCompletion(null);
            messageShowCount++;
            DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
        }
    }

    private void saveData(String name) {
        // Rounded to the nearest whole percent, so 2 of 3 gives 67 rather than 66.
        // successCount is at least 1 here, since this is reached only after a correct final
        // answer, so the divisor is never zero.
        String score = Integer.toString(Math.round(successCount * 100f / (successCount + errorCount)));
        score = score + " %";

        // The score is stored with the learning language's id and the lesson index from the
        // constructor arguments, or 0 when that index is absent.
        getActivity().getDatabaseAccessor().saveScore(name, score, getActivity().getDatabaseAccessor()
                .getLanguageId(Utils.getLearingLanguageCode()), Integer.toString(args.getInt("LESSON_INDEX", 0)));
        // Stores the save time under SCORE_DATA_CHANGED_TIME.
        Utils.putValue("SCORE_DATA_CHANGED_TIME", System.currentTimeMillis());
    }
}
