package diary.modal;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * {@link Entity @Entity} info class for the entity {@link Q}.
 */
public final class Q_ implements EntityInfo<Q> {

    /** The entity's name in the database. */
    public static final String __DB_NAME = "Q";

    /** The ID used to identify entities of the type {@link Q} in ObjectBox's internals. */
    public static final int __ENTITY_ID = 4;

    /** The entity name of {@link Q}. */
    public static final String __ENTITY_NAME = "Q";

    /** The Java class representing entities of the type {@link Q}. */
    public static final Class<Q> __ENTITY_CLASS = Q.class;

    /** A {@link CursorFactory} used to create cursor instances for {@link Q}. */
    public static final CursorFactory<Q> __CURSOR_FACTORY = new QCursor.Factory();

    /**
    * A {@link IdGetter} for all {@link Q} instances.
    */
    static final QIdGetter __ID_GETTER = new QIdGetter();

    /**
     * Must stay above the Property fields: static fields initialize in textual order, so the
     * properties below would otherwise receive a null entity info.
     */
    public final static Q_ __INSTANCE = new Q_();

    /** @see Q#boxid */
    public final static Property<Q> boxid = new Property<>(__INSTANCE, 0, 1, long.class, "boxid", true, "boxid");

    /** @see Q#msg */
    public final static Property<Q> msg = new Property<>(__INSTANCE, 1, 2, String.class, "msg");

    /** @see Q#auth */
    public final static Property<Q> auth = new Property<>(__INSTANCE, 2, 3, String.class, "auth");

    /** @see Q#shown */
    public final static Property<Q> shown = new Property<>(__INSTANCE, 3, 4, boolean.class, "shown");

    /**
     * Array order matches each property's ordinal, the second constructor argument, 0 to 3; the
     * third argument is the property id, 1 to 4.
     */
    @Override
    public Property<Q>[] getAllProperties() {
        // Returns the shared static array itself, so writing into it changes it for every caller.
        return __ALL_PROPERTIES;
    }

    /**
     * All properties in the order they are defined.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Q>[] __ALL_PROPERTIES = new Property[] {
        boxid,
        msg,
        auth,
        shown
    };

    /**
    * The {@link Property} for {@link #boxid}, which is an ID property.
    *
    * @see #boxid
    */
    public final static Property<Q> __ID_PROPERTY = boxid;

    @Override
    public Class<Q> getEntityClass() {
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
    public Property<Q> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Q> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Q> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class QIdGetter implements IdGetter<Q> {
        @Override
        public long getId(Q object) {
            // Must read the same field that boxid, the property flagged as ID, maps.
            return object.getBoxid();
        }
    }
}
