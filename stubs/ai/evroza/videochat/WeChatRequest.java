// Stand-in for the WeChat SDK's SendMessageToWX.Req: the message, its transaction tag and scene
// (0 chat, 1 moments).
package ai.evroza.videochat;

import com.tencent.mm.sdk.openapi.WXMediaMessage;

public class WeChatRequest {
    public static class WeChatRequestBuilder {
        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
