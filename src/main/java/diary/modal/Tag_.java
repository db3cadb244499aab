package diary.modal;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * {@link Entity @Entity} info class for the entity {@link Tag}.
 */
public final class Tag_ implements EntityInfo<Tag> {

    /**
     * The entity's name in the database.
     */
    public static final String __DB_NAME = "Tag";

    /**
     * The ID used to identify entities of the type {@link Tag} in ObjectBox's internals.
     */
    public static final int __ENTITY_ID = 9;

    /**
     * The entity name of {@link Tag}.
     */
    public static final String __ENTITY_NAME = "Tag";

    /**
     * The Java class representing entities of the type {@link Tag}.
     */
    public static final Class<Tag> __ENTITY_CLASS = Tag.class;

    /**
     * A {@link CursorFactory} used to create cursor instances for {@link Tag}.
     */
    public static final CursorFactory<Tag> __CURSOR_FACTORY = new TagCursor.Factory();

    /**
     * A {@link IdGetter} for all {@link Tag} instances.
     */
    static final TagIdGetter __ID_GETTER = new TagIdGetter();

    /**
     * Must stay above the Property fields: static fields initialize in textual order, so the
     * properties below would otherwise receive a null entity info.
     */
    public final static Tag_ __INSTANCE = new Tag_();

    /**
     * @see Tag#boxId
     */
    public final static Property<Tag> boxId = new Property<>(__INSTANCE, 0, 1, long.class, "boxId", true, "boxId");

    /**
     * @see Tag#name
     */
    public final static Property<Tag> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    /**
     * @see Tag#color
     */
    public final static Property<Tag> color = new Property<>(__INSTANCE, 2, 3, String.class, "color");

    /**
     * @see Tag#usageCount
     */
    public final static Property<Tag> usageCount = new Property<>(__INSTANCE, 3, 4, int.class, "usageCount");

    /**
     * @see Tag#createdAt
     */
    public final static Property<Tag> createdAt = new Property<>(__INSTANCE, 4, 5, long.class, "createdAt");

    /**
     * @see Tag#isActive
     */
    public final static Property<Tag> isActive = new Property<>(__INSTANCE, 5, 6, boolean.class, "isActive");

    /**
     * All properties in the order they are defined.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Tag>[] __ALL_PROPERTIES = new Property[]{
            boxId,
            name,
            color,
            usageCount,
            createdAt,
            isActive
    };

    /**
     * A {@link Property} for {@link Tag#boxId}, which is an ID property.
     *
     * @see Tag#boxId
     */
    public final static Property<Tag> __ID_PROPERTY = boxId;

    /**
     * Array order follows each property's ordinal, the second constructor argument, 0 to 5; the
     * third is the property id, 1 to 6, which TagCursor reads for its writes.
     */
    @Override
    public Property<Tag>[] getAllProperties() {
        // Returns the shared static array itself; writing into it changes it for every caller.
        return __ALL_PROPERTIES;
    }

    @Override
    public Class<Tag> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Tag> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Tag> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Tag> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * One stateless instance, shared through __ID_GETTER, serves every lookup, including
     * TagCursor.getId.
     */
    static final class TagIdGetter implements IdGetter<Tag> {
        @Override
        public long getId(Tag object) {
            // Reads the same field that TagCursor.put fills through setBoxId after a write.
            return object.getBoxId();
        }
    }
}
