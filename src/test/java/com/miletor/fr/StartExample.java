/*
 * Renders the launcher activity once on the Robolectric host in native graphics mode. It lets the
 * main looper run for a while, draws the window's decor view into a bitmap, writes it as a PNG and
 * prints every visible non-empty text.
 */
package com.miletor.fr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on the Robolectric host: builds the launcher activity through its lifecycle,
 * saves a screenshot of its window to target/start.png and prints the texts it shows.
 * Run it with the README's start command (its name does not end in Test, so `mvn test` skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		ActivityController<FiftyLanguagesActivity> controller = Robolectric.buildActivity(FiftyLanguagesActivity.class).setup();
		// Twenty rounds of a 100 ms sleep followed by idling the main looper give background work
		// about two seconds to post its results before the capture.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = controller.get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. ARGB_8888 keeps full colour and alpha
		// for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		System.out.println("Texts on screen:");
		printTexts(decor);
	}

	/**
	 * This is a depth-first walk. It returns at any view that is not shown, so a hidden group's
	 * children are skipped entirely.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
