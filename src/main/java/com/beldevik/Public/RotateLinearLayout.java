package com.beldevik.Public;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose children are drawn turned by an angle around its centre (the progress spinner).
 */
public class RotateLinearLayout extends LinearLayout {
	private int angle = 0;

	public RotateLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void SetAngle(int angle) {
		this.angle = angle;
		// Redraws with the new angle; setting the field alone changes nothing on screen.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// The modulo keeps an ever-growing count in one turn; turning about the centre keeps the
		// spinner in place.
		canvas.rotate(angle % 360, getWidth() / 2f, getHeight() / 2f);
		super.dispatchDraw(canvas);
		// Paired with save(), so the rotation affects only the children.
		canvas.restore();
	}
}
