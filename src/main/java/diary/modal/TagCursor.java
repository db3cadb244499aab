/*
 * Writes Tag entities into the ObjectBox store. The factory registered in Tag_ builds one cursor
 * per transaction, and put passes each field's value, with its property id, to the native collect
 * call in a single full write. It then copies the id returned by the store back onto the entity.
 */
package diary.modal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * {@link Entity @Entity} cursor class for {@link Tag}.
 */
public final class TagCursor extends Cursor<Tag> {
    /**
     * Shares the getter instance held by Tag_, so ids are read through Tag.getBoxId in one place.
     */
    private static final Tag_.TagIdGetter ID_GETTER = Tag_.__ID_GETTER;
    private static final int __ID_name = Tag_.name.id;

    private static final int __ID_color = Tag_.color.id;

    private static final int __ID_usageCount = Tag_.usageCount.id;

    private static final int __ID_createdAt = Tag_.createdAt.id;
    private static final int __ID_isActive = Tag_.isActive.id;

    public TagCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Tag_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Tag entity) {
        return ID_GETTER.getId(entity);}

    @Override
    @SuppressWarnings("ConstantConditions")
    public long put(Tag entity) {
        String name = entity.getName();
        // A null name or color passes 0 in place of its property id, the same value used for the
        // unused slots later in the call; isActive travels as 1L or 0L in a long slot.
        int __id1 = name != null ? __ID_name : 0;
        String color = entity.getColor();
        int __id2 = color != null ? __ID_color : 0;

        // 3: first and complete put of this entity
        long __assignedId = collect313311(cursor, entity.getBoxId(), 3,  __id1, name, __id2, color, 0, null, 0, null, __ID_createdAt, entity.getCreatedAt(), __ID_usageCount, entity.getUsageCount(), __ID_isActive, entity.isActive() ? 1L : 0L, 0, 0, 0, 0, 0, 0, 0, 0f, 0, 0.0);
        // Storing the returned id on the entity makes a later put of the same object target the
        // same record.
        entity.setBoxId(__assignedId);

        return __assignedId;
    }

    static final class Factory implements CursorFactory<Tag> {
        @Override
        public Cursor<Tag> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new TagCursor(tx, cursor, boxStore);
        }
    }
}
