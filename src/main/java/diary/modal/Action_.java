/*
 * Static ObjectBox metadata for the Action entity: names, entity id, property descriptors, id
 * getter and cursor factory. ActionCursor reads its property ids from here, and query code such as
 * ActionHelper uses the Property fields as query keys. Each EntityInfo getter simply returns one
 * of these static fields.
 */
package diary.modal;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "Action". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Action_ implements EntityInfo<Action> {

    public static final String __DB_NAME = "Action";

    public static final int __ENTITY_ID = 5;

    public static final String __ENTITY_NAME = "Action";

    public static final Class<Action> __ENTITY_CLASS = Action.class;

    public static final CursorFactory<Action> __CURSOR_FACTORY = new ActionCursor.Factory();

    @Internal
    static final ActionIdGetter __ID_GETTER = new ActionIdGetter();

    /**
     * This must be created before the Property fields, because each of them receives this instance
     * during static initialisation and would get null if it came later.
     */
    public final static Action_ __INSTANCE = new Action_();

    /**
     * The arguments are the owning entity, the ordinal position, the property id, the Java type
     * and the name. The boxId variant also flags itself as the id property and gives its database
     * name.
     */
    public final static Property<Action> boxId =
            new Property<Action>(__INSTANCE, 0, 1, long.class, "boxId", true, "boxId");

    public final static Property<Action> actionId =
            new Property<Action>(__INSTANCE, 1, 2, String.class, "actionId");

    public final static Property<Action> payload =
            new Property<Action>(__INSTANCE, 2, 4, String.class, "payload");

    public final static Property<Action> status =
            new Property<Action>(__INSTANCE, 3, 5, int.class, "status");

    public final static Property<Action> subStatus =
            new Property<Action>(__INSTANCE, 4, 6, int.class, "subStatus");

    public final static Property<Action> createdAt =
            new Property<Action>(__INSTANCE, 5, 8, Date.class, "createdAt");

    /**
     * The order here follows the ordinals 0 to 5 given to each Property.
     */
    public final static Property<Action>[] __ALL_PROPERTIES = new Property[]{
            boxId,
            actionId,
            payload,
            status,
            subStatus,
            createdAt
    };

    public final static Property<Action> __ID_PROPERTY = boxId;

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Action> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Action>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Action> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Action> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Action> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class ActionIdGetter implements IdGetter<Action> {
        @Override
        public long getId(Action object) {
            return object.getBoxId();
        }
    }

}
