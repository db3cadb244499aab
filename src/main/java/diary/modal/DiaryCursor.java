/*
 * Writes Diary objects into the store within one transaction: Diary_.__CURSOR_FACTORY builds
 * instances, and put copies the entity's fields into native collect calls keyed by property ids
 * cached from Diary_. The id written back into entity.boxid is the one the store assigned, so the
 * same object can be put again as an update.
 */
package diary.modal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for DB entity "Diary". Do not instantiate directly, use {@link Diary_#__CURSOR_FACTORY} instead.
 */
public final class DiaryCursor extends Cursor<Diary> {
    
    static final class Factory implements CursorFactory<Diary> {
        @Override
        public Cursor<Diary> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DiaryCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final Diary_.DiaryIdGetter ID_GETTER = Diary_.__ID_GETTER;

    private final static int __ID_dTitle = Diary_.dTitle.id;
    private final static int __ID_dMessage = Diary_.dMessage.id;
    private final static int __ID_dExtraString1 = Diary_.dExtraString1.id;
    private final static int __ID_dExtraString2 = Diary_.dExtraString2.id;
    private final static int __ID_dDate = Diary_.dDate.id;
    private final static int __ID_dMood = Diary_.dMood.id;
    private final static int __ID_dExtraInt1 = Diary_.dExtraInt1.id;
    private final static int __ID_dExtraInt2 = Diary_.dExtraInt2.id;
    private final static int __ID_dDeleted = Diary_.dDeleted.id;

    public DiaryCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
        super(tx, cursor, Diary_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(Diary entity) {
        return ID_GETTER.getId(entity);
    }
    
    @Override
    public long put(Diary entity) {
        String dTitle = entity.dTitle;
        // A null string gets property id 0, the same marker used for the unused slots below, so
        // that field is left out of the write.
        int __id1 = dTitle != null ? __ID_dTitle : 0;
        String dMessage = entity.dMessage;
        int __id2 = dMessage != null ? __ID_dMessage : 0;
        String dExtraString1 = entity.dExtraString1;
        int __id9 = dExtraString1 != null ? __ID_dExtraString1 : 0;
        String dExtraString2 = entity.dExtraString2;
        int __id10 = dExtraString2 != null ? __ID_dExtraString2 : 0;

        // The four strings go in a first call flagged PUT_FLAG_FIRST with key 0; the second call
        // leaves its object slots as 0/null and carries the key, the numbers and
        // PUT_FLAG_COMPLETE, which ends the write and returns the key.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, dTitle, __id2, dMessage, __id9,
                dExtraString1, __id10, dExtraString2);

        // dDeleted is sent as 1 or 0; the trailing zero ids fill slots this entity does not use.
        long __assignedId = collect313311(cursor, entity.boxid, PUT_FLAG_COMPLETE, 0, null, 0, null, 0, null, 0, null,
                __ID_dDate, entity.dDate, __ID_dMood, entity.dMood, __ID_dExtraInt1, entity.dExtraInt1,
                __ID_dExtraInt2, entity.dExtraInt2, __ID_dDeleted, entity.dDeleted ? 1 : 0, 0, 0, 0, 0.0F, 0, 0.0);
        // A new Diary with boxid 0 gets a fresh key, say 5, stored back here so a later put
        // updates row 5.
        entity.boxid = __assignedId;
        return __assignedId;
    }
}
