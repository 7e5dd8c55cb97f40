package com.ixdalio.qx.download.entity;

import java.io.Serializable;

/**
 * One download of the engine (Download), or a group row that the finished list builds from them
 * (parent true, group_count its finished items).
 */
public class DownloadItem implements Serializable {
    /** Row id in the engine's store; null until the item is first queued. */
    private Long id;
    private String url;
    private String img;
    private String title;
    private long download_size;
    private long total_size;
    /** -1 failed, 0 new, 1 waiting or paused, 2 downloading, 3 done. */
    private Integer status = 0;
    /** Path of the downloaded file in the app's files. */
    private String location;
    private String group_title;
    private String type;
    private int group_count;
    private boolean expanded;
    private boolean parent;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDownload_size() {
        return download_size;
    }

    public void setDownload_size(long download_size) {
        this.download_size = download_size;
    }

    public long getTotal_size() {
        return total_size;
    }

    public void setTotal_size(long total_size) {
        this.total_size = total_size;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getGroup_title() {
        return group_title;
    }

    public void setGroup_title(String group_title) {
        this.group_title = group_title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getGroup_count() {
        return group_count;
    }

    public void setGroup_count(int group_count) {
        this.group_count = group_count;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isParent() {
        return parent;
    }

    public void setParent(boolean parent) {
        this.parent = parent;
    }
}
