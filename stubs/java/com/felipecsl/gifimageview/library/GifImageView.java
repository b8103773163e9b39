/*
 * Decodes the given bytes with ImageDecoder from Android 9, or as one still bitmap before that,
 * records the drawable's intrinsic size for the getters, and starts or stops animation only for an
 * Animatable drawable.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the GIF view library (not served): an ImageView that shows the GIF it is given and
 * animates it, with the framework's own GIF decoding (a still first frame before Android 9).
 */
public class GifImageView extends ImageView {
    private int gifWidth;
    private int gifHeight;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null bytes (a failed download) clear the view.
     */
    public void setBytes(byte[] bytes) {
        stopAnimation();
        Drawable drawable = null;
        if (bytes != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (BitmapFactory.decodeByteArray(bytes, 0, bytes.length) != null) {
                drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
        }
        gifWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        gifHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        setImageDrawable(drawable);
    }

    public void startAnimation() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    public void stopAnimation() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }

    public int getGifWidth() {
        return gifWidth;
    }

    public int getGifHeight() {
        return gifHeight;
    }
}
