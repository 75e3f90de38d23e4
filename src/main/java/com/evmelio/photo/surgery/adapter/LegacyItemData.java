package com.evmelio.photo.surgery.adapter;

@Deprecated
public class LegacyItemData {

    public int itemId = 0;
    public int imageResId = -1;
    public String imagePath = "";
    public String label = "";

}
