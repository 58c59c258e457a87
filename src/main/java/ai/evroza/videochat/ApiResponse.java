package ai.evroza.videochat;

/** JsonResponse under the name the contact, group and user APIs give it. */
public class ApiResponse extends JsonResponse {

    public static ApiResponse parse(String str) {
        JsonResponse parsed = JsonResponse.parse(str);
        if (parsed == null) return null;
        ApiResponse response = new ApiResponse();
        response.header = parsed.header;
        response.apiHeader = parsed.apiHeader;
        response.commonResp = parsed.commonResp;
        response.download = parsed.download;
        response.rawJson = parsed.rawJson;
        response.json = parsed.json;
        return response;
    }
}
