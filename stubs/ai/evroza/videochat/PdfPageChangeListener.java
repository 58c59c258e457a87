// Stand-in for AndroidPdfViewer's OnPageChangeListener.
package ai.evroza.videochat;

public interface PdfPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
