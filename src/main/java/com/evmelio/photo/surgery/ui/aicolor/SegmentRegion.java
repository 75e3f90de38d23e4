/*
 * Labels for image regions; the later constants name combined regions.
 */
package com.evmelio.photo.surgery.ui.aicolor;

public enum SegmentRegion {
    Background, Hair, Skin, Face, Clothes, Others,
    SkinFace, FullBody, FaceHair, FaceSkinBG, FaceSkinClothes
}
