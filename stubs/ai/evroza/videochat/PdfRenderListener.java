// Stand-in for AndroidPdfViewer's OnRenderListener: told after the first render.
package ai.evroza.videochat;

public interface PdfRenderListener {
    void onRender(int nbPages, float pageWidth, float pageHeight);
}
