/*
 * Describes the DiaryTag entity to ObjectBox: name, entity id 8, class, cursor factory, id getter
 * and four long properties, with boxId as the key. MyObjectBox registers __INSTANCE, the store
 * reads the metadata through the EntityInfo getters, and queries use the static Property fields as
 * columns. All ids here must match buildEntityDiaryTag.
 */
package diary.modal;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "DiaryTag". Can be used for QueryBuilder and for referencing DB names.
 */
public final class DiaryTag_ implements EntityInfo<DiaryTag> {

    public static final String __DB_NAME = "DiaryTag";

    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "DiaryTag";

    public static final Class<DiaryTag> __ENTITY_CLASS = DiaryTag.class;

    public static final CursorFactory<DiaryTag> __CURSOR_FACTORY = new DiaryTagCursor.Factory();

    static final DiaryTagIdGetter __ID_GETTER = new DiaryTagIdGetter();

    /**
     * Declared before the properties because each Property takes it as its owner; static fields
     * initialize in order, so placing it later would pass null.
     */
    public final static DiaryTag_ __INSTANCE = new DiaryTag_();

    public static final Property<DiaryTag> boxId = new Property<>(__INSTANCE, 0, 1, long.class, "boxId", true,
            "boxId");

    public static final Property<DiaryTag> diaryId = new Property<>(__INSTANCE, 1, 2, long.class, "diaryId");

    public static final Property<DiaryTag> tagId = new Property<>(__INSTANCE, 2, 3, long.class, "tagId");

    /**
     * Ordinal 3 is its position in __ALL_PROPERTIES; id 4 is the model id and equals the
     * lastPropertyId given to DiaryTag in MyObjectBox.
     */
    public static final Property<DiaryTag> createdAt = new Property<>(__INSTANCE, 3, 4, long.class, "createdAt");

    public static final Property<DiaryTag>[] __ALL_PROPERTIES = new Property[]{
            boxId,
            diaryId,
            tagId,
            createdAt
    };

    public static final Property<DiaryTag> __ID_PROPERTY = boxId;
    
    @Override
    @SuppressWarnings("unchecked")
    public Property<DiaryTag>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DiaryTag> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<DiaryTag> getEntityClass() {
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
    public IdGetter<DiaryTag> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DiaryTag> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Returns getBoxId, the value DiaryTagCursor sets after each put.
     */
    static final class DiaryTagIdGetter implements IdGetter<DiaryTag> {
        @Override
        public long getId(DiaryTag object) {
            return object.getBoxId();
        }
    }
    
}
