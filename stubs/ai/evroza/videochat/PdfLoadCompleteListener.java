// Stand-in for AndroidPdfViewer's OnLoadCompleteListener: told once the document is open.
package ai.evroza.videochat;

public interface PdfLoadCompleteListener {
    void printDocumentInfo(int nbPages);
}
