package com.belrino.tiger.api;

import android.net.Uri;

/** A picture sent or received. */
public class ImageMessage extends MessageContent {

    private final Uri uri;

    ImageMessage(Uri uri) {
        super(ChatMessage.Type.IMAGE, uri.toString());
        this.uri = uri;
    }

    public Uri getImageUri() {
        return uri;
    }

    public String getFilePath() {
        return uri.getPath();
    }

    /** The picture's width; 0 when it can't be read. */
    public int getWidth() {
        return size()[0];
    }

    public int getHeight() {
        return size()[1];
    }

    private int[] size() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(uri.getPath(), options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    public String getThumbnailPath() {
        return uri.getPath();
    }
}
