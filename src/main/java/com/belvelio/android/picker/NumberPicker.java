package com.belvelio.android.picker;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A quantity picker: an increment button, a number field that can also be typed in, and a
 * decrement button, one above the other. The value stays within 0 and 200; 0 lets the cart remove
 * the line, 200 is the most a product page takes. It also carries the list row it was opened for.
 */
public class NumberPicker extends LinearLayout {

	private static final int MIN_VALUE = 0;
	private static final int MAX_VALUE = 200;

	private final EditText mText;
	private int mCurrent = MIN_VALUE;
	private int mRow = 0;

	/**
	 * Builds the picker showing 0.
	 * @param context the dialog's context
	 */
	public NumberPicker(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		Button increment = new Button(context);
		increment.setText("+");
		increment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrent(getCurrent() + 1);
			}
		});

		mText = new EditText(context);
		mText.setInputType(InputType.TYPE_CLASS_NUMBER);
		mText.setGravity(Gravity.CENTER);
		mText.setEms(4);

		Button decrement = new Button(context);
		decrement.setText("-");
		decrement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrent(getCurrent() - 1);
			}
		});

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(increment, params);
		addView(mText, params);
		addView(decrement, params);

		setCurrent(MIN_VALUE);
		// NumberPickerDialog hides the keyboard through the focused view, so the field takes focus
		mText.requestFocus();
	}

	/**
	 * Shows a value; values outside 0 to 200 are brought to the nearest end.
	 * @param current the value to show
	 */
	public void setCurrent(int current) {
		mCurrent = Math.max(MIN_VALUE, Math.min(MAX_VALUE, current));
		mText.setText(String.valueOf(mCurrent));
		mText.setSelection(mText.getText().length());
	}

	/**
	 * @return the value shown, including one typed in the field (kept within 0 to 200); text that
	 * is not a number gives the last value set
	 */
	public int getCurrent() {
		try {
			mCurrent = Math.max(MIN_VALUE, Math.min(MAX_VALUE, Integer.parseInt(mText.getText().toString().trim())));
		} catch (NumberFormatException e) {
			// keep the last value
		}
		return mCurrent;
	}

	/**
	 * @param row the list row the picker was opened for
	 */
	public void setRow(int row) {
		mRow = row;
	}

	/**
	 * @return the list row given to setRow
	 */
	public int getRow() {
		return mRow;
	}
}
