package com.syvorio.wowsearch.data;

import java.util.List;
import java.util.Map;

/****************************
 * All kinds of item of this sys shall inherit this interface.
 *
 */
public interface ListItem {
   
    /**
     * Common contract for all item kinds. getDHeaders presumably supplies extra HTTP headers for
     * downloads, but this is not confirmed here.
     */
    int getComposition();
    String getId();
    String getCategory();
    String getName();
    String getType();
    String getFilename();
    String getThumbLink();
    List<String> getUrls();
    String getSrcUrl();
    int getRating();
    String getJsonString();
    
    Map<String, String> getDHeaders();
}
