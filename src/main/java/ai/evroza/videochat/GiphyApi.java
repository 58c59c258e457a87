/*
 * Builds Giphy REST URLs for the trending list, for search and for lookup by ids, sends each one
 * through the shared HttpClient and returns the parsed GiphyInfo. All three methods follow the
 * same pattern. The callback parses the body only for codes 0 or 1, stores a successful parse in a
 * ResultHolder, and the method returns that holder's value. Other codes, errors and parse failures
 * store nothing. Rating falls back to "g" when none is given, and limit and offset are sent only
 * when positive.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONException;

public class GiphyApi {

    /**
     * Fetches the trending list. Example: limit 25 with an empty rating gives
     * .../v1/gifs/trending?api_key=…&rating=g&limit=25.
     */
    public static GiphyInfo fetchTrending(int limit, String rating) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.giphy.com/");
        sb.append("/v1/gifs/trending");
        sb.append("?api_key=");
        sb.append("YOUR_GIPHY_API_KEY");

        // A missing rating falls back to g, so every request carries a rating parameter.
        if (!TextUtils.isEmpty(rating)) {
            sb.append("&rating=");
            sb.append(rating);
        } else {
            sb.append("&rating=");
            sb.append("g");
        }

        // A zero or negative limit leaves the parameter out of the URL.
        if (limit > 0) {
            sb.append("&limit=");
            sb.append(limit);
        }
        Logger.debug("Fetching recent gifs from: " + sb);

        final ResultHolder<GiphyInfo> wh = new ResultHolder<GiphyInfo>();
        HttpClient.getInstance().request(sb.toString(), new ResponseCallback() {
            @Override
            public void onResult(int errCode, HttpResponse resp) {
                // Codes 0 and 1 are both treated as a usable body; any other code stores nothing
                // in the holder.
                if (errCode == 0 || errCode == 1) {
                    String content = ResponseDecoder.readLines(resp.stream);
                    GiphyInfo gi = null;
                    try {
                        gi = GiphyInfo.parse(content);
                    } catch (Throwable t) {
                        Logger.infoWithThrowable("failed to parse giphy json", t);
                    }
                    if (gi != null) {
                        Logger.info("load giff trends with: " + gi.gifs.size() + " pictures");
                        wh.getAndSet(gi);
                    }
                }
            }
            // Errors are ignored, and the method returns whatever value the holder has.
            @Override
            public void onError(int errCode, HttpResponse resp) {
            }
        }, -1L, -1L, 32, 3, 1);
        return wh.get();
    }

    /**
     * Searches with an empty rating, which searchWithRating turns into g.
     */
    public static GiphyInfo search(String searchQuery, int limit, int offset) {
        return searchWithRating(searchQuery, limit, offset, "");
    }

    /**
     * Returns null without sending a request when the query is null, empty or only whitespace.
     * Example: "  cats " is trimmed to "cats" and sent as &q=cats, and offset 50 adds &offset=50.
     */
    public static GiphyInfo searchWithRating(String searchQuery, int limit, int offset, String rating) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.giphy.com/");
        sb.append("/v1/gifs/search");
        sb.append("?api_key=");
        sb.append("YOUR_GIPHY_API_KEY");

        if (!TextUtils.isEmpty(searchQuery)) {
            searchQuery = searchQuery.trim();
        }
        if (TextUtils.isEmpty(searchQuery)) {
            return null;
        }
        sb.append("&q=");
        // Encoding turns spaces into + and reserved characters into %XX, so the whole query stays
        // one parameter.
        sb.append(URLEncoder.encode(searchQuery));

        if (!TextUtils.isEmpty(rating)) {
            sb.append("&rating=");
            sb.append(rating);
        } else {
            sb.append("&rating=");
            sb.append("g");
        }
        if (limit > 0) {
            sb.append("&limit=");
            sb.append(limit);
        }

        // Offset 0 is the first page, so it is sent only when positive.
        if (offset > 0) {
            sb.append("&offset=");
            sb.append(offset);
        }
        Logger.debug("search gifs from: " + sb);

        final ResultHolder<GiphyInfo> wh = new ResultHolder<GiphyInfo>();
        HttpClient.getInstance().request(sb.toString(), new ResponseCallback() {
            @Override
            public void onResult(int errCode, HttpResponse resp) {
                if (errCode == 0 || errCode == 1) {
                    String content = ResponseDecoder.readLines(resp.stream);
                    GiphyInfo gi = null;
                    try {
                        gi = GiphyInfo.parse(content);
                    } catch (JSONException t) {
                        Logger.infoWithThrowable("failed to parse giphy json", t);
                    }
                    if (gi != null) {
                        Logger.info("load searched gif result with: " + gi.gifs.size() + " pictures");
                        wh.getAndSet(gi);
                    }
                }
            }
            @Override
            public void onError(int errCode, HttpResponse resp) {
            }
        }, -1L, -1L, 32, 3, 1);
        return wh.get();

    }

    /**
     * Looks up gifs by id. Empty ids are skipped and each kept id is URL-encoded. Returns null
     * without a request when no id remains. Example: ("a", "", "b") gives &ids=a,b.
     */
    public static GiphyInfo fetchByIds(String ... ids) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.giphy.com/");
        sb.append("/v1/gifs");
        sb.append("?api_key=");
        sb.append("YOUR_GIPHY_API_KEY");

        if (ids == null || ids.length == 0) {
            return null;
        }
        int nNonEmpty = 0;
        StringBuilder idList = new StringBuilder();
        for (String cur : ids) {
            if (TextUtils.isEmpty(cur)) {
                continue;
            }
            nNonEmpty++;
            idList.append(',').append(URLEncoder.encode(cur));
        }
        if (nNonEmpty == 0) {
            return null;
        }
        // substring(1) drops the comma that was added before the first id.
        sb.append("&ids=").append(idList.substring(1));
        Logger.debug("load gifs from: " + sb);

        final ResultHolder<GiphyInfo> wh = new ResultHolder<GiphyInfo>();
        HttpClient.getInstance().request(sb.toString(), new ResponseCallback() {
            @Override
            public void onResult(int errCode, HttpResponse resp) {
                if (errCode == 0 || errCode == 1) {
                    String content = ResponseDecoder.readLines(resp.stream);
                    GiphyInfo gi = null;
                    try {
                        gi = GiphyInfo.parse(content);
                    } catch (JSONException t) {
                        Logger.infoWithThrowable("failed to parse giphy json", t);
                    }
                    if (gi != null) {
                        Logger.info("load searched gif result with: " + gi.gifs.size() + " pictures");
                        wh.getAndSet(gi);
                    }
                }
            }
            @Override
            public void onError(int errCode, HttpResponse resp) {
            }
        }, -1L, -1L, 32, 3, 1);
        return wh.get();

    }
}
