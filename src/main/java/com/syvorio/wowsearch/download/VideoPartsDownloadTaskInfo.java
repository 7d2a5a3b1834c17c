/*
 * Models a download made of ordered video parts, each with its own list of candidate URLs, and
 * hands out links for one part at a time. getNextLink draws each attempt from a retry budget
 * pooled across all parts; getNextSubTaskLink stays on the current part until it finishes or runs
 * out of tries, then moves to the first part still open. setTotalSizeIfLastSubTask fills in the
 * total size once only one unfinished part remains. save writes the header, then every part, then
 * the cursor, and load must read the same fields in the same order.
 */
package com.syvorio.wowsearch.download;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoPartsDownloadTaskInfo extends DownloadTaskInfo {
    private static final String TAG = "wowSearch:VideoPartsDownloadTaskInfo";
    
    String requestUrl; 
    List<VideoPartSubTask> subTasks = null;
    /**
     * Set to the previous value of currentSubTask each time a new link is chosen; -1 means no part
     * has been chosen yet.
     */
    int lastSubTask = -1;
    int currentSubTask = -1;
    /**
     * Stays -1 until set; getProgressSize reports it only while the total size is still unknown.
     */
    long progressSize = -1;
    
    VideoPartsDownloadTaskInfo(){
        // Written first by saveHeader, so a reader can tell the task type before calling load.
        mTaskType = 1;
    }
    
    public VideoPartsDownloadTaskInfo(String pageUrl, String requestUrl, String category, String id, String saveToName, String saveToPath, List<VideoPartSubTask> subTasks) {
        this();
        this.pageUrl = pageUrl;
        this.requestUrl = requestUrl;
        this.category = category;
        this.id = id;
        this.saveToName = saveToName;
        super.mSaveToPath = saveToPath;
        
        this.subTasks = subTasks;
        // subTasks must be non-null here, because initRetryStaff iterates over it.
        initRetryStaff();
    }

    public void setSubTasks(List<VideoPartSubTask> subTasks){
        this.subTasks = subTasks;
        initRetryStaff();
    }
    public void setId(String id){
        this.id = id;
    }
    
    @Override
    public long getProgressSize(){
        // A size of -1 means the total is not known yet, so the partial progress value is reported
        // instead.
        return size == -1 ? progressSize : size;
    }
    
    @Override
    public String getTitle() {
        return saveToName;
    }

    @Override
    public String getSaveToPath() {
        return mSaveToPath;
    }
    
    public String getRequestUrl(){
        return requestUrl;
    }
    
    @Override
    void initRetryStaff(){
        // The budget is the sum of the parts' limits. For example, three parts allowing 2 tries
        // each give getNextLink 6 links before it returns null.
        int retryTimes=0;
        for(VideoPartSubTask subTask : subTasks){
            retryTimes += subTask.maxRetryTimes;
        }
        totalMaxRetryTimes = retryTimes;
    }
    
    private String getNextSubTaskLink(){
        String link = null;
        
        lastSubTask = currentSubTask;
        
        // Keep using the current part while it is unfinished and still has tries left. Otherwise
        // scan from index 0 for the first part that is neither finished nor exhausted.
        if(currentSubTask != -1 
            && !subTasks.get(currentSubTask).isTaskFinished
            && !subTasks.get(currentSubTask).isExceedMaxTryTimes()){
            link = subTasks.get(currentSubTask).getNextDownloadLink();
            if(link == null){
                Log.e(TAG, "Wrong status, current link for subtask is null");
            }
        }else{
            for(int index=0; index < subTasks.size(); index++){
                VideoPartSubTask subTask = subTasks.get(index);
                if(!subTask.isTaskFinished && !subTask.isExceedMaxTryTimes()){
                    currentSubTask = index;
                    link = subTask.getNextDownloadLink();
                    break;
                }
            }
            if(link == null){
                Log.d(TAG, "Wrong status or all sub task downloaded!!!!"
                            +"Can't get next link from subtask.");
            }
        }
        
        return link;
    }
    
    @Override
    String getNextLink(){
        String link = null;
        
        // Every call inside the budget uses up one try, even when no part yields a link.
        if(totalRetrycount < totalMaxRetryTimes){
            totalRetrycount++;
            
            link = getNextSubTaskLink();
        }

        return link;
    }
    
    @Override
    String getCurrentLink(){
        String link = null;
        
        // Returns null until getNextSubTaskLink has chosen a part.
        if(currentSubTask != -1){
            link = subTasks.get(currentSubTask).getCurrentLink();
        }else{
            Log.d(TAG, "Wrong status!!!!Can't get current link from subtask.");
        }
        
        return link;
    }
    
    @Override
    boolean isExceedMaxRetryTimes(){
        // Returns true when every part is either finished or out of tries, so a fully finished
        // task and an empty list also give true.
        boolean ret = true;
        
        for(VideoPartSubTask subTask : subTasks){
            if(!subTask.isTaskFinished && !subTask.isExceedMaxTryTimes()){
                ret = false;
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Unlike isExceedMaxRetryTimes, an exhausted part that never finished makes this false. An
     * empty list gives true.
     */
    boolean isAllSubTaskDownloadFinished(){
        boolean ret = true;
        
        for(VideoPartSubTask subTask : subTasks){
            if(!subTask.isTaskFinished){
                ret = false;
                break;
            }
        }
        
        return ret;
    }
    
    @Override
    void clearRetryCounter(){
        Log.d(TAG, "Clear retry counters");
        
        // Resets the pooled counter together with each part's own state, so the full budget is
        // available again.
        totalRetrycount = 0;
        for(VideoPartSubTask subTask : subTasks){
            subTask.clear();
        }
    }
    
    void setTotalSizeIfLastSubTask(long size){
        boolean isLastTask = true;
        long allTasksSize = 0;
        int index;
        
        // Sums the sizes of the other parts, all of which must be finished. The current part's
        // size comes from the argument. For example, finished parts of 100 and 200 plus a current
        // part reporting 50 set the size to 350. If any other part is unfinished, the size is left
        // unchanged.
        for(index=0; index < subTasks.size(); index++){
            VideoPartSubTask subTask = subTasks.get(index);
            if(currentSubTask != index && !subTask.isTaskFinished){
                isLastTask = false;
                break;
            }else if(currentSubTask != index){
                allTasksSize += subTask.size;
            }
        }
        
        if(isLastTask){
            this.size = allTasksSize + size;
        }
    }
    
    @Override
    void saveHeader(DataOutputStream writer) throws IOException{
        writer.writeInt(mTaskType);
        
        writer.writeUTF(category);
        writer.writeUTF(id);
        writer.writeUTF(saveToName);
        writer.writeUTF(mSaveToPath);
        writer.writeUTF(pageUrl);
        writer.writeUTF(requestUrl);
        // The order of these fields is the on-disk format, and loadHeader reads them back in the
        // same order.
        writer.writeLong(size);
        writer.writeLong(offset);
        writer.writeInt(status);
        writer.writeLong(mStartRunClock);
    }
    
    @Override
    void save(DataOutputStream writer) throws IOException{
        
        saveHeader(writer);
        
        // For each part: name, filename, URL count and URLs, link index, size, offset and finished
        // flag. The part cursor and progress follow the parts.
        writer.writeInt(subTasks.size());
        for(VideoPartSubTask subTask : subTasks){
            writer.writeUTF(subTask.name);
            writer.writeUTF(subTask.filename);
            writer.writeInt(subTask.urls.size());
            for(String url : subTask.urls){
                writer.writeUTF(url);
            }
            
            writer.writeInt(subTask.currentLink);
            writer.writeLong(subTask.size);
            writer.writeLong(subTask.offset);
            writer.writeBoolean(subTask.isTaskFinished);
        }
        writer.writeInt(currentSubTask);
        writer.writeLong(progressSize);
    }
    
    @Override
    void loadHeader(DataInputStream reader) throws IOException{
        //m type has been read
        category = reader.readUTF();
        id = reader.readUTF();
        saveToName = reader.readUTF();
        mSaveToPath = reader.readUTF();
        pageUrl = reader.readUTF();
        requestUrl = reader.readUTF();
        size = reader.readLong();
        offset = reader.readLong();
        status = reader.readInt();
        mStartRunClock = reader.readLong();
    }
    
    @Override
    void load(DataInputStream reader) throws IOException{
        String name;
        String filename;
        
        loadHeader(reader);
        
        int taskSize = reader.readInt();
        // Replaces any existing list, so sub tasks loaded earlier are discarded.
        subTasks = new ArrayList<VideoPartSubTask>();
        for(int index=0; index < taskSize; index++){
            name = reader.readUTF();
            filename = reader.readUTF();
            int numOfUrls = reader.readInt();
            List<String> urls = new ArrayList<String>();
            for(int urlIndex=0; urlIndex < numOfUrls; urlIndex++){
                urls.add(reader.readUTF());
            }
            
            VideoPartSubTask subTask = new VideoPartSubTask(name, filename, urls);
            
            // Applied after construction, so the saved link index, size, offset and finished flag
            // override whatever the constructor set.
            subTask.currentLink = reader.readInt();
            subTask.size = reader.readLong();
            subTask.offset  = reader.readLong();
            subTask.isTaskFinished = reader.readBoolean();
            subTasks.add(subTask);
        }
        
        // Restoring the cursor lets the next getNextSubTaskLink call resume on the same part
        // rather than rescanning.
        currentSubTask = reader.readInt();
        progressSize = reader.readLong();
        
        // Retry limits are not saved, so the pooled budget is rebuilt from the reloaded parts.
        // totalRetrycount itself is not restored here.
        initRetryStaff();
    }
    
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only saveToName feeds the hash, which matches equals: objects that are equal share
        // saveToName and so share a hash.
        result = prime * result
                + ((saveToName == null) ? 0 : saveToName.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base class comparison must also agree before saveToName is compared.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        VideoPartsDownloadTaskInfo other = (VideoPartsDownloadTaskInfo) obj;
        if (saveToName == null) {
            if (other.saveToName != null)
                return false;
        } else if (!saveToName.equals(other.saveToName))
            return false;
        return true;
    }
}
