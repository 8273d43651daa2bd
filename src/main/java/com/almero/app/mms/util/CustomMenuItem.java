/*
 * Plain holder for one custom menu entry: an id, a label, an optional image value and an enabled
 * flag.
 */
package com.almero.app.mms.util;

public class CustomMenuItem {
    public int itemId;
    public String itemName;
    /**
     * -1 means no image; it stays so under the constructors that take no image.
     */
    public int itemImg = -1;
    /**
     * Entries start enabled unless a constructor passes false.
     */
    public boolean itemEnable = true;
    
    public CustomMenuItem(int itemId, String itemName){
        this.itemId = itemId;
        this.itemName = itemName;
    }
    public CustomMenuItem(int itemId, String itemName, int itemImg){
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemImg = itemImg;
    }
    public CustomMenuItem(int itemId, String itemName, boolean itemEnable){
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemEnable = itemEnable;
    }
    public CustomMenuItem(int itemId, String itemName, int itemImg, boolean itemEnable){
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemImg = itemImg;
        this.itemEnable = itemEnable;
    }
}
