// Stand-in for Firebase Dynamic Links' DynamicLink: a long link
// https://<domain>/?link=...&apn=...&ibi=... built from its parameter groups.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;


public class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** One group of query parameters. */
    public static class Params {
        final Map<String, String> values = new LinkedHashMap<>();

        void put(String key, Object value) {
            if (value != null && value.toString().length() > 0) {
                values.put(key, value.toString());
            }
        }
    }

    public static class Builder {
        private Uri link;
        private String domain;
        private final Params all = new Params();

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        private Builder add(Params params) {
            all.values.putAll(params.values);
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters p) {
            return add(p);
        }

        public Builder setIosParameters(IosParameters p) {
            return add(p);
        }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters p) {
            return add(p);
        }

        public Builder setItunesConnectAnalyticsParameters(ItunesConnectAnalyticsParameters p) {
            return add(p);
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters p) {
            return add(p);
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder b = new Uri.Builder().scheme("https").authority(domain == null ? "" : domain).path("/");
            if (link != null) {
                b.appendQueryParameter("link", link.toString());
            }
            for (Map.Entry<String, String> e : all.values.entrySet()) {
                b.appendQueryParameter(e.getKey(), e.getValue());
            }
            return new DynamicLink(b.build());
        }
    }

    public static class AndroidParameters extends Params {
        public static class Builder {
            private final AndroidParameters p = new AndroidParameters();

            public Builder(String packageName) {
                p.put("apn", packageName);
            }

            public Builder setFallbackUrl(Uri url) {
                p.put("afl", url);
                return this;
            }

            public Builder setMinimumVersion(int version) {
                p.put("amv", version);
                return this;
            }

            public AndroidParameters build() {
                return p;
            }
        }
    }

    public static class IosParameters extends Params {
        public static class Builder {
            private final IosParameters p = new IosParameters();

            public Builder(String bundleId) {
                p.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String id) {
                p.put("isi", id);
                return this;
            }

            public Builder setFallbackUrl(Uri url) {
                p.put("ifl", url);
                return this;
            }

            public Builder setMinimumVersion(String version) {
                p.put("imv", version);
                return this;
            }

            public Builder setIpadFallbackUrl(Uri url) {
                p.put("ipfl", url);
                return this;
            }

            public Builder setIpadBundleId(String id) {
                p.put("ipbi", id);
                return this;
            }

            public Builder setCustomScheme(String scheme) {
                p.put("ius", scheme);
                return this;
            }

            public IosParameters build() {
                return p;
            }
        }
    }

    public static class GoogleAnalyticsParameters extends Params {
        public static class Builder {
            private final GoogleAnalyticsParameters p = new GoogleAnalyticsParameters();

            public Builder setSource(String v) {
                p.put("utm_source", v);
                return this;
            }

            public Builder setMedium(String v) {
                p.put("utm_medium", v);
                return this;
            }

            public Builder setCampaign(String v) {
                p.put("utm_campaign", v);
                return this;
            }

            public Builder setTerm(String v) {
                p.put("utm_term", v);
                return this;
            }

            public Builder setContent(String v) {
                p.put("utm_content", v);
                return this;
            }

            public GoogleAnalyticsParameters build() {
                return p;
            }
        }
    }

    public static class ItunesConnectAnalyticsParameters extends Params {
        public static class Builder {
            private final ItunesConnectAnalyticsParameters p = new ItunesConnectAnalyticsParameters();

            public Builder setAffiliateToken(String v) {
                p.put("at", v);
                return this;
            }

            public Builder setCampaignToken(String v) {
                p.put("ct", v);
                return this;
            }

            public Builder setProviderToken(String v) {
                p.put("pt", v);
                return this;
            }

            public ItunesConnectAnalyticsParameters build() {
                return p;
            }
        }
    }

    public static class SocialMetaTagParameters extends Params {
        public static class Builder {
            private final SocialMetaTagParameters p = new SocialMetaTagParameters();

            public Builder setTitle(String v) {
                p.put("st", v);
                return this;
            }

            public Builder setDescription(String v) {
                p.put("sd", v);
                return this;
            }

            public Builder setImageUrl(Uri v) {
                p.put("si", v);
                return this;
            }

            public SocialMetaTagParameters build() {
                return p;
            }
        }
    }
}
