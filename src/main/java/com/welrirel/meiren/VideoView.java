package com.welrirel.meiren;

import android.content.Context;

/**
 * The intro video's view; once setVideoRect is called it measures at that width and height.
 */
public class VideoView extends android.widget.VideoView {
	private int mRectWidth = 0;
	private int mRectHeight = 0;

	public VideoView(Context context) {
		super(context);
	}

	/**
	 * x and y are not used here; only the width and height change how this view measures.
	 */
	public void setVideoRect(int x, int y, int width, int height) {
		mRectWidth = width;
		mRectHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The rect takes over only when both sizes are positive, and then it ignores the parent's
		// measure specs.
		if (mRectWidth > 0 && mRectHeight > 0) {
			setMeasuredDimension(mRectWidth, mRectHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
