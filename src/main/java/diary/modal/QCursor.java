/*
 * Writes Q objects within one transaction in a single native call: msg and auth go in string
 * slots, shown as 1 or 0 in a number slot, with the key from getBoxid. The key the store returns
 * is set back through setBoxid.
 */
package diary.modal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for DB entity "Q". Do not instantiate directly, use {@link Q_#__CURSOR_FACTORY} instead.
 */
public final class QCursor extends Cursor<Q> {
    
    static final class Factory implements CursorFactory<Q> {
        @Override
        public Cursor<Q> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new QCursor(tx, cursor, boxStoreForEntities);
        }
    }

    private static final Q_.QIdGetter ID_GETTER = Q_.__ID_GETTER;

    private final static int __ID_msg = Q_.msg.id;
    private final static int __ID_auth = Q_.auth.id;
    private final static int __ID_shown = Q_.shown.id;

    public QCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
        super(tx, cursor, Q_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(Q entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Q entity) {
        String msg = entity.getMsg();
        // A null msg or auth gets property id 0, so that value is skipped rather than written.
        int __id1 = msg != null ? __ID_msg : 0;
        String auth = entity.getAuth();
        int __id2 = auth != null ? __ID_auth : 0;

        // Flagged PUT_FLAG_FIRST | PUT_FLAG_COMPLETE because everything fits in one call; the
        // remaining slots are padded with id 0.
        long __assignedId = collect313311(cursor, entity.getBoxid(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, msg,
                __id2, auth, 0, null, 0, null, __ID_shown, entity.isShown() ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        entity.setBoxid(__assignedId);
        return __assignedId;
    }
}
