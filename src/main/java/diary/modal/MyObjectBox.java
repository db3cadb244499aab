/*
 * Builds the ObjectBox setup for seven entities: getModel encodes entity and property ids, names
 * and types into a byte array, and builder wraps it in a BoxStoreBuilder and registers each
 * entity's EntityInfo instance. Every id here has to match the corresponding underscore class; for
 * example Diary_ uses entity id 3 and dDate property id 12, exactly as buildEntityDiary does. The
 * returned builder is not yet a store; BoxStoreBuilder.build opens it.
 */
package diary.modal;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
    
    /**
     * Registers the seven EntityInfo instances in the same alphabetical order that getModel builds
     * the entities.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Action_.__INSTANCE);
        builder.entity(Category_.__INSTANCE);
        builder.entity(Diary_.__INSTANCE);
        builder.entity(DiaryCategory_.__INSTANCE);
        builder.entity(DiaryTag_.__INSTANCE);
        builder.entity(Q_.__INSTANCE);
        builder.entity(Tag_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity id, 9, is that of Tag, the highest in this model; the long paired with
        // each numeric id is carried unchanged wherever that id is named.
        modelBuilder.lastEntityId(9, 8849144020670906195L);
        // No index and no relation is declared, so both last ids are 0.
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);
        buildEntityAction(modelBuilder);
        buildEntityCategory(modelBuilder);
        buildEntityDiary(modelBuilder);
        buildEntityDiaryCategory(modelBuilder);
        buildEntityDiaryTag(modelBuilder);
        buildEntityQ(modelBuilder);
        buildEntityTag(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityAction(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Action");
        // lastPropertyId repeats the id and long of the property with the highest id, here
        // createdAt with 8.
        entityBuilder.id(5, 5233182910855914213L).lastPropertyId(8, 3203762329965044261L);
        entityBuilder.flags(1);
        entityBuilder.property("boxId", 6).id(1, 1566173766309636334L).flags(1);
        entityBuilder.property("actionId", 9).id(2, 71225302403155944L);
        entityBuilder.property("payload", 9).id(4, 5973027173090948824L);
        entityBuilder.property("status", 5).id(5, 5924730329387439584L);
        entityBuilder.property("subStatus", 5).id(6, 8514449423442223997L);
        entityBuilder.property("createdAt", 10).id(8, 3203762329965044261L);
        entityBuilder.entityDone();
    }

    private static void buildEntityCategory(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Category");
        entityBuilder.id(6, 1330686548477618527L).lastPropertyId(8, 6638388491491487781L);
        entityBuilder.property("boxId", 6).id(1, 7527488602958421604L).flags(1);
        // key carries id 8 while ids 2 and 3 are unused, so lastPropertyId is 8 rather than the
        // property count.
        entityBuilder.property("key", 9).id(8, 6638388491491487781L);
        entityBuilder.property("color", 9).id(4, 5260955459131330640L);
        entityBuilder.property("sortOrder", 5).id(5, 8499927363308871361L);
        entityBuilder.property("isDefault", 1).id(6, 4802157674655015729L);
        entityBuilder.property("createdAt", 6).id(7, 4793870655530322480L);
        entityBuilder.entityDone();
    }

    private static void buildEntityDiary(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Diary");
        // lastPropertyId is 12 because dDate has id 12; the declaration order below follows Diary_
        // ordinals, not ids.
        entityBuilder.id(3, 6364073163442986078L).lastPropertyId(12, 4981696060615872602L);
        entityBuilder.flags(1);
        // The second argument of property is a type code; compared with Diary_, 6 goes with long
        // fields, 9 with String, 5 with int and 1 with boolean.
        entityBuilder.property("boxid", 6).id(1, 1077969976521233543L)
                                                        .flags(1);
        entityBuilder.property("dTitle", 9).id(2, 7321463778858946801L);
        entityBuilder.property("dMessage", 9).id(3, 6100198521967902977L);
        entityBuilder.property("dDate", 6).id(12, 4981696060615872602L);
        entityBuilder.property("dMood", 5).id(5, 1902057585203132365L);
        entityBuilder.property("dDeleted", 1).id(6, 7649953706865137232L);
        entityBuilder.property("dExtraInt1", 5).id(7, 4371812827648632098L);
        entityBuilder.property("dExtraInt2", 5).id(8, 7760571563203662398L);
        entityBuilder.property("dExtraString1", 9).id(9, 7807489684535751831L);
        entityBuilder.property("dExtraString2", 9).id(10, 6477935954340859018L);
        entityBuilder.entityDone();
    }

    private static void buildEntityDiaryCategory(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DiaryCategory");
        // Entity id 7 and property ids 1 to 4 match DiaryCategory_.
        entityBuilder.id(7, 1384094790630846339L).lastPropertyId(4, 1624566686374628029L);
        entityBuilder.property("boxId", 6).id(1, 7892179511888493336L).flags(1);
        entityBuilder.property("diaryId", 6).id(2, 7806023223073271664L);
        entityBuilder.property("categoryId", 6).id(3, 328668638125641497L);
        entityBuilder.property("assignedAt", 6).id(4, 1624566686374628029L);
        entityBuilder.entityDone();
    }

    private static void buildEntityDiaryTag(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DiaryTag");
        // Entity id 8 and property ids 1 to 4 match DiaryTag_; all four use type code 6, like its
        // long fields.
        entityBuilder.id(8, 4815153497145194825L).lastPropertyId(4, 2259914588035299755L);
        entityBuilder.property("boxId", 6).id(1, 6612467714873866628L).flags(1);
        entityBuilder.property("diaryId", 6).id(2, 6023790676832398510L);
        entityBuilder.property("tagId", 6).id(3, 1864157200415594012L);
        entityBuilder.property("createdAt", 6).id(4, 2259914588035299755L);
        entityBuilder.entityDone();
    }

    private static void buildEntityQ(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Q");
        // Q's property ids 1 to 4 follow the fields boxid, msg, auth and shown of the Q class, in
        // that order.
        entityBuilder.id(4, 1172487480938817704L).lastPropertyId(4, 3855553191899779702L);
        entityBuilder.flags(1);
        entityBuilder.property("boxid", 6).id(1, 6629971033946631782L).flags(1);
        entityBuilder.property("msg", 9).id(2, 352898238924257181L);
        entityBuilder.property("auth", 9).id(3, 4984168137587631758L);
        entityBuilder.property("shown", 1).id(4, 3855553191899779702L);
        entityBuilder.entityDone();
    }

    private static void buildEntityTag(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Tag");
        // Tag has id 9, the value passed to lastEntityId in getModel.
        entityBuilder.id(9, 8849144020670906195L).lastPropertyId(6, 2323072112774003051L);
        entityBuilder.property("boxId", 6).id(1, 2941744900147087143L).flags(1);
        entityBuilder.property("name", 9).id(2, 3780818164424869608L);
        entityBuilder.property("color", 9).id(3, 4606793449909399540L);
        entityBuilder.property("usageCount", 5).id(4, 8174344498452826580L);
        entityBuilder.property("createdAt", 6).id(5, 4609652556177393081L);
        entityBuilder.property("isActive", 1).id(6, 2323072112774003051L);
        entityBuilder.entityDone();
    }
}
