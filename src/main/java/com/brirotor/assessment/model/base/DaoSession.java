/*
 * Builds one greenDAO session over a SQLite database and holds one DAO for each of 27 entity
 * types. For each type, the constructor takes a DaoConfig from the map passed in, copies it and
 * sets up its identity scope. It then creates the matching DAO around that copy and registers the
 * DAO under its entity class. The work runs in three passes (configs, then DAOs, then
 * registrations), because each DAO needs its finished config and each registration needs its DAO.
 * Afterwards callers reach a DAO through its getter or through the generic entity methods
 * inherited from AbstractDaoSession, and clear() empties every cached identity scope.
 */
package com.brirotor.assessment.model.base;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * These are the per-session copies of the configs from the constructor's map, one per DAO.
     * Each copy carries the identity scope its DAO caches entities in, which is why clear() goes
     * through these fields rather than through the DAOs.
     */
    private final DaoConfig assessmentDaoConfig;
    private final DaoConfig testPartDaoConfig;
    private final DaoConfig sectionDaoConfig;
    private final DaoConfig assessmentItemDaoConfig;
    private final DaoConfig fileBlockDaoConfig;
    private final DaoConfig fileUploadDaoConfig;
    private final DaoConfig groupVODaoConfig;
    private final DaoConfig gradeVODaoConfig;
    private final DaoConfig imageDaoConfig;
    private final DaoConfig likertDaoConfig;
    private final DaoConfig multiChoiceDaoConfig;
    private final DaoConfig placementItemDaoConfig;
    private final DaoConfig textDaoConfig;
    private final DaoConfig textEntryDaoConfig;
    private final DaoConfig emailEntryDaoConfig;
    private final DaoConfig dateTimeEntryDaoConfig;
    private final DaoConfig interactionResponseDaoConfig;
    private final DaoConfig observationalLinkDaoConfig;
    private final DaoConfig likertOptionDaoConfig;
    private final DaoConfig multiChoiceOptionDaoConfig;
    private final DaoConfig groupOptionDaoConfig;
    private final DaoConfig gradeOptionDaoConfig;
    private final DaoConfig reviewerDaoConfig;
    private final DaoConfig attachmentDaoConfig;
    private final DaoConfig emailInviteDaoConfig;
    private final DaoConfig assessmentDefaultReviewerDaoConfig;
    private final DaoConfig assessmentReviewerDaoConfig;

    /**
     * There is one DAO per entity type, built once in the constructor from the matching config
     * field. Because the fields are final, each getter returns the same instance for the whole
     * life of the session.
     */
    private final AssessmentDao assessmentDao;
    private final TestPartDao testPartDao;
    private final SectionDao sectionDao;
    private final AssessmentItemDao assessmentItemDao;
    private final FileBlockDao fileBlockDao;
    private final FileUploadDao fileUploadDao;
    private final GroupVODao groupVODao;
    private final GradeVODao gradeVODao;
    private final ImageDao imageDao;
    private final LikertDao likertDao;
    private final MultiChoiceDao multiChoiceDao;
    private final PlacementItemDao placementItemDao;
    private final TextDao textDao;
    private final TextEntryDao textEntryDao;
    private final EmailEntryDao emailEntryDao;
    private final DateTimeEntryDao dateTimeEntryDao;
    private final InteractionResponseDao interactionResponseDao;
    private final ObservationalLinkDao observationalLinkDao;
    private final LikertOptionDao likertOptionDao;
    private final MultiChoiceOptionDao multiChoiceOptionDao;
    private final GroupOptionDao groupOptionDao;
    private final GradeOptionDao gradeOptionDao;
    private final ReviewerDao reviewerDao;
    private final AttachmentDao attachmentDao;
    private final EmailInviteDao emailInviteDao;
    private final AssessmentDefaultReviewerDao assessmentDefaultReviewerDao;
    private final AssessmentReviewerDao assessmentReviewerDao;

    /**
     * daoConfigMap must hold an entry for every one of the 27 DAO classes used below. Map.get
     * returns null for a missing key, so the clone call on it would throw NullPointerException and
     * no session would be built. The same type is applied to every config, so all DAOs in one
     * session share one identity-scope policy.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // AbstractDaoSession keeps this database for the session-level operations it provides; the
        // DAOs themselves are built from their configs further down.
        super(db);

        // The map's config is cloned before initIdentityScope is called, so the scope is set on
        // this session's own copy. Without the clone, every session built from the same map would
        // share one config object, and with it one entity cache.
        assessmentDaoConfig = daoConfigMap.get(AssessmentDao.class).clone();
        // This creates the identity scope for the copy according to type. The clone-then-init pair
        // repeats for each entity below, and every entity type needs both steps before its DAO can
        // be built.
        assessmentDaoConfig.initIdentityScope(type);

        testPartDaoConfig = daoConfigMap.get(TestPartDao.class).clone();
        testPartDaoConfig.initIdentityScope(type);

        sectionDaoConfig = daoConfigMap.get(SectionDao.class).clone();
        sectionDaoConfig.initIdentityScope(type);

        assessmentItemDaoConfig = daoConfigMap.get(AssessmentItemDao.class).clone();
        assessmentItemDaoConfig.initIdentityScope(type);

        fileBlockDaoConfig = daoConfigMap.get(FileBlockDao.class).clone();
        fileBlockDaoConfig.initIdentityScope(type);

        fileUploadDaoConfig = daoConfigMap.get(FileUploadDao.class).clone();
        fileUploadDaoConfig.initIdentityScope(type);

        groupVODaoConfig = daoConfigMap.get(GroupVODao.class).clone();
        groupVODaoConfig.initIdentityScope(type);

        gradeVODaoConfig = daoConfigMap.get(GradeVODao.class).clone();
        gradeVODaoConfig.initIdentityScope(type);

        imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
        imageDaoConfig.initIdentityScope(type);

        likertDaoConfig = daoConfigMap.get(LikertDao.class).clone();
        likertDaoConfig.initIdentityScope(type);

        multiChoiceDaoConfig = daoConfigMap.get(MultiChoiceDao.class).clone();
        multiChoiceDaoConfig.initIdentityScope(type);

        placementItemDaoConfig = daoConfigMap.get(PlacementItemDao.class).clone();
        placementItemDaoConfig.initIdentityScope(type);

        textDaoConfig = daoConfigMap.get(TextDao.class).clone();
        textDaoConfig.initIdentityScope(type);

        textEntryDaoConfig = daoConfigMap.get(TextEntryDao.class).clone();
        textEntryDaoConfig.initIdentityScope(type);

        emailEntryDaoConfig = daoConfigMap.get(EmailEntryDao.class).clone();
        emailEntryDaoConfig.initIdentityScope(type);

        dateTimeEntryDaoConfig = daoConfigMap.get(DateTimeEntryDao.class).clone();
        dateTimeEntryDaoConfig.initIdentityScope(type);

        interactionResponseDaoConfig = daoConfigMap.get(InteractionResponseDao.class).clone();
        interactionResponseDaoConfig.initIdentityScope(type);

        observationalLinkDaoConfig = daoConfigMap.get(ObservationalLinkDao.class).clone();
        observationalLinkDaoConfig.initIdentityScope(type);

        likertOptionDaoConfig = daoConfigMap.get(LikertOptionDao.class).clone();
        likertOptionDaoConfig.initIdentityScope(type);

        multiChoiceOptionDaoConfig = daoConfigMap.get(MultiChoiceOptionDao.class).clone();
        multiChoiceOptionDaoConfig.initIdentityScope(type);

        groupOptionDaoConfig = daoConfigMap.get(GroupOptionDao.class).clone();
        groupOptionDaoConfig.initIdentityScope(type);

        gradeOptionDaoConfig = daoConfigMap.get(GradeOptionDao.class).clone();
        gradeOptionDaoConfig.initIdentityScope(type);

        reviewerDaoConfig = daoConfigMap.get(ReviewerDao.class).clone();
        reviewerDaoConfig.initIdentityScope(type);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).clone();
        attachmentDaoConfig.initIdentityScope(type);

        emailInviteDaoConfig = daoConfigMap.get(EmailInviteDao.class).clone();
        emailInviteDaoConfig.initIdentityScope(type);

        assessmentDefaultReviewerDaoConfig = daoConfigMap.get(AssessmentDefaultReviewerDao.class).clone();
        assessmentDefaultReviewerDaoConfig.initIdentityScope(type);

        // This is the last config. Adding an entity type means adding a config field, a
        // clone-and-init pair like this one, a DAO field and construction, a registration, a line
        // in clear() and a getter.
        assessmentReviewerDaoConfig = daoConfigMap.get(AssessmentReviewerDao.class).clone();
        assessmentReviewerDaoConfig.initIdentityScope(type);

        // DAOs are built only after all 27 configs are ready, since each receives the config
        // prepared above. Each also receives this session, whose later DAO fields are still
        // unassigned while these constructors run.
        assessmentDao = new AssessmentDao(assessmentDaoConfig, this);
        testPartDao = new TestPartDao(testPartDaoConfig, this);
        sectionDao = new SectionDao(sectionDaoConfig, this);
        assessmentItemDao = new AssessmentItemDao(assessmentItemDaoConfig, this);
        fileBlockDao = new FileBlockDao(fileBlockDaoConfig, this);
        fileUploadDao = new FileUploadDao(fileUploadDaoConfig, this);
        groupVODao = new GroupVODao(groupVODaoConfig, this);
        gradeVODao = new GradeVODao(gradeVODaoConfig, this);
        imageDao = new ImageDao(imageDaoConfig, this);
        likertDao = new LikertDao(likertDaoConfig, this);
        multiChoiceDao = new MultiChoiceDao(multiChoiceDaoConfig, this);
        placementItemDao = new PlacementItemDao(placementItemDaoConfig, this);
        textDao = new TextDao(textDaoConfig, this);
        textEntryDao = new TextEntryDao(textEntryDaoConfig, this);
        emailEntryDao = new EmailEntryDao(emailEntryDaoConfig, this);
        dateTimeEntryDao = new DateTimeEntryDao(dateTimeEntryDaoConfig, this);
        interactionResponseDao = new InteractionResponseDao(interactionResponseDaoConfig, this);
        observationalLinkDao = new ObservationalLinkDao(observationalLinkDaoConfig, this);
        likertOptionDao = new LikertOptionDao(likertOptionDaoConfig, this);
        multiChoiceOptionDao = new MultiChoiceOptionDao(multiChoiceOptionDaoConfig, this);
        groupOptionDao = new GroupOptionDao(groupOptionDaoConfig, this);
        gradeOptionDao = new GradeOptionDao(gradeOptionDaoConfig, this);
        reviewerDao = new ReviewerDao(reviewerDaoConfig, this);
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        emailInviteDao = new EmailInviteDao(emailInviteDaoConfig, this);
        assessmentDefaultReviewerDao = new AssessmentDefaultReviewerDao(assessmentDefaultReviewerDaoConfig, this);
        assessmentReviewerDao = new AssessmentReviewerDao(assessmentReviewerDaoConfig, this);

        // Registration maps each entity class to its DAO. The generic methods inherited from
        // AbstractDaoSession, such as insert, update, delete and load, use this mapping to find
        // the DAO for an entity. An entity class not registered here cannot go through those
        // methods.
        registerDao(Assessment.class, assessmentDao);
        registerDao(TestPart.class, testPartDao);
        registerDao(Section.class, sectionDao);
        registerDao(AssessmentItem.class, assessmentItemDao);
        registerDao(FileBlock.class, fileBlockDao);
        registerDao(FileUpload.class, fileUploadDao);
        registerDao(GroupVO.class, groupVODao);
        registerDao(GradeVO.class, gradeVODao);
        registerDao(Image.class, imageDao);
        registerDao(Likert.class, likertDao);
        registerDao(MultiChoice.class, multiChoiceDao);
        registerDao(PlacementItem.class, placementItemDao);
        registerDao(Text.class, textDao);
        registerDao(TextEntry.class, textEntryDao);
        registerDao(EmailEntry.class, emailEntryDao);
        registerDao(DateTimeEntry.class, dateTimeEntryDao);
        registerDao(InteractionResponse.class, interactionResponseDao);
        registerDao(ObservationalLink.class, observationalLinkDao);
        registerDao(LikertOption.class, likertOptionDao);
        registerDao(MultiChoiceOption.class, multiChoiceOptionDao);
        registerDao(GroupOption.class, groupOptionDao);
        registerDao(GradeOption.class, gradeOptionDao);
        registerDao(Reviewer.class, reviewerDao);
        registerDao(Attachment.class, attachmentDao);
        registerDao(EmailInvite.class, emailInviteDao);
        registerDao(AssessmentDefaultReviewer.class, assessmentDefaultReviewerDao);
        // Registration comes last so every DAO passed to registerDao is already constructed;
        // moving any of these lines above the DAO pass would register a null field.
        registerDao(AssessmentReviewer.class, assessmentReviewerDao);
    }
    
    /**
     * Empties the identity scope of every config, dropping the session's cached entity instances
     * without changing anything in the database. Afterwards a load for a row returns a new object
     * read from the database rather than the instance handed out earlier. As a result, a caller
     * still holding the old object can end up with two objects for the same row. Every config
     * field must appear here, or that entity's cache survives the call.
     */
    public void clear() {
        assessmentDaoConfig.getIdentityScope().clear();
        testPartDaoConfig.getIdentityScope().clear();
        sectionDaoConfig.getIdentityScope().clear();
        assessmentItemDaoConfig.getIdentityScope().clear();
        fileBlockDaoConfig.getIdentityScope().clear();
        fileUploadDaoConfig.getIdentityScope().clear();
        groupVODaoConfig.getIdentityScope().clear();
        gradeVODaoConfig.getIdentityScope().clear();
        imageDaoConfig.getIdentityScope().clear();
        likertDaoConfig.getIdentityScope().clear();
        multiChoiceDaoConfig.getIdentityScope().clear();
        placementItemDaoConfig.getIdentityScope().clear();
        textDaoConfig.getIdentityScope().clear();
        textEntryDaoConfig.getIdentityScope().clear();
        emailEntryDaoConfig.getIdentityScope().clear();
        dateTimeEntryDaoConfig.getIdentityScope().clear();
        interactionResponseDaoConfig.getIdentityScope().clear();
        observationalLinkDaoConfig.getIdentityScope().clear();
        likertOptionDaoConfig.getIdentityScope().clear();
        multiChoiceOptionDaoConfig.getIdentityScope().clear();
        groupOptionDaoConfig.getIdentityScope().clear();
        gradeOptionDaoConfig.getIdentityScope().clear();
        reviewerDaoConfig.getIdentityScope().clear();
        attachmentDaoConfig.getIdentityScope().clear();
        emailInviteDaoConfig.getIdentityScope().clear();
        assessmentDefaultReviewerDaoConfig.getIdentityScope().clear();
        // Each config holds its own scope, so the order of these clear calls does not affect the
        // result.
        assessmentReviewerDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the DAO made in the constructor. Use a getter for queries or operations
     * specific to one entity type that the generic session methods do not cover.
     */
    public AssessmentDao getAssessmentDao() {
        return assessmentDao;
    }

    public TestPartDao getTestPartDao() {
        return testPartDao;
    }

    public SectionDao getSectionDao() {
        return sectionDao;
    }

    public AssessmentItemDao getAssessmentItemDao() {
        return assessmentItemDao;
    }

    public FileBlockDao getFileBlockDao() {
        return fileBlockDao;
    }

    public FileUploadDao getFileUploadDao() {
        return fileUploadDao;
    }

    public GroupVODao getGroupVODao() {
        return groupVODao;
    }

    public GradeVODao getGradeVODao() {
        return gradeVODao;
    }

    public ImageDao getImageDao() {
        return imageDao;
    }

    public LikertDao getLikertDao() {
        return likertDao;
    }

    public MultiChoiceDao getMultiChoiceDao() {
        return multiChoiceDao;
    }

    public PlacementItemDao getPlacementItemDao() {
        return placementItemDao;
    }

    public TextDao getTextDao() {
        return textDao;
    }

    public TextEntryDao getTextEntryDao() {
        return textEntryDao;
    }

    public EmailEntryDao getEmailEntryDao() {
        return emailEntryDao;
    }

    public DateTimeEntryDao getDateTimeEntryDao() {
        return dateTimeEntryDao;
    }

    public InteractionResponseDao getInteractionResponseDao() {
        return interactionResponseDao;
    }

    public ObservationalLinkDao getObservationalLinkDao() {
        return observationalLinkDao;
    }

    public LikertOptionDao getLikertOptionDao() {
        return likertOptionDao;
    }

    public MultiChoiceOptionDao getMultiChoiceOptionDao() {
        return multiChoiceOptionDao;
    }

    public GroupOptionDao getGroupOptionDao() {
        return groupOptionDao;
    }

    public GradeOptionDao getGradeOptionDao() {
        return gradeOptionDao;
    }

    public ReviewerDao getReviewerDao() {
        return reviewerDao;
    }

    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

    public EmailInviteDao getEmailInviteDao() {
        return emailInviteDao;
    }

    public AssessmentDefaultReviewerDao getAssessmentDefaultReviewerDao() {
        return assessmentDefaultReviewerDao;
    }

    /**
     * Returns the last of the 27 DAOs. Like the others, it is set once the constructor has
     * returned and does not change for the life of the session.
     */
    public AssessmentReviewerDao getAssessmentReviewerDao() {
        return assessmentReviewerDao;
    }

}
