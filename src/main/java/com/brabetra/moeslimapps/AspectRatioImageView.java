package com.brabetra.moeslimapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the image from its drawable's aspect ratio, optionally capped by a fraction of a chosen
 * ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double heightRatio;
	private final double widthRatio;
	private final int layoutParentId;
	
	/**
	 * Construct an instance for use when inflating a layout from XML
	 * @param context The context
	 * @param attr The attribute set
	 */
	public AspectRatioImageView(Context context, AttributeSet attr) {
		this(context,attr,0);
	}
	
	/**
	 * Construct an instance for use when inflating a layout from XML
	 * @param context The context
	 * @param attr The attribute set
	 * @param style The style 
	 */
	public AspectRatioImageView(Context context, AttributeSet attr,
			int style) {
		super(context, attr, style);
		
		TypedArray a = context.obtainStyledAttributes(
				attr, R.styleable.AspectRatioImageView,style,0);
		
		// The adjust attribute is a bit set: 1 fits the width, 2 fits the height, and 3 does both.
		// The default 0 leaves measuring to ImageView.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;	
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;	
		layoutParentId = a.getResourceId(R.styleable.AspectRatioImageView_layoutParentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec) {
		final int widthMode = MeasureSpec.getMode(widthSpec);
		final int heightMode = MeasureSpec.getMode(heightSpec);
		final int widthSize = MeasureSpec.getSize(widthSpec);
		final int heightSize = MeasureSpec.getSize(heightSpec);

		final int horizPadding = getPaddingLeft() + getPaddingRight();
		final int vertPadding = getPaddingTop() + getPaddingBottom();
		
		double w = widthSize - horizPadding;
		double h = heightSize - vertPadding;
		
		// With both ratios at 1.0 the ancestor is ignored, even when its id is set.
		if (layoutParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View p = (View) getParent();
			
			// Walk up to the ancestor whose size limits this view
			while (p != null) {
				if (p.getId() == layoutParentId) {
					ViewGroup.LayoutParams params = p.getLayoutParams();
					
					if (params != null) {
						double newW = params.width > 0 ? params.width : p.getMeasuredWidth();
						double newH;
						
						// Example: an ancestor 400 px wide, ratio 0.5 and padding 20 give a cap of
						// 180. The cap only ever shrinks w, and a nonpositive cap is ignored.
						newW *= widthRatio;  
						newW -= horizPadding;
						
						if (params.height > 0) {
							newH = params.height;
						} else {
							newH = p.getMeasuredHeight();
						}
						
						newH *= heightRatio;  
						newH -= vertPadding;
						
						if (newW > 0.0 && w > newW) {
							w = newW;
						}
						
						if (newH > 0.0 && h > newH) {
							h = newH;
						}
					}
					break;
				}
				// The window root's parent is no view, and the walk ends there.
				ViewParent parent = p.getParent();
				p = parent instanceof View ? (View) parent : null;
			}
		}
		
		final Drawable d = getDrawable();
		
		if (d != null) {
			
			if (adjustWidth && adjustHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				
				// Drawables with no intrinsic size report -1, so they fall back to the normal
				// measure.
				if (dw > 0.0 && dh > 0.0) {
					double dratio = Math.abs(w / dw);	
					// Taking the smaller scale makes the drawable fit both bounds. For example,
					// 300x300 with a 100x50 drawable scales by 3 to 300x150, plus padding. An
					// unspecified side, as in a scrolling list, bounds nothing.
					if (widthMode == MeasureSpec.UNSPECIFIED) {
						dratio = Math.abs(h / dh);
					} else if (heightMode != MeasureSpec.UNSPECIFIED) {
						dratio = Math.min(dratio,Math.abs(h / dh));
					}
					dw *= dratio;  
					dh *= dratio;  
					
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int nw = (int) (dw + 0.5) + horizPadding;
					int nh = (int) (dh + 0.5) + vertPadding;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(nh, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec,heightSpec);
				}
			} else if (adjustWidth) {
				double dw = d.getIntrinsicWidth();
				
				if (dw > 0.0) {
					double dh = d.getIntrinsicHeight();
					// Width comes from the spec and height follows it. For example, w 200 with a
					// 100x50 drawable gives height 100 plus vertical padding.
					dh = w * dh / dw;
					
					int nh = (int) (dh + 0.5) + vertPadding;
					
					super.onMeasure(widthSpec, 
							MeasureSpec.makeMeasureSpec(nh, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec,heightSpec);
				}
			} else if (adjustHeight) {
				double dh = d.getIntrinsicHeight();
				
				if (dh > 0.0) {
					double dw = d.getIntrinsicWidth();
					dw = h * dw / dh;
					
					int nw = (int) (dw + 0.5) + horizPadding;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY),
							heightSpec);
				} else {
					super.onMeasure(widthSpec,heightSpec);
				}
			} else {
				super.onMeasure(widthSpec,heightSpec); 
			}
		} else {
			super.onMeasure(widthSpec,heightSpec);
		}
	}
}
