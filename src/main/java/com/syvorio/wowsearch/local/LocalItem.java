/*
 * Holds one locally stored item as flat fields plus the ListItem rebuilt from its JSON. The
 * category is fixed at construction and selects which ListItem type load creates. LocalDataManager
 * fills it from a ListItem before saving, while load fills it from a database cursor row.
 */
package com.syvorio.wowsearch.local;

import android.database.Cursor;

import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.letou.LtDataItemBase;
import com.syvorio.wowsearch.data.letou.LtItemFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalItem
{
    private String mId;
    private String mFilename;
    /**
     * Defaults to 0, the status listItem2LocalItem gives everything except status 2.
     */
    private int mStatus = 0;
    private String mJsonString;
    private String mUuid;
    private ListItem mListItem;
    private String mCategory;

    public LocalItem(String category){
        mCategory = category;
    }

    public String getId()
    {
        return mId;
    }
    public void setId(String id)
    {
        mId = id;
    }
    public String getFilename()
    {
        return mFilename;
    }
    public void setFilename(String name)
    {
        mFilename = name;
    }
    public int getStatus()
    {
        return mStatus;
    }
    public void setStatus(int status)
    {
        mStatus = status;
    }
    public String getJsonString()
    {
        return mJsonString;
    }
    public void setJsonString(String jsonString)
    {
        mJsonString = jsonString;
    }

    public ListItem getListItem() {
        return mListItem;
    }

    public void setListItem(ListItem listItem) {
        this.mListItem = listItem;
    }

    public String getCategory(){
        return mCategory;
    }

    public void setUuid(String uuid){
        mUuid = uuid;
    }

    public String getUuid(){
        return mUuid;
    }

    /**
     * Reads the id, filename, status, json_string and uuid columns of the cursor's current row by
     * name. It then asks LtItemFactory for an item of mCategory and loads it from the stored JSON.
     * A JSONException is printed and leaves the columns set but the list item unchanged. The cast
     * throws if the factory's item is not an LtDataItemBase.
     */
    public void load(Cursor cur) {

        try {
            int idCol = cur.getColumnIndex("id");
            setId(cur.getString(idCol));
            int filenameCol = cur.getColumnIndex("filename");
            setFilename(cur.getString(filenameCol));
            int statusCol = cur.getColumnIndex("status");
            setStatus(cur.getInt(statusCol));
            int jsonStringCol = cur.getColumnIndex("json_string");
            setJsonString(cur.getString(jsonStringCol));
            int uuidCol = cur.getColumnIndex("uuid");
            setUuid(cur.getString(uuidCol));
            ListItem item = LtItemFactory.getInstance().getItem(mCategory);
            ((LtDataItemBase)item).load(new JSONObject(getJsonString()));
            setListItem(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
