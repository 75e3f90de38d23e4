/*
 * Holds two public strings and has no behavior.
 */
package com.evmelio.photo.surgery.fragment;

public class TextPair {
    public String first;
    public String second;
}
