/*
 * Drives the product detail screen under Robolectric against the test server. One test opens a
 * product and follows each of its buttons to the features, attributes, gallery, reviews and
 * description screens. One starts the screen from a barcode scan result and checks that scanning
 * needs a back-facing camera. One covers the in-store, ship-only and electronic delivery texts, an
 * unknown product, and an image the server lacks. Static helpers open a detail screen and wait
 * until it shows its product. newProcess resets two static fields by reflection, so a test gets a
 * fresh camera probe and an empty image memory cache; the scan and image assertions depend on
 * both.
 */
package com.b2s.mobile.android.rewards.activity;

import static com.b2s.mobile.android.rewards.activity.CatalogTest.rows;
import static com.galsavik.redeem.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.galsavik.redeem.Harness;

/**
 * The item detail screen, the screens its buttons open and its product image; a
 * barcode scan opening it.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {

	@Test
	public void showsProductAndItsScreens() throws Exception {
		// Resetting first means the product image below is downloaded and cached again, rather
		// than taken from the memory cache of an earlier test.
		newProcess();
		NewHome home = Harness.home("alice", "alice123");
		ItemDetail detail = open(home, "1001");
		assertEquals("Wireless Headphones", Harness.text(detail, R.id.product_detail_name));
		assertEquals("12,000 Points", Harness.text(detail, R.id.product_detail_price));
		assertEquals("Usually ships within 3 business days", Harness.text(detail, R.id.product_detail_availability));
		assertEquals("Available In-Store", Harness.text(detail, R.id.available_in_store));

		// This URL is the large form of the product's first image. Its String.hashCode names the
		// disk cache file checked two statements below.
		String image = Harness.server().getBaseURL() + "/img/p/1001-1_l.png";
		RemoteImageView view = detail.findViewById(R.id.product_detail_image);
		// The wait ends only when the view's bitmap equals the cache entry for this URL. The next
		// assertion then rules out the shared placeholder used when a download fails.
		Harness.waitFor("the product image", () -> shows(view, image));
		assertNotSame(MobileRewards.imageUnavailable, ((BitmapDrawable) view.getDrawable()).getBitmap());
		// The disk cache file is named from the URL's hashCode plus ".jpg" under the app cache
		// directory, so any change to that naming fails here.
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "/.mobile-rewards-cache/" + image.hashCode() + ".jpg").isFile());

		detail.findViewById(R.id.features_button).performClick();
		// Harness.next returns the screen the click started. Its list fills after the screen
		// opens, which is why the test waits for three rows before reading them.
		ListView features = Harness.next(detail, Features.class).findViewById(android.R.id.list);
		Harness.waitFor("features", () -> rows(features, R.id.feature_value).size() == 3);
		assertEquals("Active noise cancelling", rows(features, R.id.feature_value).get(0));

		detail.findViewById(R.id.attributes_button).performClick();
		ListView attributes = Harness.next(detail, Attributes.class).findViewById(android.R.id.list);
		Harness.waitFor("attributes", () -> rows(attributes, R.id.attribute_value).size() == 3);
		assertEquals(Arrays.asList("Black", "Bluetooth 5.0", "250 g"), rows(attributes, R.id.attribute_value));

		detail.findViewById(R.id.gallery_button).performClick();
		ImageGallery images = Harness.next(detail, ImageGallery.class);
		Gallery gallery = images.findViewById(R.id.gallery);
		String second = Harness.server().getBaseURL() + "/img/p/1001-2_l.png";
		// All three thumbnails must hold a real bitmap, neither the loading drawable nor the
		// unavailable image, before the test taps one of them.
		Harness.waitFor("a thumbnail per image", () -> gallery.getChildCount() == 3 && loaded(gallery.getChildAt(0))
				&& loaded(gallery.getChildAt(1)) && loaded(gallery.getChildAt(2)));
		View thumbnail = gallery.getChildAt(1);
		// Taps the centre of the second thumbnail, computed from its layout bounds in gallery
		// coordinates. The down and up events are 50 ms apart, so the Gallery reads them as a tap
		// on that child.
		float x = thumbnail.getLeft() + thumbnail.getWidth() / 2f, y = thumbnail.getTop() + thumbnail.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// the clock moves past the scroll that the tap starts before the main looper runs it
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		ImageSwitcher large = images.findViewById(R.id.switcher);
		// Robolectric's ViewAnimator shadow keeps its own displayed child, so either switcher view may hold it
		Harness.waitFor("the second image large", () -> shows(large.getChildAt(0), second) || shows(large.getChildAt(1), second));

		detail.findViewById(R.id.reviews_button).performClick();
		ListView reviews = Harness.next(detail, Reviews.class).findViewById(android.R.id.list);
		// The first page holds eight reviews. Selecting index 7, the last of them, makes the list
		// load the next page, and a count of 11 shows that three more rows arrived.
		Harness.waitFor("the first page of reviews", () -> reviews.getAdapter().getCount() == 8);
		assertEquals("Great sound", rows(reviews, R.id.subject).get(0));
		reviews.setSelection(7);
		Harness.waitFor("the second page of reviews", () -> reviews.getAdapter().getCount() == 11);

		// The description opens from a clickable frame rather than a button, and its long text is
		// filled only after that screen starts.
		detail.findViewById(R.id.product_description_frame).performClick();
		ItemDescription description = Harness.next(detail, ItemDescription.class);
		Harness.waitFor("the description", () -> Harness.text(description, R.id.product_detail_long_description).length() > 0);
		assertTrue(Harness.text(description, R.id.product_detail_long_description).startsWith("Comfortable over-ear headphones"));
	}

	@Test
	public void scansBarcodeWithBackCameraOnly() throws Exception {
		// A single camera facing back is registered at index 0 before newProcess. That way the
		// reset probe finds it when the home screen checks.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		newProcess();
		NewHome home = Harness.home("alice", "alice123");
		// onScan takes a view but accepts null here. The started intent's action and request code
		// are compared with exactly what the app sends.
		home.onScan(null);
		ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.galsavik.SCAN", scan.intent.getAction());
		assertEquals(195543262, scan.requestCode);
		// Returns a barcode as the scanner's SCAN_RESULT extra with RESULT_OK. The home screen
		// answers by opening the detail screen for the matching product.
		shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "012345678905"));
		ItemDetail detail = shown(Harness.next(home, ItemDetail.class));
		assertEquals("Wireless Headphones", Harness.text(detail, R.id.product_detail_name));

		// With the camera info cleared and the probe reset, the home screen that onHome opens next
		// must find no back-facing camera.
		ShadowCamera.clearCameraInfo();
		newProcess();
		detail.onHome(null);
		NewHome noCamera = Harness.next(detail, NewHome.class);
		// Drops the intents queued while that screen started. The null peek below then proves that
		// onScan itself started nothing and only showed the toast.
		shadowOf(noCamera).clearNextStartedActivities();
		noCamera.onScan(null);
		assertNull(shadowOf(noCamera).peekNextStartedActivity());
		assertEquals("You are not able to scan bar codes because you do not have a rear facing camera.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsDeliveryBranchesAndFailures() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		// Product 1004 has no in-store option, so the text says so and the store button is not
		// shown.
		ItemDetail shipOnly = open(home, "1004");
		assertEquals("Not available in store", Harness.text(shipOnly, R.id.available_in_store));
		assertFalse(shipOnly.findViewById(R.id.product_detail_store_button).isShown());
		assertEquals("Available for electronic delivery", Harness.text(open(home, "3001"), R.id.available_in_store));

		// Builds the screen directly for an id the server does not know. The screen finishes
		// itself and shows the not-found toast instead of details.
		ItemDetail unknown = Robolectric.buildActivity(ItemDetail.class, ItemDetail.launchItemDetail(home, "999999999999", "scan")).setup().get();
		Harness.waitFor("the not-found notice", unknown::isFinishing);
		assertEquals("The product information was not found and may have been removed from the catalog.", ShadowToast.getTextOfLatestToast());

		// A bare RemoteImageView is pointed at an image the server lacks, and layout gives it an
		// 80 by 80 size. The wait then expects the shared unavailable bitmap.
		RemoteImageView missing = new RemoteImageView(home, null);
		missing.setURI(Harness.server().getBaseURL() + "/img/p/1004-9_l.png");
		missing.layout(0, 0, 80, 80);
		Harness.waitFor("the unavailable image", () -> missing.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) missing.getDrawable()).getBitmap() == MobileRewards.imageUnavailable);
	}

	/** Whether the view is an image view showing the image cached for the URL. */
	private static boolean shows(View view, String url) {
		// Anything other than a BitmapDrawable gives false. Otherwise the test relies on
		// ImageCacheMeta.equals matching this instance, built from the shown bitmap with the other
		// five arguments zero, against the entry cached for the URL.
		Drawable drawable = ((ImageView) view).getDrawable();
		return drawable instanceof BitmapDrawable && new RemoteImageView.ImageCacheMeta(((BitmapDrawable) drawable).getBitmap(), 0, 0, 0, 0, 0)
				.equals(RemoteImageView.getImageCache(url));
	}

	/** Whether the image view shows a loaded image, neither the loading nor the unavailable one. */
	private static boolean loaded(View view) {
		Drawable drawable = ((ImageView) view).getDrawable();
		// Constant states are compared because Resources.getDrawable returns a new Drawable on
		// each call. A matching constant state identifies the loading placeholder.
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != MobileRewards.imageUnavailable
				&& drawable.getConstantState() != view.getResources().getDrawable(R.drawable.img_loading, null).getConstantState();
	}

	/** A new process: its first screen probes the camera again and the image memory cache starts empty. */
	private static void newProcess() throws Exception {
		// Per the comment above, -1 makes the next authenticated screen probe the cameras again
		// instead of reusing an earlier answer.
		Field probe = AuthenticatedActivity.class.getDeclaredField("hasScanCamera");
		probe.setAccessible(true);
		probe.set(null, -1);
		// Evicting all entries keeps the same static LruCache instance that RemoteImageView holds,
		// rather than swapping the field.
		Field cache = RemoteImageView.class.getDeclaredField("image_cache");
		cache.setAccessible(true);
		((LruCache<?, ?>) cache.get(null)).evictAll();
	}

	/** Opens a product's detail as the app's screens do, and waits for it to load. */
	static ItemDetail open(Activity from, String productId) {
		// Passes "browse" as the source. Robolectric's setup runs the create, start and resume
		// steps before the wait begins.
		return shown(Robolectric.buildActivity(ItemDetail.class, ItemDetail.launchItemDetail(from, productId, "browse")).setup().get());
	}

	/** Waits until the detail screen shows its product. */
	static ItemDetail shown(ItemDetail detail) {
		// details_scroll becomes visible once the product has loaded, so both callers here use it
		// as the sign that the screen is ready.
		Harness.waitFor("the product", () -> detail.findViewById(R.id.details_scroll).isShown());
		return detail;
	}
}
