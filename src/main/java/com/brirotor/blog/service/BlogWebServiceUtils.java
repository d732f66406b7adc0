/*
 * Holds the blog endpoint paths appended to the service root; the format-style paths take
 * positional arguments, an item id and an encoded file name, in differing order.
 */
package com.brirotor.blog.service;

import com.brirotor.mkmbase.service.WebServiceUtils;

public class BlogWebServiceUtils extends WebServiceUtils
{
    public static final String PATH_SUBMIT_ENTRY = "/api/blog/add";
    public static final String PATH_SUBMIT_ENTRY_RESOURCE = "/api/blog/%1$s/uploadFile?fileName=%2$s";

    public static final String PATH_SUBMIT_ENTRY_V5 = "/services/AssessmentService.svc/AddBlogEntries";
    public static final String PATH_SUBMIT_ENTRY_RESOURCE_V5 = "/services/StreamedResponseService.svc/FileUpload/%1$s/%2$s";

}
