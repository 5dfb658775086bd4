/*
 * A Picasso transformation that crops a bitmap to its largest centred circle on a new transparent
 * square bitmap, then recycles the input and returns the new bitmap.
 */
package com.lorrolin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

// crops a picture to the largest circle centred in it
public class CircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix centre = new Matrix();
        // Shifts the shader so the centred square lines up with the canvas. For a 300x200 source,
        // size is 200 and the shift is -50, 0, so source columns 50 to 250 fill the circle.
        centre.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(centre);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // Picasso requires the input to be recycled when a transformation returns a different
        // bitmap.
        source.recycle();
        return circle;
    }

    @Override
    public String key() {
        return "circle";
    }
}
