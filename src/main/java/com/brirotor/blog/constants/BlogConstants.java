/*
 * String keys for the blog feature: title identifiers, names of user settings read through
 * User.str, keys looked up in a ContentContext, and the user preference key that turns the feature
 * on.
 */
package com.brirotor.blog.constants;

public class BlogConstants {
    public static final String BLOG = "Blog";
    public static final String BLOGS = "Blogs";
    public static final String CSBLOG = "csBlog";
    public static final String CSBLOGS = "csBlogs";
    public static final String CSBLOG_V = "csBlog_v";
    public static final String CSBLOGS_V = "csBlogs_v";
    public static final String CSTUTORS = "csTutors";
    public static final String CSTUTORS_V = "csTutors_v";
    public static final String kCONTEXT_BACK = "back";
    /**
     * BlogDelegate.xibClass switches to the tutor picker when this key's value equals "YES".
     */
    public static final String kCONTEXT_SELECT_TUTORS = "selectTutors";
    public static final String kCONTEXT_TUTORS_SELECTED = "tutorsSelected";
    public static final String kBLOG_ENABLED = "blogEnabled";
}
