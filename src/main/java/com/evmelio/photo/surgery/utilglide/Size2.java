package com.evmelio.photo.surgery.utilglide;

/**
 * An image's width and height, as the Glide size probe (Glide.as(Size2.class)) reports them.
 */
public class Size2 {

    public int width;
    public int height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
