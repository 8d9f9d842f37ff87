/*
 * A payment record exchanged with the server and shown in the transaction history. The client sets
 * amount, type, status and audit fields to create or update one, and the history reads amount,
 * type, status and creation time. Gson fills its dates from text in Constants.DATE_FORMAT.
 */
package com.obdetra.app.domain;

import java.util.Date;

/**
 * A payment for talk time; the server credits the balance when its status becomes COMPLETED.
 */
public class Transaction {
    private String id;
    private String userid;
    /**
     * A Float, shown in the history by its own text after a rupee sign.
     */
    private Float amount;
    private String type;
    /**
     * Holds the payment state as text; Status lists INITIATED, COMPLETED and FAILED.
     */
    private String status;
    private String failureReason;
    private String response;
    private String createdBy;
    private String modifiedBy;
    /**
     * Parsed by Gson with Constants.DATE_FORMAT; the history turns it into a relative time such as
     * "yesterday".
     */
    private Date createdOn;
    private Date modifiedOn;

    public String getId() {
        return id;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public Float getAmount() {
        return amount;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }
}
