package com.obdetra.app.domain;

/**
 * A man's wallet: money in rupees and the talk time it buys, in seconds.
 */
public class Balance {
    /**
     * Only time has a setter, because Constants.balance is reduced locally through it after a
     * call.
     */
    private Float balance;
    private Integer time;

    public Float getBalance() {
        return balance;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }
}
