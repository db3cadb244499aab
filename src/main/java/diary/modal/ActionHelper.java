/*
 * Wraps an ObjectBox box of Action records with create, lookup, update and delete helpers keyed by
 * actionId. Lookups match actionId case-insensitively and take the first hit. A non-null payload
 * marks the records returned as offline pictures.
 */
package diary.modal;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ActionHelper {

    private static final String TAG = "TAG.Subs.ActionHelper";
    private Box<Action> mActionBox;

    public ActionHelper(Box<Action> actionBox) {
        this.mActionBox = actionBox;
    }

    public void AddAction(Action action) {

        // Stamps the creation time before storing, overwriting any value already set.
        action.setCreatedAt(new Date());
        mActionBox.put(action);

    }

    /**
     * Each id is resolved on its own and all matches are removed in one call; an id with no match
     * throws IndexOutOfBoundsException before anything is removed.
     */
    public void DeleteActions(Set<String> actionIds) {
        List<Action> actions = new ArrayList<>();
        for(String actionId: actionIds) {
            Action action = mActionBox.query().equal(Action_.actionId, actionId,
                    QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find().get(0);
            actions.add(action);
        }
        mActionBox.remove(actions);
    }

    public Action GetAction(String actionId) {
        return mActionBox.query().equal(Action_.actionId, actionId,
                    QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find().get(0);
    }

    public List<Action> GetOfflineSneakPeekPics() {
        return mActionBox.query()
                .notNull(Action_.payload)
                .build()
                .find();
    }

    public boolean IsOfflineSneakPeekPicsAvailable() {
        return mActionBox.query()
                .notNull(Action_.payload)
                .build()
                .count() > 0;
    }

    /**
     * Fails like GetAction when the id is unknown, and replaces status, subStatus and payload
     * together.
     */
    public void UpdateAction(String actionId, int status, int subStatus, String payload) {
        Action action = GetAction(actionId);
        action.setStatus(status);
        action.setSubStatus(subStatus);
        action.setPayload(payload);
        mActionBox.put(action);
    }
}
