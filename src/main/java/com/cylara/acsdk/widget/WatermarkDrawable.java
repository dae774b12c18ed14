/*
 * Paints the given text lines over its bounds in a staggered grid, rotated by a fixed angle plus a
 * further 270 degrees outside portrait. Color and size come from the constructor. Alpha and color
 * filter calls have no effect.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Draws the text lines as a rotated, tiled watermark. The texts list must not be empty, because
 * element 0 sets the column width (at least 1 px).
 */
class WatermarkDrawable extends Drawable {
  private Paint paint = new Paint();
  private List<String> texts;
  private Context context;
  private int textColor;
  private int angle;
  private int textSize;

  public WatermarkDrawable(Context context, List<String> texts, int angle, int textSize,
      String textColor) {
    this.texts = texts;
    this.context = context;
    // Any parse failure, including a null string, keeps this default color.
    this.textColor = Color.parseColor("#1E030303");
    this.angle = angle;
    this.textSize = textSize;

    try {
      this.textColor = Color.parseColor(textColor);
    } catch (Throwable err) {
      this.textColor = Color.parseColor("#1E030303");
    }
  }

  @Override public void draw(@NonNull Canvas canvas) {
    Rect r = getBounds();
    // Uses the larger of the right and bottom edges as both extents so the rotated grid still
    // covers the bounds; for bounds 0,0,1080,1920 both are 1920.
    int h = Math.max(r.right, (r.bottom));
    int w = h;
    paint.setColor(textColor);
    paint.setAntiAlias(true);
    // textSize is in sp and is rounded to pixels with scaledDensity; 14 sp at 2.75 gives 38.5 +
    // 0.5, truncated to 39.
    paint.setTextSize(
        (int) (textSize * context.getResources().getDisplayMetrics().scaledDensity + 0.5f));
    canvas.save();
    int orientation = context.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      canvas.rotate(angle);
    } else {
      canvas.rotate(angle + 270);
    }
    int offset = 80;
    // Horizontal pitch comes from the first line only; longer lines after it are not measured.
    float width = Math.max(paint.measureText(texts.get(0)), 1);
    int idx = 0;
    // Rows step by h/10 + 80 from 0 to 1.5 times w; with h = 1920 the step is 272, giving 11 rows
    // from 0 to 2720.
    for (int i = 0; i <= w + w / 2; i += h / 10 + offset) {
      // Columns start at -h and step two widths; odd rows start one width later, so alternate rows
      // are staggered.
      for (float j = -h + (idx++) % 2 * width; j < h; j += width * 2) {
        int lineHeight = 0;
        for (String text : texts) {
          canvas.drawText(text, j, i + lineHeight, paint);
          // Fixed 50 px between stacked lines, whatever the text size.
          lineHeight += 50;
        }
      }
    }
    canvas.restore();
  }

  @Override public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

  }

  @Override public void setColorFilter(@Nullable ColorFilter colorFilter) {

  }

  @Override public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }
}
