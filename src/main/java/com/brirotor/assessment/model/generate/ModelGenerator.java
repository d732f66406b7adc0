/*
 * Defines the app's local data model as a greenDAO schema and runs the generator that writes the
 * entity and DAO classes from it. main first calls one factory per standalone entity. Each factory
 * registers its entity with a superclass name, an id and plain columns, then returns the Entity
 * object. main then passes those objects to relation helpers, which add foreign-key columns and
 * named to-one or to-many accessors to both ends. Relations can only be added once both ends
 * exist, and two helpers also register join entities of their own. The finished schema is written
 * to disk in a single generateAll call at the end.
 */
package com.brirotor.assessment.model.generate;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;
import de.greenrobot.daogenerator.ToMany;
import de.greenrobot.daogenerator.ToOne;

import java.io.File;
import java.io.IOException;

/**
 * Holds only static members and is never instantiated; one run of main regenerates every entity
 * and DAO class from scratch.
 */
public class ModelGenerator {

	/**
	 * Given to the Schema as the database schema version, which greenDAO writes into the generated
	 * master class. The generated SQLite open helper compares it with the version stored on the
	 * device to decide whether an upgrade runs. A schema change therefore reaches existing
	 * databases only when this number is raised.
	 */
	static int SCHEMA_VERSION = 28;
	/**
	 * Default Java package for every generated entity and DAO. The superclass names given below as
	 * plain strings are written unqualified into the generated extends clauses, so they must
	 * resolve from this package.
	 */
	static String PKG_BASE = "com.brirotor.assessment.model.base";

	/**
	 * Ignores args. It declares Exception because generateAll does, so any generator failure ends
	 * the run with that exception.
	 */
	public static void main(String[] args) throws IOException, Exception {
		Schema schema = new Schema(SCHEMA_VERSION, PKG_BASE);
		// Gives every generated entity KEEP sections. Hand-written fields, imports and methods
		// placed inside those markers survive the next regeneration, while everything outside them
		// is overwritten.
		schema.enableKeepSectionsByDefault();

		// Each factory is called exactly once, and the Entity it returns is the handle the
		// relation helpers below need. Calling a factory a second time would register another
		// entity under the same class name.
		Entity assessment = addAssessment(schema);
		Entity testPart = addTestPart(schema);
		Entity section = addSection(schema);
		Entity assessmentItem = addAssessmentItem(schema);
		Entity fileBlock = addFileBlock(schema);
		Entity fileUpload = addFileUpload(schema);
		Entity group = addGroup(schema);
		Entity grade = addGrade(schema);
		Entity image = addImage(schema);
		Entity likert = addLikert(schema);
		Entity multiChoice = addMultiChoice(schema);
		Entity placementItem = addPlacementItem(schema);
		Entity text = addText(schema);
		Entity textEntry = addTextEntry(schema);
		Entity emailEntry = addEmailEntry(schema);
		Entity dateTimeEntry = addDateTimeEntry(schema);
		Entity interactionResponse = addInteractionResponse(schema);
		Entity observationalLink = addObservationalLink(schema);
		Entity likertOption = addLikertOption(schema);
		Entity multiChoiceOption = addMultiChoiceOption(schema);
		Entity groupOption = addGroupOption(schema);
		Entity gradeOption = addGradeOption(schema);
		Entity reviewer = addReviewer(schema);
		Entity attachment = addAttachment(schema);
		Entity emailInvite = addEmailInvite(schema);

		// Every helper from here on changes both Entity objects it receives, adding a column on
		// one side and accessors on one or both sides. That is why all the factories must run
		// first.
		addAssessmentDefaultReviewers(schema, assessment, reviewer);
		addAssessmentParts(schema, assessment, testPart);
		addAssessmentReviewers(schema, assessment, reviewer);
		addAssessmentEmailInvites(schema, assessment, emailInvite);
		addTestPartSections(schema, testPart, section);
		addSectionSections(schema, section);
		addSectionItems(schema, section, assessmentItem);
		addLikertSource(schema, likert, likertOption);
		addLikertTarget(schema, likert, likertOption);
		addMultiChoiceOptions(schema, multiChoice, multiChoiceOption);
		addGroupOptions(schema, group, groupOption);
		addGradeOptions(schema, grade, gradeOption);
		// Options of four kinds can be recorded as the answers of a response; the foreign key for
		// each kind sits on the option entity.
		addInteractionResponseAnswers(schema, interactionResponse, multiChoiceOption, likertOption,
				groupOption, gradeOption);
		addInteractionResponseAttachment(schema, interactionResponse, attachment);
		addLikertOptionSourceTarget(schema, likertOption);
		// This call and the next one touch the same twelve interaction entities. This one links
		// each of them to its owning AssessmentItem; the next links each of them to an
		// InteractionResponse.
		addAssessmentItemInteractions(schema, assessmentItem, fileBlock, fileUpload, group, image,
				likert, multiChoice, placementItem, text, textEntry, emailEntry, dateTimeEntry,
				grade);
		addInteractionResponses(schema, interactionResponse, fileBlock, fileUpload, group, image,
				likert, multiChoice, placementItem, text, textEntry, emailEntry, dateTimeEntry, grade);
		// Runs after both FileUpload and DateTimeEntry exist, since it adds a column to the first
		// that points at the second.
		addFileUploadSignOffDateTime(schema, fileUpload, dateTimeEntry);

		// Prints the working directory. The relative output path on the next line resolves against
		// that same directory, so main has to be started from the folder that contains the
		// assessment module.
		System.out.print(new File(".").getAbsolutePath());
		// Writes entity classes, DAOs and the master and session classes into the given source
		// root under PKG_BASE, overwriting earlier output apart from KEEP sections.
		new DaoGenerator().generateAll(schema, "./assessment/src/main/java");
	}

	/**
	 * Gives a FileUpload an optional link to one DateTimeEntry through the fu_signOffDateTimeId
	 * column on FileUpload. Only the to-one side is declared, so DateTimeEntry has no accessor
	 * back to the uploads pointing at it. The column is added without notNull and is therefore
	 * generated as a Long that may stay null.
	 */
	private static void addFileUploadSignOffDateTime(Schema schema, Entity fileUpload,
			Entity dateTimeEntry) {
		Property foreignKeyProperty = fileUpload.addLongProperty("fu_signOffDateTimeId").getProperty();
		ToOne bean = fileUpload.addToOne(dateTimeEntry, foreignKeyProperty);
		bean.setName("signOffDateTime");
	}

	/**
	 * Links each of the twelve interaction types with InteractionResponse in both directions,
	 * using two independent to-one relations per pair. The interaction holds ir_responseId
	 * pointing at its response, and the response holds a type-specific column such as ir_likertId
	 * pointing back. These are separate columns, so setting likertResponse on a Likert does not
	 * fill likertOwner on the response; code that needs both accessors must set both sides and
	 * save both rows.
	 */
	private static void addInteractionResponses(Schema schema, Entity interactionResponse,
			Entity fileBlock, Entity fileUpload, Entity group, Entity image, Entity likert,
			Entity multiChoice, Entity placementItem, Entity text, Entity textEntry,
			Entity emailEntry, Entity dateTimeEntry, Entity grade) {
		// Both locals are reassigned for every pair, and each value is used only by the calls that
		// immediately follow it.
		Property foreignKeyProperty;
		ToOne bean;

		// The column name ir_responseId is repeated on every interaction entity. That works
		// because each entity has its own table and its own generated property.
		foreignKeyProperty = fileBlock.addLongProperty("ir_responseId").getProperty();
		bean = fileBlock.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("fileBlockResponse");

		// The response carries one such column per interaction type. A response tied only to a
		// Likert, for example, has ir_likertId set while its other eleven ir_*Id columns are
		// unrelated to it.
		foreignKeyProperty = interactionResponse.addLongProperty("ir_fileBlockId").getProperty();
		bean = interactionResponse.addToOne(fileBlock, foreignKeyProperty);
		bean.setName("fileBlockOwner");

		foreignKeyProperty = fileUpload.addLongProperty("ir_responseId").getProperty();
		bean = fileUpload.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("fileUploadResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_fileUploadId").getProperty();
		bean = interactionResponse.addToOne(fileUpload, foreignKeyProperty);
		bean.setName("fileUploadOwner");

		foreignKeyProperty = image.addLongProperty("ir_responseId").getProperty();
		bean = image.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("imageResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_imageId").getProperty();
		bean = interactionResponse.addToOne(image, foreignKeyProperty);
		bean.setName("imageOwner");

		foreignKeyProperty = likert.addLongProperty("ir_responseId").getProperty();
		bean = likert.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("likertResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_likertId").getProperty();
		bean = interactionResponse.addToOne(likert, foreignKeyProperty);
		bean.setName("likertOwner");

		foreignKeyProperty = multiChoice.addLongProperty("ir_responseId").getProperty();
		bean = multiChoice.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("multiChoiceResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_multiChoiceId").getProperty();
		bean = interactionResponse.addToOne(multiChoice, foreignKeyProperty);
		bean.setName("multiChoiceOwner");

		foreignKeyProperty = text.addLongProperty("ir_responseId").getProperty();
		bean = text.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("textResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_textId").getProperty();
		bean = interactionResponse.addToOne(text, foreignKeyProperty);
		bean.setName("textOwner");

		foreignKeyProperty = textEntry.addLongProperty("ir_responseId").getProperty();
		bean = textEntry.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("textEntryResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_textEntryId").getProperty();
		bean = interactionResponse.addToOne(textEntry, foreignKeyProperty);
		bean.setName("textEntryOwner");

		foreignKeyProperty = group.addLongProperty("ir_responseId").getProperty();
		bean = group.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("groupResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_groupId").getProperty();
		bean = interactionResponse.addToOne(group, foreignKeyProperty);
		bean.setName("groupOwner");

		foreignKeyProperty = placementItem.addLongProperty("ir_responseId").getProperty();
		bean = placementItem.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("placementItemResponse");

		// This column is named ir_placementId rather than following the entity name, and the
		// generated accessors on InteractionResponse use this spelling.
		foreignKeyProperty = interactionResponse.addLongProperty("ir_placementId").getProperty();
		bean = interactionResponse.addToOne(placementItem, foreignKeyProperty);
		bean.setName("placementItemOwner");

		foreignKeyProperty = emailEntry.addLongProperty("ir_responseId").getProperty();
		bean = emailEntry.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("emailEntryResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_emailEntryId").getProperty();
		bean = interactionResponse.addToOne(emailEntry, foreignKeyProperty);
		bean.setName("emailEntryOwner");

		foreignKeyProperty = dateTimeEntry.addLongProperty("ir_responseId").getProperty();
		bean = dateTimeEntry.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("dateTimeEntryResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_dateTimeEntryId").getProperty();
		bean = interactionResponse.addToOne(dateTimeEntry, foreignKeyProperty);
		bean.setName("dateTimeEntryOwner");

		foreignKeyProperty = grade.addLongProperty("ir_responseId").getProperty();
		bean = grade.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("gradeResponse");

		foreignKeyProperty = interactionResponse.addLongProperty("ir_gradeId").getProperty();
		bean = interactionResponse.addToOne(grade, foreignKeyProperty);
		bean.setName("gradeOwner");
	}

	/**
	 * Makes each AssessmentItem the parent of one list per interaction type. Each list and the
	 * interaction's owner accessor share a single aii_itemId column on the interaction. Setting
	 * owner and saving the interaction is what places it in the item's list. For example, an item
	 * with id 7 lists in likertInteractions every Likert row whose aii_itemId is 7. Generated
	 * to-many getters load their list once and cache it, so the list must be reset after owners
	 * change.
	 */
	private static void addAssessmentItemInteractions(Schema schema, Entity assessmentItem,
			Entity fileBlock, Entity fileUpload, Entity group, Entity image, Entity likert,
			Entity multiChoice, Entity placementItem, Entity text, Entity textEntry,
			Entity emailEntry, Entity dateTimeEntry, Entity grade) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = fileBlock.addLongProperty("aii_itemId").getProperty();
		bean = fileBlock.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		// addToMany expects the foreign key on the target entity, which is why the property just
		// created on the interaction is passed here again.
		collection = assessmentItem.addToMany(fileBlock, foreignKeyProperty);
		collection.setName("fileBlockInteractions");

		foreignKeyProperty = fileUpload.addLongProperty("aii_itemId").getProperty();
		bean = fileUpload.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(fileUpload, foreignKeyProperty);
		collection.setName("fileUploadInteractions");

		foreignKeyProperty = image.addLongProperty("aii_itemId").getProperty();
		bean = image.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(image, foreignKeyProperty);
		collection.setName("imageInteractions");

		foreignKeyProperty = likert.addLongProperty("aii_itemId").getProperty();
		bean = likert.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(likert, foreignKeyProperty);
		collection.setName("likertInteractions");

		foreignKeyProperty = multiChoice.addLongProperty("aii_itemId").getProperty();
		bean = multiChoice.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(multiChoice, foreignKeyProperty);
		collection.setName("multiChoiceInteractions");

		foreignKeyProperty = text.addLongProperty("aii_itemId").getProperty();
		bean = text.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(text, foreignKeyProperty);
		collection.setName("textInteractions");

		foreignKeyProperty = textEntry.addLongProperty("aii_itemId").getProperty();
		bean = textEntry.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(textEntry, foreignKeyProperty);
		collection.setName("textEntryInteractions");

		foreignKeyProperty = group.addLongProperty("aii_itemId").getProperty();
		bean = group.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(group, foreignKeyProperty);
		collection.setName("groupInteractions");

		foreignKeyProperty = emailEntry.addLongProperty("aii_itemId").getProperty();
		bean = emailEntry.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(emailEntry, foreignKeyProperty);
		collection.setName("emailEntryInteractions");

		foreignKeyProperty = dateTimeEntry.addLongProperty("aii_itemId").getProperty();
		bean = dateTimeEntry.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(dateTimeEntry, foreignKeyProperty);
		collection.setName("dateTimeEntryInteractions");

		foreignKeyProperty = placementItem.addLongProperty("aii_itemId").getProperty();
		bean = placementItem.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(placementItem, foreignKeyProperty);
		collection.setName("placementItemInteractions");

		foreignKeyProperty = grade.addLongProperty("aii_itemId").getProperty();
		bean = grade.addToOne(assessmentItem, foreignKeyProperty);
		bean.setName("owner");
		collection = assessmentItem.addToMany(grade, foreignKeyProperty);
		collection.setName("gradeInteractions");
	}

	/**
	 * Links LikertOption rows to other LikertOption rows through one lot_targetId column. The
	 * to-one target and the to-many source share that column, so they are two views of the same
	 * data. If options B and C both have lot_targetId 5, then B.target and C.target return option
	 * 5, and option 5's source list returns B and C. Nothing in the schema prevents an option from
	 * targeting itself.
	 */
	private static void addLikertOptionSourceTarget(Schema schema, Entity likertOption) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = likertOption.addLongProperty("lot_targetId").getProperty();
		bean = likertOption.addToOne(likertOption, foreignKeyProperty);
		bean.setName("target");
		collection = likertOption.addToMany(likertOption, foreignKeyProperty);
		collection.setName("source");
	}

	/**
	 * Uses two independent columns, ira_responseId on Attachment and ira_attachmentId on
	 * InteractionResponse. Each side is therefore set and saved on its own, and neither column
	 * updates the other.
	 */
	private static void addInteractionResponseAttachment(Schema schema,
			Entity interactionResponse, Entity attachment) {
		ToOne bean;
		Property foreignKeyProperty;

		foreignKeyProperty = attachment.addLongProperty("ira_responseId").getProperty();
		bean = attachment.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("ownedBy");

		foreignKeyProperty = interactionResponse.addLongProperty("ira_attachmentId").getProperty();
		bean = interactionResponse.addToOne(attachment, foreignKeyProperty);
		bean.setName("attachment");
	}

	/**
	 * Records the options chosen in a response by writing the response id into the option's
	 * ra_responseId. Because this is a single column, one option row can name at most one
	 * response. For example, multi-choice options 3 and 4 with ra_responseId 10 both appear in
	 * response 10's multiChoiceAnswers, and each of them returns response 10 from answerOwner.
	 */
	private static void addInteractionResponseAnswers(Schema schema, Entity interactionResponse,
			Entity multiChoiceOption, Entity likertOption, Entity groupOption,
			Entity gradeOption) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = multiChoiceOption.addLongProperty("ra_responseId").getProperty();
		bean = multiChoiceOption.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("answerOwner");
		collection = interactionResponse.addToMany(multiChoiceOption, foreignKeyProperty);
		collection.setName("multiChoiceAnswers");

		foreignKeyProperty = likertOption.addLongProperty("ra_responseId").getProperty();
		bean = likertOption.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("answerOwner");
		collection = interactionResponse.addToMany(likertOption, foreignKeyProperty);
		collection.setName("likertOptionAnswers");

		foreignKeyProperty = groupOption.addLongProperty("ra_responseId").getProperty();
		bean = groupOption.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("answerOwner");
		collection = interactionResponse.addToMany(groupOption, foreignKeyProperty);
		collection.setName("groupOptionAnswers");

		foreignKeyProperty = gradeOption.addLongProperty("ra_responseId").getProperty();
		bean = gradeOption.addToOne(interactionResponse, foreignKeyProperty);
		bean.setName("answerOwner");
		collection = interactionResponse.addToMany(gradeOption, foreignKeyProperty);
		collection.setName("gradeOptionAnswers");
	}

	/**
	 * Ties options to their MultiChoice through mco_multiChoiceId on the option. The to-one owner
	 * and the to-many options both read that column, so saving an option with owner set is what
	 * adds it to the list.
	 */
	private static void addMultiChoiceOptions(Schema schema, Entity multiChoice,
			Entity multiChoiceOption) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = multiChoiceOption.addLongProperty("mco_multiChoiceId").getProperty();
		bean = multiChoiceOption.addToOne(multiChoice, foreignKeyProperty);
		bean.setName("owner");
		collection = multiChoice.addToMany(multiChoiceOption, foreignKeyProperty);
		collection.setName("options");
	}

	/**
	 * Same pattern for group options, keyed by go_groupId on GroupOption.
	 */
	private static void addGroupOptions(Schema schema, Entity group, Entity groupOption) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = groupOption.addLongProperty("go_groupId").getProperty();
		bean = groupOption.addToOne(group, foreignKeyProperty);
		bean.setName("owner");
		collection = group.addToMany(groupOption, foreignKeyProperty);
		collection.setName("options");
	}

	/**
	 * Same pattern for grade options, keyed by grdo_gradeId on GradeOption.
	 */
	private static void addGradeOptions(Schema schema, Entity grade, Entity gradeOption) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = gradeOption.addLongProperty("grdo_gradeId").getProperty();
		bean = gradeOption.addToOne(grade, foreignKeyProperty);
		bean.setName("owner");
		collection = grade.addToMany(gradeOption, foreignKeyProperty);
		collection.setName("options");
	}

	/**
	 * Gives Likert a second option list, backed by lt_likertId, separate from the source list that
	 * addLikertSource backs with ls_likertId. Which list an option appears in depends only on
	 * which of the two columns holds the Likert's id. An option with both set to 4 appears in both
	 * of Likert 4's lists. The to-many named target here belongs to Likert, whereas the self-link
	 * named target belongs to LikertOption, so the two names do not clash.
	 */
	private static void addLikertTarget(Schema schema, Entity likert, Entity likertOption) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = likertOption.addLongProperty("lt_likertId").getProperty();
		bean = likertOption.addToOne(likert, foreignKeyProperty);
		bean.setName("targetParent");
		collection = likert.addToMany(likertOption, foreignKeyProperty);
		collection.setName("target");
	}

	/**
	 * Backs Likert's source list with ls_likertId on LikertOption, while sourceParent returns the
	 * Likert from the option's side.
	 */
	private static void addLikertSource(Schema schema, Entity likert, Entity likertOption) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = likertOption.addLongProperty("ls_likertId").getProperty();
		bean = likertOption.addToOne(likert, foreignKeyProperty);
		bean.setName("sourceParent");
		collection = likert.addToMany(likertOption, foreignKeyProperty);
		collection.setName("source");
	}

	/**
	 * Attaches assessment items to a Section through si_sectionId on AssessmentItem, shared by
	 * owner and items.
	 */
	private static void addSectionItems(Schema schema, Entity section, Entity assessmentItem) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = assessmentItem.addLongProperty("si_sectionId").getProperty();
		bean = assessmentItem.addToOne(section, foreignKeyProperty);
		bean.setName("owner");
		collection = section.addToMany(assessmentItem, foreignKeyProperty);
		collection.setName("items");
	}

	/**
	 * Lets sections nest: ss_parentId on a child section backs both its parentSection and the
	 * parent's sections list. Depth is unbounded, and the schema does not check for cycles, so
	 * code walking parentSection upward relies on the stored data forming a tree.
	 */
	private static void addSectionSections(Schema schema, Entity section) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = section.addLongProperty("ss_parentId").getProperty();
		bean = section.addToOne(section, foreignKeyProperty);
		bean.setName("parentSection");
		collection = section.addToMany(section, foreignKeyProperty);
		collection.setName("sections");
	}

	/**
	 * Adds ps_testPartId to Section alongside ss_parentId. A section row can therefore carry a
	 * test part, a parent section, both or neither; the schema enforces none of these
	 * combinations.
	 */
	private static void addTestPartSections(Schema schema, Entity testPart, Entity section) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = section.addLongProperty("ps_testPartId").getProperty();
		bean = section.addToOne(testPart, foreignKeyProperty);
		bean.setName("owner");
		collection = testPart.addToMany(section, foreignKeyProperty);
		collection.setName("sections");
	}

	/**
	 * Builds a many-to-many link between Assessment and Reviewer through a join entity with one
	 * row per pair. For example, reviewer 2 on assessments 1 and 5 takes two rows, (1, 2) and (5,
	 * 2). Both id columns are notNull, so a row can only be inserted once both are set.
	 */
	private static void addAssessmentReviewers(Schema schema, Entity assessment, Entity reviewer) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		Entity assessmentReviewer = schema.addEntity("AssessmentReviewer");
		assessmentReviewer.setSuperclass("MkmVO");
		assessmentReviewer.addIdProperty();
		foreignKeyProperty = assessmentReviewer.addLongProperty("assessmentId")
				.notNull()
				.getProperty();
		collection = assessment.addToMany(assessmentReviewer, foreignKeyProperty, "assessment");
		bean = assessmentReviewer.addToOne(assessment, foreignKeyProperty, "assessment");
		collection.setName("reviewers");

		foreignKeyProperty = assessmentReviewer.addLongProperty("reviewerId").notNull().getProperty();
		collection = reviewer.addToMany(assessmentReviewer, foreignKeyProperty, "reviewers");
		bean = assessmentReviewer.addToOne(reviewer, foreignKeyProperty, "reviewer");
		collection.setName("assessments");
	}

	/**
	 * Hangs TestPart rows off an Assessment through ap_assessmentId on TestPart, shared by owner
	 * and parts.
	 */
	private static void addAssessmentParts(Schema schema, Entity assessment, Entity testPart) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = testPart.addLongProperty("ap_assessmentId").getProperty();
		bean = testPart.addToOne(assessment, foreignKeyProperty);
		bean.setName("owner");
		collection = assessment.addToMany(testPart, foreignKeyProperty);
		collection.setName("parts");
	}

	/**
	 * Registers a second, separate join table with the same two-column shape as
	 * AssessmentReviewer. A reviewer can therefore be a default for an assessment without being
	 * assigned to it, and the reverse also holds. Neither link depends on the other.
	 */
	private static void addAssessmentDefaultReviewers(Schema schema, Entity assessment,
			Entity reviewer) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		Entity defaultReviewers = schema.addEntity("AssessmentDefaultReviewer");
		defaultReviewers.setSuperclass("MkmVO");
		defaultReviewers.addIdProperty();
		foreignKeyProperty = defaultReviewers.addLongProperty("assessmentId").notNull().getProperty();
		collection = assessment.addToMany(defaultReviewers, foreignKeyProperty, "defaultAssessments");
		bean = defaultReviewers.addToOne(assessment, foreignKeyProperty, "defaultAssessment");
		collection.setName("defaultReviewers");

		foreignKeyProperty = defaultReviewers.addLongProperty("reviewerId").notNull().getProperty();
		collection = reviewer.addToMany(defaultReviewers, foreignKeyProperty, "defaultReviewers");
		bean = defaultReviewers.addToOne(reviewer, foreignKeyProperty, "defaultReviewer");
		collection.setName("defaultAssessments");
	}

	/**
	 * Hangs invites off an Assessment through ei_assessmentId on EmailInvite, shared by owner and
	 * emailInvites.
	 */
	private static void addAssessmentEmailInvites(Schema schema, Entity assessment,
			Entity emailInvite) {
		Property foreignKeyProperty;
		ToOne bean;
		ToMany collection;

		foreignKeyProperty = emailInvite.addLongProperty("ei_assessmentId").getProperty();
		bean = emailInvite.addToOne(assessment, foreignKeyProperty);
		bean.setName("owner");
		collection = assessment.addToMany(emailInvite, foreignKeyProperty);
		collection.setName("emailInvites");
	}

	private static Entity addEmailInvite(Schema schema) {
		// Declares only plain columns here; the owning-assessment column is added later by
		// addAssessmentEmailInvites.
		Entity result = schema.addEntity("EmailInvite");
		result.setSuperclass("MkmVO");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("emailAddress");
		result.addStringProperty("emailInviteID");
		result.addStringProperty("userID");
		// Added by the version-27 step.
		result.addStringProperty("ei_assessorRoleId1");
		result.addStringProperty("ei_assessorRoleName1");
		result.addStringProperty("ei_assessorRoleId2");
		result.addStringProperty("ei_assessorRoleName2");

		return result;
	}

	/**
	 * Stores file contents in the row itself: a byte array property becomes a BLOB column. Loading
	 * an Attachment therefore reads the whole file into memory.
	 */
	private static Entity addAttachment(Schema schema) {
		Entity result = schema.addEntity("Attachment");
		result.setSuperclass("MkmVO");
		result.addIdProperty();
		result.addStringProperty("attachmentID");
		result.addByteArrayProperty("filedata");
		result.addStringProperty("filename");
		result.addStringProperty("originalFilePath");
		result.addBooleanProperty("submitted");
		result.addStringProperty("userID");

		return result;
	}

	/**
	 * Declares just one plain column. A reviewer's assessment lists come entirely from the two
	 * join entities added in the relation helpers.
	 */
	private static Entity addReviewer(Schema schema) {
		Entity result = schema.addEntity("Reviewer");
		result.setSuperclass("MkmVO");
		result.addIdProperty();
		result.addStringProperty("cohortMemberID");

		return result;
	}

	private static Entity addGradeOption(Schema schema) {
		Entity result = schema.addEntity("GradeOption");
		// All four option entities name Option as their superclass. Their parentID is a plain Long
		// column and is not read by any of the relations built in this class.
		result.setSuperclass("Option");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("gradeOptionID");
		result.addStringProperty("title");
		result.addLongProperty("parentID");
		result.addStringProperty("userID");

		return result;
	}

	private static Entity addGroupOption(Schema schema) {
		Entity result = schema.addEntity("GroupOption");
		result.setSuperclass("Option");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("groupOptionID");
		result.addStringProperty("name");
		result.addLongProperty("parentID");
		result.addStringProperty("userID");
		result.addDateProperty("startDate");
		result.addDateProperty("endDate");

		return result;
	}

	/**
	 * Relation columns are added later by addMultiChoiceOptions and addInteractionResponseAnswers.
	 */
	private static Entity addMultiChoiceOption(Schema schema) {
		Entity result = schema.addEntity("MultiChoiceOption");
		result.setSuperclass("Option");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("feedbackText");
		result.addBooleanProperty("fixed");
		result.addStringProperty("multiChoiceOptionID");
		result.addLongProperty("parentID");
		result.addStringProperty("text");
		result.addStringProperty("userID");

		return result;
	}

	private static Entity addLikertOption(Schema schema) {
		// LikertOption receives four relation columns later: ls_likertId, lt_likertId,
		// lot_targetId and ra_responseId. This gives it more links than any other option entity.
		Entity result = schema.addEntity("LikertOption");
		result.setSuperclass("Option");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addBooleanProperty("fixed");
		result.addStringProperty("likertOptionID");
		result.addStringProperty("matchGroup");
		result.addIntProperty("matchMax");
		result.addIntProperty("matchMin");
		result.addLongProperty("parentID");
		result.addStringProperty("text");
		result.addStringProperty("userID");

		return result;
	}

	private static Entity addObservationalLink(Schema schema) {
		Entity result = schema.addEntity("ObservationalLink");
		result.setSuperclass("MkmVO");
		result.addIdProperty();
		result.addStringProperty("assessmentID");
		result.addBooleanProperty("observationCompleted");
		result.addStringProperty("observerID");
		result.addStringProperty("originalAssessmentID");
		result.addStringProperty("userID");

		return result;
	}

	/**
	 * Holds the plain answer data. Its twelve ir_*Id back-pointer columns and ira_attachmentId are
	 * added by the relation helpers.
	 */
	private static Entity addInteractionResponse(Schema schema) {
		Entity result = schema.addEntity("InteractionResponse");
		result.setSuperclass("MkmVO");
		result.addIdProperty();
		result.addStringProperty("answer");
		result.addStringProperty("interactionResponseID");
		result.addDateProperty("updated");
		result.addStringProperty("userID");

		return result;
	}

	private static Entity addTextEntry(Schema schema) {
		Entity result = schema.addEntity("TextEntry");
		result.setSuperclass("Interaction");
		// Id, displayIndex, interactionID, isLeaf, parentID, type, userID and secondaryID are
		// repeated by every Interaction entity in this class. A shared column therefore has to be
		// added to each factory separately.
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("renderType");
		result.addStringProperty("correctResponses");
		result.addIntProperty("expectedLines");
		result.addStringProperty("prompt");
		result.addStringProperty("score");
		result.addStringProperty("defaultValue");

		return result;
	}

	private static Entity addEmailEntry(Schema schema) {
		Entity result = schema.addEntity("EmailEntry");
		// Names the generated TextEntry as its superclass, yet still re-adds all of TextEntry's
		// columns. greenDAO properties belong to a single entity with its own table, so the fields
		// and accessors generated here are the ones EmailEntry's DAO reads and writes. usingEmail
		// is the only column TextEntry lacks.
		result.setSuperclass("TextEntry");

		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("renderType");
		result.addStringProperty("correctResponses");
		result.addIntProperty("expectedLines");
		result.addStringProperty("prompt");
		result.addStringProperty("score");
		result.addStringProperty("defaultValue");
		result.addBooleanProperty("usingEmail");

		return result;
	}

	private static Entity addDateTimeEntry(Schema schema) {
		Entity result = schema.addEntity("DateTimeEntry");
		// Re-adds TextEntry's columns except defaultValue, and adds dateFormat and
		// allowedDateValue, for the same reason as in EmailEntry.
		result.setSuperclass("TextEntry");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("renderType");
		result.addStringProperty("correctResponses");
		result.addIntProperty("expectedLines");
		result.addStringProperty("prompt");
		result.addStringProperty("score");
		result.addStringProperty("dateFormat");
		result.addStringProperty("allowedDateValue");

		return result;
	}

	private static Entity addText(Schema schema) {
		Entity result = schema.addEntity("Text");
		result.setSuperclass("Interaction");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("text");

		return result;
	}

	private static Entity addMultiChoice(Schema schema) {
		Entity result = schema.addEntity("MultiChoice");
		result.setSuperclass("Interaction");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("correctResponses");
		// Int and boolean properties declared without notNull are generated as Integer and
		// Boolean. Values such as maxChoices and shuffle therefore read back as null until they
		// are written.
		result.addIntProperty("maxChoices");
		result.addIntProperty("minChoices");
		result.addStringProperty("prompt");
		result.addStringProperty("score");
		result.addBooleanProperty("shuffle");
		result.addStringProperty("renderType");
		result.addStringProperty("defaultIdentifier");

		return result;
	}

	private static Entity addLikert(Schema schema) {
		// Its two option lists, source and target, are added by addLikertSource and
		// addLikertTarget.
		Entity result = schema.addEntity("Likert");
		result.setSuperclass("Interaction");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("correctResponses");
		result.addIntProperty("maxAssociations");
		result.addIntProperty("minAssociations");
		result.addStringProperty("prompt");
		result.addStringProperty("score");
		result.addBooleanProperty("shuffle");

		return result;
	}

	private static Entity addImage(Schema schema) {
		Entity result = schema.addEntity("Image");
		result.setSuperclass("Interaction");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("src");

		return result;
	}

	private static Entity addPlacementItem(Schema schema) {
		Entity result = schema.addEntity("PlacementItem");
		result.setSuperclass("Interaction");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("correctResponses");
		result.addStringProperty("prompt");
		result.addStringProperty("score");

		return result;
	}

	private static Entity addGrade(Schema schema) {
		// The entity, and so the generated class and its DAO name, is GradeVO. The relation
		// helpers reach it through the grade variable.
		Entity result = schema.addEntity("GradeVO");
		result.setSuperclass("Interaction");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("correctResponses");
		result.addStringProperty("gradeID");
		result.addStringProperty("prompt");
		result.addStringProperty("score");
		result.addBooleanProperty("fetched");

		return result;
	}

	private static Entity addGroup(Schema schema) {
		// Named GroupVO in the same way as GradeVO, with the same column set apart from groupID.
		Entity result = schema.addEntity("GroupVO");
		result.setSuperclass("Interaction");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("correctResponses");
		result.addStringProperty("groupID");
		result.addStringProperty("prompt");
		result.addStringProperty("score");
		result.addBooleanProperty("fetched");

		return result;
	}

	private static Entity addFileUpload(Schema schema) {
		Entity result = schema.addEntity("FileUpload");
		result.setSuperclass("Interaction");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addStringProperty("interactionID");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		result.addStringProperty("secondaryID");
		result.addStringProperty("correctResponses");
		result.addStringProperty("mimeType");
		result.addStringProperty("prompt");
		result.addStringProperty("score");
		result.addStringProperty("renderType");
		// Stored separately from fu_signOffDateTimeId, which addFileUploadSignOffDateTime adds
		// later. The schema does not tie this flag to whether that link is set.
		result.addBooleanProperty("usingSignOffDateTime");

		return result;
	}

	private static Entity addFileBlock(Schema schema) {
		Entity fileBlock = schema.addEntity("FileBlock");
		fileBlock.setSuperclass("Interaction");
		fileBlock.addIdProperty();
		fileBlock.addIntProperty("displayIndex");
		fileBlock.addStringProperty("interactionID");
		fileBlock.addBooleanProperty("isLeaf");
		fileBlock.addLongProperty("parentID");
		fileBlock.addStringProperty("type");
		fileBlock.addStringProperty("userID");
		fileBlock.addStringProperty("secondaryID");
		fileBlock.addStringProperty("data");
		fileBlock.addStringProperty("fileType");

		return fileBlock;
	}

	private static Entity addAssessmentItem(Schema schema) {
		// Its interaction lists come from addAssessmentItemInteractions, and its owning section
		// comes from si_sectionId.
		Entity result = schema.addEntity("AssessmentItem");
		result.setSuperclass("MkmVO");
		result.addIdProperty();
		result.addStringProperty("assessmentItemID");
		result.addStringProperty("customText");
		result.addIntProperty("displayIndex");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("title");
		result.addStringProperty("userID");
		result.addBooleanProperty("hidden");
		result.addBooleanProperty("mandatory");

		return result;
	}

	private static Entity addSection(Schema schema) {
		// Relation columns ss_parentId and ps_testPartId are added later, next to the plain
		// parentID declared here.
		Entity result = schema.addEntity("Section");
		result.setSuperclass("MkmVO");
		result.addIdProperty();
		result.addStringProperty("customText");
		result.addIntProperty("displayIndex");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("rubricBlockValue");
		result.addStringProperty("rubricBlockVIew");
		result.addStringProperty("sectionID");
		result.addBooleanProperty("shuffle");
		result.addStringProperty("title");
		result.addStringProperty("userID");

		return result;
	}

	private static Entity addTestPart(Schema schema) {
		Entity result = schema.addEntity("TestPart");
		result.setSuperclass("MkmVO");
		result.addIdProperty();
		result.addIntProperty("displayIndex");
		result.addBooleanProperty("isLeaf");
		result.addLongProperty("parentID");
		result.addStringProperty("testPartID");
		result.addStringProperty("userID");

		return result;
	}

	private static Entity addAssessment(Schema schema) {
		// The widest entity. Its parts, emailInvites, reviewers and defaultReviewers lists are all
		// added by relation helpers after this factory returns.
		Entity result = schema.addEntity("Assessment");
		result.setSuperclass("MkmVO");
		result.addIdProperty();
		result.addStringProperty("allocatedAssessmentID");
		result.addStringProperty("assessmentID");
		result.addBooleanProperty("createObserver");
		result.addStringProperty("customText");
		result.addDateProperty("dateCreated");
		result.addDateProperty("dateUpdated");
		result.addStringProperty("deployerID");
		result.addStringProperty("desc");
		result.addBooleanProperty("disableTutorSelection");
		result.addBooleanProperty("delayedResponse");
		result.addBooleanProperty("emailValidation");
		result.addStringProperty("emailValidationEmail");
		result.addStringProperty("emailValidationName");
		result.addBooleanProperty("isEmailForLater");
		result.addBooleanProperty("isEmailInvite");
		result.addBooleanProperty("isLeaf");
		result.addBooleanProperty("isObservational");
		result.addStringProperty("itemSummaryID");
		result.addStringProperty("locationName");
		result.addBooleanProperty("mandatory");
		result.addIntProperty("minEmailInvites");
		result.addBooleanProperty("placement");
		result.addStringProperty("placementID");
		result.addStringProperty("placementMentorID");
		result.addStringProperty("placementName");
		result.addStringProperty("privacyText");
		result.addBooleanProperty("privacyTextAccepted");
		result.addBooleanProperty("singleResponse");
		result.addStringProperty("title");
		result.addStringProperty("type");
		result.addStringProperty("userID");
		// Added by the version-26 step.
		result.addStringProperty("translationText");

		return result;
	}

}
