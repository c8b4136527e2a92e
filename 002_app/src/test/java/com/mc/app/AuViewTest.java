/*
 * Checks AuView's draw callback and its redraw scheduling under Robolectric. The callback copies
 * its five arguments into seen and returns delay. The tests expect that answer to decide what
 * setDateSelf does: invalidate at once (false), or post a redraw on the main looper after the
 * given delay (true). Invalidation is read from the view's shadow, and time is advanced with
 * idleFor instead of waiting.
 */
package com.mc.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuViewTest {
	private AuView view;
	/**
	 * Drawing on this 40 by 30 bitmap gives the callback a width of 40 and a height of 30.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
	/**
	 * The slots are view, canvas, width, height and data.
	 */
	private final Object[] seen = new Object[5];
	private boolean delay;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new AuView(activity);
		activity.setContentView(view);
		view.setDraw((selfView, canvas, width, height, data) -> {
			seen[0] = selfView;
			seen[1] = canvas;
			seen[2] = width;
			seen[3] = height;
			seen[4] = data;
			return delay;
		});
	}

	/** Draws once, so that the callback's answer says whether redraws are delayed, then forgets the invalidations. */
	private void drawReturning(boolean delay) {
		this.delay = delay;
		view.draw(canvas);
		shadowOf(view).clearWasInvalidated();
	}

	@Test
	public void drawCallsBackWithViewCanvasSizeAndData() {
		Object[] data = {1, "a"};
		view.setData(data);
		view.draw(canvas);
		// The sizes passed are the canvas's 40 and 30, not the view's laid-out size.
		assertArrayEquals(new Object[]{view, canvas, 40, 30, data}, seen);
	}

	@Test
	public void redrawAtOnceOrAfterTheDelay() {
		drawReturning(false);
		Object[] data = {2};
		view.setDateSelf(data);
		assertTrue(shadowOf(view).wasInvalidated());
		assertSame(data, view.getData());

		drawReturning(true);
		// The 100 ms delay has not passed at 99 ms; at 100 ms the redraw runs.
		view.setDateSelf(100);
		assertFalse(shadowOf(view).wasInvalidated());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
		assertFalse(shadowOf(view).wasInvalidated());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(shadowOf(view).wasInvalidated());
	}

	@Test
	public void delayedRedrawWhileDetachedRunsOnceAttached() {
		drawReturning(true);
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		view.setDateSelf(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(shadowOf(view).wasInvalidated());
		parent.addView(view);
		// addView invalidates by itself. Clearing that leaves only the delayed redraw to count.
		shadowOf(view).clearWasInvalidated();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(shadowOf(view).wasInvalidated());
	}

	@Test
	public void hiddenViewIsNotRedrawn() {
		Object[] data = {3};
		view.setData(data);
		drawReturning(false);
		view.setShow(false);
		// While the view is hidden, setDateSelf neither redraws nor replaces the data, which stays
		// {3}.
		view.setDateSelf(new Object[]{4});
		assertFalse(shadowOf(view).wasInvalidated());
		assertSame(data, view.getData());

		// Hidden during the delay: that redraw is dropped
		view.setShow(true);
		drawReturning(true);
		view.setDateSelf(100, new Object[]{5});
		view.setShow(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(shadowOf(view).wasInvalidated());
	}

	@Test
	public void fpsCountsFramesOverMoreThanASecond() throws InterruptedException {
		long start = System.currentTimeMillis();
		view.draw(canvas);
		// A single frame gives 0 fps.
		assertEquals(0, view.getFps(), 0);
		int frames = 1;
		long now;
		do {
			Thread.sleep(20);
			view.draw(canvas);
			frames++;
			now = System.currentTimeMillis();
		} while (now - start <= 1000);
		// Frames are counted over the time passed. For example, about 48 draws over 1010 ms give
		// about 47.5 fps, within 20 %.
		float expected = frames * 1000f / (now - start);
		assertEquals(expected, view.getFps(), expected * 0.2f);
	}

	@Test
	public void setDataNullKeepsTheOldData() {
		Object[] data = {6};
		view.setData(data);
		// A null array is ignored rather than stored.
		view.setData(null);
		assertSame(data, view.getData());
	}
}
