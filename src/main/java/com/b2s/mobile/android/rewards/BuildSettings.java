/*
 * Supplies fixed build-time switches: developer mode, which turns on stack traces and density
 * logging elsewhere, and the REST domain and directory that ApplicationConfig joins into the
 * service URL.
 */
package com.b2s.mobile.android.rewards;

public class BuildSettings {
	///////////////////////////////////////////////////
	// DEVELOPER MODE
	private static final boolean DEVELOPER_MODE = false;
	
	/**
	 * Read through MobileRewards.globalBuildConfig, which initMobileRewards may replace with a
	 * subclass that overrides these getters.
	 */
	public boolean isDeveloperMode() {
		return DEVELOPER_MODE;
	}
	///////////////////////////////////////////////////
	
	///////////////////////////////////////////////////
	// DEVELOPER MODE OPEN SSL
	private static final boolean DEVELOPER_MODE_OPEN_SSL = false;
	
	public boolean isDeveloperModeOpenSsl() {
		return DEVELOPER_MODE_OPEN_SSL;
	}
	///////////////////////////////////////////////////
	
	///////////////////////////////////////////////////
	// REST DOMAIN and Directory
	//
	// THESE NEED TO BE THE RELEASE SETTINGS!!!!
	public static final String RESTDOMAIN = "https://api.example";
	private static final String RESTDIRECTORY = "/mobilewsv2";
	
	public String getRestdomain() {
		return RESTDOMAIN;
	}

	public String getRestdirectory() {
		return RESTDIRECTORY;
	}
	///////////////////////////////////////////////////

}
