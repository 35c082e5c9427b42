package com.galsavik.redeem;

import com.b2s.mobile.android.rewards.BuildSettings;

/**
 * This class provides build environment settings variables to the MobileRewards library
 * 
 *
 */
public class UChooseBuildSettings extends BuildSettings {

}
