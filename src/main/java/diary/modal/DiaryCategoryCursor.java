/*
 * ObjectBox cursor that writes DiaryCategory entities, each holding a diary id, a category id and
 * an assignment time, through one native collect call. The factory lets the runtime build this
 * cursor for each transaction.
 */
package diary.modal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for ObjectBox entity DiaryCategory.
 */
public final class DiaryCategoryCursor extends Cursor<DiaryCategory> {

    // ---- Entity internal values, provided by generator.
    private static final DiaryCategory_.DiaryCategoryIdGetter ID_GETTER = DiaryCategory_.__ID_GETTER;
    /**
     * These ids come from DiaryCategory_, which keeps them in step with the entity metadata.
     */
    private static final int __ID_diaryId  = DiaryCategory_.diaryId.id;
    private static final int __ID_categoryId  = DiaryCategory_.categoryId.id;
    private static final int __ID_assignedAt  = DiaryCategory_.assignedAt.id;

    public DiaryCategoryCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DiaryCategory_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(DiaryCategory entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return The ID of the now inserted entity.
     */
    @Override
    public long put(DiaryCategory entity) {

        // Every value here is numeric, so no null checks are needed; the three values fill three
        // slots, and the trailing 0, 0 leaves the last slot unused.
        long __assignedId = collect004000(cursor, entity.getBoxId(), 3,
                __ID_diaryId, entity.getDiaryId(),
                __ID_categoryId, entity.getCategoryId(),
                __ID_assignedAt, entity.getAssignedAt(),
                0, 0);
        // Writing the id back means a new object's next put updates its row instead of inserting
        // another.
        entity.setBoxId(__assignedId);
        return __assignedId;
    }


    @Internal
    static final class Factory implements CursorFactory<DiaryCategory> {
        @Override
        public Cursor<DiaryCategory> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DiaryCategoryCursor(tx, cursor, boxStore);
        }
    }

}
