package com.cyvirix.easydownloader.common;

import java.util.UUID;

/**
 * One saved page. A new object gets a unique id, which is the bookmark table's primary key.
 */
public class BookmarkObject {

    private String id = UUID.randomUUID().toString();
    private String title;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
