package com.brirotor.feedback.model.generate;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

import java.io.File;
import java.io.IOException;

/**
 * To change the DB schema:
 * 1) Increment SCHEMA_VERSION
 * 2) Add a step to the upgrade method of FeedbackMigrationHelper i.e.:
 * <code>
 * if (oldVersion == ... previous upgrade version ...) {
 *      //Migration step
 * }
 * </code>
 * 3) execute {@link ModelGenerator#main}
 */
public class ModelGenerator {

    static String PKG_BASE = "com.brirotor.feedback.model.base";
    static int SCHEMA_VERSION = 3;

    public static void main(String args[]) throws IOException, Exception {
        // This version is written into the generated DaoMaster. Raising it makes existing installs
        // run FeedbackUpdateHelper.onUpgrade once for each version between the old and the new
        // one.
        Schema schema = new Schema(SCHEMA_VERSION, PKG_BASE);

        // Keep sections let hand-written code inside the generated entity classes survive when
        // main is run again.
        schema.enableKeepSectionsByDefault();


        addFeedback(schema);

        System.out.print(new File(".").getAbsolutePath());

        DaoGenerator gen = new DaoGenerator();
        // Output goes under "src", relative to the working directory printed above, so run this
        // from the module folder.
        gen.generateAll(schema, "src");

    }


    private static Entity addFeedback(Schema schema) {
        Entity feedback = schema.addEntity("Feedback");
        feedback.setSuperclass("MkmVO");
        feedback.addIdProperty();
        feedback.addStringProperty("authorID");
        feedback.addStringProperty("authorName");
        feedback.addStringProperty("comment");
        feedback.addLongProperty("commentID");
        feedback.addStringProperty("feedbackID");
        feedback.addStringProperty("title");

        return feedback;
    }

}
