/*
 * Parses a click action from a JSON object into four strings (operation type, action type, id and
 * link) and exposes them through getters. toString prints each one on its own line.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import org.json.JSONObject;

public class ClickAction
{
   private static final String TAG = "WowSearchClickAction";
   
   private static final String ACTION_A_TYPE = "atype";
   private static final String ACTION_TYPE = "type";
   private static final String ACTION_ID = "id";
   private static final String ACTION_LINK = "link";
   

   /**
    * These promotion type values are public, but nothing in this class reads them.
    */
   public final static String SET_PROMOTION_TYPE_TOPIC  = "topic";
   public final static String SET_PROMOTION_TYPE_DETAIL  = "detail";
   public final static String SET_PROMOTION_TYPE_LINK  = "link";
   public final static String SET_PROMOTION_TYPE_NAV  = "nav";
   
   
   private String mOperaType = null;
   private String mActionType = null;
   private String mActionId = null;
   private String mActionLinkUrl = null; 
   
   public String getOperaType() {return mOperaType;}
   public String getActionType() {return mActionType;}
   public String getActionId() {return mActionId;}
   public String getActionLinkUrl() {return mActionLinkUrl;}
   
   /**
    * A null object only logs and keeps earlier values; before any load every getter returns null.
    * Absent keys become empty strings.
    */
   public void load(JSONObject jsonObj)
   {
      if (jsonObj == null)
      {
         Log.d(TAG, "JSONObject is null !!!");
      }
      else {
         // The atype key fills mOperaType, while the type key fills mActionType.
         mOperaType = jsonObj.optString( ACTION_A_TYPE, "");
         mActionType = jsonObj.optString( ACTION_TYPE, "");
         mActionId = jsonObj.optString( ACTION_ID, "");
         mActionLinkUrl = jsonObj.optString( ACTION_LINK, "");
      }
   }
   
   @Override
   public String toString()
   {
      // Each field appears as "name: [value]", so a field that was never loaded shows [null] and a
      // missing key shows [].
      StringBuffer sb = new StringBuffer();
      sb.append("mOperaType: ["+mOperaType+"]\n");
      sb.append("mActionType: ["+mActionType+"]\n");
      sb.append("mActionId: ["+mActionId+"]\n");
      sb.append("mActionLinkUrl: ["+mActionLinkUrl+"]\n");

      return sb.toString();
   }
}
