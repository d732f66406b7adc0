package com.brirotor.blog.model.generate;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;
import de.greenrobot.daogenerator.ToMany;
import de.greenrobot.daogenerator.ToOne;

import java.io.File;
import java.io.IOException;

/**
 * Generates entities and DAOs for the blog model.
 * 
 * Run it as a Java application (not Android).
 */
public class ModelGenerator {
    /**
     * Package for the generated entity and DAO classes; BlogUpdateHelper imports DaoMaster from
     * this package, so renaming it means moving that import too.
     */
    static String PKG_BASE = "com.brirotor.blog.model.base";
    
    /**
     * Update this value WHENEVER the SQLite schema (model) is updated
     * 
     */
    private static int SCHEMA_VERSION = 3;   

    /**
     * Generates into "src" relative to the working directory, so run it from the module root.
     */
    public static void main(String[] args) throws IOException, Exception {
        Schema schema = new Schema(SCHEMA_VERSION, PKG_BASE);
        // Code inside KEEP sections of generated classes survives when they are regenerated.
        schema.enableKeepSectionsByDefault();
        
        Entity blog = addBlog(schema);
        Entity blogAttachment = addBlogAttachment(schema);
        Entity blogReviewer = addBlogReviewer(schema);
        // The link entities must be added after Blog, BlogAttachment and BlogReviewer exist,
        // because they attach relations and foreign keys to those entities.
        addBlogBlogAttachment(schema, blog, blogAttachment);
        addBlogBlogReviewers(schema, blog, blogReviewer);
        
        // Prints the working directory so you can check where the "src" output lands.
        String msg = new File(".").getAbsolutePath();
        System.out.print(msg);
        new DaoGenerator().generateAll(schema, "src");
    }


    /**
     * Builds the join table for the many-to-many link between Blog and BlogReviewer. Each row
     * holds one not-null blog key and one not-null reviewer key, with a to-many on each side and a
     * to-one back from the row.
     */
    private static Entity addBlogBlogReviewers(Schema schema, Entity blog, Entity blogReviewer) {
        Entity BlogBlogReviewer = schema.addEntity("BlogBlogReviewer");
        // Generated classes extend MkmVO, so that class must be resolvable from the generated
        // package.
        BlogBlogReviewer.setSuperclass("MkmVO");   
        
        BlogBlogReviewer.addIdProperty();
        // FKEY 1
        Property br_blogID = BlogBlogReviewer.addLongProperty("br_blogID").notNull().getProperty();
        // define the one-to-many relationship for blog->blogBlogReviewers
        ToMany blogToReviewers = blog.addToMany(BlogBlogReviewer, br_blogID);
        // define the many-to-one relationship for blogBlogReviewers->blog
        BlogBlogReviewer.addToOne(blog, br_blogID);  // property in this entity, blogID refers to
        // Names the Blog-side list accessor "reviewers" instead of a default name.
        blogToReviewers.setName("reviewers");
        
        // FKEY 2
        Property br_reviewerID = BlogBlogReviewer.addLongProperty("br_reviewerID").notNull().getProperty();
        // define the one-to-many relationship for blogReviewer->blogBlogReviewers
        ToMany reviewerToBlogs = blogReviewer.addToMany(BlogBlogReviewer, br_reviewerID);
        // define the many-to-one relationship for blogBlogReviewers->blogReviewer
        BlogBlogReviewer.addToOne(blogReviewer, br_reviewerID);  // property in this entity, reviewerID refers to
        // Names the BlogReviewer-side list accessor "blogs".
        reviewerToBlogs.setName("blogs");
        
        return BlogBlogReviewer;
    }

    /**
     * Links Blog and BlogAttachment one-to-one in both directions through two separate keys.
     * Neither key is notNull, so either side may be unset. Returns blog, and no new entity is
     * added.
     */
    private static Entity addBlogBlogAttachment(Schema schema, Entity blog, Entity blogAttachment) {
        // one to one, have blog contain pointer to the blog and blogAttachment point back to blog so NULL permitted
        
        Property ba_blogId = blogAttachment.addLongProperty("ba_blogId").getProperty();
        // blogAttachment points back to blog (blogAttachment has a blogId)
        ToOne twoOneBlogAttachment = blogAttachment.addToOne(blog, ba_blogId);
        twoOneBlogAttachment.setName("ownedBy");
        
        // blog points to attachment (blog has an attachmentId)
        Property ba_attachmentId = blog.addLongProperty("ba_attachmentId").getProperty();
        ToOne twoOneBlog = blog.addToOne(blogAttachment, ba_attachmentId);
        twoOneBlog.setName("attachment");

        return blog;
    }


    private static Entity addBlogReviewer(Schema schema) {
        Entity blogReviewer = schema.addEntity("BlogReviewer");
        blogReviewer.setSuperclass("MkmVO");

        blogReviewer.addIdProperty();

        // Data columns (most are straight pass-through of column name to property name)
        blogReviewer.addStringProperty("cohortMemberID");

        return blogReviewer;
    }

    private static Entity addBlogAttachment(Schema schema) {
        Entity blogAttachment = schema.addEntity("BlogAttachment");
        blogAttachment.setSuperclass("MkmVO");   

        blogAttachment.addIdProperty();

        // Data columns (most are straight pass-through of column name to property name)
        blogAttachment.addByteArrayProperty("filedata");
        blogAttachment.addStringProperty("filename");
        blogAttachment.addStringProperty("originalFilePath");
        blogAttachment.addBooleanProperty("submitted");

        return blogAttachment;
    }

    private static Entity addBlog(Schema schema) {
        Entity blog = schema.addEntity("Blog");
        blog.setSuperclass("MkmVO");   

        blog.addIdProperty();

        // Data columns (most are straight pass-through of column name to property name)
        blog.addStringProperty("blogID");
        blog.addStringProperty("submittedID");
        blog.addStringProperty("text");
        blog.addStringProperty("title");

        return blog;
    }

}
