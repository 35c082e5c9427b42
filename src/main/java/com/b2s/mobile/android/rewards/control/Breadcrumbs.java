/*
 * A horizontal checkout step indicator that inflates its three labels from a layout into itself
 * and highlights one step at a time. setMode first returns every label to the normal colour with
 * no background. It then highlights delivery, review or confirmation for 0, 1 or 2. Any other
 * value leaves all three plain and keeps the previously stored mode.
 */
package com.b2s.mobile.android.rewards.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;

public final class Breadcrumbs extends LinearLayout implements
		com.b2s.mobile.android.rewards.control.interfaces.Breadcrumbs {
	private static final int COLOR_HIGHLIGHT = Color.parseColor("#303030");
	private static final int COLOR_NORMAL = Color.parseColor("#C4C4C4");
	private int mode = 0;

	public Breadcrumbs(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		this.setLayoutParams(layout);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.checkout_breadcrumbs, this, true);
	}

	@Override
	public void setMode(int mode) {
		TextView delivery, review, confirmation;

		delivery = (TextView) findViewById(R.id.checkout_breadcrumb_delivery);
		review = (TextView) findViewById(R.id.checkout_breadcrumb_review);
		confirmation = (TextView) findViewById(R.id.checkout_breadcrumb_confirmation);

		delivery.setTextColor(COLOR_NORMAL);
		review.setTextColor(COLOR_NORMAL);
		confirmation.setTextColor(COLOR_NORMAL);

		delivery.setBackgroundResource(0);
		review.setBackgroundResource(0);
		confirmation.setBackgroundResource(0);
		
		// 0 = delivery, 1 = review, 2 = confirmation
		switch (mode) {
		case 0:
			setHighligted(delivery);
			this.mode = mode;
			break;
		case 1:
			setHighligted(review);
			this.mode = mode;
			break;
		case 2:
			this.mode = mode;
			setHighligted(confirmation);
			break;
		}
	}

	/**
	 * Padding is read before and reapplied after the chevron is set, because a background drawable
	 * can replace a view's padding; top and bottom are forced to zero.
	 */
	private void setHighligted(TextView view) {
		int left = view.getPaddingLeft();
		int right = view.getPaddingRight();
		
		view.setTextColor(COLOR_HIGHLIGHT);
		view.setBackgroundResource(R.drawable.checkout_chevron);
		view.setPadding(left, 0, right, 0);
	}

	public int getMode() {
		return mode;
	}

}
