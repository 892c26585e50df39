/*
 * Plain question record filled through setters. status, type and createTime are kept as raw
 * strings with no parsing or checks. Since the class is Serializable, the whole object, with every
 * field, is what the intent extra carries.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * A customer-service question; passed whole as the "question" intent extra.
 */
public class Question implements Serializable {
    /**
     * Kept fixed, so a serialized copy written with this id still deserializes as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String content;
    private String imgUrl;
    private String createTime;
    private String title;
    /** UNDEALED, REPLYED or FINISHED. */
    private String status;
    private String userId;
    private String type;
    /**
     * A primitive count that starts at 0; nothing here keeps it non-negative.
     */
    private int unreadReply;

    public Question() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUnreadReply() {
        return unreadReply;
    }

    public void setUnreadReply(int unreadReply) {
        this.unreadReply = unreadReply;
    }
}
