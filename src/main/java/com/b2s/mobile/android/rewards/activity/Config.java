/*
 * Shows a settings screen whose controls mirror the shared application settings held by
 * MobileRewards, and each change is written into those settings and saved at once. Choosing an
 * endpoint also derives its host, refreshes the displayed endpoint and reinitialises the network.
 * The restart button only finishes this activity.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;

/**
 * Allows users to configure various options.
 */
public final class Config extends Activity {

	/*
	 * LIFECYCLE
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Stops here if the activity is already finishing, so no views are looked up.
		if (isFinishing()) return;
		setContentView(R.layout.config);
		
		Button restartButton = (Button) findViewById(R.id.restart_app);
		restartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restartApp();
			}
		});
		
		Spinner endPoint = (Spinner) findViewById(R.id.endpoint_selection);
		endPoint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {				
			// The first report is the spinner showing its initial selection, not a user choice.
			private boolean initialSelection = true;
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (initialSelection) {
					initialSelection = false;
					return;
				}
				setEndpoint(parent.getItemAtPosition(position));
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		

				
		CheckBox logging = (CheckBox) findViewById(R.id.logging);
		// The saved value is applied before the listener is attached, so restoring it does not
		// trigger a save.
		logging.setChecked(MobileRewards.getAppSettings().isLogging());
		logging.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	loggingButtonAction(isChecked);
	        }
	    });		
		
		CheckBox validation = (CheckBox) findViewById(R.id.skip_validation);
		validation.setChecked(MobileRewards.getAppSettings().isValidation());
		validation.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	validationButtonAction(isChecked);
	        }
	    });
		
		
		ArrayAdapter adapter	 	= (ArrayAdapter) endPoint.getAdapter();
		// Preselects the entry equal to the current REST URL; because of the initialSelection
		// flag, the first resulting report is not stored as a new endpoint.
		int spinnerPosition 		= adapter.getPosition( MobileRewards.data.getRestURL());
		endPoint.setSelection(spinnerPosition);

		
		refreshDisplay();
	}

	protected void validationButtonAction(boolean isChecked) {
		MobileRewards.getAppSettings().setValidation(isChecked);
		saveSettings();	
	}

	protected void loggingButtonAction(boolean isChecked) {
		MobileRewards.getAppSettings().setLogging(isChecked);
		saveSettings();	
	}

	/**
	 * Stores the selected endpoint and its host, then reloads the network.
	 */
	protected void setEndpoint(Object object_ ) {
		// The spinner entries are Strings holding the full endpoint URL: the host part becomes the
		// domain and the whole URL is stored as the directory.
		String newEndpoint = (String) object_;
		String domain = getHost(newEndpoint);
				
		MobileRewards.getAppSettings().setDomain(domain);
		MobileRewards.getAppSettings().setDirectory(newEndpoint);		
		
		saveSettings();
		
		// Refreshes the label first, then rebuilds the network with the application context, which
		// outlives this activity.
		refreshDisplay();
		reloadNetwork();
	}		

	/**
	 * Load the network with new endpoint settings.
	 */
	private void reloadNetwork() {
		MobileRewards.initNetwork(this.getApplicationContext());
	}
	
	
	private static String getHost(String url) {
		if (url == null || url.length() == 0)
			return "";

		int doubleslash = url.indexOf("//");
		if (doubleslash == -1)
			doubleslash = 0;
		else
			doubleslash += 2;

		int end = url.indexOf('/', doubleslash);
		end = end >= 0 ? end : url.length();

		return url.substring(doubleslash, end);
	}

	
	
	
						
	private void refreshDisplay() {
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(R.string.version_display);
		
		TextView endpoint = (TextView) findViewById(R.id.current_endpoint);
		endpoint.setText( MobileRewards.globalApplicationConfig.getRestUrl());
	}

	private void restartApp() {
		finish();
	}

	private void saveSettings() {
		MobileRewards.saveApplicationSettings();
	}



}
