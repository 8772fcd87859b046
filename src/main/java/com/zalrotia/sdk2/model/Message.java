package com.zalrotia.sdk2.model;

/**
 * A chat message; its content is either text or the path of an image file.
 */
public class Message {

    /**
     * No type flag: callers tell text from an image path themselves.
     */
    private final String content;

    public Message(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
