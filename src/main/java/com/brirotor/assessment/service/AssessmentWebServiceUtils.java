/*
 * Holds the server paths used by the assessment tasks as format strings with positional arguments.
 * It also reads the user's responseEndPoint preference to decide where responses are posted.
 */
package com.brirotor.assessment.service;

import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.utils.Utils;

public class AssessmentWebServiceUtils extends WebServiceUtils {

    public static final String PATH_SUBMIT_RESPONSE = "/api/Mailboxes/%1$s/Items";
    public static final String PATH_SUBMIT_RESPONSE_RESOURCE = "/api/Mailboxes/%1$s/Items/%2$s/StreamedResources/%3$s/?fileName=%4$s,%5$s";
    public static final String PATH_FETCH_GRADE_SCHEMA = "/api/schemadetails/%1$s";
    public static final String PATH_FETCH_GROUP = "/api/usergroups/%1$s";

    public static boolean hasPreConfiguredResponseEndPoint (String userId) {
        String rep = Utils.retrieveUserPreference("responseEndPoint", userId);
        // A value equal to the preference's own key name, or an empty string, counts as not
        // configured.
        return (!"responseEndPoint".equals(rep) && !"".equals(rep));
    }

    public static String getResponseEndPoint (String userId) {
        String rep = Utils.retrieveUserPreference("responseEndPoint", userId);
        // The fallback applies only when the value equals the key name; an empty value is returned
        // unchanged, so AsyncTaskSubmitResponse calls hasPreConfiguredResponseEndPoint first.
        if ("responseEndPoint".equals(rep))
            rep = PATH_SUBMIT_RESPONSE; // default case
        return rep;
    }

}
