// Stand-in for the listener of the same name of the barteksc PDF viewer (not served); see PDFView.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
