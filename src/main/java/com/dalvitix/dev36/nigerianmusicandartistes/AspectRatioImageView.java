/*
 * Sizes an ImageView so its content follows the drawable's intrinsic aspect ratio along one or
 * both axes, chosen by styled attributes read once in the constructor. onMeasure first finds the
 * content space, optionally capped to a fraction of a named ancestor's size. It then computes a
 * size for the fit mode and hands exact MeasureSpecs to ImageView.onMeasure. Without a drawable,
 * with a non-positive intrinsic size, or with no fit flag, plain ImageView measuring is used.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit 1 of the fit attribute sets fitWidth and bit 2 sets fitHeight, so a value of 3 enables
	 * both.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
    /**
     * Id of an ancestor view whose size caps the content area; -1 when the attribute is absent,
     * which turns the anchor search off.
     */
    private final int anchorId;
    /**
     * Fractions of the anchor's width and height used as the cap; when both stay at 1.0 the anchor
     * is ignored even if anchorId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 holds the fit direction flags: 1 = width, 2 = height.
		fitWidth =  (array.getInt(0, 0) & 0x01 ) == 0x01;
		fitHeight =  (array.getInt(0, 0) & 0x02 ) == 0x02;
        // The other indices of the styleable array are 1 for height ratio, 2 for anchor id and 3
        // for width ratio.
        anchorId = array.getResourceId(2, -1);
        widthRatio = (double)array.getFloat(3, 1.0f);
        heightRatio = (double)array.getFloat(1, 1.0f);
        array.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
		int widthPadding = getPaddingLeft() + getPaddingRight();
		int heightPadding = getPaddingTop() + getPaddingBottom();

		double availableWidthExpanded = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double availableHeightExpanded = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        if (anchorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            ViewParent nextParent = getParent();
            // Walks up the parents until one has the anchor id, or a parent that is not a View
            // ends the walk; with no match the available size stays unchanged.
            while (nextParent instanceof View)
            {
                View anchorParent = (View) nextParent;
                if (anchorParent.getId() == anchorId)
                {
                    ViewGroup.LayoutParams lp = anchorParent.getLayoutParams();
                    double anchorWidthExpanded = 0;
                    if (lp != null)
                    {
                        // A positive layout size wins over the measured size. Example: lp.width
                        // 400, widthRatio 0.5 and padding 20 give 0.5*400-20 = 180.
                        if (lp.width > 0)
                            anchorWidthExpanded = (widthRatio * (double)lp.width) - widthPadding;
                        else
                            anchorWidthExpanded = (widthRatio * (double)anchorParent.getMeasuredWidth()) - widthPadding;
                    }
                    double anchorHeightExpanded = 0;
                    if (lp != null)
                    {
                        if (lp.height > 0)
                            anchorHeightExpanded = (heightRatio * (double)lp.height) - heightPadding;
                        else
                            anchorHeightExpanded = (heightRatio * (double)anchorParent.getMeasuredHeight()) - heightPadding;
                    }
                    // The cap only shrinks: with 300 available and a cap of 180 the width becomes
                    // 180, while a cap of 0 or less is ignored.
                    if (anchorWidthExpanded > 0 && (double)availableWidthExpanded > anchorWidthExpanded)
                        availableWidthExpanded = anchorWidthExpanded;
                    if (anchorHeightExpanded > 0 && (double)availableHeightExpanded > anchorHeightExpanded)
                        availableHeightExpanded = anchorHeightExpanded;
                    break;
                }
                nextParent = anchorParent.getParent();
            }
        }

		Drawable drawable = getDrawable();
		
		if (drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		if (fitWidth && fitHeight)
		{
			double fitWidthExpanded = drawable.getIntrinsicWidth();
			double fitHeightExpanded = drawable.getIntrinsicHeight();
			
			if (fitWidthExpanded <= 0 || fitHeightExpanded <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// These locals shadow the anchor ratio fields and hold the scale per axis; abs keeps
			// them positive when padding exceeds the spec size.
			double widthRatio = Math.abs((double)availableWidthExpanded / fitWidthExpanded);
			double heightRatio = Math.abs((double)availableHeightExpanded / fitHeightExpanded);
			
			double scale;
			// Takes the smaller scale so the image fits both axes, unless an axis is
			// unconstrained. Example: drawable 200x100 in 400x400 gives ratios 2 and 4, scale 2,
			// size 400x200 plus padding.
			if (heightMode == MeasureSpec.UNSPECIFIED || (widthMode != MeasureSpec.UNSPECIFIED && widthRatio < heightRatio))
				scale = widthRatio; 
			else
				scale = heightRatio;
			
			int width = (int)(fitWidthExpanded * scale + .5);
			int height = (int)(fitHeightExpanded * scale + .5);
			
			super.onMeasure(MeasureSpec.makeMeasureSpec(width + widthPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height + heightPadding, MeasureSpec.EXACTLY));
		}
		else if (fitWidth)
		{
			double fitWidthExpanded = drawable.getIntrinsicWidth();
			
			if (fitWidthExpanded <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// Width is kept and height follows the drawable ratio. Example: drawable 200x100 with
			// 400 available gives ratio 0.5 and height 200; the width spec keeps its original
			// mode.
			double widthRatio = (double)fitWidthExpanded / (double)availableWidthExpanded;
			int height = (int)((double)drawable.getIntrinsicHeight() / widthRatio  + .5);
			
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(availableWidthExpanded + .5) + widthPadding, widthMode), MeasureSpec.makeMeasureSpec(height + heightPadding, MeasureSpec.EXACTLY));
		}
		else if (fitHeight)
		{
			double fitHeightExpanded = drawable.getIntrinsicHeight();
			
			if (fitHeightExpanded <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// Same as the fitWidth case with the axes swapped: height keeps its original mode and
			// the computed width is forced EXACTLY.
			double heightRatio = (double)fitHeightExpanded / (double)availableHeightExpanded;
			int width = (int)((double)drawable.getIntrinsicWidth() / heightRatio  + .5);

			super.onMeasure(MeasureSpec.makeMeasureSpec(width + widthPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(availableHeightExpanded + .5) + heightPadding, heightMode));
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
