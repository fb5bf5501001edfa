/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * fit flags, an ancestor id and two ratios from styled attributes. onMeasure first takes the
 * available width and height from the measure specs minus padding, and may cap them by a scaled
 * size of the ancestor that has that id. It then forces one or both dimensions to EXACTLY so the
 * drawable keeps its proportions. With no drawable, no fit flag or a non-positive intrinsic size,
 * it falls back to ImageView's own measuring.
 */
package com.mivorio.dev804224.app974047;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   // force the view to fit the width (preserve aspect ratio)
   private final boolean fitWidth;

   // force the view to fit the height (preserve aspect ratio)
   private final boolean fitHeight;

   // force calculation of height and/or width by the aspect ratio of the
   // following 'ratio_parent' view
   private final int ratioParentId;
   /**
    * Multipliers applied to the ancestor's width and height. Both default to 1.0, and the ancestor
    * cap is applied only when at least one of them differs from 1.0.
    */
   private final double widthRatio;
   private final double heightRatio;

   /**
    * Inflation constructor; it passes 0 as defStyle, so only the XML attributes and theme supply
    * values.
    */
   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs,
         int defStyle) {
      super(context, attrs, defStyle);

      TypedArray a = context.obtainStyledAttributes(attrs,
            AttrIds.Styleable.AspectRatioImageView, defStyle, 0);

      // Attribute index 0 is a bit mask: bit value 1 sets fitWidth and bit value 2 sets fitHeight,
      // so 3 sets both and 0 sets neither.
      final int fit = a.getInt(0, 0);
      fitWidth = (fit & 1) == 1;
      fitHeight = (fit & 2) == 2;

      ratioParentId = a.getResourceId(2, View.NO_ID);
      widthRatio = a.getFloat(3, 1.0f);
      heightRatio = a.getFloat(1, 1.0f);

      // The TypedArray is returned to the pool only after every attribute has been read; reading
      // it afterwards is not allowed.
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Only the sizes are used and the spec modes are ignored, so AT_MOST and EXACTLY bounds are
      // treated the same.
      final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      int setWidth = 0;
      int setHeight = 0;

      final int totalPaddingX = getPaddingLeft() + getPaddingRight();
      final int totalPaddingY = getPaddingTop() + getPaddingBottom();

      double maxWidth;
      double maxHeight;

      maxWidth = widthSize - totalPaddingX;
      maxHeight = heightSize - totalPaddingY;

      // Double.equals compares exact values, so a ratio of 0.9999 still turns on the ancestor cap.
      if (ratioParentId != View.NO_ID && (!Double.valueOf(widthRatio).equals(1.0)
            || !Double.valueOf(heightRatio).equals(1.0))) {
         // find the ancestor carrying the ratio parent id
         View parent = (View) getParent();

         // Walks up the hierarchy until an ancestor's id matches; the walk ends with null once a
         // parent is not a View, such as the root's parent.
         while (parent != null && parent.getId() != ratioParentId) {
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
         }

         if (parent != null) {
            // apply the given ratios to the ancestor's width and height
            ViewGroup.LayoutParams params = parent.getLayoutParams();
            double parentMaxWidth = 0;
            double parentMaxHeight = 0;
            if (params != null) {
               // A positive fixed layout size is preferred. MATCH_PARENT, WRAP_CONTENT or 0 fall
               // back to the ancestor's last measured size. For example, width 400, ratio 0.5 and
               // 20 px padding give 180.
               if (params.width > 0) {
                  parentMaxWidth = params.width * widthRatio - totalPaddingX;
               } else {
                  parentMaxWidth = parent.getMeasuredWidth() * widthRatio - totalPaddingX;
               }

               if (params.height > 0) {
                  parentMaxHeight = params.height * heightRatio - totalPaddingY;
               } else {
                  parentMaxHeight = parent.getMeasuredHeight() * heightRatio - totalPaddingY;
               }

               // The cap only tightens the bound, and a non-positive ancestor result is ignored.
               if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                  maxWidth = parentMaxWidth;
               }

               if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                  maxHeight = parentMaxHeight;
               }
            }
         }
      }

      final Drawable dr = getDrawable();
      if (dr != null) {
         double w;
         double h;

         if (fitWidth && fitHeight) {
            w = dr.getIntrinsicWidth();
            h = dr.getIntrinsicHeight();

            // The smaller scale factor wins so the drawable fits both bounds. For example, bounds
            // 300x200 with a 100x50 drawable give factors 3 and 4; 3 is chosen, giving 300x150
            // plus padding.
            if (w > 0 && h > 0) {
               final double factor = Math.min(Math.abs(maxWidth / w),
                     Math.abs(maxHeight / h));

               // Adding 0.5 before the int cast rounds non-negative values half up.
               setWidth = (int) (w * factor + 0.5) + totalPaddingX;
               setHeight = (int) (h * factor + 0.5) + totalPaddingY;
               super.onMeasure(
                     MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(setHeight, MeasureSpec.EXACTLY));
               return;
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }
         } else {
            if (fitWidth) {
               w = dr.getIntrinsicWidth();

               if (w > 0) {
                  h = dr.getIntrinsicHeight();
                  // The width spec passes through unchanged and only the height is forced. For
                  // example, maxWidth 200 with a 100x50 drawable gives a height of 100 plus
                  // vertical padding.
                  setHeight = (int) (h * maxWidth / w + 0.5) + totalPaddingY;
                  super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(setHeight, MeasureSpec.EXACTLY));
                  return;
               } else {
                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                  return;
               }
            } else if (fitHeight) {
               h = dr.getIntrinsicHeight();

               if (h > 0) {
                  w = dr.getIntrinsicWidth();
                  // This mirrors the fitWidth case: the height spec is kept, and the width is the
                  // drawable's width scaled by maxHeight over its height.
                  setWidth = (int) (w * maxHeight / h + 0.5) + totalPaddingX;
                  super.onMeasure(
                        MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                  return;
               } else {
                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                  return;
               }
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         return;
      }
   }
}
