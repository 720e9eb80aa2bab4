/*
 * Paints a short label centred on a marker bubble. Every position scales from the width of the
 * bounds given at construction, so one instance fits any marker size.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Text drawn in the middle of a map marker's bubble, over the marker background of the given
 * bounds.
 */
public class TextDrawable extends Drawable {

	   private final Paint paint = new Paint();
	   private final String  text;

	   public TextDrawable(Context ctx, String text, Rect bounds) {
		   paint.setColor(Color.BLACK);
	       // 16 density-independent pixels, for example 32 px at density 2.
	       paint.setTextSize(16f * ctx.getResources().getDisplayMetrics().density);
	       paint.setAntiAlias(true);
	       paint.setFakeBoldText(true);
	       paint.setStyle(Paint.Style.FILL);
	       paint.setTextAlign(Paint.Align.CENTER);

	       this.text = text;
	       // A copy, so later changes to the caller's Rect don't move the text.
	       setBounds(new Rect(bounds));
	   }

	   @Override
	   public void draw(Canvas canvas) {
		   Rect b = getBounds();
		   // the bubble is 42 x 43 of a width of 55, from 8 across and 3 down
		   float unit = b.width() / 55f;
		   float x = b.left + (8 + 21) * unit;
		   // The bubble centre sits 29 units across and 24.5 down. With a width of 110 the unit is
		   // 2, so x = left + 58 and the baseline starts at top + 49. Subtracting half of (descent
		   // + ascent), with ascent negative, lowers the baseline so the glyphs sit centred on
		   // that point.
		   float y = b.top + (3 + 21.5f) * unit - (paint.descent() + paint.ascent()) / 2;
	       canvas.drawText(text, x, y, paint);
	   }

	   @Override
	   public void setAlpha(int alpha) {
	       paint.setAlpha(alpha);
	   }

	   @Override
	   public void setColorFilter(ColorFilter cf) {
	       paint.setColorFilter(cf);
	   }

	   @Override
	   public int getOpacity() {
	       return PixelFormat.TRANSLUCENT;
	   }
	}
