/*
 * Copies the canvas's maximum bitmap size into MaxTextureSize on the layout's first
 * hardware-accelerated draw.
 */
package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// LinearLayout skips onDraw by default, so drawing is enabled to reach it.
		setWillNotDraw(false);
	}	
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only hardware-accelerated canvases are read, and the version check guards that call on
		// older platforms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& canvas.isHardwareAccelerated())
		{
			MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Drawing is turned off after one pass, so later frames skip this.
		setWillNotDraw(true);
	}
	
}
