/*
 * Contract for a node in a navigable tree of value objects: structure tests, parent and children,
 * item identity, session reset and JSON output.
 */
package com.brirotor.mkmbase.model.base;

import de.greenrobot.dao.AbstractDaoSession;

import java.util.List;

import org.json.JSONObject;

public interface IMkmVO {

	boolean		isNode();
	boolean		isLeaf();
	
	MkmVO		parent();
	
	List<MkmVO>	navChildren(boolean includeHiddenChildren);
	List<MkmVO>	itemChildren();
	
	String		itemID();
	String		itemLabel();
	String		itemType();
	
	void		reset(AbstractDaoSession masterSession);
	
	JSONObject	toJSONResponse();

	JSONObject	toJSONResponse(String jsonContext);
}
