package com.mc.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class AuView extends View {
	protected Object[] data;
	protected int frames;
	protected EallBack callback;
	protected long startTime = System.currentTimeMillis();
	protected boolean show = true;
	protected float fps = 0;
	protected boolean delayed = false;
	protected long intervalTime = 5;

	public AuView(Context context) {
		super(context);
	}

	public AuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (callback != null)
			delayed = callback.onDraw(this, canvas, canvas.getWidth(), canvas.getHeight(), data);
		frames++;
		long now = System.currentTimeMillis();
		long elapsed = now - startTime;
		// Fps is refreshed only once more than a second has passed. For example, 60 frames over
		// 1200 ms gives 50.
		if (elapsed > 1000) {
			fps = frames / (elapsed / 1000f);
			startTime = now;
			frames = 0;
		}
	}

	/**
	 * 获得帧率数 fps
	 */
	public float getFps() {
		return this.fps;
	}

	public interface EallBack {
		public boolean onDraw(View selfView, Canvas canvas, int canvasWidth, int canvasHeight, Object[] data);
	}

	/**
	 * 设置绘制回调
	 * 
	 * @param callback
	 */
	public View setDraw(EallBack callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * 不手动或者自动调用是无法绘制的 <br>
	 * 设置数据变量
	 * 
	 * @param data
	 */
	public void setData(Object[] data) {
		// A null array is ignored, so the previous data is kept.
		if (data != null)
			this.data = data;
	}

	/**
	 * 设置是否显示
	 * 
	 * @param show
	 */
	public View setShow(boolean show) {
		this.show = show;
		return this;
	}

	/**
	 * 获取是否显示
	 */
	public boolean getShow() {
		return this.show;
	}

	/**
	 * 获取数据变量
	 */
	public Object[] getData() {
		return this.data;
	}

	private Runnable redrawTask = new RedrawTask();

	/**
	 * send the instruction of deploy the UI of the screen
	 */
	public final void invali() {
			if (delayed)
				postDelayed(redrawTask, intervalTime);
			else
				invalidate();
	}

	/**
	 * 请求绘制 重新调用 onDraw(Canvas c)<br>
	 * 前提：已经设置了绘制的回调函数 否则无法绘制 { @link setDraw }
	 */
	public View setDateSelf() {
		if (this.show)
			invali();
		return this;
	}

	/**
	 * 设置时间间隔 同时请求绘制 重新调用 onDraw(Canvas c)<br>
	 * 前提：已经设置了绘制的回调函数 否则无法绘制 { @link setDraw }
	 * 
	 * @param delay
	 */
	public View setDateSelf(long delay) {
		if (this.show) {
			// While hidden, the new delay is not stored and no redraw is requested.
			this.intervalTime = delay;
			invali();
		}
		return this;
	}

	/**
	 * 设置绘制数据 同时请求绘制 重新调用 onDraw(Canvas c)<br>
	 * 前提：已经设置了绘制的回调函数 否则无法绘制 { @link setDraw }
	 * 
	 * @param data
	 */
	public View setDateSelf(Object[] data) {
		if (this.show) {
			setData(data);
			invali();
		}
		return this;
	}

	/**
	 * 设置绘制数据 同时请求绘制 重新调用 onDraw(Canvas c)<br>
	 * 前提：已经设置了绘制的回调函数 否则无法绘制 { @link setDraw }
	 * 
	 * @param delay
	 * @param data
	 */
	public View setDateSelf(long delay, Object[] data) {
		if (this.show) {
			setData(data);
			this.intervalTime = delay;
			invali();
		}
		return this;
	}

	class RedrawTask implements Runnable {
		@Override
		public void run() {
			// Show is checked again when the task runs, so hiding the view during the delay drops
			// that redraw.
			if (getShow())
				invalidate();
		}
	}

}
