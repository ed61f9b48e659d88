/*
 * Describes one web page: an id, a name, a page URL and a thumbnail known by URL, file name and
 * in-memory Bitmap. Everything except the id can change after construction.
 */
package bramevio.trueme.model.models;

import android.graphics.Bitmap;

public class WebPageInfo {

    private long mId;
    private String mName;
    private String mUrl;
    private String mThumbnailUrl;
    private String mThumbnailFilename;
    /**
     * The constructor does not set this, so getThumbnailBitmap returns null until
     * setThumbnailBitmap is called. It is kept apart from the thumbnail URL and file name, and
     * their setters do not clear it.
     */
    private Bitmap mThumbnailBitmap;


    public WebPageInfo(long id, String name, String url, String thumbnailUrl
            , String thumbnailFilename) {
        this.mId = id;
        this.mName = name;
        this.mUrl = url;
        this.mThumbnailUrl = thumbnailUrl;
        this.mThumbnailFilename = thumbnailFilename;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Bitmap getThumbnailBitmap() {
        return mThumbnailBitmap;
    }

    public String getThumbnailFilename() {
        return mThumbnailFilename;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
        this.mThumbnailBitmap = thumbnailBitmap;
    }

    public void setThumbnailFilename(String thumbnailFilename) {
        this.mThumbnailFilename = thumbnailFilename;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.mThumbnailUrl = thumbnailUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
}
