// Stand-in for AndroidPdfViewer's OnPageErrorListener.
package ai.evroza.videochat;

public interface PdfPageErrorListener {
    void onPageError(int page, Throwable t);
}
