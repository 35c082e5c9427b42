/*
 * Shows a NumberPicker inside an AlertDialog, starting at a given value and carrying a row
 * position. The positive button sends the picker's current value and row to the registered
 * listener. Both buttons then hide the soft keyboard. The listener is optional, but a selection
 * made before setOnNumberSetListener is called is not reported.
 */
package com.belvelio.android.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

import com.b2s.mobile.android.rewards.R;

public class NumberPickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	public interface OnNumberSetListener {
        /**
         * selectedNumber comes from the picker's getCurrent() and position from its getRow(),
         * which the constructor set from its position argument.
         */
        void onNumberSet(int selectedNumber, int position);
    }
	
	private NumberPicker mNumberPicker;
	private OnNumberSetListener mListener;

	private int mInitialValue;

	public NumberPickerDialog(Context context, int theme,
			int initialNumber, int position) {
		
		super(context, theme);
		mInitialValue = initialNumber;

		// The dialog passes itself as this button's listener, so onClick below runs only for the
		// positive button.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_set_number), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {
					// Cancel only hides the keyboard and never calls the listener.
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager mgr = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), 0);
					}
				});

		mNumberPicker = new NumberPicker(context);
		mNumberPicker.setCurrent(mInitialValue);
		mNumberPicker.setRow(position);
		setView(mNumberPicker);
	}

	public void setOnNumberSetListener(OnNumberSetListener listener) {
		mListener = listener;
	}

	public void onClick(DialogInterface dialog, int which) {
		// With no listener set, the click still closes the keyboard but reports nothing.
		if (mListener != null) {
			mListener.onNumberSet(mNumberPicker.getCurrent(), mNumberPicker.getRow());
		}

		InputMethodManager mgr = (InputMethodManager) this.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	}
}
