// Stand-in for the zxing Android sample's IntentSource (shrunk name): how the scanner was started.
package ai.evroza.videochat;

public enum ecp {
    NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
