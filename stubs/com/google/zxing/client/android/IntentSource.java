// Stand-in for the zxing Android sample's IntentSource: how the scanner was started.
package com.google.zxing.client.android;

public enum IntentSource {
    NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
