/*
 * A dialog that offers two address buttons and a cancel button, and records which one was pressed
 * in status, which the caller reads through getStatus once the dialog closes. The caller puts each
 * address into its button's text before showing the dialog. Calling setGarbageAddress with true
 * changes the layout so that only the user's address and cancel stay visible, with replacement
 * explanation text.
 */
package com.b2s.mobile.android.rewards.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;

public final class AddressResolution extends Dialog implements View.OnClickListener {

	public static final int PICKED_CANCEL = 0;
	public static final int PICKED_MEL    = 1;
	public static final int PICKED_USER   = 2;
    
	/**
	 * Starts as PICKED_CANCEL, so a dialog closed without pressing any choice button reports
	 * cancel.
	 */
	private int status = PICKED_CANCEL;
	private boolean garbageAddress = false;
	
	public AddressResolution(Context context) {
		super(context);
		
		// The layout must be set before any findViewById call here or in the setters, or those
		// lookups find no views.
		setContentView(R.layout.dialog_address_resolution);
		
		setTitle("Address Resolution:");
		
		// onclick listeners for the choice buttons
        Button melButton = (Button) findViewById(R.id.dialog_address_resolution_mel);
        melButton.setOnClickListener(this);
        Button userButton = (Button) findViewById(R.id.dialog_address_resolution_user);
        userButton.setOnClickListener(this);
        Button cancelButton = (Button) findViewById(R.id.dialog_address_resolution_cancel);
        cancelButton.setOnClickListener(this);
	}
	
	public void setMelAddress(String address) {
		Button melButton = (Button) findViewById(R.id.dialog_address_resolution_mel);
		melButton.setText(address);
	}
	
	public void setUserAddress(String address) {
		Button userButton = (Button) findViewById(R.id.dialog_address_resolution_user);
		userButton.setText(address);
	}

	public boolean isGarbageAddress() {
		return garbageAddress;
	}

	public void setGarbageAddress(boolean garbageAddress) {
		this.garbageAddress = garbageAddress;
		// Only true changes the layout; a later call with false updates the flag but does not
		// bring back the hidden views.
		if (garbageAddress) {
			setupForGarbageAddress();
		}
	}
	
	private void setupForGarbageAddress() {
		TextView titleText = (TextView) findViewById(R.id.text);
		titleText.setVisibility(View.GONE);
		
		TextView poText = (TextView) findViewById(R.id.text_post_office);
		poText.setText("The U.S. Postal Service did not recognize your address.");
		poText.setGravity(Gravity.CENTER_HORIZONTAL);
		
		TextView userEntered = (TextView) findViewById(R.id.text_your_address);
		userEntered.setText("Select this address if it is correct and you would like to proceed with your checkout.");
		userEntered.setGravity(Gravity.CENTER_HORIZONTAL);
		
		View melButton = findViewById(R.id.dialog_address_resolution_mel);
		melButton.setVisibility(View.GONE);	
	}

    @Override
    public void onClick(View v) {
		// The two address choices close the dialog with dismiss, while cancel uses cancel(), which
		// also notifies any cancel listener before closing.
		if (v.getId()==R.id.dialog_address_resolution_mel) {
			status = AddressResolution.PICKED_MEL;
			AddressResolution.this.dismiss();
		} else if (v.getId()==R.id.dialog_address_resolution_user) {
			status = AddressResolution.PICKED_USER;
			AddressResolution.this.dismiss();
		} else if (v.getId()==R.id.dialog_address_resolution_cancel) {
			status = AddressResolution.PICKED_CANCEL;
			AddressResolution.this.cancel();
		}
    }

	public int getStatus() {
		return status;
	}
}
