/*
 * Runs a timed sorting game in which a word, shown as an image, as text or as both, drifts down
 * the screen in a zigzag while the player taps which of four topic boxes it belongs to. It also
 * offers a self-playing example and a menu screen where ten trophies circle on an ellipse. A
 * ViewAnimator holds the screens: child 0 while data loads, 1 the menu, 2 the game and 3 the
 * example. Hand-written Animation objects pass control through their listeners and postDelayed:
 * box fade-ins, then the flight, then a glide into the right box or an explosion, then handleNext
 * and manageFile, which pick the next word, the next round or the end. Game and example read and
 * write the same answer flag, word index, fade step and margin fields, and at the end the score
 * becomes a percentage saved under a name the player enters.
 */
package com.miletor.viewcontrollers;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.FileUtils;
import com.miletor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller keeps all game state in the fields at the bottom of the class. Animation
 * callbacks and Runnables posted to views run on the UI thread, and only doInBackground in
 * loadData runs elsewhere, so the order of posting keeps the shared fields consistent.
 */
@SuppressLint("NewApi")
public class CatchTheWordViewController extends AbstractViewController {

    /**
     * Builds the screen in a fixed order: look up views, wire clicks, size text, build both
     * animation sets, reset counters, then load settings and data, and start the trophy loop.
     * loadSettings must come before loadData, because the background fetch reads the languageCode
     * that loadSettings sets. Any exception is printed and shown as a long toast, and the screen
     * is left as far as it got.
     */
    public CatchTheWordViewController(AbstractTabRootManager tabRootManager, Bundle params) {
        super(tabRootManager, R.layout.catch_the_word);
        try {
            // onDestroy undoes both of these changes by showing the tab bar again and restoring
            // the user's orientation.
            getActivity().hideTabWidget();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            rootView = getView();
            // textSize3 sizes the buttons, counters and box labels, and textSize4 sizes the
            // falling word; each is later multiplied by a font factor.
            textSize3 = getActivity().getTextSize3();
            textSize4 = getActivity().getTextSize4();
            slidingImageDimen = getActivity().getResources().getDimensionPixelSize(R.dimen.sliding_image_size_catch_the_word);

            // This factor applies only to the menu text, buttons and counters; the box labels and
            // the falling word get the language-specific factor in loadSettings.
            float textSizeFactor = getActivity().getOtherTextFontSizeFactor();
            // trophie params
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // Half the sliding-image size serves as the trophy half width; showTrophies subtracts
            // it from each point, so a trophy that wide is centred on its point of the ellipse.
            imageTrophyHalfWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.sliding_image_size_catch_the_word) / 2;
            // The centre comes from the full display size, read once here, and showTrophies uses
            // it as the middle of the ellipse.
            centerX = display.getWidth() / 2;
            centerY = display.getHeight() / 2;

            mainViewAnimator = (ViewAnimator) rootView.findViewById(R.id.main_view_flipper);
            messageTitleTextView = (TextView) rootView.findViewById(R.id.info_title_text_view);
            messageBodyTextView = (TextView) rootView.findViewById(R.id.message_text_view);
            tvSuccessCount = (TextView) rootView.findViewById(R.id.tv_success_count);
            tvFailoureCount = (TextView) rootView.findViewById(R.id.tv_failour_count);
            tvSuccessCountExample = (TextView) rootView.findViewById(R.id.tv_success_count_example);
            tvFailoureCountExample = (TextView) rootView.findViewById(R.id.tv_failour_count_example);
            startButton = (Button) rootView.findViewById(R.id.button_start);
            settingsButton = (Button) rootView.findViewById(R.id.button_settings);
            exampleButton = (Button) rootView.findViewById(R.id.button_example);

            ivWord = (ImageView) rootView.findViewById(R.id.iv_word);
            ivWordContainer = rootView.findViewById(R.id.iv_word_container);
            ivWordExample = (ImageView) rootView.findViewById(R.id.iv_word_example);
            ivWordContainerExample = rootView.findViewById(R.id.iv_word_container_example);

            containers = rootView.findViewById(R.id.containers);
            layoutWord = rootView.findViewById(R.id.layout_word);
            containersExample = rootView.findViewById(R.id.containers_example);
            layoutWordExample = rootView.findViewById(R.id.layout_word_example);
            // These LayoutParams objects are kept and changed in place on every frame and then
            // handed back with setLayoutParams, which is how the word is moved; the margins are
            // offsets inside the parent RelativeLayout.
            slidingViewParams = (RelativeLayout.LayoutParams) layoutWord.getLayoutParams();
            // The ivWord margins are used only as insets by the explosion animation; they are
            // reset to 0 before and after it so the next word shows at full size.
            explodingViewParams = (RelativeLayout.LayoutParams) ivWord.getLayoutParams();
            slidingViewParamsExample = (RelativeLayout.LayoutParams) layoutWordExample.getLayoutParams();
            ivContainer1 = (ImageView) rootView.findViewById(R.id.iv_container_1);
            ivContainer2 = (ImageView) rootView.findViewById(R.id.iv_container_2);
            ivContainer3 = (ImageView) rootView.findViewById(R.id.iv_container_3);
            ivContainer4 = (ImageView) rootView.findViewById(R.id.iv_container_4);

            tvWord = (TextView) rootView.findViewById(R.id.tv_word);
            tvContainer1 = (TextView) rootView.findViewById(R.id.tv_container_1);
            tvContainer2 = (TextView) rootView.findViewById(R.id.tv_container_2);
            tvContainer3 = (TextView) rootView.findViewById(R.id.tv_container_3);
            tvContainer4 = (TextView) rootView.findViewById(R.id.tv_container_4);

            ivContainer1Example = (ImageView) rootView.findViewById(R.id.iv_container_1_example);
            ivContainer2Example = (ImageView) rootView.findViewById(R.id.iv_container_2_example);
            ivContainer3Example = (ImageView) rootView.findViewById(R.id.iv_container_3_example);
            ivContainer4Example = (ImageView) rootView.findViewById(R.id.iv_container_4_example);

            tvWordExample = (TextView) rootView.findViewById(R.id.tv_word_example);
            tvContainer1Example = (TextView) rootView.findViewById(R.id.tv_container_1_example);
            tvContainer2Example = (TextView) rootView.findViewById(R.id.tv_container_2_example);
            tvContainer3Example = (TextView) rootView.findViewById(R.id.tv_container_3_example);
            tvContainer4Example = (TextView) rootView.findViewById(R.id.tv_container_4_example);

            // trophie
            ivTrophie1 = (ImageView) rootView.findViewById(R.id.iv_trophie_1);
            ivTrophie2 = (ImageView) rootView.findViewById(R.id.iv_trophie_2);
            ivTrophie3 = (ImageView) rootView.findViewById(R.id.iv_trophie_3);
            ivTrophie4 = (ImageView) rootView.findViewById(R.id.iv_trophie_4);
            ivTrophie5 = (ImageView) rootView.findViewById(R.id.iv_trophie_5);
            ivTrophie6 = (ImageView) rootView.findViewById(R.id.iv_trophie_6);
            ivTrophie7 = (ImageView) rootView.findViewById(R.id.iv_trophie_7);
            ivTrophie8 = (ImageView) rootView.findViewById(R.id.iv_trophie_8);
            ivTrophie9 = (ImageView) rootView.findViewById(R.id.iv_trophie_9);
            ivTrophie10 = (ImageView) rootView.findViewById(R.id.iv_trophie_10);
            // showTrophies rewrites the left and top margins of these params on every tick and
            // reapplies them to the trophy views.
            paramsTrophie1 = (RelativeLayout.LayoutParams) ivTrophie1.getLayoutParams();
            paramsTrophie2 = (RelativeLayout.LayoutParams) ivTrophie2.getLayoutParams();
            paramsTrophie3 = (RelativeLayout.LayoutParams) ivTrophie3.getLayoutParams();
            paramsTrophie4 = (RelativeLayout.LayoutParams) ivTrophie4.getLayoutParams();
            paramsTrophie5 = (RelativeLayout.LayoutParams) ivTrophie5.getLayoutParams();
            paramsTrophie6 = (RelativeLayout.LayoutParams) ivTrophie6.getLayoutParams();
            paramsTrophie7 = (RelativeLayout.LayoutParams) ivTrophie7.getLayoutParams();
            paramsTrophie8 = (RelativeLayout.LayoutParams) ivTrophie8.getLayoutParams();
            paramsTrophie9 = (RelativeLayout.LayoutParams) ivTrophie9.getLayoutParams();
            paramsTrophie10 = (RelativeLayout.LayoutParams) ivTrophie10.getLayoutParams();

            container1 = rootView.findViewById(R.id.container_1);
            container2 = rootView.findViewById(R.id.container_2);
            container3 = rootView.findViewById(R.id.container_3);
            container4 = rootView.findViewById(R.id.container_4);

            container1Example = rootView.findViewById(R.id.container_1_example);
            container2Example = rootView.findViewById(R.id.container_2_example);
            container3Example = rootView.findViewById(R.id.container_3_example);
            container4Example = rootView.findViewById(R.id.container_4_example);


            // The box index 0 to 3 matches the order of topiocs, which onPostExecute uses to label
            // the boxes, so containerClicked can compare topic ids by index.
            container1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    containerClicked(0);
                }
            });
            container2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    containerClicked(1);
                }
            });
            container3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    containerClicked(2);
                }
            });
            container4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    containerClicked(3);
                }
            });
            startButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startGame();
                }
            });
            settingsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Settings opens the preferences screen on top of this one and passes it a
                    // reference back to this controller.
                    pushViewController(new CatchTheWordPreferencesViewController(getTabRootManager(), CatchTheWordViewController.this));
                }
            });
            exampleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startExample();
                }
            });

            // The instructions are made visible only before the first round; onPostExecute hides
            // them on later rounds.
            messageTitleTextView.setText(getString(R.string.catch_the_word_instrunction_title));
            messageBodyTextView.setText(getString(R.string.catch_the_word_instrunction_text));

            messageTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * textSizeFactor);
            messageBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * textSizeFactor);
            tvSuccessCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * textSizeFactor);
            tvFailoureCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * textSizeFactor);
            tvSuccessCountExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * textSizeFactor);
            tvFailoureCountExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * textSizeFactor);
            startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * textSizeFactor);
            settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * textSizeFactor);
            exampleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * textSizeFactor);

            // Both animation sets must exist before showWord or the fade chain runs, because these
            // refer to the animation fields directly.
            initAnimations();
            initAnimationsExample();

            // These counters reset in the same way as reset(), which leaves the example counters
            // alone; the failure counter starts at LIFE - life = 0.
            round = 0;
            successCount = 0;
            successCountExample = 0;
            life = LIFE;
            lifeExample = LIFE;
            isDestroyed = false;
            tvSuccessCount.setText(Integer.toString(successCount));
            tvFailoureCount.setText(Integer.toString(LIFE - life));

            tvSuccessCountExample.setText(Integer.toString(successCountExample));
            tvFailoureCountExample.setText(Integer.toString(LIFE - lifeExample));

            loadSettings();
            displayLife();
            displayLifeExample();
            // loadData runs on a background thread, and the menu (child 1), which holds the start
            // and example buttons, appears only in its onPostExecute.
            loadData();
            // Passing true makes the first tick draw the trophies even before the menu is shown,
            // so they start in place.
            startThread(true);
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Setting isDestroyed stops the self-reposting trophy loop at its next tick; the player is
     * released before the tab bar and the free orientation are restored, and super.onDestroy runs
     * last even if that fails.
     */
    @Override
    public void onDestroy() {
        try {
            isDestroyed = true;
            if (mediaPlayer != null)
                mediaPlayer.release();
            getActivity().showTabWidget();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Looks up a resource of type "raw" by name in the package named after the activity class's
     * Java package; getIdentifier returns 0 when no such resource exists. For example,
     * "container_07" resolves to that image's id.
     */
    private int getResourceID(String resName) {
        return getActivity().getResources().getIdentifier(resName, "raw", getActivity().getClass().getPackage().getName());
    }


    /**
     * Builds the main game's four animations; the flight and the glide move the word by rewriting
     * its margins in applyTransformation instead of using the Transformation, and the listeners
     * chain each stage to the next.
     */
    private void initAnimations() throws Exception {
        // The flight drops the word from the top to the boxes, swaying left and right on a sine
        // curve, over a duration that showWord sets for each word.
        flyingAnimation = new Animation() {

            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (!isAnswerGiven) {
                    // The top margin grows linearly with time from 0 to newTopMargin minus the
                    // word's height, so the word's bottom edge ends at newTopMargin.
                    int currentMargin = (int) ((newTopMargin - layoutWord.getHeight()) * interpolatedTime);

                    // 6.2831853 is 2π, and cycleHeight is half the drop, so the sway runs two full
                    // cycles. Example: drop 400 and cycleHeight 200; at margin 250, 250 % 200 =
                    // 50, the angle is π/2 and the sine is 1, so the word is at its far right.
                    double cycleAngel = 6.2831853 * (currentMargin % cycleHeight) / cycleHeight;
                    slidingViewParams.topMargin = currentMargin;

                    // centerMargin centres the word, and the sway amplitude is half of it, with
                    // integer division. Example: a 800 px box row and a 200 px word give a centre
                    // of 300 and an amplitude of 150, so the left margin moves between 150 and
                    // 450.
                    int centerMargin = (containers.getWidth() - layoutWord.getWidth()) / 2;
                    int margin = (int) (centerMargin / 2 * Math.sin(cycleAngel));
                    slidingViewParams.leftMargin = margin + centerMargin;
                    layoutWord.setLayoutParams(slidingViewParams);
                }

                // The position is recorded on every frame, even after an answer, so
                // containerClicked can start the glide from exactly where the word stopped.
                lastMarginTop = slidingViewParams.topMargin;
                lastMarginLeft = slidingViewParams.leftMargin;
            }
        };
        flyingAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only a flight that reaches its end with no answer counts as a miss.
                // containerClicked sets isAnswerGiven before it stops the flight; a miss sets it
                // too, so a tap before the explosion counts nothing.
                if (!isAnswerGiven) {
                    isAnswerGiven = true;
                    life--;
                    try {
                        displayLife();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    layoutWord.clearAnimation();

                    tvWord.setTextColor(Color.RED);

                    // The word's topic id, field 0, is compared with each box's topic id to turn
                    // the correct box green; if no box matches, none is highlighted.
                    if (words.get(currentWordIndex)[0].equals(topiocs.get(0)[0]))
                        container1.setBackgroundResource(R.drawable.green_background);
                    else if (words.get(currentWordIndex)[0].equals(topiocs.get(1)[0]))
                        container2.setBackgroundResource(R.drawable.green_background);
                    else if (words.get(currentWordIndex)[0].equals(topiocs.get(2)[0]))
                        container3.setBackgroundResource(R.drawable.green_background);
                    else if (words.get(currentWordIndex)[0].equals(topiocs.get(3)[0]))
                        container4.setBackgroundResource(R.drawable.green_background);

                    // The DELAY_BEFORE_EXPLOTION_TIME wait of 1000 ms leaves the red word and
                    // green box on screen before the explosion.
                    ivWord.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // In text-only mode the image block is hidden, so it is made
                                // visible here for the explosion, and the word is lifted by
                                // slidingImageDimen pixels as the block appears.
                                if (slidingViewShowingOption == CatchTheWordPreferencesViewController.SHOW_ONLY_TEXT) {
                                    ivWordContainer.setVisibility(View.VISIBLE);

                                    slidingViewParams.topMargin = slidingViewParams.topMargin - slidingImageDimen;
                                    layoutWord.setLayoutParams(slidingViewParams);
                                }
                                ivWord.startAnimation(explotionAnimation);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, DELAY_BEFORE_EXPLOTION_TIME);
                }
            }
        });

        // The glide moves the word in a straight line from where it was caught, savedMarginLeft
        // and savedMarginTop, to the centre of the correct box at the bottom of the drop, over
        // LINEAR_TIME (200 ms).
        linearAnimation = new Animation() {

            protected void applyTransformation(float interpolatedTime, Transformation t) {
                slidingViewParams.leftMargin = (int) (savedMarginLeft + (targetMarginLeft - savedMarginLeft) * interpolatedTime);
                slidingViewParams.topMargin = (int) (savedMarginTop + (newTopMargin - layoutWord.getHeight() - savedMarginTop) * interpolatedTime);
                layoutWord.setLayoutParams(slidingViewParams);
            }
        };
        linearAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The TEXT_DISPLAYING_TIME wait of 500 ms, plus the 500 ms inside handleNext,
                // keeps the caught word in its box for about one second before the next word.
                mainViewAnimator.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            handleNext();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, TEXT_DISPLAYING_TIME);
            }
        });
        linearAnimation.setDuration(LINEAR_TIME);

        // The explosion insets ivWord equally on all four sides as time passes, so the explosion
        // image shrinks toward its centre.
        explotionAnimation = new Animation() {

            protected void applyTransformation(float interpolatedTime, Transformation t) {
                try {
                    // Example: with a slidingImageDimen of 120 the inset is 0 at the start, 30 at
                    // the halfway point and 60 per side at the end.
                    int margin = (int) (slidingImageDimen * interpolatedTime / 2);
                    explodingViewParams.leftMargin = margin;
                    explodingViewParams.rightMargin = margin;
                    explodingViewParams.topMargin = margin;
                    explodingViewParams.bottomMargin = margin;
                    ivWord.setLayoutParams(explodingViewParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        explotionAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                try {
                    // At the start the word's picture is swapped for the explosion drawable, the
                    // insets are cleared, the text is hidden and the image block is shown, so the
                    // explosion looks the same in every display mode.
                    ivWord.setImageResource(R.drawable.explosion);

                    explodingViewParams.leftMargin = 0;
                    explodingViewParams.rightMargin = 0;
                    explodingViewParams.topMargin = 0;
                    explodingViewParams.bottomMargin = 0;
                    ivWord.setLayoutParams(explodingViewParams);

                    tvWord.setVisibility(View.GONE);
                    ivWordContainer.setVisibility(View.VISIBLE);

                    // Only one sound plays at a time: any earlier player is released before a new
                    // one is created. Math.random() is below 1, so with 24 sounds the index is
                    // always 0 to 23.
                    if (mediaPlayer != null)
                        mediaPlayer.release();

                    if (isSoundEnable) {
                        // Math.random() times the length, truncated, gives each wrong-answer sound
                        // an equal chance.
                        mediaPlayer = MediaPlayer.create(getActivity(), wrongSoundIds[(int) (Math.random() * wrongSoundIds.length)]);
                        mediaPlayer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // At the end the word is hidden and the insets are reset so the next showWord starts
            // from a full-size image; handleNext then schedules the next word, and the sound is
            // released and cleared.
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    ivWord.clearAnimation();
                    layoutWord.clearAnimation();

                    layoutWord.setVisibility(View.INVISIBLE);

                    explodingViewParams.leftMargin = 0;
                    explodingViewParams.rightMargin = 0;
                    explodingViewParams.topMargin = 0;
                    explodingViewParams.bottomMargin = 0;
                    ivWord.setLayoutParams(explodingViewParams);

                    handleNext();

                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        explotionAnimation.setDuration(EXPLOTION_TIME);

        // One fade-in animation is reused for all four boxes, and animationIndex records which box
        // just finished. Each end releases the topic sound and clears that box's animation, and
        // 500 ms later the next box fades in; after box 4 the word is made visible and its flight
        // starts another 500 ms later.
        animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        animationFadeIn.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                try {
                    if (mediaPlayer != null)
                        mediaPlayer.release();
                    if (isSoundEnable) {
                        // Each box fade-in plays one of the four topic sounds at random, releasing
                        // any earlier player first.
                        mediaPlayer = MediaPlayer.create(getActivity(), topicSoundIds[(int) (Math.random() * topicSoundIds.length)]);
                        mediaPlayer.start();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    // Steps 0 to 2 reveal the next box, and step 3 starts the flight and sets the
                    // index to 4; at 4 nothing matches, so a stray fade end does nothing.
                    if (animationIndex == 0) {
                        animationIndex = 1;
                        container1.clearAnimation();
                        mainViewAnimator.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    container2.startAnimation(animationFadeIn);
                                    container2.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    } else if (animationIndex == 1) {
                        animationIndex = 2;
                        container2.clearAnimation();
                        mainViewAnimator.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    container3.startAnimation(animationFadeIn);
                                    container3.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    } else if (animationIndex == 2) {
                        animationIndex = 3;
                        container3.clearAnimation();
                        mainViewAnimator.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    container4.startAnimation(animationFadeIn);
                                    container4.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    } else if (animationIndex == 3) {
                        animationIndex = 4;
                        container4.clearAnimation();
                        layoutWord.setVisibility(View.VISIBLE);
                        mainViewAnimator.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    layoutWord.startAnimation(flyingAnimation);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the example's animations. They match the game's, but the flight catches the word by
     * itself, so there is no explosion. They use the example views but share isAnswerGiven,
     * currentWordIndex, animationIndex and the margin fields with the game.
     */
    private void initAnimationsExample() throws Exception {
        flyingAnimationExample = new Animation() {

            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (!isAnswerGiven) {
                    int currentMargin = (int) ((newTopMargin - layoutWordExample.getHeight()) * interpolatedTime);

                    double cycleAngel = 6.2831853 * (currentMargin % cycleHeight) / cycleHeight;
                    slidingViewParamsExample.topMargin = currentMargin;

                    int centerMargin = (containersExample.getWidth() - layoutWordExample.getWidth()) / 2;
                    int margin = (int) (centerMargin / 2 * Math.sin(cycleAngel));
                    slidingViewParamsExample.leftMargin = margin + centerMargin;
                    layoutWordExample.setLayoutParams(slidingViewParamsExample);
                }

                // These are the same lastMarginTop and lastMarginLeft fields the game uses; the
                // auto-catch below copies them into savedMarginTop and savedMarginLeft.
                lastMarginTop = slidingViewParamsExample.topMargin;
                lastMarginLeft = slidingViewParamsExample.leftMargin;


                // In the example the word is caught automatically after a quarter of its flight.
                if (interpolatedTime >= 0.25) {
                    // Setting the flag first freezes the position update above, and clearing the
                    // animation stops the flight at about a quarter of the drop.
                    isAnswerGiven = true;
                    layoutWordExample.clearAnimation();

                    // Finds the box whose topic id matches the word's; if none matches, index
                    // stays 0 and the word glides to the first box.
                    int index = 0;
                    for (int i = 0; i < topiocsExample.size(); i++) {
                        if (wordsExample.get(currentWordIndex)[0].equals(topiocsExample.get(i)[0])) {
                            index = i;
                            break;
                        }
                    }

                    // Every word in the example counts as a success; lifeExample is never lowered,
                    // so the failure counter stays at 0.
                    successCountExample++;
                    tvSuccessCountExample.setText(Integer.toString(successCountExample));

                    savedMarginTop = lastMarginTop;
                    savedMarginLeft = lastMarginLeft;
                    // This uses the same box-centre formula as containerClicked, applied to the
                    // example row's width.
                    targetMarginLeft = (containersExample.getWidth() * index / 4) + (containersExample.getWidth() / 8) - (layoutWordExample.getWidth() / 2);

                    tvWordExample.setTextColor(0xff009900);
                    mainViewAnimator.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                layoutWordExample.startAnimation(linearAnimationExample);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                }
            }
        };

        // This is the same glide as linearAnimation, applied to the example word's params.
        linearAnimationExample = new Animation() {

            protected void applyTransformation(float interpolatedTime, Transformation t) {
                slidingViewParamsExample.leftMargin = (int) (savedMarginLeft + (targetMarginLeft - savedMarginLeft) * interpolatedTime);
                slidingViewParamsExample.topMargin = (int) (savedMarginTop + (newTopMargin - layoutWordExample.getHeight() - savedMarginTop) * interpolatedTime);
                layoutWordExample.setLayoutParams(slidingViewParamsExample);
            }
        };
        linearAnimationExample.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the glide, 500 ms here plus 500 ms inside handleNextExample pass before
                // the next example word.
                mainViewAnimator.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            handleNextExample();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        });
        linearAnimationExample.setDuration(LINEAR_TIME);

        // This fade chain is the same as the game's, but it reveals the example boxes and ends by
        // starting flyingAnimationExample.
        animationFadeInExample = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        animationFadeInExample.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                try {
                    if (mediaPlayer != null)
                        mediaPlayer.release();
                    if (isSoundEnable) {
                        mediaPlayer = MediaPlayer.create(getActivity(), topicSoundIds[(int) (Math.random() * topicSoundIds.length)]);
                        mediaPlayer.start();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    if (animationIndex == 0) {
                        animationIndex = 1;
                        container1Example.clearAnimation();
                        mainViewAnimator.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    container2Example.startAnimation(animationFadeInExample);
                                    container2Example.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    } else if (animationIndex == 1) {
                        animationIndex = 2;
                        container2Example.clearAnimation();
                        mainViewAnimator.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    container3Example.startAnimation(animationFadeInExample);
                                    container3Example.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    } else if (animationIndex == 2) {
                        animationIndex = 3;
                        container3Example.clearAnimation();
                        mainViewAnimator.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    container4Example.startAnimation(animationFadeInExample);
                                    container4Example.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    } else if (animationIndex == 3) {
                        animationIndex = 4;
                        container4Example.clearAnimation();
                        layoutWordExample.setVisibility(View.VISIBLE);
                        mainViewAnimator.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    layoutWordExample.startAnimation(flyingAnimationExample);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the loading screen, fetches topics, words and box images for both the game and the
     * example on a background thread, then fills the boxes and shows the menu. It runs at
     * construction, at every new round and on reset.
     */
    private void loadData() {
        new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                try {
                    mainViewAnimator.setDisplayedChild(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    // NUMBER_OF_WAVE * 2 is 4 random topics in the chosen language; field 0 of
                    // each row is used as the topic id and field 1 as the box label.
                    topiocs = getActivity().getDatabaseAccessor().getRandomTopics(languageCode, NUMBER_OF_WAVE * 2);
                    // The ids are joined with commas, for example ids 3, 8, 12 and 20 give
                    // "3,8,12,20"; the string stays null if no topics came back.
                    String topicIds = null;
                    for (int i = 0, len = topiocs.size(); i < len; i++) {
                        if (topicIds == null)
                            topicIds = topiocs.get(i)[0];
                        else
                            topicIds = topicIds + "," + topiocs.get(i)[0];
                    }
                    // Asks for NUMBER_OF_TEST_IN_A_ROUND words from those topics; field 0 is the
                    // topic id, 1 the shown text and 2 the image file suffix. manageFile uses
                    // words.size(), so a round lasts as many words as the list holds.
                    words = getActivity().getDatabaseAccessor().getRandomWords(topicIds, languageCode, NUMBER_OF_TEST_IN_A_ROUND);

                    // Picks 4 distinct indexes in 0 to 70 by drawing again on a repeat; the loop
                    // always ends because 71 values exceed the 4 needed.
                    imageIndexs.clear();
                    while (imageIndexs.size() < NUMBER_OF_WAVE * 2) {
                        int index = (int) (Math.random() * 71);
                        if (!imageIndexs.contains(index))
                            imageIndexs.add(index);
                    }


                    topiocsExample = getActivity().getDatabaseAccessor().getRandomTopics(languageCode, NUMBER_OF_WAVE * 2);
                    topicIds = null;
                    for (int i = 0, len = topiocsExample.size(); i < len; i++) {
                        if (topicIds == null)
                            topicIds = topiocsExample.get(i)[0];
                        else
                            topicIds = topicIds + "," + topiocsExample.get(i)[0];
                    }
                    wordsExample = getActivity().getDatabaseAccessor().getRandomWords(topicIds, languageCode, NUMBER_OF_TEST_IN_A_ROUND);

                    imageIndexsExample.clear();
                    while (imageIndexsExample.size() < NUMBER_OF_WAVE * 2) {
                        int index = (int) (Math.random() * 71);
                        if (!imageIndexsExample.contains(index))
                            imageIndexsExample.add(index);
                    }
                } catch (Exception e) {
                    // Failures here are only printed; null is returned either way and
                    // onPostExecute still runs.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // %02d with +1 maps index 0 to 70 onto container_01 to container_71; for
                    // example, index 6 becomes "container_07".
                    ivContainer1.setImageResource(getResourceID(String.format("container_%02d", imageIndexs.get(0) + 1)));
                    ivContainer2.setImageResource(getResourceID(String.format("container_%02d", imageIndexs.get(1) + 1)));
                    ivContainer3.setImageResource(getResourceID(String.format("container_%02d", imageIndexs.get(2) + 1)));
                    ivContainer4.setImageResource(getResourceID(String.format("container_%02d", imageIndexs.get(3) + 1)));
                    tvContainer1.setText(topiocs.get(0)[1]);
                    tvContainer2.setText(topiocs.get(1)[1]);
                    tvContainer3.setText(topiocs.get(2)[1]);
                    tvContainer4.setText(topiocs.get(3)[1]);
                    // Round 0 shows Start and the instructions; later rounds label the button with
                    // the 1-based round, so round 1 shows round number 2, and hide the
                    // instructions.
                    if (round == 0) {
                        startButton.setText(getString(R.string.start));
                        messageTitleTextView.setVisibility(View.VISIBLE);
                        messageBodyTextView.setVisibility(View.VISIBLE);
                    } else {
                        startButton.setText(String.format(getString(R.string.round_number), round + 1));
                        messageTitleTextView.setVisibility(View.INVISIBLE);
                        messageBodyTextView.setVisibility(View.INVISIBLE);
                    }
                    // The boxes start hidden so that showWord's fade chain can reveal them one by
                    // one.
                    container1.setVisibility(View.INVISIBLE);
                    container2.setVisibility(View.INVISIBLE);
                    container3.setVisibility(View.INVISIBLE);
                    container4.setVisibility(View.INVISIBLE);


                    ivContainer1Example.setImageResource(getResourceID(String.format("container_%02d", imageIndexsExample.get(0) + 1)));
                    ivContainer2Example.setImageResource(getResourceID(String.format("container_%02d", imageIndexsExample.get(1) + 1)));
                    ivContainer3Example.setImageResource(getResourceID(String.format("container_%02d", imageIndexsExample.get(2) + 1)));
                    ivContainer4Example.setImageResource(getResourceID(String.format("container_%02d", imageIndexsExample.get(3) + 1)));
                    tvContainer1Example.setText(topiocsExample.get(0)[1]);
                    tvContainer2Example.setText(topiocsExample.get(1)[1]);
                    tvContainer3Example.setText(topiocsExample.get(2)[1]);
                    tvContainer4Example.setText(topiocsExample.get(3)[1]);
                    container1Example.setVisibility(View.INVISIBLE);
                    container2Example.setVisibility(View.INVISIBLE);
                    container3Example.setVisibility(View.INVISIBLE);
                    container4Example.setVisibility(View.INVISIBLE);

                    // The menu is shown only after both the game and example boxes are filled.
                    mainViewAnimator.setDisplayedChild(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Switches to the game screen and starts the first word. On the first run, the drop distance
     * is measured inside a post so that it runs after layout, when the heights are known.
     */
    private void startGame() {
        try {
            mainViewAnimator.setDisplayedChild(2);
            // newTopMargin is 0 only until it is first measured; after that it is reused by every
            // round and by the example, and is not measured again.
            if (newTopMargin == 0) {
                containers.post(new Runnable() {

                    @Override
                    public void run() {
                        // Example: a 720 px animator and a 200 px box row give a newTopMargin of
                        // 520; with a 120 px word the drop is 400 and cycleHeight is 200.
                        newTopMargin = mainViewAnimator.getHeight() - containers.getHeight();
                        cycleHeight = (newTopMargin - layoutWord.getHeight()) / 2;
                        showWord(0);
                    }
                });
            } else {
                showWord(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mirrors startGame on the example screen; whichever of the two runs first measures
     * newTopMargin, using its own box row's height.
     */
    private void startExample() {
        try {
            mainViewAnimator.setDisplayedChild(3);
            if (newTopMargin == 0) {
                containersExample.post(new Runnable() {

                    @Override
                    public void run() {
                        newTopMargin = mainViewAnimator.getHeight() - containersExample.getHeight();
                        cycleHeight = (newTopMargin - layoutWordExample.getHeight()) / 2;
                        showWordExample(0);
                    }
                });
            } else {
                showWordExample(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up one word: puts it at the top centre, loads its image and text, applies the display
     * option, resets the box colours, sets the flight speed for this round, then plays the box
     * intro for the first word or starts the flight for later ones.
     */
    private void showWord(int wordIndex) {
        try {
            slidingViewParams.topMargin = 0;
            slidingViewParams.leftMargin = (containers.getWidth() - layoutWord.getWidth()) / 2;

            currentWordIndex = wordIndex;

            tvWord.setTextColor(Color.BLACK);
            // The image file is named "vocab_" plus field 2 of the word row and is decoded from
            // disk on the UI thread for each word.
            ivWord.setImageBitmap(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile("vocab_" + words.get(currentWordIndex)[2], getActivity()).getAbsolutePath()));
            tvWord.setText(words.get(currentWordIndex)[1]);

            lastMarginTop = slidingViewParams.topMargin;
            lastMarginLeft = slidingViewParams.leftMargin;

            layoutWord.setVisibility(View.VISIBLE);
            // The option decides what falls: the image alone, the text alone, or by default both.
            if (slidingViewShowingOption == CatchTheWordPreferencesViewController.SHOW_ONLY_IMAGE) {
                tvWord.setVisibility(View.GONE);
                ivWordContainer.setVisibility(View.VISIBLE);
            } else if (slidingViewShowingOption == CatchTheWordPreferencesViewController.SHOW_ONLY_TEXT) {
                tvWord.setVisibility(View.VISIBLE);
                ivWordContainer.setVisibility(View.GONE);
            } else {
                tvWord.setVisibility(View.VISIBLE);
                ivWordContainer.setVisibility(View.VISIBLE);
            }

            // This clears the green highlight that a miss may have left on the previous word's
            // box.
            container1.setBackgroundResource(R.drawable.bordered_background);
            container2.setBackgroundResource(R.drawable.bordered_background);
            container3.setBackgroundResource(R.drawable.bordered_background);
            container4.setBackgroundResource(R.drawable.bordered_background);

            // The duration shrinks linearly by round, using integer arithmetic. Example with 10
            // rounds: round 0 gives 15000 ms, round 5 gives 15000 - 6000 = 9000 ms, and round 9
            // gives 4200 ms; round stays below totalNumbeOfRound, so it never reaches
            // LAST_ROUND_ANIMATION_TIME.
            flyingAnimation.setDuration(FIRST_ROUND_ANIMATION_TIME - ((FIRST_ROUND_ANIMATION_TIME - LAST_ROUND_ANIMATION_TIME) * round / totalNumbeOfRound));

            // The flag is cleared here so that taps and the end-of-flight miss check apply to this
            // new word.
            isAnswerGiven = false;
            // Only the first word of a round plays the four-box fade-in intro, which starts the
            // flight itself; later words start flying after 500 ms.
            if (wordIndex == 0) {
                animationIndex = 0;
                layoutWord.clearAnimation();

                layoutWord.setVisibility(View.INVISIBLE);

                container1.startAnimation(animationFadeIn);
                container1.setVisibility(View.VISIBLE);
            } else {
                mainViewAnimator.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            layoutWord.startAnimation(flyingAnimation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors showWord for the example views; its speed also depends on the game's current round.
     */
    private void showWordExample(int wordIndex) {
        try {
            slidingViewParamsExample.topMargin = 0;
            slidingViewParamsExample.leftMargin = (containersExample.getWidth() - layoutWordExample.getWidth()) / 2;

            currentWordIndex = wordIndex;

            tvWordExample.setTextColor(Color.BLACK);
            ivWordExample.setImageBitmap(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile("vocab_" + wordsExample.get(currentWordIndex)[2], getActivity()).getAbsolutePath()));
            tvWordExample.setText(wordsExample.get(currentWordIndex)[1]);

            lastMarginTop = slidingViewParamsExample.topMargin;
            lastMarginLeft = slidingViewParamsExample.leftMargin;

            layoutWordExample.setVisibility(View.VISIBLE);
            if (slidingViewShowingOption == CatchTheWordPreferencesViewController.SHOW_ONLY_IMAGE) {
                tvWordExample.setVisibility(View.GONE);
                ivWordContainerExample.setVisibility(View.VISIBLE);
            } else if (slidingViewShowingOption == CatchTheWordPreferencesViewController.SHOW_ONLY_TEXT) {
                tvWordExample.setVisibility(View.VISIBLE);
                ivWordContainerExample.setVisibility(View.GONE);
            } else {
                tvWordExample.setVisibility(View.VISIBLE);
                ivWordContainerExample.setVisibility(View.VISIBLE);
            }

            container1Example.setBackgroundResource(R.drawable.bordered_background);
            container2Example.setBackgroundResource(R.drawable.bordered_background);
            container3Example.setBackgroundResource(R.drawable.bordered_background);
            container4Example.setBackgroundResource(R.drawable.bordered_background);

            flyingAnimationExample.setDuration(FIRST_ROUND_ANIMATION_TIME - ((FIRST_ROUND_ANIMATION_TIME - LAST_ROUND_ANIMATION_TIME) * round / totalNumbeOfRound));

            isAnswerGiven = false;
            if (wordIndex == 0) {
                animationIndex = 0;
                layoutWordExample.clearAnimation();

                layoutWordExample.setVisibility(View.INVISIBLE);

                container1Example.startAnimation(animationFadeInExample);
                container1Example.setVisibility(View.VISIBLE);
            } else {
                mainViewAnimator.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            layoutWordExample.startAnimation(flyingAnimationExample);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows misses rather than lives left; for example, life 7 shows "3".
     */
    private void displayLife() throws Exception {
        String message = Integer.toString(LIFE - life);
        tvFailoureCount.setText(message);
    }

    /**
     * lifeExample stays at LIFE in the shown code, so this always shows 0.
     */
    private void displayLifeExample() throws Exception {
        String message = Integer.toString(LIFE - lifeExample);
        tvFailoureCountExample.setText(message);
    }

    /**
     * Handles a tap on box 0 to 3. It is ignored once an answer for the current word exists, so
     * only the first tap, or the miss at the end of the flight, counts.
     */
    private void containerClicked(int container) {
        try {
            if (!isAnswerGiven) {
                isAnswerGiven = true;

                layoutWord.clearAnimation();

                // The answer is right when the word's topic id matches the tapped box's topic id.
                if (words.get(currentWordIndex)[0].equals(topiocs.get(container)[0])) {
                    successCount++;
                    tvSuccessCount.setText(Integer.toString(successCount));

                    // The glide starts from the last position the flight recorded, so the word
                    // does not jump.
                    savedMarginTop = lastMarginTop;
                    savedMarginLeft = lastMarginLeft;
                    // This places the word's centre in the middle of its quarter of the row.
                    // Example: an 800 px row, box 2 and a 200 px word give 400 + 100 - 100 = 400,
                    // putting the centre at 500, inside 400 to 600.
                    targetMarginLeft = (containers.getWidth() * container / 4) + (containers.getWidth() / 8) - (layoutWord.getWidth() / 2);

                    // 0xff009900 is an opaque green, the colour for a correct answer; misses use
                    // red.
                    tvWord.setTextColor(0xff009900);
                    mainViewAnimator.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                layoutWord.startAnimation(linearAnimation);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                } else {
                    // A wrong tap costs a life exactly as a missed flight does; if life reaches 0,
                    // manageFile ends the game after the explosion.
                    life--;
                    displayLife();

                    tvWord.setTextColor(Color.RED);

                    if (words.get(currentWordIndex)[0].equals(topiocs.get(0)[0]))
                        container1.setBackgroundResource(R.drawable.green_background);
                    else if (words.get(currentWordIndex)[0].equals(topiocs.get(1)[0]))
                        container2.setBackgroundResource(R.drawable.green_background);
                    else if (words.get(currentWordIndex)[0].equals(topiocs.get(2)[0]))
                        container3.setBackgroundResource(R.drawable.green_background);
                    else if (words.get(currentWordIndex)[0].equals(topiocs.get(3)[0]))
                        container4.setBackgroundResource(R.drawable.green_background);

                    // After the same 1000 ms pause as a missed flight, the explosion runs, and its
                    // end listener calls handleNext.
                    ivWord.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (slidingViewShowingOption == CatchTheWordPreferencesViewController.SHOW_ONLY_TEXT) {
                                    ivWordContainer.setVisibility(View.VISIBLE);

                                    slidingViewParams.topMargin = slidingViewParams.topMargin - slidingImageDimen;
                                    layoutWord.setLayoutParams(slidingViewParams);
                                }
                                ivWord.startAnimation(explotionAnimation);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, DELAY_BEFORE_EXPLOTION_TIME);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits 500 ms before manageFile picks the next step; errors are only printed.
     */
    private void handleNext() {
        mainViewAnimator.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    manageFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * Waits 500 ms before manageFileExample picks the next example word or leaves the example.
     */
    private void handleNextExample() {
        mainViewAnimator.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    manageFileExample();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }


    /**
     * Picks what follows a finished word: the next word, a new round or the end. With life at 0
     * the game ends at once, even in mid-round.
     */
    private void manageFile() throws Exception {
        if (life > 0) {
            if (currentWordIndex < words.size() - 1) {
                showWord(currentWordIndex + 1);
            } else {
                // round counts from 0, so with 10 rounds the last one is 9, and only after it does
                // the game end.
                if (round < (totalNumbeOfRound - 1)) {
                    round++;

                    // The next round waits on the menu: loadData shows the Round button, and the
                    // player starts it with startGame.
                    loadData();
                } else {
                    gameFinished();
                }
            }
        } else
            gameFinished();
    }

    /**
     * The example has no rounds or lives; after its last word it hides its boxes, clears its
     * success count and returns to the menu.
     */
    private void manageFileExample() throws Exception {
        if (currentWordIndex < wordsExample.size() - 1) {
            showWordExample(currentWordIndex + 1);
        } else {
            container1Example.setVisibility(View.INVISIBLE);
            container2Example.setVisibility(View.INVISIBLE);
            container3Example.setVisibility(View.INVISIBLE);
            container4Example.setVisibility(View.INVISIBLE);

            successCountExample = 0;
            tvSuccessCountExample.setText(Integer.toString(successCountExample));

            mainViewAnimator.setDisplayedChild(1);
        }
    }

    /**
     * Asks for a name at the end of a game; the first listener saves and closes, and the second
     * closes without saving.
     */
    private void gameFinished() {
        try {
            DialogUtils.popForName(getActivity(), new DialogUtils.OnNameInputButtonClickListener() {

                        @Override
                        public void onClick(final Dialog dialog, final String text) {
                            // An empty or null name shows a toast and leaves the dialog open;
                            // otherwise the score is saved, the screen is closed and tab 2 is
                            // selected.
                            if (text != null && text.length() > 0) {
                                dialog.dismiss();
                                saveData(text);
                                finish();
                                getActivity().setCurrentTabIndex(2);
                            } else {
                                DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
                            }
                        }
                    }, new DialogUtils.OnNameInputButtonClickListener() {

                        @Override
                        public void onClick(final Dialog dialog, final String text) {
                            dialog.dismiss();
                            finish();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveData(String user) {
        try {
            // Each life left is worth half a round's points. With R rounds: pointsForPerHitWord =
            // R/2 and totalPoints = 5R + 10·R/2 = 10R. Example with R = 10: 40 hits and 6 lives
            // give (40 + 30) / 100 = 70 %, and 5 hits per round with all 10 lives gives 100 %.
            float pointsForPerHitWord = 5.0f * totalNumbeOfRound / 10.0f;
            float totalPoints = (5.0f * totalNumbeOfRound) + (10.0f * pointsForPerHitWord);
            int numberPercentage = Math.round(100.0f * (successCount + (life * pointsForPerHitWord)) / totalPoints);

            // The score is stored against the learning language's id, whichever language the game
            // used.
            String languageId = getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode());

            String score = Integer.toString(numberPercentage) + " %";
            // The level saved is always "0".
            String level = Integer.toString(0);
            getActivity().getDatabaseAccessor().saveScore(user, score, languageId, level);
            // Records the time of this save, in milliseconds, under SCORE_DATA_CHANGED_TIME.
            Utils.putValue("SCORE_DATA_CHANGED_TIME", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the round count, display option, sound switch and language choice from preferences,
     * falling back to the preference screen's defaults, then sets the typeface and text size of
     * the word and box labels to match the language.
     */
    private void loadSettings() {
        try {
            totalNumbeOfRound = getSharedPreferences().getInt(CatchTheWordPreferencesViewController.NUMBER_OF_ROUNDS_KEY, CatchTheWordPreferencesViewController.DEFAULT_NUMBER_OF_ROUNDS);
            slidingViewShowingOption = getSharedPreferences().getInt(CatchTheWordPreferencesViewController.KEY_CATCH_THE_WORD_TOP_VIEW_OPTIONS, CatchTheWordPreferencesViewController.DEFAULT_THE_WORD_TOP_VIEW_OPTION);
            isSoundEnable = getSharedPreferences().getBoolean(CatchTheWordPreferencesViewController.KEY_CATCH_THE_WORD_SOUND_OPTION, CatchTheWordPreferencesViewController.DEFAULT_CATCH_THE_WORD_SOUND_OPTION);

            float sizeFactor;
            int languageFor = getSharedPreferences().getInt(CatchTheWordPreferencesViewController.KEY_CATCH_THE_WORD_LANGUAGE_OPTIONS, CatchTheWordPreferencesViewController.DEFAULT_LANGUAGE);
            // One option selects the learning language with its font factor; any other value
            // selects the user's native language with its factor.
            if (languageFor == CatchTheWordPreferencesViewController.THE_LANGUAGE_I_LEARN) {
                languageCode = Utils.getLearingLanguageCode();
                sizeFactor = getActivity().getLearningLangFontSizeFactor();
            } else {
                languageCode = Utils.getUserNativeLanguageCode();
                sizeFactor = getActivity().getNativeLangFontSizeFactor();
            }
            // The typeface follows the chosen language code and is set on the game's word and box
            // labels.
            Typeface typeface = Utils.getTypeface(getActivity(), languageCode);
            tvWord.setTypeface(typeface);
            tvContainer1.setTypeface(typeface);
            tvContainer2.setTypeface(typeface);
            tvContainer3.setTypeface(typeface);
            tvContainer4.setTypeface(typeface);

            tvContainer1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * sizeFactor);
            tvContainer2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * sizeFactor);
            tvContainer3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * sizeFactor);
            tvContainer4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * sizeFactor);

            tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * sizeFactor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts only to the learning-language font key and applies the learning factor to the box
     * labels and the word, whatever the language option is.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
                float sizeFactor = getActivity().getLearningLangFontSizeFactor();
                tvContainer1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * sizeFactor);
                tvContainer2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * sizeFactor);
                tvContainer3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * sizeFactor);
                tvContainer4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * sizeFactor);
                tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * sizeFactor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the game over from round 0 with full lives, reloading settings and data; the example
     * counters are left as they are.
     */
    public void reset() {
        try {
            round = 0;
            successCount = 0;
            life = LIFE;
            isDestroyed = false;
            tvSuccessCount.setText(Integer.toString(successCount));
            tvFailoureCount.setText(Integer.toString(LIFE - life));

            // Settings are reloaded before data, because loadData reads languageCode.
            loadSettings();
            displayLife();
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --------------------------------------------------------------Trophies
    private void showTrophies() {
        // Each call turns the ring 5 degrees and places all ten trophies on an ellipse around the
        // display centre, a tenth of a turn apart.
        try {
            // start angle.
            angle += 5;
            // Keeping angle within 0 to 359 stops the int from growing without limit.
            angle = angle % 360;

            // The trophies are spaced 36 degrees apart on the ellipse.
            double x0;
            int xPos, yPos;
            // The angle is converted to radians for Math.sin and Math.cos.
            double radian = angle * Math.PI / 180;

            // Each radius is the centre distance minus a full trophy width, so the trophies stay
            // inside the display. Example: centerX 640 and half width 50 give radiousX 540.
            int radiousX = (centerX) - (imageTrophyHalfWidth * 2);
            int radiousY = (centerY) - (imageTrophyHalfWidth * 2);

            // First trophee co-ordinate.
            x0 = radian + 0.6283185307179586;
            // Sine drives x and cosine drives y, so offset 0 sits at the bottom centre. Example:
            // centerX 640, centerY 360 and half width 50 give (590, 570) at offset 0.
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie1.leftMargin = xPos;
            paramsTrophie1.topMargin = yPos;


            // Second trophee co-ordinate.
            x0 = radian + 1.2566370614359172;
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie2.leftMargin = xPos;
            paramsTrophie2.topMargin = yPos;


            // Third trophee co-ordinate.
            x0 = radian + 1.8849555921538759;
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie3.leftMargin = xPos;
            paramsTrophie3.topMargin = yPos;

            // Fourth trophee co-ordinate.
            x0 = radian + 2.5132741228718345;
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie4.leftMargin = xPos;
            paramsTrophie4.topMargin = yPos;

            // Fifth trophee co-ordinate.
            x0 = radian + Math.PI;
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie5.leftMargin = xPos;
            paramsTrophie5.topMargin = yPos;

            // Sixth trophee co-ordinate.
            x0 = radian + 3.7699111843077517;
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie6.leftMargin = xPos;
            paramsTrophie6.topMargin = yPos;

            x0 = radian + 3.7699111843077517;
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie6.leftMargin = xPos;
            paramsTrophie6.topMargin = yPos;

            // Seventh trophee co-ordinate.
            x0 = radian + 4.39822971502571;
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie7.leftMargin = xPos;
            paramsTrophie7.topMargin = yPos;

            // Eighth trophee co-ordinate.
            x0 = radian + 5.026548245743669;
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie8.leftMargin = xPos;
            paramsTrophie8.topMargin = yPos;

            // Ninth trophee co-ordinate.
            x0 = radian + 5.654866776461628;
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie9.leftMargin = xPos;
            paramsTrophie9.topMargin = yPos;

            // Tenth trophee co-ordinate.
            x0 = radian;
            // The tenth trophy has no offset and so marks the current angle itself.
            xPos = (int) ((centerX) - imageTrophyHalfWidth + (radiousX * Math.sin(x0)));
            yPos = (int) ((centerY) - imageTrophyHalfWidth + (radiousY * Math.cos(x0)));

            paramsTrophie10.leftMargin = xPos;
            paramsTrophie10.topMargin = yPos;

            // All ten params are applied only after every position is computed.
            ivTrophie1.setLayoutParams(paramsTrophie1);
            ivTrophie2.setLayoutParams(paramsTrophie2);
            ivTrophie3.setLayoutParams(paramsTrophie3);
            ivTrophie4.setLayoutParams(paramsTrophie4);
            ivTrophie5.setLayoutParams(paramsTrophie5);
            ivTrophie6.setLayoutParams(paramsTrophie6);
            ivTrophie7.setLayoutParams(paramsTrophie7);
            ivTrophie8.setLayoutParams(paramsTrophie8);
            ivTrophie9.setLayoutParams(paramsTrophie9);
            ivTrophie10.setLayoutParams(paramsTrophie10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts itself again every 100 ms until onDestroy sets isDestroyed. At 5 degrees per tick the
     * ring turns once every 72 ticks, 7.2 s, while the menu is shown.
     */
    private void startThread(final boolean isFirstTime) {
        mainViewAnimator.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isDestroyed) {
                        // Trophies move only on the first tick or while the menu (child 1) is
                        // displayed; on other screens the loop still ticks but draws nothing.
                        if (isFirstTime || mainViewAnimator.getDisplayedChild() == 1)
                            showTrophies();
                        startThread(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    private View rootView;

    private Animation flyingAnimation;
    private Animation linearAnimation;
    private Animation explotionAnimation;
    private Animation animationFadeIn;

    private Animation flyingAnimationExample;
    private Animation linearAnimationExample;
    private Animation animationFadeInExample;

    private ImageView ivContainer1;
    private ImageView ivContainer2;
    private ImageView ivContainer3;
    private ImageView ivContainer4;
    private ImageView ivContainer1Example, ivContainer2Example, ivContainer3Example, ivContainer4Example;

    private TextView tvContainer1;
    private TextView tvContainer2;
    private TextView tvContainer3;
    private TextView tvContainer4;
    private TextView tvWord;
    private TextView tvContainer1Example, tvContainer2Example, tvContainer3Example, tvContainer4Example, tvWordExample;
    private TextView messageTitleTextView;
    private TextView messageBodyTextView;
    private TextView tvSuccessCount;
    private TextView tvFailoureCount;
    private TextView tvSuccessCountExample;
    private TextView tvFailoureCountExample;
    private float textSize3;
    private float textSize4;

    private Button startButton;
    private Button settingsButton;
    private Button exampleButton;

    private ImageView ivWord;
    private View ivWordContainer;
    private View layoutWord;
    private View containers;
    private ImageView ivWordExample;
    private View ivWordContainerExample;
    private View layoutWordExample;
    private View containersExample;
    private ViewAnimator mainViewAnimator;
    private MediaPlayer mediaPlayer;

    /**
     * Each word row is used as topic id, text and image suffix; the list is replaced on each
     * loadData.
     */
    private List<String[]> words;
    private List<String[]> topiocs;
    /**
     * Holds the four distinct box-image indexes, 0 to 70, for the current round.
     */
    private List<Integer> imageIndexs = new ArrayList<>();

    private List<String[]> wordsExample;
    private List<String[]> topiocsExample;
    private List<Integer> imageIndexsExample = new ArrayList<>();

    private View container1;
    private View container2;
    private View container3;
    private View container4;

    private View container1Example;
    private View container2Example;
    private View container3Example;
    private View container4Example;

    /**
     * The index into words or wordsExample, shared by both modes.
     */
    private int currentWordIndex;
    /**
     * The current round, counted from 0; it also sets the flight speed in both modes.
     */
    private int round;
    private int successCount;
    private int successCountExample;

    /**
     * Lives left in the game; manageFile ends the game when it is no longer above 0.
     */
    private int life;
    private int lifeExample;

    /**
     * The top margin at which the falling word's bottom edge stops; 0 means it has not been
     * measured yet.
     */
    private int newTopMargin = 0;
    /**
     * Half of the drop, which gives two sway cycles per flight.
     */
    private int cycleHeight;

    /**
     * The word's position on the latest flight frame.
     */
    private int lastMarginTop;
    private int lastMarginLeft;

    /**
     * The start and end of the glide into the box; the end's top is the bottom of the drop.
     */
    private int savedMarginTop;
    private int savedMarginLeft;
    private int targetMarginLeft;

    /**
     * True from the first answer, or miss, until showWord starts the next word; shared by the game
     * and the example.
     */
    private boolean isAnswerGiven;
    /**
     * The step of the box fade-in chain, 0 to 3, with 4 once the flight has started.
     */
    private int animationIndex;
    private RelativeLayout.LayoutParams slidingViewParams;
    private RelativeLayout.LayoutParams explodingViewParams;
    private RelativeLayout.LayoutParams slidingViewParamsExample;

    /**
     * When false, no sound is created for fade-ins or explosions.
     */
    private boolean isSoundEnable;
    /**
     * One of these plays at random as each box fades in.
     */
    private int[] topicSoundIds = {
            R.raw.topic1,
            R.raw.topic2,
            R.raw.topic3,
            R.raw.topic4};

    /**
     * One of these 24 plays at random when an explosion starts.
     */
    private int[] wrongSoundIds = {
            R.raw.wrong01,
            R.raw.wrong02,
            R.raw.wrong03,
            R.raw.wrong04,
            R.raw.wrong05,
            R.raw.wrong06,
            R.raw.wrong07,
            R.raw.wrong08,
            R.raw.wrong09,
            R.raw.wrong10,
            R.raw.wrong11,
            R.raw.wrong12,
            R.raw.wrong13,
            R.raw.wrong14,
            R.raw.wrong15,
            R.raw.wrong16,
            R.raw.wrong17,
            R.raw.wrong18,
            R.raw.wrong19,
            R.raw.wrong20,
            R.raw.wrong21,
            R.raw.wrong22,
            R.raw.wrong23,
            R.raw.wrong24};
    /**
     * The language of the topics, words and typeface, set by loadSettings.
     */
    private String languageCode;
    /**
     * One of the preference screen's display options: image only, text only, or both.
     */
    private int slidingViewShowingOption;
    /**
     * The pixel size of the sliding image; it sets the lift in text-only mode and the largest
     * explosion inset.
     */
    private int slidingImageDimen;

    private ImageView ivTrophie1;
    private ImageView ivTrophie2;
    private ImageView ivTrophie3;
    private ImageView ivTrophie4;
    private ImageView ivTrophie5;
    private ImageView ivTrophie6;
    private ImageView ivTrophie7;
    private ImageView ivTrophie8;
    private ImageView ivTrophie9;
    private ImageView ivTrophie10;

    private RelativeLayout.LayoutParams paramsTrophie1;
    private RelativeLayout.LayoutParams paramsTrophie2;
    private RelativeLayout.LayoutParams paramsTrophie3;
    private RelativeLayout.LayoutParams paramsTrophie4;
    private RelativeLayout.LayoutParams paramsTrophie5;
    private RelativeLayout.LayoutParams paramsTrophie6;
    private RelativeLayout.LayoutParams paramsTrophie7;
    private RelativeLayout.LayoutParams paramsTrophie8;
    private RelativeLayout.LayoutParams paramsTrophie9;
    private RelativeLayout.LayoutParams paramsTrophie10;

    /**
     * The ring's current angle in degrees, moved 5 by each showTrophies call.
     */
    private int angle = 0;
    private int centerX;
    private int centerY;
    private int imageTrophyHalfWidth;
    /**
     * Set by onDestroy to end the trophy loop.
     */
    private boolean isDestroyed;

    /**
     * Twice this gives the four topic boxes per round.
     */
    public static final int NUMBER_OF_WAVE = 2;

    /**
     * The number of words requested per round from the database.
     */
    public static final int NUMBER_OF_TEST_IN_A_ROUND = 5;

    public static final int MAXIMUM_LIFE = 10;

    /**
     * The flight duration in round 0, in ms; later rounds shrink it linearly toward
     * LAST_ROUND_ANIMATION_TIME.
     */
    private final int FIRST_ROUND_ANIMATION_TIME = 15000;
    private final int LAST_ROUND_ANIMATION_TIME = 3000;
    /**
     * The ms the caught word rests in its box before handleNext.
     */
    public static final int TEXT_DISPLAYING_TIME = 500;
    /**
     * The ms between a miss and the start of the explosion.
     */
    public static final int DELAY_BEFORE_EXPLOTION_TIME = 1000;
    public static final int LINEAR_TIME = 200;
    /**
     * How long the explosion animation runs, in ms.
     */
    public static final int EXPLOTION_TIME = 500;

    /**
     * Lives at the start of a game and of the example; the failure count is LIFE - life.
     */
    private final int LIFE = MAXIMUM_LIFE;

    /**
     * A starting value only; loadSettings replaces it with the saved round count.
     */
    private int totalNumbeOfRound = 10;
}
