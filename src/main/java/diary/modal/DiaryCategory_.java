/*
 * Describes the DiaryCategory entity to the ObjectBox store: its name, numeric entity id, class,
 * cursor factory, id getter and four long properties, with boxId as the key. MyObjectBox registers
 * the shared __INSTANCE, the store reads the metadata through the EntityInfo getters, and query
 * code uses the static Property fields as typed columns. The numbers here must agree with
 * buildEntityDiaryCategory in MyObjectBox, which declares the same entity id 7 and property ids 1
 * to 4.
 */
package diary.modal;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "DiaryCategory". Can be used for QueryBuilder and for referencing DB names.
 */
public final class DiaryCategory_ implements EntityInfo<DiaryCategory> {

    public static final String __DB_NAME = "DiaryCategory";

    public static final int __ENTITY_ID = 7;

    public static final String __ENTITY_NAME = "DiaryCategory";

    public static final Class<DiaryCategory> __ENTITY_CLASS = DiaryCategory.class;

    public static final CursorFactory<DiaryCategory> __CURSOR_FACTORY = new DiaryCategoryCursor.Factory();

    static final DiaryCategoryIdGetter __ID_GETTER = new DiaryCategoryIdGetter();

    /**
     * Created after __CURSOR_FACTORY and __ID_GETTER but before the properties, because each
     * Property constructor receives this instance; static fields initialize top to bottom, so
     * moving it below them would hand null to every property.
     */
    public final static DiaryCategory_ __INSTANCE = new DiaryCategory_();

    /**
     * Arguments are ordinal 0, property id 1, type, name, the flag marking it as the id property,
     * and the database name.
     */
    public static final Property<DiaryCategory> boxId = new Property<>(__INSTANCE, 0, 1, long.class, "boxId", true,
            "boxId");

    public static final Property<DiaryCategory> diaryId = new Property<>(__INSTANCE, 1, 2, long.class, "diaryId");

    public static final Property<DiaryCategory> categoryId = new Property<>(__INSTANCE, 2, 3, long.class, "categoryId");

    public static final Property<DiaryCategory> assignedAt = new Property<>(__INSTANCE, 3, 4, long.class, "assignedAt");

    public static final Property<DiaryCategory>[] __ALL_PROPERTIES = new Property[]{
            boxId,
            diaryId,
            categoryId,
            assignedAt
    };

    public static final Property<DiaryCategory> __ID_PROPERTY = boxId;
    
    @Override
    @SuppressWarnings("unchecked")
    public Property<DiaryCategory>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DiaryCategory> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<DiaryCategory> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public IdGetter<DiaryCategory> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DiaryCategory> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Gives the store each object's key through getBoxId; ObjectBox treats a key of 0 as an object
     * not yet stored.
     */
    static final class DiaryCategoryIdGetter implements IdGetter<DiaryCategory> {
        @Override
        public long getId(DiaryCategory object) {
            return object.getBoxId();
        }
    }
    
}
