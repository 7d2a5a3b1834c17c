/*
 * Holds one app update record read from a JSON object, where load copies the id, type and package
 * strings and the getters return them.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import org.json.JSONObject;

public class AppUpdateData
{
   private static final String TAG = "wowSearch:AppUpdateData";
   private static final String TAG_ID   = "id";
   private static final String TAG_TYPE = "type";
   private static final String TAG_PACKAGE = "package";
      
   private String       mId      = null;
   private String       mType    = null;
   private String       mPackage = null;
   
   public String getId() { return mId; }
   public String getType() { return mType; }
   public String getPackage() { return mPackage; }
   
   /**
    * A null object only logs and keeps earlier values; before any load every getter returns null.
    */
   public void load(JSONObject jsonObj)
   {
      if (jsonObj != null)
      {
         // Missing keys become empty strings, so after a load the getters return "" rather than
         // null.
         mId   = jsonObj.optString( TAG_ID, "");
         mType = jsonObj.optString( TAG_TYPE, "");
         mPackage = jsonObj.optString( TAG_PACKAGE, "");
      }
      else
         Log.d(TAG, "AppUpdateData error, no app update JsonObject!");
   }
}
