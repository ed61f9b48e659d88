/*
 * A plain bean with getters and setters. The only logic is the two thumbnail-bitmap methods, which
 * convert a Bitmap to and from its stored text form. The thumbnail field is separate and neither
 * method touches it.
 */
package bramevio.trueme.database.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * A row of the Web table. The thumbnail bitmap is kept as a Base64 PNG string.
 */
public class WebItem {
    private long id;
    private String title;
    private String url;
    private String thumbnail;
    private String thumbnailBitmapString;

    public long getId() {return id;}
    public void setId(long id) {this.id = id;}
    public String getTitle() {return title;}
    public void setTitle(String title) {this.title = title;}
    public String getUrl() {return url;}
    public void setUrl(String url) {this.url = url;}
    public String getThumbnail() {return thumbnail;}
    public void setThumbnail(String thumbnail) {this.thumbnail = thumbnail;}
    public String getThumbnailBitmapString() {return thumbnailBitmapString;}
    public void setThumbnailBitmapString(String thumbnailBitmapString) {this.thumbnailBitmapString = thumbnailBitmapString;}

    public Bitmap getThumbnailBitmap() {
        // A null or empty string yields null rather than an empty bitmap.
        if (TextUtils.isEmpty(thumbnailBitmapString)) {
            return null;
        }
        byte[] bytes = Base64.decode(thumbnailBitmapString, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes do not form a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public void setThumbnailBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // Passing null clears the stored string, so a later getThumbnailBitmap also returns
            // null.
            thumbnailBitmapString = null;
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect and the alpha channel is
        // kept.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // Base64.DEFAULT inserts line breaks. The DEFAULT decode in getThumbnailBitmap accepts
        // them, so the two methods round-trip.
        thumbnailBitmapString = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }
}
