package com.belrino.tiger.api;

import android.net.Uri;

import java.io.File;
import java.util.UUID;

/** What a message carries: a text, a picture or a voice note. */
public class MessageContent {

    final ChatMessage.Type type;
    final String text;

    MessageContent(ChatMessage.Type type, String text) {
        this.type = type;
        this.text = text;
    }

    public ChatMessage.Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return text;
    }

    /** The file a picture or voice note is kept in. */
    Uri uri() {
        return text.contains("://") ? Uri.parse(text) : Uri.fromFile(new File(text));
    }

    static MessageContent of(ChatMessage.Type type, String text) {
        return type == ChatMessage.Type.IMAGE ? new ImageMessage(Uri.parse(text)) : new MessageContent(type, text);
    }

    public static class Factory {

        public static MessageContent fromText(String text) {
            return new MessageContent(ChatMessage.Type.TEXT, text);
        }

        public static MessageContent fromUri(Uri uri) {
            return new ImageMessage(uri);
        }

        public static MessageContent fromAudio(String path, float seconds) {
            return new MessageContent(ChatMessage.Type.AUDIO, path);
        }
    }

    /** The factory under its other name; also makes message ids. */
    public static class IdGenerator extends Factory {

        public static MessageContent fromImage(Uri uri) {
            return fromUri(uri);
        }

        public static String generate(String seed) {
            return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
        }
    }
}
