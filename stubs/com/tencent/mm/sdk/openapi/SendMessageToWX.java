// Stand-in for the WeChat SDK's SendMessageToWX: its Req holds the message, its transaction tag
// and scene (0 chat, 1 moments).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
    public static class Req {
        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
