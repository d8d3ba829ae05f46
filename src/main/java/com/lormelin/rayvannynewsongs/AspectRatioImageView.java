/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, and can also cap the
 * available space at a fraction of an ancestor view's size. The constructor reads the adjust
 * flags, target ancestor id and ratios from styled attributes once. onMeasure first shrinks the
 * available content size to the scaled ancestor size, then scales the drawable's intrinsic size to
 * fit and hands exact measure specs to ImageView's own measuring.
 */
package com.lormelin.rayvannynewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;
    
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		final int adjSettings = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);

		// Bit 1 of "adjust" enables width adjustment and bit 2 enables height adjustment, so 3
		// enables both; the default 0 enables neither, and onMeasure then measures like a plain
		// ImageView.
		adjustWidth = ((adjSettings & 1) == 1);
		adjustHeight = ((adjSettings & 2) == 2);
		
		// -1 means there is no target ancestor, and onMeasure skips the parent walk.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
		
		// Both ratios default to 1.0, and the ancestor cap applies only when at least one of them
		// differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
				
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				
    	final int padding = this.getPaddingLeft() + this.getPaddingRight();        
    	final int padding_tb = this.getPaddingTop() + this.getPaddingBottom();        

    	
    	// Content size is the spec size minus padding, and it can be negative when the padding
    	// exceeds the spec.
    	double widthToBeUpdated = MeasureSpec.getSize(widthMeasureSpec) - padding;        	
    	double heightToBeUpdated = MeasureSpec.getSize(heightMeasureSpec) - padding_tb;        	

    	if(targetViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
	    	ViewParent vp = this.getParent();
	    	
	    	// The walk ends at the window root, whose parent is not a view.
	    	while(vp instanceof View) {
	    		View parentView = (View) vp;
	    		
	    		if(parentView.getId() == targetViewId) {
	    			ViewGroup.LayoutParams params = parentView.getLayoutParams();

	    			if(params != null) {
			    		// A positive layout size is used as is; otherwise the ancestor's last
			    		// measured size is used, because MATCH_PARENT and WRAP_CONTENT are
			    		// negative constants.
			    		double pwidth = (params.width > 0 ? params.width : parentView.getMeasuredWidth());
			    		double pheight = (params.height > 0 ? params.height : parentView.getMeasuredHeight());

			    		pwidth *= this.widthRatio;			    		
			    		pheight *= this.heightRatio;
			    		
			    		// Ratio dimensions need to be converted to the width and height we can actually use for the image,
			    		// otherwise we'll get the wrong aspect - if we take the ratios literally, that is.
			    		pwidth -= padding;
			    		pheight -= padding_tb;
			    			    		
			    		// The cap can only shrink. Example: a spec width of 400 with 20 of padding
			    		// gives 380; an ancestor 600 wide with ratio 0.5 gives 300 - 20 = 280, so
			    		// the width becomes 280.
			    		if(pwidth > 0 && widthToBeUpdated > pwidth) {
			    			widthToBeUpdated = pwidth;
			    		}
			    		
			    		if(pheight > 0 && heightToBeUpdated > pheight) {
			    			heightToBeUpdated = pheight;
			    		}
	    			}
	    			
	    			break;
	    		} else {
	    			vp = parentView.getParent();
	    		}
	    	}
    	}
    	
		final Drawable drawable = this.getDrawable();
		
		if(drawable != null) {	    	
	    	if(this.adjustWidth && this.adjustHeight) {
	    		final double intrinsicWidth = (double) drawable.getIntrinsicWidth();
	    		final double intrinsicHeight = (double) drawable.getIntrinsicHeight();
	    		
	    		// Drawables without an intrinsic size report -1, and those fall back to normal
	    		// measuring.
	    		if(intrinsicWidth > 0 && intrinsicHeight > 0) {
		    		double height;
	    			double scaleValue;
		    		double scaleValue2;

	    			// Example: 280x500 available with a 100x50 drawable gives scales of 2.8 and
	    			// 10. The smaller one, 2.8, yields 280x140; padding is added and +0.5 rounds
	    			// to the nearest pixel.
	    			scaleValue = widthToBeUpdated / intrinsicWidth;
	    			scaleValue2 = heightToBeUpdated / intrinsicHeight;
	    			// The smaller scale makes both dimensions fit, and abs keeps a negative
	    			// available size from producing a negative scale.
	    			scaleValue = Math.min(Math.abs(scaleValue), Math.abs(scaleValue2));
	    			
	    			double width = (scaleValue * intrinsicWidth);
	    			height = (scaleValue * intrinsicHeight);
	    			
	    			super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((width) + 0.5) + padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((height) + 0.5) + padding_tb, MeasureSpec.EXACTLY));
	    		} else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	}
	    	else if(this.adjustWidth) {
	    		final double intrinsicWidth = (double) drawable.getIntrinsicWidth();
	    		
	    		if(intrinsicWidth > 0) {
		    		// Only the height is forced; the incoming width spec is passed on unchanged
		    		// even when the ancestor cap reduced widthToBeUpdated.
		    		double scaleValue = widthToBeUpdated / intrinsicWidth;
		    		
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((scaleValue * drawable.getIntrinsicHeight()) + 0.5) + padding_tb, MeasureSpec.EXACTLY));
	    		} else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	} else if(this.adjustHeight) {
	    		final double intrinsicHeight = (double) drawable.getIntrinsicHeight();
	    		
	    		if(intrinsicHeight > 0) {
		    		double scaleValue = heightToBeUpdated / intrinsicHeight;
	    		
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((scaleValue * drawable.getIntrinsicWidth()) + 0.5) + padding, MeasureSpec.EXACTLY), heightMeasureSpec);
	    		} else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
