/*
 * Serializable record of one image result: URLs, name, description, original dimensions, byte
 * size, measurement text, source, category, topic and local file path, with isNativeFile marking a
 * local image. The only constructor takes that flag, so every instance states it at creation; all
 * other fields start null or 0 until set.
 */
package com.syvorio.wowsearch.widget.image;

import java.io.Serializable;

public class ImageData implements Serializable {

    /**
     * A fixed serialVersionUID keeps already-serialized instances readable as long as field
     * changes stay compatible.
     */
    private static final long serialVersionUID = -8124572694573006746L;

    private String thumbUrl;
    private String downloadUrl;
    private String name;
    private String desc;
    private int imageRawWidth; // 用于记录大图的原始宽度
    private int imageRawHeight; // 用于记录大图的原始高度
    private long size;
    private String measurement;
    private String src;
    private String category;
    private String topicName;
    private String nativeFile;
    /**
     * For Native Image
     */
    private String nativeIcon;
    /**
     * Public, so it can be changed directly as well as through the constructor.
     */
    public boolean isNativeFile = false;

    public ImageData(boolean isNativeFile) {
        this.isNativeFile = isNativeFile;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getNativeFile() {
        return nativeFile;
    }

    public void setNativeFile(String nativeFile) {
        this.nativeFile = nativeFile;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setImageRawHeight(int imageRawHeight) {
        this.imageRawHeight = imageRawHeight;
    }

    public void setImageRawWidth(int imageRawWidth) {
        this.imageRawWidth = imageRawWidth;
    }

    public String getMeasurement() {
        return measurement;
    }

    public void setMeasurement(String measurement) {
        this.measurement = measurement;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    @Override
    public String toString() {
        // Lists only some fields; src, topicName, nativeFile, nativeIcon and isNativeFile are left
        // out of the text.
        StringBuffer sb = new StringBuffer();
        sb.append("(thumbUrl = " + thumbUrl);
        sb.append(", downloadUrl = " + downloadUrl);
        sb.append(", name = " + name);
        sb.append(", desc = " + desc);
        sb.append(", imageRawHeight = " + imageRawHeight);
        sb.append(", imageRawWidth = " + imageRawWidth);
        sb.append(", measurement = " + measurement);
        sb.append(", category = " + category);
        sb.append(", size = " + size + ")");
        return sb.toString();
    }

}
