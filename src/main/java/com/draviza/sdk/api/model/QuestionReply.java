/*
 * Plain reply record filled through setters; questionId is a long, like Question's id. Unlike
 * Question, this class does not implement Serializable, so it cannot be put in an intent as a
 * Serializable extra.
 */
package com.draviza.sdk.api.model;

/**
 * One message in a question's conversation.
 */
public class QuestionReply {
    /**
     * The primitive long ids default to 0 until they are set.
     */
    private long id;
    private long questionId;
    private String userId;
    private String userName;
    private String content;
    private String createTime;
    private String managerAccount;
    /** 0 = from the user, 1 = from staff. */
    private int fromUser;
    /**
     * A primitive, so a reply that was never rated reads 0. No range is enforced, so any int
     * passed to setStars is kept.
     */
    private int stars;

    public QuestionReply() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getManagerAccount() {
        return managerAccount;
    }

    public void setManagerAccount(String managerAccount) {
        this.managerAccount = managerAccount;
    }

    public int getFromUser() {
        return fromUser;
    }

    public void setFromUser(int fromUser) {
        this.fromUser = fromUser;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }
}
