// Stand-in for the listener of the same name of the barteksc PDF viewer (not served); see PDFView.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
