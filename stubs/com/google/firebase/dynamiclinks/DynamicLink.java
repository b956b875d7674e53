// Stand-in for Firebase Dynamic Links' DynamicLink with its Builder and AndroidParameters; no shortening server.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private Uri longLink;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            StringBuilder sb = new StringBuilder(domainUriPrefix).append("/?link=")
                    .append(Uri.encode(String.valueOf(link)));
            if (androidParameters != null) {
                sb.append("&apn=").append(androidParameters.packageName)
                        .append("&amv=").append(androidParameters.minimumVersion);
            }
            return new DynamicLink(Uri.parse(sb.toString()));
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // The long link comes back unchanged and never fails; the real call asks the server
            // for a short URL and can fail.
            Uri shortLink = longLink != null ? longLink : buildDynamicLink().getUri();
            return Tasks.forResult(() -> shortLink);
        }
    }

    public static final class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        private AndroidParameters(Builder b) {
            packageName = b.packageName;
            minimumVersion = b.minimumVersion;
        }

        public static final class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(this);
            }
        }
    }
}
