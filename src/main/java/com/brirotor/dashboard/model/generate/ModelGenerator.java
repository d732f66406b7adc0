/*
 * Builds a greenDAO schema for the dashboard module and writes the generated entity and DAO
 * sources under "src", relative to the working directory. It first creates three entities,
 * Dashboard, ReportWidget and CompletionTarget, each extending MkmVO with a generated id key. Two
 * relation steps then add a foreign-key column to the child entity. Over that one column they wire
 * a to-one link from child to parent and a to-many link from parent to child. The result is a
 * chain in which a dashboard owns report widgets and a report widget owns completion targets.
 */
package com.brirotor.dashboard.model.generate;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;
import de.greenrobot.daogenerator.ToMany;

import java.io.File;
import java.io.IOException;

/**
 * Generates the dashboard entities and DAOs.
 * 
 * Run it as a Java application (not Android).
 * 
 */
public class ModelGenerator {

    /**
     * Written into the generated DaoMaster as its schema version, which the app's open helpers
     * compare with the version stored on disk to decide whether onUpgrade runs.
     */
    static int SCHEMA_VERSION = 1;
    static String PKG_BASE = "com.brirotor.dashboard.model.base";

    public static void main(String[] args) throws IOException, Exception {
    		
        Schema schema = new Schema(SCHEMA_VERSION, PKG_BASE);
        // Keep sections let hand-written code placed between the generated KEEP markers survive
        // when the entities are regenerated.
        schema.enableKeepSectionsByDefault();

        Entity dashboard = addDashboard(schema);
        Entity reportWidget = addReportWidget(schema);
        Entity completionTarget = addCompletionTarget(schema);

        // Relations are added only after all three entities exist, because each relation step
        // needs both its parent and its child entity.
        addDashboardWidgets(schema, dashboard, reportWidget);
        addWidgetTargets( schema, reportWidget, completionTarget);
        
        // Prints the working directory, so a run shows where the relative "src" output path
        // resolves.
        System.out.print(new File(".").getAbsolutePath());
        
        // Output goes to "src" under the working directory printed above, so the run must start
        // from the directory that holds the target source tree.
        new DaoGenerator().generateAll(schema, "src");
    }

    private static void addWidgetTargets(Schema schema, Entity reportWidget, Entity completionTarget) {
        // The rwt_widgetId column on CompletionTarget is the single foreign key behind both sides
        // of this relation; the parentWidgetID property added to CompletionTarget takes no part in
        // it.
        Property widgetToMany = completionTarget.addLongProperty("rwt_widgetId").getProperty();
       
        completionTarget.addToOne(reportWidget, widgetToMany).setName("widget");
        ToMany widgetTargets = reportWidget.addToMany(completionTarget, widgetToMany );
        widgetTargets.setName("targets");

    }

    private static void addDashboardWidgets(Schema schema, Entity dashboard, Entity reportWidget) {
  
        // The drw_dashboardId column on ReportWidget backs both the "dashboard" to-one and the
        // "reportWidgets" to-many; the parentDashboardID property is separate from it.
        Property dashboardReportWidget = reportWidget.addLongProperty("drw_dashboardId").getProperty();
        
        reportWidget.addToOne(dashboard, dashboardReportWidget).setName("dashboard");
        ToMany dashboardWidgets = dashboard.addToMany(reportWidget, dashboardReportWidget );
        dashboardWidgets.setName("reportWidgets");
   }

	private static Entity addCompletionTarget(Schema schema) {
   		Entity completionTarget = schema.addEntity("CompletionTarget");
   		completionTarget.setSuperclass("MkmVO");

   		// Adds the Long primary key that the to-one and to-many relations refer to.
   		completionTarget.addIdProperty();
		completionTarget.addIntProperty("completed");
		completionTarget.addStringProperty("completionTargetID");
		completionTarget.addIntProperty("displayIndex");
		completionTarget.addStringProperty("groupID");
		completionTarget.addStringProperty("groupName");
		completionTarget.addStringProperty("interactionID");
		completionTarget.addStringProperty("itemID");
		completionTarget.addStringProperty("mappingID");
		completionTarget.addLongProperty("parentWidgetID");
		completionTarget.addStringProperty("question");
		completionTarget.addStringProperty("remoteID");
		completionTarget.addStringProperty("response");
        completionTarget.addIntProperty("responses");
        completionTarget.addStringProperty("userID");

    	return completionTarget;
	}

	private static Entity addReportWidget(Schema schema) {
   		
   		Entity reportWidget = schema.addEntity("ReportWidget");
   		reportWidget.setSuperclass("MkmVO");

   		reportWidget.addIdProperty();
   		reportWidget.addStringProperty("assessmentID");
   		reportWidget.addStringProperty("assessmentName");
   		reportWidget.addIntProperty("displayIndex");
   		reportWidget.addBooleanProperty("encourageOverCompletion");
   		reportWidget.addStringProperty("groupID");
   		reportWidget.addStringProperty("groupName");
   		reportWidget.addIntProperty("highThreshold");
   		reportWidget.addIntProperty("lowThreshold");
   		reportWidget.addLongProperty("parentDashboardID");
   		reportWidget.addStringProperty("question");
   		reportWidget.addStringProperty("reportWidgetID");
   		reportWidget.addBooleanProperty("useColourCoding");
   		reportWidget.addStringProperty("userID");
        reportWidget.addIntProperty("widgetType");

    	return reportWidget;
	}

	private static Entity addDashboard(Schema schema) {
		
    	Entity dashboard = schema.addEntity("Dashboard");
    	dashboard.setSuperclass("MkmVO");

    	dashboard.addIdProperty();
    	dashboard.addStringProperty("dashboardID");
    	dashboard.addStringProperty("userID");
        dashboard.addIntProperty("audienceType");

    	
    	return dashboard;
	}
}
