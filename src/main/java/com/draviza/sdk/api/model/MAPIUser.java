/*
 * Plain account record that the login flow fills through setters and callers read back through
 * getters. Because the class is Serializable, every non-transient field is part of the stored
 * form, including the ones that only have setters.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * The logged-in account, serialized whole under "sp_current_login_user".
 */
public class MAPIUser implements Serializable {
    /**
     * A fixed version id: if it changes, copies stored under the old id fail to deserialize with
     * InvalidClassException, so the stored user could no longer be read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String token;
    private String refreshToken;
    private String openType;
    private String account;
    private String password;
    private String nickName;
    private String uid;
    private String email;
    private String mobile;
    /**
     * A primitive, so it reads 0 until setGameId is called, while the string fields start as null.
     */
    private long gameId;
    /**
     * Also a primitive int with no range check here; any value passed to setIsCreate is kept as it
     * is.
     */
    private int isCreate;

    public MAPIUser() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public void setIsCreate(int isCreate) {
        this.isCreate = isCreate;
    }
}
