// Stand-in for the Gmail API's Message model: carries the raw base64url RFC 822 message.
package com.google.api.services.gmail.model;

public class Message {
    private String raw;

    public Message setRaw(String raw) {
        this.raw = raw;
        return this;
    }

    public String getRaw() {
        return raw;
    }
}
