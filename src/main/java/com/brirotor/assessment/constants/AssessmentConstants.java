/*
 * Holds shared constant values for the assessment module: paired large and regular font sizes,
 * string names for interaction and structure element types, key strings in "cs" and "_v" forms,
 * context, setting and mailbox names, and an enum that gives each interaction type a fixed
 * integer. Nothing here holds state or logic apart from the enum's value lookup.
 */
package com.brirotor.assessment.constants;

public class AssessmentConstants
{
    /**
     * Large sizes drop by 2 from 30 to 24, and each constant's suffix equals its value.
     */
    public static final int kAS_FONT_SIZE_LRG_30 = 30;
    public static final int kAS_FONT_SIZE_LRG_28 = 28;
    public static final int kAS_FONT_SIZE_LRG_26 = 26;
    public static final int kAS_FONT_SIZE_LRG_24 = 24;

    /**
     * The suffix names the matching large size, not the value: kAS_FONT_SIZE_REG_30 holds 18 and
     * kAS_FONT_SIZE_REG_24 holds 14.
     */
    public static final int kAS_FONT_SIZE_REG_30 = 18;
    public static final int kAS_FONT_SIZE_REG_28 = 16;
    public static final int kAS_FONT_SIZE_REG_26 = 15;
    public static final int kAS_FONT_SIZE_REG_24 = 14;

    /**
     * Capitalisation differs between these values ("Choiceinteraction" against
     * "likertInteraction"), and string equality is case-sensitive, so each value must be kept
     * exactly as written.
     */
    public static final String AIT_MCQ = "Choiceinteraction";
    public static final String AIT_MCQ_OPTION = "ChoiceinteractionOption";
    public static final String AIT_MCQ_CUSTOM = "CustomChoiceinteraction";
    public static final String AIT_LIKERT_OPTION = "likertInteractionOption";
    public static final String AIT_GRADE_OPTION = "gradeOption";
    public static final String AIT_GROUP_OPTION = "groupOption";
    public static final String AIT_TEXT = "xhtml";
    public static final String AIT_TEXT_ENTRY = "extendedTextInteraction";
    public static final String AIT_RICH_TEXT = "richTextinteraction";
    public static final String AIT_IMG = "img";
    public static final String AIT_FILE_BLOCK = "object";
    public static final String AIT_FILE_UPLOAD = "uploadInteraction";
    public static final String AIT_LIKERT = "likertInteraction";
    public static final String AIT_GRADE = "gradeInteraction";
    public static final String AIT_EMAIL = "emailInteraction";
    public static final String AIT_DROP_DOWN = "dropDownInteraction";
    public static final String AIT_SIG = "signatureInteraction";
    public static final String AIT_DATE_TIME = "datetimeInteraction";
    public static final String AIT_GROUP = "groupInteraction";
    public static final String AIT_NUMERIC = "numericalInteraction";
    public static final String AIT_PLACEMENT = "placementInteraction";

    /**
     * Names of entity types, running from Assessment down to AssessmentItem and its Responses.
     */
    public static final String INTERACTION = "Interaction";
    public static final String TEST_PART = "TestPart";
    public static final String SECTION = "AssessmentSection";
    public static final String ASSESSMENT = "Assessment";
    public static final String ASSESSMENTS = "Assessments";
    public static final String EMAIL_INVITE = "EmailInvite";
    public static final String ASSESSMENT_ITEM = "AssessmentItem";
    public static final String RESPONSES = "Responses";

    /**
     * Most keys come in a plain form and a "_v" form; the constant CSSTUDENTV has no underscore in
     * its name, but its value still ends in "_v".
     */
    public static final String CSOBSERVER = "csObserver";
    public static final String CSOBSERVER_V = "csObserver_v";
    public static final String CSSTUDENT = "csStudent";
    public static final String CSSTUDENTV = "csStudent_v";
    public static final String CSRESPONSE_V = "csResponse_v";
    public static final String CSRESPONSES = "csResponses";

    public static final String CSRESPONSE = "csResponse";
    public static final String CSRESPONSES_V = "csResponses_v";
    public static final String CSASSESSMENTS = "csAssessments";
    public static final String CSASSESSMENTS_V = "csAssessments_v";
    public static final String CSASSESSMENT = "csAssessment";
    public static final String CSASSESSMENT_V = "csAssessment_v";
    public static final String CSOBS_ASSESSMENT_V = "csObservationalAssessment_v";
    public static final String CSFOR_REVIEW = "csForReview";
    public static final String CSFOR_REVIEW_V = "csForReview_v";

    /**
     * Context names: the constants use a "kCONTEXT_" prefix, while the values are plain camelCase
     * words.
     */
    public static final String kCONTEXT_FOR_REVIEW = "forReview";
    public static final String kCONTEXT_PREVIEW_ASSESSMENT = "previewAssessment";
    public static final String kCONTEXT_EMAIL_INVITE = "emailInvite";
    public static final String kCONTEXT_SELECT_SHARE_WITH = "selectShareWith";
    public static final String kCONTEXT_SELECT_PLACEMENT = "selectPlacement";
    public static final String kCONTEXT_SELECT_STUDENT = "selectStudent";
    public static final String kCONTEXT_SELECT_MENTOR = "selectMentor";
    public static final String kCONTEXT_SELECT_PRIVACY_TEXT = "selectPrivacyText";

    /**
     * Each setting key begins with "assessment_".
     */
    public static final String kSETTING_ASSESSMENT_TEXT_LARGE = "assessment_textLarge";
    public static final String kSETTING_ASSESSMENT_BG_PAGE_DARK = "assessment_bgPageDark";
    public static final String kSETTING_ASSESSMENT_VIEW_PAGED = "assessment_viewPaged";
    public static final String kSETTING_ASSESSMENT_AUTO_SEND_ON_COMPLETE = "assessment_autoSendOnComplete";

    public static final String kEMAIL_FOR_LATER_ENABLED = "emailMeForLaterEnabled";
    public static final String kDOUBLE_ENTRY_EMAIL = "doubleEntryEmail";
    public static final String CLICK_THROUGH = "ClickThrough";
    /**
     * Every mailbox value but kMAILBOX_MSF_RESPONSE begins with "MyProgress".
     */
    public static final String kMAILBOX_RESPONSE_RMA = "MyProgressResponse";
    public static final String kMAILBOX_FEEDBACK_RMA = "MyProgressFeedback";
    public static final String kMAILBOX_INDIVIDUAL_RMA = "MyProgressIndividualAssessment";
    public static final String kMAILBOX_MSF_RESPONSE = "MsfResponse";
    public static final String kMAILBOX_MSF = "MyProgressMsfAssessment";
    public static final String kMAILBOX_OBS_RMA = "MyProgressObservationalAssessment";
    public static final String kMAILBOX_OBS_RESPONSE_RMA = "MyProgressObservationalResponse";
    public static final String TEXT_DELEGATE = "text_delegate";

    /**
     * Each interaction type carries an explicit integer from 0 to 11.
     */
    public enum INTERACTION_TYPE
    {
        IT_CHOICE(0), IT_TEXT(1), IT_FILE(2), IT_LIKERT(3), IT_DROPDOWN(4), IT_RICHTEXT(5), IT_EMAIL(6), IT_SIGNATURE(7), IT_NUMERICAL(8), IT_DATETIME(9), IT_GROUP(10), IT_PLACEMENT(11);

        /**
         * Set by the constructor from each constant's argument, so value() stays tied to that
         * number even if the declarations are reordered and ordinal() changes.
         */
        private int intValue;
        private INTERACTION_TYPE(int value) {intValue = value;}

        public int value() {return(intValue);}
    }
}
