package com.b2s.mobile.android.rewards.model.dispatch;

import com.b2s.mobile.android.rewards.model.OrderInfo;
import com.b2s.mobile.android.rewards.model.Product;

import java.util.List;

/**
 * What the order validation call hands back: a result code, the order as the server returned it
 * and the products it sent back.
 */
public class ValidateOrderResults {

	/**
	 * 1 for a validated order, 0 for an authentication failure; -1, the starting value, when
	 * nothing was validated.
	 */
	public long result = -1;
	public OrderInfo validatedOrderInfo;
	/**
	 * Null when the answer had no items.
	 */
	public List<Product> validatedProductInfo;
}
