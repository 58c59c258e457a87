// Stand-in for the old WeChat SDK's WXTextObject (share service, not rebuilt): text content.
package com.tencent.mm.sdk.openapi;

public final class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;

    public WXTextObject() {
    }

    public WXTextObject(String text) {
        this.text = text;
    }
}
