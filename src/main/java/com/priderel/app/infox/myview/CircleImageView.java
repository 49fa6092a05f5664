/*
 * Caches a bitmap of the current drawable and paints it through a BitmapShader scaled to cover the
 * circle. Every image setter clears the cache, and the next draw rebuilds it. Drawables that are
 * not bitmaps are converted at their intrinsic size or, if they have none, at the view's content
 * size.
 */
package com.priderel.app.infox.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：draws the image centre-cropped into the largest circle that fits the view.
 */
public class CircleImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private Bitmap bitmap;

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		reset();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		reset();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		reset();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		reset();
	}

	// Also runs from the super constructor (android:src), before the fields are set.
	private void reset() {
		bitmap = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The rebuild waits for a draw so that the content size is known. While the bitmap stays
		// null, for example for a drawable without size in a zero-size view, nothing is drawn and
		// the next draw tries again.
		if (bitmap == null) {
			bitmap = toBitmap(getDrawable(), width, height);
		}
		if (bitmap == null || width <= 0 || height <= 0) {
			return;
		}
		float radius = Math.min(width, height) / 2f;
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// The larger factor makes the bitmap cover the circle's square. In a 100 by 100 view, a
		// 200 by 100 bitmap gets max(0.5, 1) = 1, is shifted by -50 in x and 0 in y, and loses 50
		// px on each side.
		float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		// CLAMP only matters at the bitmap's edges, which the covering scale keeps outside the
		// circle.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, paint);
	}

	private static Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bm;
	}
}
