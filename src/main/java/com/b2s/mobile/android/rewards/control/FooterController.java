/*
 * Drives the cart footer, switching its panels and point totals between cart, checkout and
 * confirmation layouts. The constructor looks up every panel, divider and text under the given
 * root, then applies cart mode. MobileRewards.currentCart and currentUser must therefore be set
 * before it is built. refreshFooter picks a private mode method, and each mode shows either two
 * panels (balance and order total) or three (cart total, discount and order total), writing
 * amounts with the points name appended.
 */
package com.b2s.mobile.android.rewards.control;

import android.view.View;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.Cart;

public class FooterController {
	
	// Enumeration
	public enum FooterMode {
		CART,
		CHECKOUT,
		COMFIRMATION
	}
	
	private final String pointsString;
	
	private View root;
	
	private View cartTotalView;
	private View orderTotalView;
	private View balanceView;
	private View discountView;
	
	private View dividerOne;
	private View dividerTwo;
	
	private TextView availablePoints;
	private TextView orderTotal;
	private TextView pickupDiscount;
	private TextView cartTotal;
	
	private TextView balanceHeader;
	private TextView orderHeader;
	private TextView discountHeader;
	
	public FooterController(View root) {
		// Only the footer body is kept, for hide and show; the other views are found under the
		// passed root, not under this body.
		this.root = root.findViewById(R.id.cart_footer_body);
	   // The leading space separates the number from the points name, as in 12,500 followed by the
	   // name.
	   pointsString = " " + MobileRewards.getAppSettings().getProgramPointsName();

		cartTotalView = root.findViewById(R.id.cart_total);
		orderTotalView = root.findViewById(R.id.order_total);
		balanceView = root.findViewById(R.id.balance);
		discountView = root.findViewById(R.id.pickup_discount);
		
		dividerOne = root.findViewById(R.id.divider_one);
		dividerTwo = root.findViewById(R.id.divider_two);
		
		availablePoints = (TextView) root.findViewById(R.id.balance_text);
		orderTotal = (TextView) root.findViewById(R.id.order_total_text);
		pickupDiscount = (TextView) root.findViewById(R.id.pickup_discount_text);
		cartTotal = (TextView) root.findViewById(R.id.cart_total_text);

		balanceHeader = (TextView) root.findViewById(R.id.balance_header);
		orderHeader = (TextView) root.findViewById(R.id.order_total_title);
		discountHeader = (TextView) root.findViewById(R.id.pickup_title);
		
		// Set the cart footer to be the default
		refreshFooter(FooterMode.CART);
	}
	
	public void hideFooter() {
		root.setVisibility(View.GONE);
	}
	
	public void showFooter() {
		root.setVisibility(View.VISIBLE);
	}
	
	public void refreshFooter(FooterMode mode) {
		switch (mode) {
		case CART:
			setCartMode();
			break;
		case CHECKOUT:
			setCheckoutPickupMode();
			break;
		case COMFIRMATION:
			setConfirmationMode();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Balance and order total with a single divider, used by cart and confirmation modes and by
	 * checkout when there is no discount.
	 */
	private void showTwoFooterPanels() {
		balanceView.setVisibility(View.VISIBLE);
		cartTotalView.setVisibility(View.GONE);
		discountView.setVisibility(View.GONE);
		orderTotalView.setVisibility(View.VISIBLE);
		
		dividerOne.setVisibility(View.GONE);
		dividerTwo.setVisibility(View.VISIBLE);
	}
	
	private void showThreeFooterPanels() {
		balanceView.setVisibility(View.GONE);
		cartTotalView.setVisibility(View.VISIBLE);
		discountView.setVisibility(View.VISIBLE);
		orderTotalView.setVisibility(View.VISIBLE);
		
		dividerOne.setVisibility(View.VISIBLE);
		dividerTwo.setVisibility(View.VISIBLE);
	}
	
	private void setCartMode() {
		showTwoFooterPanels();
		balanceHeader.setText(R.string.account_balance_text);
		orderHeader.setText(R.string.cart_total);
		orderTotal.setText(String.format("%,d", MobileRewards.currentCart.getCartShippedPoints()) + pointsString);
		availablePoints.setText(String.format("%,d", MobileRewards.currentUser.getBalance()) + pointsString);
	}
	
	private void setConfirmationMode() {
		showTwoFooterPanels();
		balanceHeader.setText("Remaining Balance");
		orderHeader.setText(R.string.order_total);
		// Confirmation shows the placed order's total from the user's order info rather than the
		// cart's points.
		int orderTotal = (int) MobileRewards.currentUser.getOrderInfo().getTotal();
		this.orderTotal.setText(String.format("%,d", orderTotal) + pointsString);
		availablePoints.setText(String.format("%,d", MobileRewards.currentUser.getBalance()) + pointsString);
	}
	
	private void setShippingDiscountMode() {
		showThreeFooterPanels();
		int cartPointsShip = MobileRewards.currentCart.getCartShippedPoints();
		int shippingDiscount = MobileRewards.currentUser.getOrderInfo().getDiscount();
		long orderTotal = MobileRewards.currentUser.getOrderInfo().getTotal();
		
		orderHeader.setText(R.string.order_total);
		discountHeader.setText(R.string.shipping_discount);

		this.cartTotal.setText(String.format("%,d", cartPointsShip) + pointsString);
		this.pickupDiscount.setText(String.format("%,d", shippingDiscount) + pointsString);
		this.orderTotal.setText(String.format("%,d", orderTotal) + pointsString);
	}
	
	private void setCheckoutPickupMode() {
		// A non-zero discount in the user's order info takes priority and is shown as a shipping
		// discount; the pickup totals are computed from the cart only without it.
		if (MobileRewards.currentUser.getOrderInfo().getDiscount() != 0) {
			setShippingDiscountMode();
		} else {
			Cart.CartTotals cartTotals = MobileRewards.currentCart.getCartPointsSmart();
			
			int cartTotal = cartTotals.cartTotal;
			int orderTotal = cartTotals.orderTotal;
			int discount = cartTotals.discount;
			
			orderHeader.setText(R.string.order_total);
			discountHeader.setText(R.string.pickup_discount);
			
			this.cartTotal.setText(String.format("%,d", cartTotal) + pointsString);
			// The absolute value is shown because the header carries the sign: a discount of -250
			// reads 250 under Pickup Fee.
			this.pickupDiscount.setText(String.format("%,d", Math.abs(discount)) + pointsString);
			this.orderTotal.setText(String.format("%,d", orderTotal) + pointsString);
			
			// If the order total discount is >0; show normal
            // If the order total discount is <0; show normal with fee instead of discount
            // If the order total discount is =0; Show two footer panels
			if (discount > 0) {
				showThreeFooterPanels();
			} else if (discount < 0) {
				// Overwrites the pickup discount header set above, so that earlier setText must
				// stay before this branch.
				discountHeader.setText("Pickup Fee");
				showThreeFooterPanels();
			} else {
				showTwoFooterPanels();
			}
				
		}
	}
	
}
