package com.belrino.gvphone.common;

/**
 * Direction of a call
 */
public enum CallDirection {

    /** Call comes into this device */
    InComing,

    /** Call goes from this device */
    OutGoing
}
