// Stand-in for PDFView of the barteksc PDF viewer (not served): shows the pages of a PDF given as
// bytes one under the other in a vertical scroller, rendered to the width of the view by
// pdfbox-android (served; it draws on android.graphics and runs wherever they do, Robolectric's
// native graphics included). Only what the app calls: fromBytes(...) with password, the load,
// page-change, scroll, render and error listeners, and load(). A file the password does not open
// ends in onError with the library's message "Password required or incorrect password".
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a PDF given as bytes and shows it as a scrolling column of page images. fromBytes
 * returns a Configurator holding the password and listeners, and its load() clears the view,
 * renders every page on a background thread, and posts the bitmaps or the failure back to the main
 * thread; a result is dropped if a later load has replaced it. Scrolling maps scrollY to a page
 * and a 0 to 1 offset. Unlike the library, which draws pages on demand through Pdfium and lets the
 * user zoom, this stub renders every page before showing any and cannot zoom.
 */
public class PDFView extends FrameLayout {

    static final String PASSWORD_MESSAGE = "Password required or incorrect password";

    private final ScrollView scroller;
    private final LinearLayout pages;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int currentPage = -1;
    private int pageCount;
    private Configurator shown;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new ScrollView(context);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scroller.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                onScrolled(scrollY);
            }
        });
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    private void onScrolled(int scrollY) {
        Configurator c = shown;
        if (c == null || pageCount == 0) {
            return;
        }
        int range = pages.getHeight() - scroller.getHeight();
        float position = range <= 0 ? 0f : Math.min(1f, Math.max(0f, scrollY / (float) range));
        int page = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getTop() <= scrollY) {
                page = i;
            }
        }
        if (c.scrollListener != null) {
            c.scrollListener.onPageScrolled(page, position);
        }
        showPage(c, page);
    }

    private void showPage(Configurator c, int page) {
        if (page != currentPage) {
            currentPage = page;
            if (c.pageChangeListener != null) {
                c.pageChangeListener.onPageChanged(page, pageCount);
            }
        }
    }

    private List<Bitmap> render(byte[] bytes, String password, int width) throws IOException {
        PDFBoxResourceLoader.init(getContext());
        PDDocument document;
        try {
            document = PDDocument.load(bytes, password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            throw new IOException(PASSWORD_MESSAGE, e);
        }
        List<Bitmap> bitmaps = new ArrayList<>();
        try {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                float scale = width / document.getPage(i).getCropBox().getWidth();
                bitmaps.add(renderer.renderImage(i, scale, ImageType.RGB));
            }
        } finally {
            document.close();
        }
        return bitmaps;
    }

    private void load(final Configurator c) {
        shown = c;
        currentPage = -1;
        pageCount = 0;
        pages.removeAllViews();
        final int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Bitmap> rendered = null;
                Throwable error = null;
                try {
                    rendered = render(c.bytes, c.password, width);
                } catch (Throwable t) {
                    error = t;
                }
                final List<Bitmap> result = rendered;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (shown != c) {
                            return;
                        }
                        if (failure != null) {
                            if (c.errorListener != null) {
                                c.errorListener.onError(failure);
                            }
                            return;
                        }
                        show(c, result);
                    }
                });
            }
        }, "PDFView").start();
    }

    private void show(Configurator c, List<Bitmap> bitmaps) {
        pageCount = bitmaps.size();
        for (Bitmap bitmap : bitmaps) {
            ImageView view = new ImageView(getContext());
            view.setAdjustViewBounds(true);
            view.setImageBitmap(bitmap);
            pages.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (c.loadListener != null) {
            c.loadListener.loadComplete(pageCount);
        }
        if (pageCount > 0) {
            showPage(c, 0);
            if (c.renderListener != null) {
                c.renderListener.onInitiallyRendered(pageCount, bitmaps.get(0).getWidth(), bitmaps.get(0).getHeight());
            }
        }
    }

    public class Configurator {
        private final byte[] bytes;
        private String password;
        private OnLoadCompleteListener loadListener;
        private OnPageChangeListener pageChangeListener;
        private OnPageScrollListener scrollListener;
        private OnErrorListener errorListener;
        private OnRenderListener renderListener;

        Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            loadListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageChangeListener = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            scrollListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            errorListener = listener;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            renderListener = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
