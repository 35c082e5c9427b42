package com.b2s.mobile.android.rewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.FooterController;
import com.b2s.mobile.android.rewards.control.interfaces.Breadcrumbs;

/**
 * Electronic delivery notice activity displays a view notifying users about electronic delivery items.
 * Users can see which email they will be sent to and message.
 */
public class ElectronicDeliveryNotice extends AuthenticatedActivity {

	/**
	 * An intent that will close this activity.
	 */
	public final static String INTENT_CLOSE =
		String.valueOf(ElectronicDeliveryNotice.class) + ".CLOSE";
	
	// UI Components
	private FooterController footerController           = null;
	private TextView emailElectronic                    = null;
	private TextView electronicInfoMessage              = null;

	
	/*
	 * LIFECYCLE
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup stops if the base class has already started finishing this activity.
		if (isFinishing()) return;
		
		setContentView(R.layout.checkout_electronic);
			
		// Wire up interface
		footerController	    = new FooterController(findViewById(R.id.cart_footer));
		emailElectronic         = (TextView) findViewById(R.id.checkout_electronic_email);
		electronicInfoMessage   = (TextView) findViewById(R.id.checkout_electronic_message);			
		
		Button proceedButton  = (Button) findViewById(R.id.checkout_electronic_proceed);	
		proceedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onProceedToCheckout();
			}
		});
		
		// Setup breadcrumb
		View bread = findViewById(R.id.checkout_breadcrumbs);
		if(bread != null && bread instanceof Breadcrumbs) {
			((Breadcrumbs)bread).setMode(0);
		}
		
		// Check to see if we are to auto close this page. 
		Intent intent = getIntent();
		// handleIntent may finish this page straight away, either on a close request or when the
		// cart has no electronic items.
		handleIntent(intent);
	}
	
	@Override
	protected void onResume() { 
		super.onResume();	
		if (isFinishing()) return;

		// These are refreshed on every resume, so the email and item count reflect changes made
		// while the page was in the background.
		emailElectronic.setText( MobileRewards.currentUser.getOrderInfo().getEmail() );
		electronicInfoMessage.setText(
				String.format(
						getResources().getString(R.string.checkout_electronic_message),
						MobileRewards.currentCart.electronicDeliveryCount()));
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing on this page.
		return false;
	}
	
	
	@Override
	public boolean onSearchRequested() {
		// Returning false disables the search key here.
		return false;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is stored so that later calls to getIntent see it rather than the
		// launching one.
		setIntent(intent);
		handleIntent(intent);
	}

	
	private void handleIntent(Intent intent) {
		// Check to see if we are to auto close this page. 
		if( INTENT_CLOSE.equals(intent.getAction())) {
			// The close action lets another screen dismiss an instance that is already running.
			finish();
			
		} else if (!MobileRewards.currentCart.hasAnyElectronicDelivery()) {
			// If we already have electronic delivery items, then display this page. Otherwise we have nothing to show.
			finish();
			// finish() does not return early, so checkout still opens and this page is skipped.
			onProceedToCheckout();
		}
	}
	
	
	private void onProceedToCheckout() {
		Intent openThis = MobileRewards.globalApplicationConfig.getCheckoutIntent(this);
		startActivity(openThis);
	}
	
}
