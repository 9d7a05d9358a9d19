package com.miletor.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miletor.fr.R;

/**
 * The app's dialogs, built from the rd_* layouts. No button dismisses its dialog by itself: each
 * listener gets the dialog and dismisses it when it is done with it.
 */
public class DialogUtils {

	public interface OnDialogButtonClickListener {
		void onClick(Dialog dialog);
	}

	public interface OnNameInputButtonClickListener {
		void onClick(Dialog dialog, String text);
	}

	/**
	 * A spinning wheel with an optional title and a message.
	 */
	public static class SpinnerProgressDialog extends Dialog {
		private TextView titleTextView;
		private TextView messageTextView;

		private SpinnerProgressDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.rd_progress_dialog_spinning);
			setCancelable(false);
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			messageTextView = (TextView) findViewById(R.id.message_text_view);
		}

		@Override
		public void setTitle(CharSequence title) {
			titleTextView.setText(title);
			titleTextView.setVisibility(title == null ? View.GONE : View.VISIBLE);
		}

		public void setMessage(String message) {
			messageTextView.setText(message);
		}
	}

	/**
	 * A horizontal bar with a primary and a secondary progress and one cancel button, shown in a
	 * dialog of its own or in a dialog that is already on screen.
	 */
	public static class HorizontalProgressDialog {
		private Dialog dialog;
		private TextView messageTextView;
		private ProgressBar progressBar;

		private HorizontalProgressDialog(Dialog dialog) {
			this.dialog = dialog;
			messageTextView = (TextView) dialog.findViewById(R.id.message_text_view);
			progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
		}

		public void setMessage(String message) {
			messageTextView.setText(message);
		}

		public int getProgress() {
			return progressBar.getProgress();
		}

		public void setProgress(int progress) {
			progressBar.setProgress(progress);
		}

		public void setSecondaryProgress(int secondaryProgress) {
			progressBar.setSecondaryProgress(secondaryProgress);
		}

		public void dismiss() {
			dialog.dismiss();
		}
	}

	public static SpinnerProgressDialog getProgressDialog(Context context) {
		SpinnerProgressDialog dialog = new SpinnerProgressDialog(context);
		dialog.setTitle(null);
		return dialog;
	}

	public static SpinnerProgressDialog getProgressDialog(Context context, String title, String message) {
		SpinnerProgressDialog dialog = new SpinnerProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * Shows the progress in the given dialog (its content is replaced), or in a new one when it is
	 * null. A null title shows none.
	 */
	public static HorizontalProgressDialog getProgressDialog(Context context, Dialog dialog, String message,
			String title, String cancelLabel, View.OnClickListener cancelListener) {
		dialog = prepareDialog(context, dialog, R.layout.rd_progress_dialog_one_button);
		setTitle(dialog, title);
		HorizontalProgressDialog progressDialog = new HorizontalProgressDialog(dialog);
		progressDialog.setMessage(message);
		progressDialog.setProgress(0);
		progressDialog.setSecondaryProgress(0);
		Button cancelButton = (Button) dialog.findViewById(R.id.button_center);
		cancelButton.setText(cancelLabel);
		cancelButton.setOnClickListener(cancelListener);
		showDialog(dialog);
		return progressDialog;
	}

	public static void showAlertMessage(Context context, String message) {
		showAlertMessage(context, null, message);
	}

	/**
	 * Shows the message with an OK button that closes it, in the given dialog (its content is
	 * replaced) or in a new one when it is null.
	 */
	public static void showAlertMessage(Context context, Dialog dialog, String message) {
		showMessage(context, dialog, null, message, new OnDialogButtonClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
	}

	public static void showAlertMessage(Context context, String message, OnDialogButtonClickListener okListener) {
		showMessage(context, null, null, message, okListener);
	}

	public static void showAlertMessage(Context context, String title, String message,
			OnDialogButtonClickListener okListener) {
		showMessage(context, null, title, message, okListener);
	}

	public static void showAlertMessage(Context context, String message, OnDialogButtonClickListener okListener,
			OnDialogButtonClickListener cancelListener) {
		showAlertMessage(context, message, okListener, cancelListener, context.getString(R.string.ok),
				context.getString(R.string.cancel));
	}

	public static void showAlertMessage(Context context, String message, final OnDialogButtonClickListener okListener,
			final OnDialogButtonClickListener cancelListener, String okLabel, String cancelLabel) {
		final Dialog dialog = prepareDialog(context, null, R.layout.rd_message_dialog_two_buttons);
		((TextView) dialog.findViewById(R.id.message_text_view)).setText(message);
		setButton(dialog, R.id.button_left, okLabel, okListener);
		setButton(dialog, R.id.button_right, cancelLabel, cancelListener);
		showDialog(dialog);
	}

	public static void popForName(Context context, OnNameInputButtonClickListener okListener,
			OnNameInputButtonClickListener cancelListener) {
		popForText(context, R.layout.rd_name_input, okListener, cancelListener);
	}

	public static void popForLocaionName(Context context, OnNameInputButtonClickListener okListener,
			OnNameInputButtonClickListener cancelListener) {
		popForText(context, R.layout.rd_location_input, okListener, cancelListener);
	}

	/**
	 * The place's icon (a default one when it is null), name and vicinity, with a details and a
	 * route button.
	 */
	public static void showPlaceDialog(Activity activity, Bitmap icon, String name, String vicinity,
			OnDialogButtonClickListener detailsListener, OnDialogButtonClickListener routeListener) {
		Dialog dialog = prepareDialog(activity, null, R.layout.place_dialog);
		dialog.setCancelable(true);
		ImageView ivIcon = (ImageView) dialog.findViewById(R.id.iv_place_icon);
		if (icon == null) {
			ivIcon.setImageResource(R.drawable.places_of_interest);
		} else {
			ivIcon.setImageBitmap(icon);
		}
		((TextView) dialog.findViewById(R.id.tvName)).setText(name);
		((TextView) dialog.findViewById(R.id.tvVicinity)).setText(vicinity);
		setButton(dialog, R.id.button_details, null, detailsListener);
		setButton(dialog, R.id.button_show_route, null, routeListener);
		showDialog(dialog);
	}

	public static void showToast(Context context, String message, int duration) {
		Toast toast = Toast.makeText(context, message, duration);
		View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		((TextView) layout.findViewById(R.id.message_text_view)).setText(message);
		toast.setView(layout);
		toast.show();
	}

	private static void showMessage(Context context, Dialog dialog, String title, String message,
			OnDialogButtonClickListener okListener) {
		dialog = prepareDialog(context, dialog, R.layout.rd_message_dialog_one_button);
		setTitle(dialog, title);
		((TextView) dialog.findViewById(R.id.message_text_view)).setText(message);
		setButton(dialog, R.id.button_center, context.getString(R.string.ok), okListener);
		showDialog(dialog);
	}

	/**
	 * Both buttons get the text typed so far; the dialog stays open until a listener dismisses it
	 * (the callers keep it open on an empty name).
	 */
	private static void popForText(Context context, int layoutId, final OnNameInputButtonClickListener okListener,
			final OnNameInputButtonClickListener cancelListener) {
		final Dialog dialog = prepareDialog(context, null, layoutId);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final EditText nameField = (EditText) dialog.findViewById(R.id.name_field);
		dialog.findViewById(R.id.button_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okListener.onClick(dialog, nameField.getText().toString());
			}
		});
		dialog.findViewById(R.id.button_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelListener.onClick(dialog, nameField.getText().toString());
			}
		});
		showDialog(dialog);
	}

	private static Dialog prepareDialog(Context context, Dialog dialog, int layoutId) {
		if (dialog == null) {
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(false);
		}
		dialog.setContentView(layoutId);
		return dialog;
	}

	private static void setTitle(Dialog dialog, String title) {
		TextView titleTextView = (TextView) dialog.findViewById(R.id.title_text_view);
		titleTextView.setText(title);
		titleTextView.setVisibility(title == null ? View.GONE : View.VISIBLE);
	}

	private static void setButton(final Dialog dialog, int buttonId, String label,
			final OnDialogButtonClickListener listener) {
		Button button = (Button) dialog.findViewById(buttonId);
		if (label != null) {
			button.setText(label);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(dialog);
			}
		});
	}

	private static void showDialog(Dialog dialog) {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}
}
