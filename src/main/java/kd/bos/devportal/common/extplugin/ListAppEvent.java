package kd.bos.devportal.common.extplugin;

import com.alibaba.fastjson.JSONArray;

/** The apps of a cloud as the app list sends them to the page (items with at least "id"). */
public class ListAppEvent {
    private final JSONArray bizAppList;

    public ListAppEvent(JSONArray bizAppList) {
        this.bizAppList = bizAppList;
    }

    public JSONArray getBizAppList() {
        return bizAppList;
    }
}
