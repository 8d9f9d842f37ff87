package com.obdetra.app.domain;

import java.util.Date;

/**
 * A call history row: the call record with the names of both parties filled in by the server.
 */
public class CustomCallDetail {
    /**
     * Only getters, because the app only receives these rows.
     */
    private String fromname;
    private String toname;
    private Integer duration;
    private Date createdOn;

    public String getFromname() {
        return fromname;
    }

    public String getToname() {
        return toname;
    }

    public Integer getDuration() {
        return duration;
    }

    public Date getCreatedOn() {
        return createdOn;
    }
}
