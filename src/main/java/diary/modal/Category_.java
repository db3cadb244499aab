/*
 * Static ObjectBox metadata for the Category entity, giving names, entity id, property
 * descriptors, the id getter and the cursor factory. CategoryCursor takes its property ids from
 * these fields, and queries can use the Property objects as keys. Each EntityInfo getter returns
 * one of the static fields.
 */
package diary.modal;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Category". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Category_ implements EntityInfo<Category> {

    public static final String __DB_NAME = "Category";

    public static final int __ENTITY_ID = 6;

    public static final String __ENTITY_NAME = "Category";

    public static final Class<Category> __ENTITY_CLASS = Category.class;

    public static final CursorFactory<Category> __CURSOR_FACTORY = new CategoryCursor.Factory();

    @Internal
    static final CategoryIdGetter __ID_GETTER = new CategoryIdGetter();

    /**
     * This must be created before the Property fields, which receive it during static
     * initialisation; if it were placed after them, they would get null.
     */
    public final static Category_ __INSTANCE = new Category_();

    public final static Property<Category> boxId =
            new Property<Category>(__INSTANCE, 0, 1, long.class, "boxId", true, "boxId");

    /**
     * Property ids need not follow ordinal order: key has ordinal 1 but id 8, so code must read
     * ids from here rather than assume them.
     */
    public final static Property<Category> key =
            new Property<Category>(__INSTANCE, 1, 8, String.class, "key");

    public final static Property<Category> color =
            new Property<Category>(__INSTANCE, 2, 4, String.class, "color");

    public final static Property<Category> sortOrder =
            new Property<Category>(__INSTANCE, 3, 5, int.class, "sortOrder");

    /**
     * Declared boolean, but CategoryCursor stores it as 1 or 0.
     */
    public final static Property<Category> isDefault =
            new Property<Category>(__INSTANCE, 4, 6, boolean.class, "isDefault");

    /**
     * createdAt is a long here, unlike the Date used by Action_, so callers supply the time value
     * themselves.
     */
    public final static Property<Category> createdAt =
            new Property<Category>(__INSTANCE, 5, 7, long.class, "createdAt");

    public final static Property<Category>[] __ALL_PROPERTIES = new Property[]{
            boxId,
            key,
            color,
            sortOrder,
            isDefault,
            createdAt
    };

    public final static Property<Category> __ID_PROPERTY = boxId;

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Category> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Category>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Category> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Category> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Category> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class CategoryIdGetter implements IdGetter<Category> {
        @Override
        public long getId(Category object) {
            return object.getBoxId();
        }
    }

}
