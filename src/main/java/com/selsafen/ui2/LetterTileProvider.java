/*
 * Renders a square avatar. One of ten fixed colours is picked from the key's hash, and the display
 * name's first character is drawn upper-cased in white at the centre.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/** Draws a contact's first letter on a square tile whose colour the key chooses. */
public class LetterTileProvider {

    private static final int[] COLORS = {0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8,
            0xFF4DB6AC, 0xFFF06292, 0xFF7986CB, 0xFFA1887F, 0xFF90A4AE};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterTileProvider(Context context) {
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public Bitmap getLetterTile(String displayName, String key, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The same key always gets the same colour, since the index is |hashCode| mod 10.
        canvas.drawColor(COLORS[Math.abs(key.hashCode()) % COLORS.length]);
        // The display name must be non-empty, or substring throws.
        String letter = displayName.substring(0, 1).toUpperCase();
        paint.setTextSize(height * 0.6f);
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, 1, bounds);
        // drawText takes the baseline, so adding half the glyph's bound height centres the letter
        // vertically; the text size is 60% of the tile height.
        canvas.drawText(letter, width / 2f, height / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }
}
