package diary.modal;

import java.io.Serializable;
import java.util.Date;

/**
 * Something that happened while the app was locked, e.g. an intruder picture ("sneak peek") whose
 * file Uri is the payload. Stored through ActionHelper; Action_ and ActionCursor describe it to
 * ObjectBox.
 */
public class Action implements Serializable {
    long boxId;
    String actionId;
    String payload;
    int status;
    int subStatus;
    Date createdAt;

    public Action() {
    }

    public long getBoxId() {
        return boxId;
    }

    public void setBoxId(long boxId) {
        this.boxId = boxId;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
