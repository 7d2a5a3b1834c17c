/*
 * Parses a comment and its nested replies from JSON into a tree of Comments objects. load reads
 * the scalar fields, and when a non-empty replies array is present it loads each element into a
 * new Comments by calling load on it. Because of this recursion, replies of replies are parsed to
 * any depth. toString prints the fields and then the reply list, which calls toString on each
 * reply in turn.
 */
package com.syvorio.wowsearch.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments
{
   private static final String TAG = "wowsearch:Comments";
   private static final String TAG_ID  = "id";
   private static final String TAG_PARENT_ID = "parent_id";
   private static final String TAG_UPDATED_AT = "updated_at";
   private static final String TAG_NAME = "name";
   private static final String TAG_RATING = "rating";
   private static final String TAG_COMMENT = "comment";
   
   private static final String TAG_REPLIES = "replies";
   
   private String mId = null;
   private String mParentId = null;
   private String mUpdatedAt = null;
   private String mName = null; 
   /**
    * mRating has no getter; only toString reads it.
    */
   private int mRating = 0; 
   private String mComment = null;
   
   /**
    * Stays null when there is no replies array or the array is empty, so getReplyComments can
    * return null rather than an empty list.
    */
   private List<Comments> mRepCommentList = null;
   
   
   public String getId() {return mId;}
   public String getParentId() {return mParentId;}
   public String getUpdatedAt() {return mUpdatedAt;}
   public String getName() {return mName;}
   public String getComment() {return mComment;}
   public List<Comments> getReplyComments() {return mRepCommentList;}
   
   /**
    * A null object is ignored silently, with no log, and earlier values are kept.
    */
   public void load(JSONObject jsonObj)
   {
      if (jsonObj != null)
      {
         mId       = jsonObj.optString( TAG_ID, "");
         mParentId = jsonObj.optString( TAG_PARENT_ID, "");
         mUpdatedAt = jsonObj.optString( TAG_UPDATED_AT, "");
         mName = jsonObj.optString( TAG_NAME, "");
         // A missing or non-numeric rating gives 0.
         mRating = jsonObj.optInt( TAG_RATING, 0);
         mComment = jsonObj.optString( TAG_COMMENT, "");
         
         try {
            JSONArray repCommentArr = jsonObj.optJSONArray(TAG_REPLIES);
            if ((repCommentArr != null) && (repCommentArr.length() > 0))
            {
               mRepCommentList = new ArrayList<Comments>();
               for( int i = 0; i < repCommentArr.length(); i++)
               {
                  // getJSONObject throws when an element is not an object. The catch then logs the
                  // error and stops the loop, and replies added before that point stay in the
                  // list.
                  JSONObject repCommentObj = repCommentArr.getJSONObject(i);
                  Comments rep = new Comments();
                  rep.load(repCommentObj);
                  mRepCommentList.add(rep);
               }
            }
         } catch (JSONException e) {
            Log.d(TAG, Log.getStackTraceString(e));
         }
         
         
      }
   }
   
   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("id:"+mId);
      sb.append(",parent_id:"+mParentId);
      sb.append(",update_at:"+mUpdatedAt);
      sb.append(",name:"+mName);
      sb.append(",rating:"+mRating);
      sb.append(",comment:"+mComment);
      sb.append(",repCommentList:"+mRepCommentList);
      
      return sb.toString();
   }
}
