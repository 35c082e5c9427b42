package com.b2s.mobile.android.rewards.activity;

import static com.b2s.mobile.android.rewards.activity.CatalogTest.rows;
import static com.galsavik.redeem.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.belvelio.android.picker.NumberPicker;
import com.galsavik.redeem.ApplicationConfig;
import com.galsavik.redeem.Harness;
import com.galsavik.redeem.RecentSearchHelper;
import com.galsavik.redeem.UChooseBuildSettings;

/** The cart, filled from item detail, edited on the Cart screen and kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	@Test
	public void fillsEditsAndKeepsTheCart() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		ItemDetail headphones = ItemDetailTest.open(home, "1001");
		Button toggle = headphones.findViewById(R.id.cart_action_button);
		assertEquals("Add to Cart", toggle.getText().toString());
		toggle.performClick();
		assertEquals("Remove from Cart", toggle.getText().toString());
		assertTrue(MobileRewards.currentCart.containsKey("1001"));
		toggle.performClick();
		assertFalse(MobileRewards.currentCart.containsKey("1001"));
		toggle.performClick();
		ItemDetailTest.open(home, "1002").findViewById(R.id.cart_action_button).performClick();

		home.onCart(null);
		Cart cart = Harness.next(home, Cart.class);
		ListView lines = cart.findViewById(R.id.featured_list);
		Harness.waitFor("the cart lines", () -> rows(lines, R.id.product_name).size() == 2);
		assertEquals("50,000 Points", Harness.text(cart, R.id.balance_text));
		assertEquals("18,500 Points", Harness.text(cart, R.id.order_total_text));

		cart.findViewById(R.id.cart_edit_button).performClick();
		pickQuantity(lines, "Wireless Headphones", 1);
		Harness.waitFor("the new total", () -> Harness.text(cart, R.id.order_total_text).equals("30,500 Points"));
		pickQuantity(lines, "Bluetooth Speaker", -1);
		Harness.waitFor("one line left", () -> rows(lines, R.id.product_name).equals(Arrays.asList("Wireless Headphones")));
		assertEquals("24,000 Points", Harness.text(cart, R.id.order_total_text));
		cart.findViewById(R.id.cart_edit_button).performClick();

		// a restart: a new process has no user or cart until GalsaVik.onCreate and the login load them
		MobileRewards.currentUser = null;
		MobileRewards.currentCart = null;
		MobileRewards.initMobileRewards(RuntimeEnvironment.getApplication(), new ApplicationConfig(), new RecentSearchHelper(),
				new UChooseBuildSettings());
		NewHome bob = logInAgain("bob", "bob123");
		bob.onCart(null);
		assertTrue(Harness.next(bob, Cart.class).findViewById(R.id.empty_text).isShown());
		NewHome again = logInAgain("alice", "alice123");
		again.onCart(null);
		Cart kept = Harness.next(again, Cart.class);
		ListView keptLines = kept.findViewById(R.id.featured_list);
		Harness.waitFor("the kept line", () -> rows(keptLines, R.id.product_name).size() == 1);
		assertEquals(Arrays.asList("Qty: 2"), rows(keptLines, R.id.product_quantity_view));
		assertEquals("24,000 Points", Harness.text(kept, R.id.order_total_text));
	}

	@Test
	public void takesQuantityFromDetailAndEmpties() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		ItemDetail knives = ItemDetailTest.open(home, "2002");
		EditText quantity = knives.findViewById(R.id.product_quantity);
		quantity.setText("15");
		quantity.getText().insert(0, "2");
		assertEquals("15", quantity.getText().toString());
		quantity.setText("");
		quantity.append("0");
		assertEquals("", quantity.getText().toString());
		quantity.append("3");
		knives.findViewById(R.id.cart_action_button).performClick();
		assertEquals("Quantity: 3", Harness.text(knives, R.id.qty_label));

		home.onCart(null);
		Cart cart = Harness.next(home, Cart.class);
		ListView lines = cart.findViewById(R.id.featured_list);
		Harness.waitFor("the cart line", () -> rows(lines, R.id.product_quantity_view).equals(Arrays.asList("Qty: 3")));
		assertEquals("13,500 Points", Harness.text(cart, R.id.order_total_text));
		assertFalse(cart.findViewById(R.id.empty_text).isShown());

		cart.findViewById(R.id.cart_edit_button).performClick();
		lines.getChildAt(0).findViewById(R.id.product_delete_button).performClick();
		Harness.waitFor("an empty cart", () -> lines.getChildCount() == 0);
		assertTrue(cart.findViewById(R.id.empty_text).isShown());
		assertFalse(cart.findViewById(R.id.cart_edit_button).isEnabled());
		assertFalse(cart.findViewById(R.id.action_button).isEnabled());
		assertEquals("0 Points", Harness.text(cart, R.id.order_total_text));
	}

	/** Logs in from the launcher again, the EULA being accepted already. */
	private static NewHome logInAgain(String user, String password) throws Exception {
		Harness.pointAtServer();
		LoginRegistration login = Harness.launch();
		Harness.waitForForm(login);
		Harness.typeLogin(login, user, password);
		return Harness.next(login, NewHome.class);
	}

	/** Opens the quantity picker of a cart line, steps it up or down once and sets it. */
	private static void pickQuantity(ListView lines, String name, int step) {
		int row = rows(lines, R.id.product_name).indexOf(name);
		lines.getChildAt(row).findViewById(R.id.product_quantity).performClick();
		AlertDialog picker = (AlertDialog) Harness.dialog();
		NumberPicker numbers = find(picker.getWindow().getDecorView());
		numbers.getChildAt(step > 0 ? 0 : 2).performClick();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The picker inside the dialog's views. */
	private static NumberPicker find(View view) {
		if (view instanceof NumberPicker) {
			return (NumberPicker) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			NumberPicker found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
