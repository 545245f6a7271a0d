/*
 * Provides a dialog built from one inflated layout. Builder collects the title, message, error
 * styling and up to three button labels with listeners, and create fills the layout's views and
 * hides the parts that were not set. Builder inflates the default layout in its constructor, so
 * setView and replaceContentView act on it before create or show. Each button click calls its
 * listener, if any, with the matching DialogInterface button constant and then dismisses the
 * dialog. convertDpToPixel turns the 14 dp button padding into pixels for the screen density.
 */
package com.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldevik.zhupaidvr.R;

public class CamAlertDialog extends Dialog {

	private Context mContext;

	public CamAlertDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public CamAlertDialog(Context context, int theme, boolean fullscreen) {
		super(context, theme);
		this.mContext = context;
		if (fullscreen == true) {
			// The fullscreen flag casts the context to Activity, so it needs an Activity context.
			this.setOwnerActivity((Activity) context);
		}
	}

	public CamAlertDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	public static class Builder {
		private Context mContext;
		private String mTitle, mMessage, mPositiveBtnText, mNegativeBtnText,
				mNeutralBtnText;
		private View mContentView;
		private OnClickListener mPositiveBtnListener, mNegativeBtnListener,mNeutralBtnListener;
		private boolean mCancelable = true;
		private boolean mIsError = false;
		/**
		 * Passed to the dialog constructor in create, which sets the owner activity when it is
		 * true.
		 */
		private boolean mIsFullscreen = false; 
		public boolean isIsFullscreen() {
			return mIsFullscreen;
		}

		/**
		 * Returns nothing, unlike the other setters, so it can't be chained.
		 */
		public void setIsFullscreen(boolean mIsFullscreen) {
			this.mIsFullscreen = mIsFullscreen;
		}

		public Builder setIsError(boolean isError) {
			this.mIsError = isError;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			this.mCancelable = cancelable;
			return this;
		}

		public Builder setMessage(String msg) {
			this.mMessage = msg;
			return this;
		}

		/**
		 * Resource-id overloads resolve the string at call time through the builder's context.
		 */
		public Builder setMessage(int msg) {
			this.mMessage = mContext.getString(msg);
			return this;
		}

		public Builder setTitle(String title) {
			this.mTitle = title;
			return this;
		}

		public Builder setTitle(int title) {
			this.mTitle = mContext.getString(title);
			return this;
		}

		public Builder setPositiveButton(int positiveBtnText,
				OnClickListener l) {
			this.mPositiveBtnText = mContext.getString(positiveBtnText);
			this.mPositiveBtnListener = l;
			return this;
		}

		public Builder setPositiveButton(String positiveBtnText,
				OnClickListener l) {
			this.mPositiveBtnText = positiveBtnText;
			this.mPositiveBtnListener = l;
			return this;
		}

		public Builder setNegativeButton(int negativeBtnText,
				OnClickListener l) {
			this.mNegativeBtnText = mContext.getString(negativeBtnText);
			this.mNegativeBtnListener = l;
			return this;
		}
		public Builder setNegativeButton(String negativeBtnText,
				OnClickListener l) {
			this.mNegativeBtnText = negativeBtnText;
			this.mNegativeBtnListener = l;
			return this;
		}

		public Builder setNeutralButton(int neutralBtnText,
				OnClickListener l) {
			this.mNeutralBtnText = mContext.getString(neutralBtnText);
			this.mNeutralBtnListener = l;
			return this;
		}
		public Builder setNeutralButton(String neutralBtnText,
				OnClickListener l) {
			this.mNeutralBtnText = neutralBtnText;
			this.mNeutralBtnListener = l;
			return this;
		}
		
		public Builder(Context context) {
			this.mContext = context;
			LayoutInflater inflater = LayoutInflater.from(mContext);
			mContentView = inflater.inflate(R.layout.dialog_alert_general,
					null);
		}

		/**
		 * Adds v inside the custom_view container of the current content view, so calling it after
		 * replaceContentView targets the replacement.
		 */
		public Builder setView(View v) {
			((ViewGroup) mContentView.findViewById(R.id.custom_view)).addView(v);
			return this;
		}
		
		/**
		 * create looks up title_bar, title, message, the buttons and their layouts in the new
		 * view, so the replacement needs the same ids as the default layout.
		 */
		public Builder replaceContentView(View v) {
			this.mContentView = v;
			return this;
		}
		/**
		 * The dialog is shown only when the context is an Activity that is not finishing;
		 * otherwise it is returned unshown.
		 */
		public CamAlertDialog show() {
			CamAlertDialog dialog = create();
			if ((mContext instanceof Activity)
					&& (((Activity) mContext).isFinishing() == false)) {
				dialog.show();
			}
			return dialog;
		}

		public CamAlertDialog create() {

			final CamAlertDialog dialog = new CamAlertDialog(mContext,
					R.style.Dialog_General, mIsFullscreen);

			dialog.setContentView(mContentView);
			dialog.setCancelable(mCancelable);

			/*
			 * Disable tap out side to cancel dialog for all dialogs
			 */
			dialog.setCanceledOnTouchOutside(false);
			View titlebar = mContentView.findViewById(R.id.title_bar);
			TextView title = (TextView) mContentView.findViewById(R.id.title);
			View separator = mContentView.findViewById(R.id.title_separator);

			// Title text and separator share one colour picked by mIsError, and the positive
			// button below gets the matching error or normal background.
			int color = mIsError ? 0xffd11f30 : 0xff7ccb21;
			title.setTextColor(color);
			separator.setBackgroundColor(color);

			// A null title hides the whole title bar, not just the text.
			if (mTitle != null) {
				titlebar.setVisibility(View.VISIBLE);
				title.setText(mTitle);			
			} else {
				titlebar.setVisibility(View.GONE);
			}

			if (mMessage != null) {
				mContentView.findViewById(R.id.message).setVisibility(
						View.VISIBLE);
				((TextView) mContentView.findViewById(R.id.message))
						.setText(mMessage);
			} else {
				mContentView.findViewById(R.id.message).setVisibility(
						View.GONE);
			}

			Button positiveBtn = (Button) mContentView
					.findViewById(R.id.positive_btn);
			Button neutralBtn = (Button) mContentView
					.findViewById(R.id.Neutral_btn);
			Button negativeBtn = (Button) mContentView
					.findViewById(R.id.negative_btn);
			
			LinearLayout layout_positive_btn = (LinearLayout) mContentView
					.findViewById(R.id.layout_positive_btn);
			LinearLayout layout_Neutral_btn = (LinearLayout) mContentView
					.findViewById(R.id.layout_Neutral_btn);
			LinearLayout layout_negative_btn = (LinearLayout) mContentView
					.findViewById(R.id.layout_negative_btn);

			if (mIsError) {
				positiveBtn
						.setBackgroundResource(R.drawable.btn_dialog_error_positive);
			} else {
				positiveBtn
						.setBackgroundResource(R.drawable.btn_dialog_positive);
			}

			
			if (mPositiveBtnText != null) {
				positiveBtn.setVisibility(View.VISIBLE);
				positiveBtn.setText(mPositiveBtnText);
				positiveBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mPositiveBtnListener != null) {
							mPositiveBtnListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
						// Dismisses after the listener whether or not one was set, so a listener
						// can't keep the dialog open.
						dialog.dismiss();
					}
				});
			} else {
				// An unset button hides its wrapping layout, so it takes no room in the button
				// row.
				layout_positive_btn.setVisibility(View.GONE);
			}
			
			if (mNeutralBtnText != null) {
				neutralBtn.setVisibility(View.VISIBLE);
				neutralBtn.setText(mNeutralBtnText);
				neutralBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mNeutralBtnListener != null) {
							mNeutralBtnListener.onClick(dialog,
									DialogInterface.BUTTON_NEUTRAL);
						}
						dialog.dismiss();
					}
				});
			} else {
				layout_Neutral_btn.setVisibility(View.GONE);
			}
			
			if (mNegativeBtnText != null) {
				negativeBtn.setVisibility(View.VISIBLE);
				negativeBtn.setText(mNegativeBtnText);
				negativeBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mNegativeBtnListener != null) {
							mNegativeBtnListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
						dialog.dismiss();
					}
				});
			} else {
				layout_negative_btn.setVisibility(View.GONE);
			}

			// With both positive and negative buttons, the positive wrapper loses its padding;
			// with all three, the neutral wrapper gets 14 dp on each side.
			if (mPositiveBtnText != null && mNegativeBtnText != null) {
				layout_positive_btn.setPadding(0, 0, 0, 0);
			}
			
			
			if (mPositiveBtnText != null && mNeutralBtnText != null
					&& mNegativeBtnText != null) {
				layout_Neutral_btn.setPadding(
						convertDpToPixel(mContext, 14), 0,
						convertDpToPixel(mContext, 14), 0);
			}
			return dialog;
		}
	}
	
	public static int convertDpToPixel(Context context, float dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi over 160 and truncates: at 480 dpi, 14 dp becomes 42 px, and at 240
		// dpi it becomes 21 px.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
}
