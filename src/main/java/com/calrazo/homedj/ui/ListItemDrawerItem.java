/*
 * Plain data holder for a drawer entry: icon resource id, label text and index.
 */
package com.calrazo.homedj.ui;

class ListItemDrawerItem
{
    public long IconResourceId;
    public String Text;
    public int Index;

}
