/*
 * Builds an entrance configuration from a JSON object, copying the URL and level and reducing the
 * rules string to one match flag through RuleEvaluator.
 */
package ai.evroza.videochat;

import org.json.JSONObject;

public class EntranceConfig
{
    public String entranceUrl;
    public boolean rulesMatched;
    public int level;

    public static EntranceConfig parse(JSONObject jObject)
    {
        // A null object gives null, not an empty config; missing keys give an empty URL and level
        // 0 through the opt getters.
        if (jObject == null)
        {
            return null;
        }
        EntranceConfig entranceConfig = new EntranceConfig();

        entranceConfig.entranceUrl = jObject.optString("entranceUrl");
        entranceConfig.level = jObject.optInt("level");
        String rules = jObject.optString("rules");
        entranceConfig.rulesMatched = new RuleEvaluator().evaluate(rules);

        return entranceConfig;
    }
}
