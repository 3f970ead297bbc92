/*
 * Draws another drawable's image filled into a rectangle whose top two corners are rounded by 12dp
 * and whose bottom corners stay square. The constructor turns the source into a bitmap and
 * installs it as a BitmapShader on the paint. onBoundsChange records the size of the bounds, and
 * draw builds the rounded path for that size on each call and fills it with the shader.
 */
package im.crisp.client.internal.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.threading.ResourceUtils;

public final class RoundedCornerDrawable extends Drawable {

    /**
     * Shared by all instances and computed from the first context only. The eight values are x/y
     * radius pairs for top-left, top-right, bottom-right and bottom-left, so only the top pair is
     * rounded.
     */
    private static float[] cornerRadii;

    private final Paint paint;
    private final RectF bounds = new RectF();

    public RoundedCornerDrawable(
            @NonNull Context context,
            @NonNull Drawable drawable,
            @NonNull Shader.TileMode tileMode) {
        if (RoundedCornerDrawable.cornerRadii == null) {
            float cornerRadius = ResourceUtils.dpToPx(context, 12);
            RoundedCornerDrawable.cornerRadii = new float[]{
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    0f, 0f, 0f, 0f
            };
        }
        this.paint = new Paint();
        Bitmap bitmap = toBitmap(drawable);
        // The bitmap is not scaled to the bounds. It starts at the canvas origin, and tileMode
        // decides what fills the area past its edges.
        BitmapShader shader = new BitmapShader(bitmap, tileMode, tileMode);
        this.paint.setShader(shader);
    }

    private static Bitmap toBitmap(@NonNull Drawable drawable) {
        // A BitmapDrawable's own bitmap is used directly rather than redrawn.
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();

        // This requires a positive intrinsic width and height, since Bitmap.createBitmap rejects
        // sizes of zero or below.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        // This changes the bounds of the passed-in drawable itself.
        drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // Only the size is kept, so the shape is always drawn from (0,0) of the canvas, whatever
        // the bounds' left and top are.
        this.bounds.set(0f, 0f, bounds.width(), bounds.height());
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Path path = new Path();
        path.addRoundRect(this.bounds, RoundedCornerDrawable.cornerRadii, Path.Direction.CW);
        canvas.drawPath(path, this.paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the pixels outside the rounded corners are left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
