// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): only what Avachat calls.
package com.facebook.share.model;

/**
 * Unlike the SDK class, this holds no data, filters or action type.
 */
public class GameRequestContent {
    private final String message;
    private final String title;
    private final String to;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.title = builder.title;
        this.to = builder.to;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getTo() {
        return to;
    }

    public static class Builder {
        private String message;
        private String title;
        private String to;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
