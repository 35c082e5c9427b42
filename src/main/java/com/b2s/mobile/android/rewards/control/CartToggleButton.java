/*
 * A button whose text and background follow one of three cart actions (BUY, ADD or REMOVE), chosen
 * through setState and read back with getState.
 */
package com.b2s.mobile.android.rewards.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.b2s.mobile.android.rewards.R;

public final class CartToggleButton extends Button {
	
	//CONSTANTS
	public static final int BUY = 0;
	public static final int ADD = 1;
	public static final int REMOVE = 2;
	
	private int state;
	
	public CartToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CartToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CartToggleButton(Context context) {
		super(context);
	}

	public void setState(int mode) {
		switch(mode) {
		case BUY:
			setBuy();
			
			break;
		case ADD:
			setAdd();
			break;
		case REMOVE:
			setRemove();
			break;
		}
		
		// The value is stored even when it matches no constant, and the button's look is then left
		// unchanged; before any call, getState returns 0 (BUY) although the buy look has not been
		// applied.
		this.state = mode;
	}
	
	private void setRemove() {
		setText(getContext().getResources().getString(R.string.cart_text_remove));
		setBackgroundResource(R.drawable.btn_remove);
	}
	
	private void setAdd() {
		setText(getContext().getResources().getString(R.string.cart_text_add));
		setBackgroundResource(R.drawable.btn_add);
	}
	
	private void setBuy() {
		setText(getContext().getResources().getString(R.string.cart_text_buy));
		setBackgroundResource(R.drawable.btn_buy);
	}
	
	public int getState() {
		return state;
	}

}
