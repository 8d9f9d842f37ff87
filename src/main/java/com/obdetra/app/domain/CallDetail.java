/*
 * The call record sent to the server when a call is created or updated. It is built by setters and
 * serialized by Gson. Of its fields only id can be read back, so the id returned on creation can
 * be set on later updates.
 */
package com.obdetra.app.domain;

/**
 * The server's record of one call; times are epoch milliseconds as Sinch reports them.
 */
public class CallDetail {
    /**
     * The record's id, the only field with a getter, which lets it be reused on a later update.
     */
    private String id;
    private String fromuserid;
    private String touserid;
    private Integer duration;
    /**
     * Holds the call's state as text; CallState lists INITIALIZED, CANCELLED and COMPLETED for
     * call records.
     */
    private String callState;
    private String extcallid;
    private String endreason;
    /**
     * Start, end and established times are epoch milliseconds as Long, unlike the Date fields of
     * other domain types.
     */
    private Long starttime;
    private Long endtime;
    private Long establishedtime;
    private String createdBy;
    private String modifiedBy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFromuserid(String fromuserid) {
        this.fromuserid = fromuserid;
    }

    public void setTouserid(String touserid) {
        this.touserid = touserid;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setCallState(String callState) {
        this.callState = callState;
    }

    public void setExtcallid(String extcallid) {
        this.extcallid = extcallid;
    }

    public void setEndreason(String endreason) {
        this.endreason = endreason;
    }

    public void setStarttime(Long starttime) {
        this.starttime = starttime;
    }

    public void setEndtime(Long endtime) {
        this.endtime = endtime;
    }

    public void setEstablishedtime(Long establishedtime) {
        this.establishedtime = establishedtime;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}
