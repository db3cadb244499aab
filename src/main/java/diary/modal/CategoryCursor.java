/*
 * ObjectBox cursor that writes Category entities through one native collect call and returns the
 * id the store assigns. The factory below is how the runtime builds it for a transaction.
 */
package diary.modal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for ObjectBox entity Category.
 */
public final class CategoryCursor extends Cursor<Category> {

    // ---- Entity internal values, provided by generator.
    private static final Category_.CategoryIdGetter ID_GETTER = Category_.__ID_GETTER;
    private static final int __ID_key = Category_.key.id;
    private static final int __ID_color = Category_.color.id;
    private static final int __ID_sortOrder  = Category_.sortOrder.id;
    private static final int __ID_isDefault  = Category_.isDefault.id;
    private static final int __ID_createdAt  = Category_.createdAt.id;

    public CategoryCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Category_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Category entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return The ID of the now inserted entity.
     */
    @Override
    public long put(Category entity) {
        String key = entity.getKey();
        // Only the two string properties can be null, and a null one gets id 0 so its slot is
        // unused.
        int __id1 = key != null ? __ID_key : 0;
        String color = entity.getColor();
        int __id2 = color != null ? __ID_color : 0;
        // createdAt and sortOrder are primitives, so they are always written, and isDefault is
        // stored as the number 1 or 0.
        long __assignedId = collect313311(cursor, entity.getBoxId(), 3,
                __id1, key, __id2, color, 0, null, 0, null,
                __ID_createdAt, entity.getCreatedAt(), __ID_sortOrder,
                entity.getSortOrder(), __ID_isDefault, entity.isDefault() ? 1 : 0,
                0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0);
        // The assigned id is written back so later puts of this object update the same row.
        entity.setBoxId(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<Category> {
        @Override
        public Cursor<Category> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new CategoryCursor(tx, cursor, boxStore);
        }
    }

}
