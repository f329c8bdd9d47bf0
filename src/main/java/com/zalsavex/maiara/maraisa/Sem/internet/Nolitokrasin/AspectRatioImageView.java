/*
 * Sizes an ImageView so that its drawable keeps its proportions, and can also limit the available
 * space to a fraction of a chosen ancestor's size. onMeasure first subtracts padding from the
 * sizes the parent offers. It then may shrink that space to the reference ancestor's fixed or
 * measured size times the ratios. Finally it picks a branch from the adjust bits and passes
 * super.onMeasure EXACTLY specs worked out from the drawable's intrinsic size. With no drawable,
 * no positive intrinsic dimension, or no adjust bit set, normal ImageView measuring is used.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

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
  private final boolean adjustHeight;
  private final boolean adjustWidth;
  /**
   * Fractions of the reference ancestor's width and height that this view may use; they are read
   * as floats and widened to double.
   */
  private final double heightRatio;
  private final int    referenceViewId;
  private final double widthRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // defStyle is passed as the default style attribute, so a theme can supply these values; the
    // TypedArray is recycled once all five values have been read.
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // adjust is a bit mask. Bit 0x1 sets adjustWidth and bit 0x2 sets adjustHeight, so a
    // value of 3 enables both.
    this.adjustWidth = ((0x1 & attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 1);
    this.adjustHeight = ((0x2 & attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 2);
    // View.NO_ID means no reference view, and the ancestor cap is then skipped. The cap is also
    // skipped when both ratios are 1.0.
    this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Only the size of each spec is used and its mode is ignored, so an UNSPECIFIED spec whose
    // size is 0 leaves a space of minus the padding.
    double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    if ((this.referenceViewId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      // Limit the available size to a scaled size of the ancestor with the reference id
      ViewParent parent = getParent();
      while (true)
      {
        // The window root's parent is not a view; the search ends there.
        View view = (parent instanceof View) ? (View)parent : null;
        if (view == null)
          break;
        if (view.getId() == this.referenceViewId)
        {
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null)
          {
            // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT are
            // negative, so the measured width is used instead. Example: fixed width 400,
            // widthRatio 0.5 and padding 20 give a limit of 180.
            double limitWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
            double limitHeight;
            if (layoutParams.height > 0)
              limitHeight = layoutParams.height * this.heightRatio - verticalPadding;
            else
              limitHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
            // The cap can only shrink the space, and a limit that is not positive, such as one
            // from an ancestor with no measured size yet, is ignored.
            if ((limitWidth > 0.0D) && (maxWidth > limitWidth))
              maxWidth = limitWidth;
            if ((limitHeight > 0.0D) && (maxHeight > limitHeight))
              maxHeight = limitHeight;
          }
          break;
        }
        parent = view.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable == null)
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    if ((this.adjustWidth) && (this.adjustHeight))
    {
      // Scale the drawable to fit inside the available size
      double intrinsicWidth = drawable.getIntrinsicWidth();
      double intrinsicHeight = drawable.getIntrinsicHeight();
      if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
      {
        // Example: a 200x100 drawable in a 300x300 space gives min(1.5, 3.0) = 1.5, so the view
        // asks for exactly 300x150 plus padding. Math.abs keeps the scale non-negative when
        // padding exceeds the offered size.
        double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
        // Adding 0.5 before the cast rounds to the nearest pixel.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
        return;
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    if (this.adjustWidth)
    {
      double intrinsicWidth = drawable.getIntrinsicWidth();
      if (intrinsicWidth > 0.0D)
      {
        // Only bit 0x1 is set: the width spec passes through unchanged and the height is made
        // exact from the available width. Example: maxWidth 300 with a 200x100 drawable gives 150
        // plus the vertical padding.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(0.5D + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, View.MeasureSpec.EXACTLY));
        return;
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    if (this.adjustHeight)
    {
      double intrinsicHeight = drawable.getIntrinsicHeight();
      if (intrinsicHeight > 0.0D)
      {
        // Only bit 0x2 is set: the width is made exact from the available height, so maxHeight 150
        // with a 200x100 drawable gives 300 plus the horizontal padding.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        return;
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    // With neither bit set the view measures as a plain ImageView, and the ancestor cap worked out
    // above has no effect.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
