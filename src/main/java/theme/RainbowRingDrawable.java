/*
 * Paints a disc that fills the drawable's bounds: a sweep of hues around the centre, covered by a
 * white radial gradient that fades toward the rim. The centre therefore looks white and the edge
 * fully coloured. The bitmap goes to BitmapDrawable, but draw() paints only the two circles.
 */
package theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;

public class RainbowRingDrawable extends BitmapDrawable {
    private final Paint fillPaint;
    private final Paint glowPaint;
    public RainbowRingDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }



    @Override
    public void draw(Canvas canvas) {
        // The centre and radius come from the bounds, not the bitmap. For example, 200x100 bounds
        // give the centre (100, 50) and radius 50.
        int bitW= getBounds().width();
        int bitH = getBounds().height();
        float midX = bitW * .5f, midY = bitH * .5f;
        float r =  Math.min(bitW, bitH) * .5f;
        // The last stop repeats red, so the sweep wraps round without a seam.
        Shader rainbowShader = new SweepGradient(midX, midY,
                new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED},
                new float[]{0.f, .166f, .333f, .499f, .666f, .833f, .999f});
        fillPaint.setShader(rainbowShader);

        // The gradient runs from opaque white at the centre to fully transparent white at radius
        // r, and CLAMP keeps it transparent beyond that.
        Shader topShader = new RadialGradient(midX, midY, r, Color.WHITE, 0x00ffffff, Shader.TileMode.CLAMP);
        glowPaint.setShader(topShader);
        canvas.drawCircle(midX, midY, r, fillPaint);
        canvas.drawCircle(midX, midY, r, glowPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
        // Only the rainbow fill takes the alpha, and the glow keeps its own.
        fillPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }
}
