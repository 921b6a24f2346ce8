package com.belrino.tiger.api.storage;

/** The directories the SDK keeps files in. */
public enum PathType {
    AUDIO_DIR, IMAGE_DIR, CAMERA_DIR
}
