/*
 * Writes DiaryTag objects with one native call, since all three values are longs: the key from
 * getBoxId plus diaryId, tagId and createdAt under property ids cached from DiaryTag_.
 */
package diary.modal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for DB entity "DiaryTag". Do not instantiate directly, use {@link DiaryTag_#__CURSOR_FACTORY} instead.
 */
public final class DiaryTagCursor extends Cursor<DiaryTag> {
    
    static final class Factory implements CursorFactory<DiaryTag> {
        @Override
        public Cursor<DiaryTag> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new DiaryTagCursor(tx, cursor, boxStoreForEntities);
        }
    }

    private static final DiaryTag_.DiaryTagIdGetter ID_GETTER = DiaryTag_.__ID_GETTER;

    private final static int __ID_diaryId = DiaryTag_.diaryId.id;
    private final static int __ID_tagId = DiaryTag_.tagId.id;
    private final static int __ID_createdAt = DiaryTag_.createdAt.id;


    public DiaryTagCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
        super(tx, cursor, DiaryTag_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(DiaryTag entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(DiaryTag entity) {
        // PUT_FLAG_FIRST | PUT_FLAG_COMPLETE makes this single call both start and finish the
        // write; the fourth long slot is padded with id 0 and value 0.
        long __assignedId = collect004000(cursor, entity.getBoxId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __ID_diaryId,
                entity.getDiaryId(), __ID_tagId, entity.getTagId(), __ID_createdAt, entity.getCreatedAt(), 0, 0);
        // Stores the assigned key, so a DiaryTag put with key 0 keeps its new key for later
        // updates.
        entity.setBoxId(__assignedId);
        return __assignedId;
    }
}
