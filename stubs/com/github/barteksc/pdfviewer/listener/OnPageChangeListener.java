// Stand-in for the listener of the same name of the barteksc PDF viewer (not served); see PDFView.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
