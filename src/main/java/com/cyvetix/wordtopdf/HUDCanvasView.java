/*
 * A view that draws a list of shapes, each filled and optionally outlined, stretched to its padded
 * content area on every draw. Shapes stay until clearShapes. Neither addShape nor clearShapes
 * requests a redraw, so changes appear at the next draw.
 */
package com.cyvetix.wordtopdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class HUDCanvasView extends View {
	/**
	 * List order is drawing order, so later shapes paint over earlier ones.
	 */
	private ArrayList<DrawItem> shapes = new ArrayList<DrawItem>();

	public class DrawItem {
		private final Shape shape;
		private final Paint fillPaint;
		private final Paint strokePaint;

		public DrawItem(Shape shape, Paint fillPaint, Paint strokePaint) {
			this.shape = shape;
			this.fillPaint = fillPaint;
			this.strokePaint = strokePaint;
			// This changes the style on the caller's own Paint object, not a copy.
			if (this.strokePaint != null) {
				this.strokePaint.setStyle(Paint.Style.STROKE);
			}
		}

		public void draw(Canvas canvas) {
			// The fill is drawn first so that the outline sits on top of it.
			shape.draw(canvas, fillPaint);
			if (strokePaint != null) {
				shape.draw(canvas, strokePaint);
			}
		}

		public Shape getShape() {
			return shape;
		}
	}

	public HUDCanvasView(Context context) {
		super(context);
	}

	public HUDCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HUDCanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Shapes are sized to the area inside the padding and drawn from its top-left corner.
		// For a 200 px width with 10 px padding on each side, the shape width is 180.
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		int wd = getWidth() - left - right;
		int ht = getHeight() - top - bottom;

		canvas.save();
		canvas.translate(left, top);
		for (DrawItem item : shapes) {
			Shape shape = item.getShape();
			// Every shape is resized on each draw, which overwrites any size the caller set.
			shape.resize(wd, ht);
			item.draw(canvas);
		}
		canvas.restore();
	}

	public DrawItem addShape(Shape shape, Paint fillPaint, Paint strokePaint) {
		DrawItem item = new DrawItem(shape, fillPaint, strokePaint);
		shapes.add(item);
		return item;
	}

	public void clearShapes() {
		shapes.clear();
	}
}
