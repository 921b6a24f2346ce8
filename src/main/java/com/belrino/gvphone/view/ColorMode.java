/*
 * Modes for AutoGrayImageView's press filter: dimmed color or black and white.
 */
package com.belrino.gvphone.view;

public enum ColorMode {
    Color , B_and_W
}
