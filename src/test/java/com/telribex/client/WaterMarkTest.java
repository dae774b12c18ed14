/*
 * Sets a watermark and builds a fresh PlayerFragment in a plain activity. It then draws the
 * watermark view's background on a recording canvas to check the text, colour and size. After the
 * watermark is cleared, a new player's watermark view must be gone. A new player is built after
 * each setWaterMark call, and the view is read from it.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.cylara.acsdk.android.R;
import com.cylara.acsdk.widget.PlayerFragment;
import com.telribex.client.api.TelriBexClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WaterMarkTest extends SdkTestBase {

    @Test
    public void theWatermarkIsDrawnOverTheVideoAndNoTextHidesIt() {
        TelriBexClient.setWaterMark("viewer-42", "#FF336699", 20);
        View mark = waterMarkOfNewPlayer();
        assertEquals(View.VISIBLE, mark.getVisibility());
        Drawable tiles = mark.getBackground();
        // Gives the drawable a 400 by 400 area to tile over, the same size as the recorder's
        // bitmap.
        tiles.setBounds(0, 0, 400, 400);
        TextRecorder canvas = new TextRecorder();
        tiles.draw(canvas);
        assertTrue(canvas.count > 0);
        assertEquals("viewer-42", canvas.text);
        // "#FF336699" parsed as ARGB, with full alpha.
        assertEquals(0xFF336699, canvas.color);
        // 20 sp converted to pixels and rounded by adding 0.5 before truncating. For example, a
        // scaledDensity of 1.0 gives 20, and 2.0 gives (int) 40.5 = 40.
        assertEquals((int) (20 * app.getResources().getDisplayMetrics().scaledDensity + 0.5f), canvas.size, 0f);

        // Null text, null colour and size 0 turn the watermark off.
        TelriBexClient.setWaterMark(null, null, 0);
        assertEquals(View.GONE, waterMarkOfNewPlayer().getVisibility());
    }

    private View waterMarkOfNewPlayer() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        PlayerFragment player = new PlayerFragment();
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, player).commitNow();
        View mark = player.getView().findViewById(R.id.tvWaterMark);
        // The host is torn down once the view is taken; the returned view still holds the
        // visibility and background set when the player was built.
        host.pause().stop().destroy();
        return mark;
    }

    /** Keeps the text, colour and size of what is drawn. */
    private static final class TextRecorder extends Canvas {
        /**
         * Counts every drawText(String, float, float, Paint) call; the other three fields keep
         * only the last call's values.
         */
        int count;
        String text;
        int color;
        float size;

        TextRecorder() {
            // A Canvas needs a backing bitmap to draw on; its size matches the bounds given to the
            // drawable.
            super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        }

        /**
         * Only this overload is recorded; other drawText overloads fall through to Canvas.
         */
        @Override
        public void drawText(String s, float x, float y, Paint paint) {
            count++;
            text = s;
            color = paint.getColor();
            size = paint.getTextSize();
        }
    }
}
