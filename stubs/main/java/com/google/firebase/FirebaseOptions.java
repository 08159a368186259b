// Stand-in for Firebase (com.google.firebase); not rebuilt. Nothing is sent anywhere.
package com.google.firebase;

/**
 * Keeps only the application ID and the sender ID; the API key, database URL and storage bucket
 * are dropped in this stub, unlike Firebase, where each can be read back.
 */
public final class FirebaseOptions {
    private final String applicationId;
    private final String gcmSenderId;

    private FirebaseOptions(String applicationId, String gcmSenderId) {
        this.applicationId = applicationId;
        this.gcmSenderId = gcmSenderId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String gcmSenderId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            return this;
        }

        public FirebaseOptions build() {
            if (apiKey == null || apiKey.isEmpty() || applicationId == null || applicationId.isEmpty()) {
                throw new IllegalArgumentException("ApiKey and ApplicationId must be set.");
            }
            return new FirebaseOptions(applicationId, gcmSenderId);
        }
    }
}
