/*
 * Describes the Diary entity to ObjectBox: name, entity id 3, class, cursor factory, id getter and
 * ten properties keyed by boxid. MyObjectBox registers __INSTANCE with the store, DiaryCursor
 * caches these property ids to write values, and DiaryHelper uses dExtraInt2 as a query column.
 */
package diary.modal;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Diary". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Diary_ implements EntityInfo<Diary> {

    public static final String __DB_NAME = "Diary";

    public static final int __ENTITY_ID = 3;

    public static final String __ENTITY_NAME = "Diary";

    public static final Class<Diary> __ENTITY_CLASS = Diary.class;

    public static final CursorFactory<Diary> __CURSOR_FACTORY = new DiaryCursor.Factory();

    static final DiaryIdGetter __ID_GETTER = new DiaryIdGetter();

    /**
     * Must precede the Property fields, which take it as their owner; Java runs static
     * initializers in order, so moving it down would give each property null.
     */
    public final static Diary_ __INSTANCE = new Diary_();

    /**
     * The true argument marks boxid as the key property; DiaryIdGetter reads the same field.
     */
    public static final Property<Diary> boxid = new Property<>(__INSTANCE, 0, 1, long.class, "boxid", true,
            "boxid");

    public static final Property<Diary> dTitle = new Property<>(__INSTANCE, 1, 2, String.class, "dTitle");

    public static final Property<Diary> dMessage = new Property<>(__INSTANCE, 2, 3, String.class, "dMessage");

    /**
     * Ordinal 3 but property id 12: the ordinal is the position in __ALL_PROPERTIES, while the id
     * must equal the one in buildEntityDiary, which also gives dDate 12 and sets lastPropertyId to
     * 12. Ids 4 and 11 belong to no current property.
     */
    public static final Property<Diary> dDate = new Property<>(__INSTANCE, 3, 12, long.class, "dDate");

    public static final Property<Diary> dMood = new Property<>(__INSTANCE, 4, 5, int.class, "dMood");

    public static final Property<Diary> dDeleted = new Property<>(__INSTANCE, 5, 6, boolean.class, "dDeleted");

    public static final Property<Diary> dExtraInt1 = new Property<>(__INSTANCE, 6, 7, int.class, "dExtraInt1");

    /**
     * DiaryHelper counts a diary as a favorite when this value is 1.
     */
    public static final Property<Diary> dExtraInt2 = new Property<>(__INSTANCE, 7, 8, int.class, "dExtraInt2");

    public static final Property<Diary> dExtraString1 = new Property<>(__INSTANCE, 8, 9, String.class,
            "dExtraString1");

    public static final Property<Diary> dExtraString2 = new Property<>(__INSTANCE, 9, 10, String.class,
            "dExtraString2");

    /**
     * Order follows ordinals 0 to 9, so each property's ordinal is its index here.
     */
    public static final Property<Diary>[] __ALL_PROPERTIES = new Property[]{
            boxid,
            dTitle,
            dMessage,
            dDate,
            dMood,
            dDeleted,
            dExtraInt1,
            dExtraInt2,
            dExtraString1,
            dExtraString2
    };

    public static final Property<Diary> __ID_PROPERTY = boxid;
    
    @Override
    @SuppressWarnings("unchecked")
    public Property<Diary>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Diary> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Diary> getEntityClass() {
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
    public IdGetter<Diary> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Diary> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class DiaryIdGetter implements IdGetter<Diary> {
        @Override
        public long getId(Diary object) {
            return object.boxid;
        }
    }
    
}
