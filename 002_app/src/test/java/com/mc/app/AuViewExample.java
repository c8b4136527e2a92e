/*
 * Shows an AuView in a Robolectric activity. Its draw callback paints a red dot of radius 10 at
 * the x and y held in its data, and prints the size and the data. Five times, 300 ms apart, it
 * sets the data to (x, 2x) for x = 10 to 50, idles the main looper, and draws onto an offscreen
 * bitmap when the view was invalidated. It then prints the fps the view measured over those 1.5 s.
 */
package com.mc.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part: an Activity shows an AuView that draws a dot where its data says (left out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AuViewExample {
	@Test
	public void draw() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AuView view = new AuView(activity);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		view.setDraw((selfView, canvas, width, height, data) -> {
			canvas.drawCircle(((Number) data[0]).floatValue(), ((Number) data[1]).floatValue(), 10, paint);
			System.out.println("size " + width + "x" + height + ", data " + Arrays.toString(data));
			// Returning false asks for the next redraw at once, not after a delay.
			return false;
		});
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric lays the window out but draws no frames: the frame the view asked for is drawn here
		Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		for (int x = 10; x <= 50; x += 10) {
			Thread.sleep(300);
			view.setDateSelf(new Object[]{x, 2 * x});
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(view).wasInvalidated())
				view.draw(screen);
			// Clearing lets the next pass see only the invalidation its own data caused.
			shadowOf(view).clearWasInvalidated();
		}
		System.out.println("fps " + view.getFps());
	}
}
