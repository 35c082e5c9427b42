package com.galsavik.redeem;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.b2s.mobile.android.rewards.activity.LoginRegistration;

import stub.api.ApiServer;

/**
 * The start (README): the stand-in API server on Config's stand-in endpoint, GalsaVik created by
 * Robolectric from the manifest, the endpoint pointed at the server, the launcher started and its
 * screen saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ApiServer server = Harness.serveAtConfigEndpoint();
		Harness.pointAtServer(server);
		LoginRegistration login = Harness.launch();
		save(login, Harness.dialog(), new File("target/start.png"));
		System.out.println("Started against " + server.getBaseURL() + "; screen saved to target/start.png");
	}

	/** Draws the activity's window, and the dialog over it if one is given, into a PNG file. */
	public static void save(Activity activity, Dialog dialog, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(activity.getWindow().getDecorView(), canvas, View.MeasureSpec.EXACTLY);
		if (dialog != null) {
			canvas.translate(20, 100);
			draw(dialog.getWindow().getDecorView(), canvas, View.MeasureSpec.AT_MOST);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void draw(View root, Canvas canvas, int mode) {
		root.measure(View.MeasureSpec.makeMeasureSpec(mode == View.MeasureSpec.EXACTLY ? 480 : 440, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(mode == View.MeasureSpec.EXACTLY ? 800 : 600, mode));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		root.draw(canvas);
	}
}
