package com.belrino.tiger.api;

public class ProductConfig {

    /** The product built on the SDK. */
    public enum ProductType {
        GVPHONE, MOPLUS
    }
}
