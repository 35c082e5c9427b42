/*
 * Defines three numbered step constants and a setMode method that takes one of them.
 */
package com.b2s.mobile.android.rewards.control.interfaces;

public interface Breadcrumbs {
	public static final int	STATE_DELIVERY	= 0;
	public static final int	STATE_REVIEW	= 1;
	public static final int	STATE_CONFIRM	= 2;
	
	public void		setMode(int breadcrumbMode);
}
