/*
 * ObjectBox cursor that writes Action entities by packing their fields into one native collect
 * call and handing the assigned id back to the entity. The nested factory lets the ObjectBox
 * runtime create this cursor for a transaction.
 */
package diary.modal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor for ObjectBox entity Action.
 */
public final class ActionCursor extends Cursor<Action> {

    // ---- Entity internal values, provided by generator.
    private static final Action_.ActionIdGetter ID_GETTER = Action_.__ID_GETTER;
    /**
     * These property ids are read from Action_, so they match the entity metadata.
     */
    private static final int __ID_actionId = Action_.actionId.id;
    private static final int __ID_payload = Action_.payload.id;
    private static final int __ID_status = Action_.status.id;
    private static final int __ID_subStatus = Action_.subStatus.id;
    private static final int __ID_createdAt = Action_.createdAt.id;

    public ActionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Action_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Action entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return The ID of the now inserted entity.
     */
    @Override
    public long put(Action entity) {
        String actionId = entity.getActionId();
        // A null string or date gets id 0, which marks its slot as unused.
        int __id1 = actionId != null ? __ID_actionId : 0;
        String payload = entity.getPayload();
        int __id2 = payload != null ? __ID_payload : 0;
        Date createdAt = entity.getCreatedAt();
        int __id6 = createdAt != null ? __ID_createdAt : 0;

        // createdAt is stored as epoch milliseconds from Date.getTime(). status and subStatus
        // always follow in numeric slots, and the remaining slots are passed as zeros.
        long __assignedId = collect313311(cursor, entity.getBoxId(), 3,
                __id1, actionId, __id2, payload, 0, null, 0, null,
                __id6, __id6 != 0 ? createdAt.getTime() : 0,
                __ID_status, entity.getStatus(), __ID_subStatus, entity.getSubStatus(),
                0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0);
        // Writing the id back gives a new entity its database id, so a later put of the same
        // object updates that row.
        entity.setBoxId(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<Action> {
        @Override
        public Cursor<Action> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ActionCursor(tx, cursor, boxStore);
        }
    }
}
