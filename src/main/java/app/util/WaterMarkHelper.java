/*
 * Builds a full-screen watermark showing the given email and the current date and time, repeated
 * diagonally in two colour passes. Both texts are drawn along the diagonal of a small square tile,
 * once in black and once in white, each at low opacity. Each tile is repeated across a
 * screen-sized bitmap, and the white bitmap is shifted down. The two screen bitmaps are then
 * stacked into one bitmap, which is returned as a drawable. All settings come from static fields,
 * and nothing is kept between calls.
 */
package app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class WaterMarkHelper {
    private static int primaryTextColor = Color.BLACK;
    private static int secondaryTextColor = Color.WHITE;
    /**
     * (int) (255 * 0.1) truncates 25.5 to 25, so each pass is drawn at 25 of 255 alpha.
     */
    private static int primaryAlpha = (int) (255 * 0.1);
    private static int secondaryAlpha = (int) (255 * 0.1);
    /**
     * These sizes are scaled by toScaledPixels, so 20 at a scaledDensity of 3 gives 60 px text.
     */
    private static float primaryTextSizeDp = 20;
    private static float secondaryTextSizeDp = 20;

    public static Drawable createWaterMarkDrawable(Activity activity, String email) {
        String tagStr = "WaterMarkHelper";
        DebugLog.logDebug(tagStr, "createWaterMarkDrawable()");

        DisplayMetrics metrics = new DisplayMetrics();
        // The full display size taken here sets the size of every screen-sized bitmap built below.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        DebugLog.logDebug(tagStr, "createWaterMarkDrawable: height = " + height + ", width = " + width);
        // 创建并设置画笔
        int style = Typeface.BOLD_ITALIC;
        Typeface tf = Typeface.create(Typeface.DEFAULT, style);
        Paint primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setTypeface(tf);
        primaryPaint.setStyle(Paint.Style.FILL);
        primaryPaint.setColor(primaryTextColor);
        // setAlpha must come after setColor, because setColor also replaces the paint's alpha.
        primaryPaint.setAlpha(primaryAlpha);
        primaryPaint.setAntiAlias(true);
        primaryPaint.setTextAlign(Paint.Align.LEFT);
        primaryPaint.setTextSize(toScaledPixels(activity, primaryTextSizeDp));

        Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setTypeface(tf);
        secondaryPaint.setStyle(Paint.Style.FILL);
        secondaryPaint.setColor(secondaryTextColor);
        secondaryPaint.setAlpha(secondaryAlpha);
        secondaryPaint.setAntiAlias(true);
        secondaryPaint.setTextAlign(Paint.Align.LEFT);
        secondaryPaint.setTextSize(toScaledPixels(activity, secondaryTextSizeDp));


        // 计算文字高度
        Rect emailBounds = new Rect();
        // Both texts are measured with primaryPaint only, and the white pass reuses these bounds.
        // They match the white text only while the two size fields are equal.
        primaryPaint.getTextBounds(email, 0, email.length(), emailBounds);
        // 计算文字高度
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateText = df.format(new Date());
        Rect dateBounds = new Rect();
        primaryPaint.getTextBounds(dateText, 0, dateText.length(), dateBounds);
        int bitmapHeight = emailBounds.height() > dateBounds.height() ? emailBounds.height() : dateBounds.height();
        int bitMapWidth = emailBounds.width() > dateBounds.width() ? emailBounds.width() : dateBounds.width();
        // centerBaseY is 1.2 times the taller text's height. It is the offset that puts the date
        // below the email along the path, and it is also the smallest tile side.
        int centerBaseY = (int) (bitmapHeight * 1.2);
        int centerBaseX = bitMapWidth / 2;
        DebugLog.logDebug(tagStr, "createWaterMarkDrawable: bitMapHeight = " + emailBounds.height() + ", bitMapWidth = " + emailBounds.width());

        Bitmap destPrimaryBitmap;
        Bitmap destSecondaryBitmap;
        // The tile is square, with its side the larger of text width and centerBaseY. For example,
        // text 300 px wide and 50 px tall gives centerBaseY 60 and a 300 by 300 tile.
        if (bitMapWidth > centerBaseY) {
            destPrimaryBitmap = Bitmap.createBitmap(bitMapWidth, bitMapWidth, Bitmap.Config.ARGB_8888);
            destSecondaryBitmap = Bitmap.createBitmap(bitMapWidth, bitMapWidth, Bitmap.Config.ARGB_8888);
        } else {
            destPrimaryBitmap = Bitmap.createBitmap(centerBaseY, centerBaseY, Bitmap.Config.ARGB_8888);
            destSecondaryBitmap = Bitmap.createBitmap(centerBaseY, centerBaseY, Bitmap.Config.ARGB_8888);
        }

        // Diagonal path from bottom-left to top-right of the square tile
        Path path = new Path();
        path.moveTo(0, destPrimaryBitmap.getWidth());
        path.lineTo(destPrimaryBitmap.getWidth(), 0);
        // x equals (diagonal − side) / 2, so text as wide as the side is centered on the diagonal.
        // For a 300 px side the diagonal is about 424.3 and x is about 62.1.
        float x = destPrimaryBitmap.getWidth() * ((float) Math.pow(2, 0.5) - 1) / 2;

        Canvas canvas = new Canvas(destPrimaryBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        // 画文字
        canvas.drawTextOnPath(email, path, x, 0, primaryPaint);
        // Shifting the start by half the width difference centers the date under the email. For
        // example, an email 300 px wide and a date 200 px wide start the date at x + 50.
        canvas.drawTextOnPath(dateText, path, x + emailBounds.width() / 2 - dateBounds.width() / 2, centerBaseY, primaryPaint);
        canvas = new Canvas(destSecondaryBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        // 画文字
        canvas.drawTextOnPath(email, path, x, 0, secondaryPaint);
        canvas.drawTextOnPath(dateText, path, x + emailBounds.width() / 2 - dateBounds.width() / 2, centerBaseY, secondaryPaint);

        BitmapDrawable primaryDrawable = new BitmapDrawable(destPrimaryBitmap);
        // REPEAT on both axes makes the single tile fill whatever bounds the drawable gets.
        // setTargetDensity ties the tile's scaling to the display metrics read above.
        primaryDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        primaryDrawable.setTargetDensity(metrics);
        BitmapDrawable secondaryDrawable = new BitmapDrawable(destSecondaryBitmap);
        secondaryDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        secondaryDrawable.setTargetDensity(metrics);
        Drawable[] primaryWaterMarkArr = new Drawable[1];
        Drawable[] secondaryWaterMarkArr = new Drawable[1];
        primaryWaterMarkArr[0] = primaryDrawable;
        secondaryWaterMarkArr[0] = secondaryDrawable;
        LayerDrawable primaryWaterMarkLayerDrawable = new LayerDrawable(primaryWaterMarkArr);
        LayerDrawable secondaryWaterMarkLayerDrawable = new LayerDrawable(secondaryWaterMarkArr);
        // A zero inset lets the tiled layer cover the full bounds set below.
        primaryWaterMarkLayerDrawable.setLayerInset(0, 0, 0, 0, 0);
        secondaryWaterMarkLayerDrawable.setLayerInset(0, 0, 0, 0, 0);
        Bitmap primaryWaterMarkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas primaryWaterMarkCanvas = new Canvas(primaryWaterMarkBitmap);
        Bitmap secondaryWaterMarkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas secondaryWaterMarkCanvas = new Canvas(secondaryWaterMarkBitmap);
        // The white pass is moved down by centerBaseX, half the text width, so its diagonal lines
        // sit offset from the black ones. The top centerBaseX pixels of the white bitmap stay
        // empty.
        secondaryWaterMarkCanvas.translate(0, centerBaseX);
        primaryWaterMarkLayerDrawable.setBounds(0, 0, width, height);
        primaryWaterMarkLayerDrawable.draw(primaryWaterMarkCanvas);
        secondaryWaterMarkLayerDrawable.setBounds(0, 0, width, height);
        secondaryWaterMarkLayerDrawable.draw(secondaryWaterMarkCanvas);
        Drawable primaryWaterMark = new BitmapDrawable(activity.getResources(), primaryWaterMarkBitmap);
        primaryWaterMark.setBounds(0, 0, width, height);
        Drawable secondaryWaterMark = new BitmapDrawable(activity.getResources(), secondaryWaterMarkBitmap);
        secondaryWaterMark.setBounds(0, 0, width, height);
        // Layers draw in array order, so the white layer is painted over the black one.
        Drawable[] waterMarkArr = new Drawable[]{primaryWaterMark, secondaryWaterMark};
        Bitmap waterMarkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas waterMarkCanvas = new Canvas(waterMarkBitmap);
        LayerDrawable waterMarkLayerDrawable = new LayerDrawable(waterMarkArr);
        waterMarkLayerDrawable.setBounds(0, 0, width, height);
        // Drawing both layers into one bitmap means the caller gets a single flat image, rather
        // than two drawables to keep in sync.
        waterMarkLayerDrawable.draw(waterMarkCanvas);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), waterMarkBitmap);
        primaryWaterMark.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * Converts a size in scaled pixels to pixels using scaledDensity, which includes the user's
     * font scale setting.
     */
    private static float toScaledPixels(Activity activity, final float scaleSize) {
        return scaleSize * activity.getResources().getDisplayMetrics().scaledDensity;
    }
}
