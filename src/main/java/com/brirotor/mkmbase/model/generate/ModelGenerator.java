/*
 * Describes the app's greenDAO schema and writes the generated entity and DAO classes as source
 * code when run as a standalone program. main creates each entity first, because the relation
 * helpers need the Entity objects they link. It then adds the join entities and the self-relation,
 * and hands the finished Schema to DaoGenerator. greenDAO turns camelCase names into upper-case
 * underscore table and column names, such as ItemSummary and ITEM_SUMMARY. BaseMigrationHelper's
 * SQL relies on exactly these names, so renaming an entity or property here breaks those upgrade
 * steps.
 */
package com.brirotor.mkmbase.model.generate;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;
import de.greenrobot.daogenerator.ToMany;

import java.io.File;
import java.io.IOException;

public class ModelGenerator {
    /**
     * Written into the generated code as the database version. BaseUpdateHelper runs one migration
     * step for each version between the stored version and this one, so 17 means steps up to 16.
     * Raising it needs a matching case in BaseMigrationHelper.
     */
    static int SCHEMA_VERSION = 17;
    /**
     * Target package for the generated classes; the migration helpers import DaoMaster,
     * AppEventDao and CategoryItemSummaryDao from it.
     */
    static String PKG_BASE = "com.brirotor.mkmbase.model.base";

    public static void main(String[] args) throws IOException, Exception {
        Schema schema = new Schema(SCHEMA_VERSION, PKG_BASE);
        // Regeneration then keeps hand-written code placed between greenDAO's KEEP markers in the
        // generated entity classes instead of overwriting it.
        schema.enableKeepSectionsByDefault();

        Entity user = addUser(schema);
        Entity role = addRole(schema);
        Entity mailbox = addMailbox(schema);
        Entity itemSummary = addItemSummary(schema);
        addCohortMember(schema);
        addAppEvent(schema);

        addUserMailboxes(schema, user, mailbox);
        addUserRoles(schema, user, role);
        addItemSummaryAssociatedUsers(schema, itemSummary, user);
        addItemSummaryCategories(schema, itemSummary, mailbox);
        addMailboxCategories(schema, mailbox);

        // Printed because the output path below is relative and resolves against this working
        // directory.
        System.out.print(new File(".").getAbsolutePath());
        // Overwrites the generated classes under the mKMBase module, so this must be run from the
        // directory that contains that module.
        new DaoGenerator().generateAll(schema, "./mKMBase/src/main/java");
    }

    /**
     * Self-relation on Mailbox: categoryParentId holds another Mailbox's id. The to-one resolves
     * that parent, and the to-many over the same column lists the mailboxes whose categoryParentId
     * equals this one's id. Migration steps 1–4 add the column.
     */
    private static void addMailboxCategories(Schema schema, Entity mailbox) {
        Property p = mailbox.addLongProperty("categoryParentId").getProperty();
        mailbox.addToOne(mailbox, p).setName("categoryParent");
        mailbox.addToMany(mailbox, p).setName("categories");
    }

    /**
     * Many-to-many between Mailbox, as category, and ItemSummary, kept as CategoryItemSummary rows
     * that each carry two non-null ids; its table is created in migration steps 1–4.
     */
    private static void addItemSummaryCategories(Schema schema, Entity itemSummary, Entity mailbox) {
        Entity categoryItemSummary = schema.addEntity("CategoryItemSummary");
        categoryItemSummary.setSuperclass("MkmVO");
        categoryItemSummary.addIdProperty();

        Property p1 = categoryItemSummary.addLongProperty("categoryId").notNull().getProperty();
        // Lists the join rows whose categoryId equals this mailbox's id; the to-one on the next
        // line reads the same column from the join side.
        ToMany summaries = mailbox.addToMany(categoryItemSummary, p1);
        categoryItemSummary.addToOne(mailbox, p1, "category");
        summaries.setName("summaries");

        Property p2 = categoryItemSummary.addLongProperty("itemSummaryId").notNull().getProperty();
        ToMany categories = itemSummary.addToMany(categoryItemSummary, p2);
        categoryItemSummary.addToOne(itemSummary, p2, "itemSummary");
        categories.setName("categories");
    }

    /**
     * Many-to-many between ItemSummary and User via join rows with non-null itemSummaryID and
     * userID; main ignores the returned entity.
     */
    private static Entity addItemSummaryAssociatedUsers(Schema schema, Entity itemSummary, Entity user) {
        Entity assocUser = schema.addEntity("ItemSummaryAssociatedUser");
        assocUser.setSuperclass("MkmVO");
        assocUser.addIdProperty();

        Property p1 = assocUser.addLongProperty("itemSummaryID").notNull().getProperty();
        ToMany assocUsers = itemSummary.addToMany(assocUser, p1);
        Property p2 = assocUser.addLongProperty("userID").notNull().getProperty();
        // Unlike CategoryItemSummary, these to-one relations are left unnamed, so greenDAO picks
        // their names.
        assocUser.addToOne(itemSummary, p1);
        assocUsers.setName("associatedUsers");

        ToMany items = user.addToMany(assocUser, p2);
        assocUser.addToOne(user, p2);
        items.setName("items");

        return assocUser;
    }

    /**
     * Many-to-many between User and Role: a user's roles and a role's users are both lists of
     * UserRole rows, not direct entity lists.
     */
    private static Entity addUserRoles(Schema schema, Entity user, Entity role) {
        Entity userRole = schema.addEntity("UserRole");
        userRole.setSuperclass("MkmVO");
        userRole.addIdProperty();

        Property p1 = userRole.addLongProperty("userID").notNull().getProperty();
        ToMany roles = user.addToMany(userRole, p1);
        Property p2 = userRole.addLongProperty("roleID").notNull().getProperty();
        userRole.addToOne(user, p1);
        roles.setName("roles");

        ToMany users = role.addToMany(userRole, p2);
        userRole.addToOne(role, p2);
        users.setName("users");

        return userRole;
    }

    /**
     * Many-to-many between User and Mailbox via UserMailbox rows, built in the same way as
     * UserRole.
     */
    private static Entity addUserMailboxes(Schema schema, Entity user, Entity mailbox) {
        Entity userMailbox = schema.addEntity("UserMailbox");
        userMailbox.setSuperclass("MkmVO");
        userMailbox.addIdProperty();

        Property p1 = userMailbox.addLongProperty("userID").notNull().getProperty();
        ToMany mailboxes = user.addToMany(userMailbox, p1);
        Property p2 = userMailbox.addLongProperty("mailboxID").notNull().getProperty();
        userMailbox.addToOne(user, p1);
        mailboxes.setName("mailboxes");

        ToMany users = mailbox.addToMany(userMailbox, p2);
        userMailbox.addToOne(mailbox, p2);
        users.setName("users");

        return userMailbox;
    }

    /**
     * Unlike the other entities, AppEvent has no MkmVO superclass. Migration step 8 creates its
     * table, and step 10 adds isError and origin, so new properties here also need a step.
     */
    private static Entity addAppEvent(Schema schema) {
        Entity appEvent = schema.addEntity("AppEvent");
        appEvent.addIdProperty();
        appEvent.addStringProperty("eventID");
        appEvent.addStringProperty("userID");
        appEvent.addStringProperty("username");
        appEvent.addStringProperty("eventDescription");
        appEvent.addStringProperty("relatedID");
        appEvent.addStringProperty("relatedType");
        appEvent.addStringProperty("additionalInformation");
        appEvent.addDateProperty("occurredAt");

        appEvent.addBooleanProperty("isError");
        appEvent.addIntProperty("origin");

        return appEvent;
    }

    /**
     * Standalone entity with no relations; the ids it stores are plain strings.
     */
    private static Entity addCohortMember(Schema schema) {
        Entity cohortMember = schema.addEntity("CohortMember");
        cohortMember.setSuperclass("MkmVO");
        cohortMember.addIdProperty();
        cohortMember.addStringProperty("cohortMemberID");
        cohortMember.addStringProperty("type");
        cohortMember.addStringProperty("userID");
        return cohortMember;
    }

    /**
     * Properties after the first block match columns added later by ALTER steps: hidden (steps
     * 1–4), deadline (5), markedForDeletion (9), ordinal/deadlineAction/resentAt (11), allowDraft
     * through abandon (13) and languages/translationText (15). Existing tables are never
     * recreated, so each new property needs such a step.
     */
    private static Entity addItemSummary(Schema schema) {
        Entity itemSummary = schema.addEntity("ItemSummary");
        itemSummary.setSuperclass("MkmVO");
        itemSummary.addIdProperty();
        itemSummary.addBooleanProperty("archived");
        itemSummary.addBooleanProperty("completed");
        itemSummary.addBooleanProperty("contentReady");
        itemSummary.addDateProperty("dateCreated");
        itemSummary.addDateProperty("dateStarted");
        itemSummary.addDateProperty("dateUpdated");
        itemSummary.addStringProperty("deployerID");
        itemSummary.addStringProperty("desc");
        itemSummary.addIntProperty("displayIndex");
        itemSummary.addBooleanProperty("draft");
        itemSummary.addBooleanProperty("favourite");
        itemSummary.addBooleanProperty("isNew");
        itemSummary.addStringProperty("itemData");
        itemSummary.addStringProperty("itemID");
        itemSummary.addStringProperty("itemType");
        itemSummary.addStringProperty("name");
        itemSummary.addStringProperty("optionalText1");
        itemSummary.addStringProperty("optionalText2");
        itemSummary.addIntProperty("status");
        itemSummary.addStringProperty("submissionStatus");
        itemSummary.addBooleanProperty("submitted");
        itemSummary.addStringProperty("userID");

        itemSummary.addDateProperty("deadline");

        itemSummary.addBooleanProperty("hidden");

        itemSummary.addBooleanProperty("markedForDeletion");

        itemSummary.addIntProperty("ordinal");
        itemSummary.addStringProperty("deadlineAction");
        itemSummary.addDateProperty("resentAt");

        itemSummary.addBooleanProperty("allowDraft");
        itemSummary.addBooleanProperty("emailForLater");
        itemSummary.addBooleanProperty("complete");
        itemSummary.addBooleanProperty("abandon");

        itemSummary.addStringProperty("languages");
        itemSummary.addStringProperty("translationText");

        // Added by the version-16 step.
        itemSummary.addStringProperty("assessorRoles");

        return itemSummary;
    }

    private static Entity addMailbox(Schema schema) {
        Entity mailbox = schema.addEntity("Mailbox");
        mailbox.setSuperclass("MkmVO");
        mailbox.addIdProperty();
        mailbox.addStringProperty("desc");
        mailbox.addIntProperty("displayIndex");
        mailbox.addDateProperty("lastSynced");
        mailbox.addStringProperty("name");
        mailbox.addStringProperty("type");
        mailbox.addStringProperty("userID");
        return mailbox;
    }

    /**
     * Role has its own string roleID besides the generated numeric id; UserRole links on the
     * numeric one.
     */
    private static Entity addRole(Schema schema) {
        Entity role = schema.addEntity("Role");
        role.setSuperclass("MkmVO");
        role.addIdProperty();
        role.addStringProperty("roleID");
        role.addStringProperty("roleName");
        return role;
    }

    /**
     * adminUniqueId and sortName are columns added by migration step 12.
     */
    private static Entity addUser(Schema schema) {
        Entity user = schema.addEntity("User");
        user.setSuperclass("MkmVO");
        user.addIdProperty();
        user.addStringProperty("adminUniqueId");
        user.addIntProperty("displayIndex");
        user.addStringProperty("displayName");
        user.addStringProperty("email");
        user.addStringProperty("firstName");
        user.addStringProperty("lastName");
        user.addStringProperty("organisation");
        user.addStringProperty("sortName");
        user.addStringProperty("userID");
        user.addStringProperty("username");
        return user;
    }
}
