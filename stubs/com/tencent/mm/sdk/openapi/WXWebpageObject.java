// Stand-in for the old WeChat SDK's WXWebpageObject (share service, not rebuilt): a link.
package com.tencent.mm.sdk.openapi;

public final class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    public WXWebpageObject() {
    }

    public WXWebpageObject(String url) {
        this.webpageUrl = url;
    }
}
