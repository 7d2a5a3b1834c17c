/*
 * Stores and reads back attention records through the database helper's AttentionDBHelper. A
 * single eagerly created instance serves all callers, and both public methods are synchronized on
 * it, so their calls run one at a time. addAttentionItem builds an AttentionItem, converts it to
 * an Attention row and hands it to insertOrUpdateAttention. getAttentionList asks the helper for
 * rows under the given limit and wraps each in an AttentionItem.
 */
package com.syvorio.wowsearch.data;

import android.content.Context;

import com.syvorio.wowsearch.db.DBHelper;
import com.syvorio.wowsearch.db.attention.AttentionDBHelper;

import java.util.ArrayList;
import java.util.List;

public class AttentionData {
    static final String TAG = "wowSearchAttentionData";

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking of its
     * own.
     */
    private static AttentionData sInstance = new AttentionData();

    public static AttentionData getInstance() {
        return sInstance;
    }

    /**
     * Does nothing when the category or name is null. The item gets a null type id and a click
     * count of 1, and both indexes are stored as given. Whether a matching row is updated or a new
     * one inserted is decided by insertOrUpdateAttention.
     */
    public synchronized void addAttentionItem(Context context,
                                              String typeName,
                                              SecondaryCategory secCategory,
                                              int firstCateIndex,
                                              int secCateIndex) {
        if ((secCategory != null) && (typeName != null)) {
            DBHelper db = DBHelper.getInstance(context);
            final AttentionDBHelper dbHelper = db.getAttentionDBHelper();

            AttentionItem attItem = new AttentionItem(null, typeName, secCategory, 1, firstCateIndex, secCateIndex);
            final AttentionDBHelper.Attention attention = attItem.getAttention();

            dbHelper.insertOrUpdateAttention(attention);
        }
    }

    /**
     * Returns an empty list, never null, when the helper returns null. Otherwise it holds one item
     * per row, in the helper's order.
     */
    public synchronized List<AttentionItem> getAttentionList(Context context, int limit) {

        List<AttentionItem> list = new ArrayList<AttentionItem>();
        DBHelper db = DBHelper.getInstance(context);
        final AttentionDBHelper dbHelper = db.getAttentionDBHelper();
        List<AttentionDBHelper.Attention> attentionList = dbHelper.getAttention(limit);
        if (attentionList != null) {
            for (AttentionDBHelper.Attention preData : attentionList) {
                AttentionItem attItem = new AttentionItem(preData);
                list.add(attItem);
            }
        }
        return list;
    }

    /**
     * In-memory form of one attention row. The row constructor and getAttention map the same
     * values in both directions, with the sub category split into subId and subName.
     */
    public static class AttentionItem {

        private int mClickNum;

        private String mTypeId;
        private String mTypeName;
        private SecondaryCategory mSubCategory;

        private int mFirstCategoryIndex;
        private int mSecondCategoryIndex;

        public AttentionItem() {
        }

        /**
         * A null row leaves every field at its default: null strings, a null sub category and zero
         * counts.
         */
        public AttentionItem(AttentionDBHelper.Attention attention) {
            if(attention != null){
                mTypeId = attention.typeId;
                mTypeName = attention.typeName;
                mSubCategory = new SecondaryCategory(attention.subId, attention.subName);
                mClickNum = attention.clickNum;
                mFirstCategoryIndex = attention.firstCategoryIndex;
                mSecondCategoryIndex = attention.secondCategoryIndex;
            }
        }
        /**
         * With no sub category, subId and subName keep the defaults that Attention gives them.
         */
        private AttentionDBHelper.Attention getAttention() {
                AttentionDBHelper.Attention attention = new AttentionDBHelper.Attention();
                attention.clickNum = mClickNum;
                if (mSubCategory != null) {
                    attention.subId = mSubCategory.getId();
                    attention.subName = mSubCategory.getName();
                }
                attention.typeId = mTypeId;
                attention.typeName = mTypeName;
                attention.firstCategoryIndex = mFirstCategoryIndex;
                attention.secondCategoryIndex = mSecondCategoryIndex;
                return attention;
        }

        /**
         * addAttentionItem calls this with a null typeId and a clickNum of 1.
         */
        public AttentionItem(String typeId, String typeName, SecondaryCategory subCategory, int clickNum, int firstCategoryIndex, int secondCategoryIndex) {
            mTypeId = typeId;
            mTypeName = typeName;
            mSubCategory = subCategory;
            mClickNum = clickNum;
            mFirstCategoryIndex = firstCategoryIndex;
            mSecondCategoryIndex = secondCategoryIndex;
        }

        public int getFirstCategoryIndex() {
            return mFirstCategoryIndex;
        }
        public int getSecondCategoryIndex() { return mSecondCategoryIndex; }
        public String getTypeName() {
            return mTypeName;
        }
        public SecondaryCategory getSubCategory() {
            return mSubCategory;
        }
    }
}
