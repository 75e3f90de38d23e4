/*
 * Plain holder for one list entry: an image given by resource id or file path, a label, and four
 * int tables that PhotoItemAdapter.addItem passes through.
 */
package com.evmelio.photo.surgery.adapter;

public class ItemData {

    public static final int TYPE_RESOURCE = 1;
    public static final int TYPE_FILE = 2;
    public static final int DEFAULT_DELAY_MS = 3000;

    public int itemId = 0;
    public int style = TYPE_RESOURCE;
    /**
     * The value -1 marks no resource, since adapters use this field only when it is above zero.
     */
    public int imageResId = -1;
    public String imagePath = "";
    public String label = "";

    public int[] valueTable;
    public int[] redTable;
    public int[] greenTable;
    public int[] blueTable;

}
