// Stand-in for AndroidPdfViewer's OnRenderListener: told after the first render.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
