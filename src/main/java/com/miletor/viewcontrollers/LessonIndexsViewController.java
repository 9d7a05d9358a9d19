/*
 * Lists ten lesson ranges and opens LessonListViewController for the chosen range when it is
 * available. A range is open when the learning language is licensed or its FREE_INDEXES entry is
 * true; locked rows show the other ViewFlipper child in grey, and tapping one brings up a purchase
 * dialog. The constructor also shows that dialog to unlicensed users on some counts. Its buy
 * buttons pass a product key to purchase, which requests the purchase only while online.
 * Preference changes refresh the cached license state and the text sizes.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

public class LessonIndexsViewController extends AbstractViewController {

    public static final String LESSON_INDEX_KEY = "LESSON_INDEX";

    public static final String LESSON_STRING_KEY = "LESSON_STRING_KEY";

    /**
     * A row position indexes both this array and FREE_INDEXES, so the two must keep the same
     * length; both hold ten entries.
     */
    private static final String[] LESSON_INDEXES = new String[] {
            "001-010",
            "011-020",
            "021-030",
            "031-040",
            "041-050",
            "051-060",
            "061-070",
            "071-080",
            "081-090",
            "091-100" };

    /**
     * Positions 0, 3 and 6 are free, which opens "001-010", "031-040" and "061-070" without a
     * license.
     */
    private static final boolean[] FREE_INDEXES = { true, false, false, true, false, false, true, false, false, false };

    private Bundle args;

    private View v;

    private ListView listView;

    private TextView titleTextView;

    private EfficientAdapter adap;

    private TextView tvChooseALesson;

    /**
     * size is textSize3 times the other-text factor and sets every row label; it is recomputed
     * when that factor changes.
     */
    private float textSize2, textSize3, size;

    private String learningLangugaeCode;

    private String learningLangugaeName;

    /**
     * Cached license flag used by both the row drawing and the click handling;
     * onSharedPreferenceChanged refreshes it after a purchase.
     */
    private boolean isLicensed;

    public LessonIndexsViewController(AbstractTabRootManager tabRootManager, Bundle args) {
        super(tabRootManager, R.layout.rd_lesson_indexs);
        try {
            this.args = args;
            textSize2 = getActivity().getTextSize2();
            textSize3 = getActivity().getTextSize3();
            float factor = getActivity().getOtherTextFontSizeFactor();
            size = textSize3 * factor;

            v = getView();
            listView = (ListView) v.findViewById(R.id.list_view);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
            tvChooseALesson = (TextView) v.findViewById(R.id.tv_choose_a_lesson);
            tvChooseALesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);

            learningLangugaeCode = Utils.getLearingLanguageCode();
            learningLangugaeName = Utils.getLearingLanguageName();

            isLicensed = getActivity().isLicensed(learningLangugaeCode);

            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);

            // offer the purchase to unlicensed users on every third count
            if (!isLicensed && (getActivity().getStartCount() + getActivity().updateCounter()) % 3 == 0) {
                // Because && short-circuits, getStartCount and updateCounter are called only for
                // unlicensed users. The dialog opens when their sum is a multiple of 3, e.g. 4 + 2
                // = 6 shows it and 4 + 3 = 7 does not.
                showPurchaseDialog();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onListItemClick(int index) {
        if (isLicensed || FREE_INDEXES[index]) {
            // The constructor's Bundle is written and passed on, so the pushed controller receives
            // the index and range text, e.g. index 3 gives "031-040".
            args.putInt(LESSON_INDEX_KEY, index);
            args.putString(LESSON_STRING_KEY, LESSON_INDEXES[index]);
            pushViewController(new LessonListViewController(getTabRootManager(), args));
        } else {
            showPurchaseDialog();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        try {
            // The license is checked again after a purchase change. Rows are redrawn only when it
            // turns licensed, which unlocks every row; a change back updates the flag, and the
            // rows keep their current look until they next rebind.
            if ("IN_APP_PURCHASED_ITEM_CHANGED_TIME".equals(key)) {
                boolean isLic = getActivity().isLicensed(learningLangugaeCode);
                if (isLic != isLicensed) {
                    isLicensed = isLic;
                    if (isLicensed) {
                        adap.notifyDataSetChanged();
                    }
                }
            } else if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
                // All three text sizes derive from this one factor, so the title, the prompt and
                // the rows are updated together.
                float factor = getActivity().getOtherTextFontSizeFactor();
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
                tvChooseALesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
                size = textSize3 * factor;
                adap.notifyDataSetChanged();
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
            return LESSON_INDEXES.length;
        }

        public Object getItem(int position) {
            return LESSON_INDEXES[position];
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are made clickable and keep their child views in a ViewHolder tag; recycled
            // rows read the holder back.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rd_lesson_index_content, null);
                convertView.setClickable(true);
                holder = new ViewHolder();
                holder.lessonIndex = (TextView) convertView.findViewById(R.id.lesson_index);
                holder.viewFlipper = (ViewFlipper) convertView.findViewById(R.id.view_flipper);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.lessonIndex.setText(LESSON_INDEXES[position]);

            // Both branches set the flipper child and the ARGB text colour on every bind, because
            // a recycled row may still show the other state: child 1 in black for open rows, child
            // 0 in grey for locked ones.
            if (isLicensed || FREE_INDEXES[position]) {
                holder.viewFlipper.setDisplayedChild(1);
                holder.lessonIndex.setTextColor(0xFF000000);
            } else {
                holder.viewFlipper.setDisplayedChild(0);
                holder.lessonIndex.setTextColor(0xFF999999);
            }

            // The final position is captured at this bind, and the new listener replaces any a
            // recycled row carried, so each tap opens the range now shown.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onListItemClick(position);
                }
            };
            convertView.setOnClickListener(onClickListener);

            holder.lessonIndex.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

            return convertView;
        }

        class ViewHolder {
            TextView lessonIndex;

            ViewFlipper viewFlipper;
        }

    }

    private void showPurchaseDialog() {
        try {
            // Full-screen dialog on a transparent background; since it is not cancelable, the back
            // key does not close it and only its buttons dismiss it.
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.rd_purchase_request_layout, null);
            dialog.setContentView(view);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);

            TextView textView = (TextView) dialog.findViewById(R.id.text_view);
            // Text size is the other-text factor times the dialog text dimension in pixels.
            textView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getActivity().getOtherTextFontSizeFactor()
                            * getResources().getDimensionPixelSize(R.dimen.dialog_text_size));
            Typeface typeface = Utils.getTypeface(getActivity(), learningLangugaeCode);

            Button buyAllButton = (Button) dialog.findViewById(R.id.buy_all_button);
            Button invisibleBuyAllButton = (Button) dialog.findViewById(R.id.invisible_buy_all_button);
            Button buyThisButton = (Button) dialog.findViewById(R.id.buy_this_button);
            Button invisibleBuyThisButton = (Button) dialog.findViewById(R.id.invisible_buy_this_button);
            Button notNowButton = (Button) dialog.findViewById(R.id.not_now_button);

            //apply for mono language
            if (Constants.IS_MONO_LINGUAL) {
                // Both buy-all buttons are hidden, leaving only the single-language purchase. The
                // "invisible" buttons copy the text and typeface of their visible partners but get
                // no click listeners.
                buyAllButton.setVisibility(View.GONE);
                invisibleBuyAllButton.setVisibility(View.GONE);
            }

            // Bangla keeps the default typeface on the buttons
            if (!"BN".equals(learningLangugaeCode)) {
                buyAllButton.setTypeface(typeface);
                invisibleBuyAllButton.setTypeface(typeface);
            }
            if (!"BN".equals(learningLangugaeCode)) {
                // The buy-this label is built from the learning language's name.
                buyThisButton.setText(StringUtils.getStringBuyButton(learningLangugaeName));
                buyThisButton.setTypeface(typeface);
                invisibleBuyThisButton.setText(StringUtils.getStringBuyButton(learningLangugaeName));
                invisibleBuyThisButton.setTypeface(typeface);
            } else {
                // Bangla is named in Latin letters on the buy buttons
                buyThisButton.setText(StringUtils.getStringBuyButton("Bangla"));
                invisibleBuyThisButton.setText(StringUtils.getStringBuyButton("Bangla"));
            }
            if (!"BN".equals(learningLangugaeCode)) {
                notNowButton.setTypeface(typeface);
            }
            // Each button dismisses the dialog before acting; buy-all passes "ALL" as the product
            // key, while buy-this passes the learning language code.
            buyAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    purchase("ALL");
                }
            });
            buyThisButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    purchase(learningLangugaeCode);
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
     * Requests the purchase of the given product, or asks the user to go online.
     */
    private void purchase(String pId) {
        try {
            // The product key is mapped to a product id and requested only while online; offline,
            // an alert asks the user to go online instead.
            if (Utils.isDeviceOnline(getActivity())) {
                getActivity().requestPurchase(Utils.getProductId(pId));
            } else {
                DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringGoOnlineBuy());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
