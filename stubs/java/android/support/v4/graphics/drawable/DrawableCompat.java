// Stand-in for the support library's android.support.v4.graphics.drawable.DrawableCompat
// (support-compat), which no registry here serves: Drawable.setTint does the work.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
