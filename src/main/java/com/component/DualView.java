/*
 * Inflates the dualview layout into itself and keeps its three SurfaceViews; setDualView shows
 * either the single view or the left and right pair, never both at once. Callers size and space
 * the pair through setters that edit the views' layout params in place and then request a layout,
 * and reach the surfaces through the getters.
 */
package com.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.beldevik.zhupaidvr.R;

/**
 * The live view's picture: one SurfaceView, or two side by side (left and right) in dual mode.
 */
public class DualView extends LinearLayout {
	private SurfaceView viewSingle, viewLeft, viewRight;
	private boolean dualView = false;

	public DualView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.dualview, this, true);
		viewSingle = (SurfaceView) findViewById(R.id.SurfaceViewSingle);
		viewLeft = (SurfaceView) findViewById(R.id.SurfaceViewLeft);
		viewRight = (SurfaceView) findViewById(R.id.SurfaceViewRight);
		// Starts in single mode, so the pair stays hidden until asked for.
		setDualView(false);
	}

	public void setDualView(boolean dual) {
		dualView = dual;
		viewSingle.setVisibility(dual ? View.GONE : View.VISIBLE);
		viewLeft.setVisibility(dual ? View.VISIBLE : View.GONE);
		viewRight.setVisibility(dual ? View.VISIBLE : View.GONE);
	}

	public boolean getDualView() {
		return dualView;
	}

	// Size of each half in dual mode.
	public void setImageSize(int width, int height) {
		// Both halves get the same size; the single view keeps its own.
		viewLeft.getLayoutParams().width = width;
		viewLeft.getLayoutParams().height = height;
		viewRight.getLayoutParams().width = width;
		viewRight.getLayoutParams().height = height;
		requestLayout();
	}

	public void setPaddingLeft(int left) {
		((MarginLayoutParams) viewLeft.getLayoutParams()).leftMargin = left;
		requestLayout();
	}

	// Gap between the two halves.
	public void setPaddingMiddle(int middle) {
		((MarginLayoutParams) viewRight.getLayoutParams()).leftMargin = middle;
		// Setting the right half's left margin spaces the halves apart without moving the left
		// one.
		requestLayout();
	}

	public SurfaceView getViewSingle() {
		return viewSingle;
	}

	public SurfaceView getViewLeft() {
		return viewLeft;
	}

	public SurfaceView getViewRight() {
		return viewRight;
	}
}
