/*
 * The constructor reads the display texts and a sound file index from the Bundle and builds one
 * AudioRecorder on a fixed output file. It then wires the start, stop and replay buttons so that
 * only one of them leads the next step at a time. Replay plays the recording first, and the
 * recording's completion callback then finds the reference audio. That audio plays from a local
 * copy if one exists and is non-empty; otherwise it is downloaded when the device is online, and a
 * toast is shown when it is not. Replay is enabled again only when the reference audio finishes.
 * Font-factor preference changes resize only the views tied to that factor.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.AudioRecorder;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DownloadCompleteListener;
import com.miletor.utils.FileUtils;
import com.miletor.utils.ImageUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;

/**
 * Lets the user record their own pronunciation, then hear the recording followed by the reference
 * audio. The buttons move through start, stop and replay; stop enables replay and a new recording.
 */
public class CheckPronunciationViewController extends AbstractViewController
{
	/**
	 * Both the recorder and playback use the File built from this single name.
	 */
	public static final String RECORED_FILE_NAME = "output.mp3";

	private File outputFile;
	private AudioRecorder audioRecorder;
	private Button startButton;
	private Button stopButton;
	private Button replayButtom;
	private Bundle args;
	/**
	 * Kept as a string and parsed to an int only when playback needs the reference file.
	 */
	private String soundFileIndex;
	private float textSize3;
	private float textSize4;
	private float textSizeButtonDefault;
	private TextView topTextView;
	private TextView botomTextView;
	private View v;
	private TextView titleTextView;

	public CheckPronunciationViewController(AbstractTabRootManager libDetailsTabRootManager, Bundle args)
	{
		super(libDetailsTabRootManager, R.layout.rd_check_pronunciation);
		try {
			textSize3 = this.getActivity().getTextSize3();
			textSize4 = this.getActivity().getTextSize4();
			textSizeButtonDefault = this.getActivity().getTextSizeButtonDefault();
			float factor = this.getActivity().getOtherTextFontSizeFactor();
			float factorNative = this.getActivity().getNativeLangFontSizeFactor();
			float factorLearning = this.getActivity().getLearningLangFontSizeFactor();
			this.args = args;
			v = this.getView();
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			outputFile = FileUtils.getFiftyLangFile(RECORED_FILE_NAME, this.getActivity());
			audioRecorder = new AudioRecorder(outputFile.getAbsolutePath());
			// The Bundle must carry KEY_SOUND_FILE_INDEX, TOP_TEXT and BOTTOM_TEXT; a null Bundle
			// throws here and the rest of the setup is skipped.
			soundFileIndex = this.args.getString("KEY_SOUND_FILE_INDEX");
			topTextView = (TextView) v.findViewById(R.id.top_text_view);
			// The top text uses the learning-language typeface and font factor; the bottom text
			// uses the native-language ones.
			Typeface typeface = Utils.getTypeface(this.getActivity(), Utils.getLearingLanguageCode());
			topTextView.setTypeface(typeface);
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factorLearning);
			topTextView.setText(this.args.getString("TOP_TEXT"));
			botomTextView = (TextView) v.findViewById(R.id.text_view_1);
			typeface = Utils.getTypeface(this.getActivity(), Utils.getUserNativeLanguageCode());
			botomTextView.setTypeface(typeface);
			botomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factorNative);
			botomTextView.setText(this.args.getString("BOTTOM_TEXT"));
			startButton = (Button) v.findViewById(R.id.start_button);
			stopButton = (Button) v.findViewById(R.id.stop_button);
			replayButtom = (Button) v.findViewById(R.id.replay_button);
			startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
			stopButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
			replayButtom.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
			// Icon side length is three times the default button text size in pixels; each icon is
			// scaled to this square before it is set above its button's label.
			int buttonImageDim = getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_button_default) * 3;
			Bitmap imageStart = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.icon_record);
			imageStart = ImageUtils.getResizeImage(imageStart, buttonImageDim, buttonImageDim);
			BitmapDrawable bd = new BitmapDrawable(imageStart);
			startButton.setCompoundDrawablesWithIntrinsicBounds(null, bd, null, null);
			Bitmap imageStop = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.icon_stop);
			imageStop = ImageUtils.getResizeImage(imageStop, buttonImageDim, buttonImageDim);
			bd = new BitmapDrawable(imageStop);
			stopButton.setCompoundDrawablesWithIntrinsicBounds(null, bd, null, null);
			Bitmap imageReplay = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.icon_play);
			imageReplay = ImageUtils.getResizeImage(imageReplay, buttonImageDim, buttonImageDim);
			bd = new BitmapDrawable(imageReplay);
			replayButtom.setCompoundDrawablesWithIntrinsicBounds(null, bd, null, null);
			// Initial state: only start is enabled, and stop unlocks replay later.
			stopButton.setEnabled(false);
			replayButtom.setEnabled(false);
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						// Start is disabled before recording begins so repeat taps are ignored.
						// Stop is enabled only if start() returns without throwing; otherwise
						// start is enabled again.
						startButton.setEnabled(false);
						audioRecorder.start();
						stopButton.setEnabled(true);
					} catch (Exception e) {
						startButton.setEnabled(true);
						e.printStackTrace();
					}
				}
			});

			stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						// Same pattern: replay becomes available only after stop() returns
						// normally; a new recording can be started either way.
						stopButton.setEnabled(false);
						audioRecorder.stop();
						replayButtom.setEnabled(true);
						startButton.setEnabled(true);
					} catch (Exception e) {
						startButton.setEnabled(true);
						e.printStackTrace();
					}
				}
			});

			replayButtom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						// Replay stays disabled during both clips. If the reference clip never
						// plays, replay stays off until the next stop enables it.
						replayButtom.setEnabled(false);
						processPlayback();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Plays the recording, then the reference audio (downloading it if needed)
	private void processPlayback()
	{
		try {
			// The reference lookup waits until the recording has finished playing, so the two
			// clips play one after the other.
			Utils.playFile(outputFile, getActivity(), new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					try {
						// This is the only callback that enables replay again, and it is run only
						// after the reference clip finishes.
						final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp)
							{
								if (mp != null) {
									try {
										replayButtom.setEnabled(true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						};

						// A non-numeric index throws here; the exception is caught below and
						// replay stays disabled.
						final int fIndex = Integer.parseInt(soundFileIndex);
						String fileName = FileUtils.getFileName(fIndex, getActivity());
						final File f = FileUtils.getFiftyLangFile(fileName, getActivity());
						// A zero-length file counts as missing, so it is downloaded again instead
						// of played.
						if (f.exists() && f.length() > 0) {
							Utils.playFile(f, getActivity(), ocl);
						} else {
							if (Utils.isDeviceOnline(getActivity())) {
								DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading), getString(R.string.audio_file)), Toast.LENGTH_SHORT);
								String url = FileUtils.getLessonFileURL(fIndex);
								DownloadCompleteListener dcl = new DownloadCompleteListener() {
									@Override
									public void success()
									{
										// The download writes into the same File f, which is then
										// played with the callback that enables replay.
										Utils.playFile(f, getActivity(), ocl);
									}

									@Override
									public void exception(Exception exception)
									{
										// On a failed download, only a toast is shown and replay
										// remains disabled.
										DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
									}
								};

								FileUtils.downloadFile(getActivity(), f, dcl, url);
							} else {
								// When offline, nothing is downloaded; the user is asked to go
								// online.
								DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try {
			// Each key resizes only the views built with that factor: the buttons and title use
			// the general factor, the bottom text the native one and the top text the learning
			// one.
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
				stopButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
				replayButtom.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			}else if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {
				float factorNative = getActivity().getNativeLangFontSizeFactor();
				botomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factorNative);
			}else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
				float factorLearning = getActivity().getLearningLangFontSizeFactor();
				topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factorLearning);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
