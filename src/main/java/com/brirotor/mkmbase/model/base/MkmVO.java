package com.brirotor.mkmbase.model.base;

import de.greenrobot.dao.AbstractDaoSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Common superclass of the greenDAO entities. Every member has a default, so an entity overrides
 * only the parts of the tree contract that apply to it.
 */
public abstract class MkmVO implements IMkmVO {

	/** Neither node nor leaf unless a subclass says so; AppProvider then leaves the view as is. */
	@Override
	public boolean isNode() {
		return false;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public MkmVO parent() {
		return null;
	}

	/** The children shown in the navigation; by default the item's own children. */
	public List<MkmVO> navChildren() {
		return itemChildren();
	}

	/** Only entities with hidden children (e.g. Section) look at the flag. */
	@Override
	public List<MkmVO> navChildren(boolean includeHiddenChildren) {
		return navChildren();
	}

	@Override
	public List<MkmVO> itemChildren() {
		return new ArrayList<MkmVO>();
	}

	public boolean includeHiddenChildren() {
		return false;
	}

	@Override
	public String itemID() {
		return null;
	}

	@Override
	public String itemLabel() {
		return null;
	}

	@Override
	public String itemType() {
		return null;
	}

	@Override
	public void reset(AbstractDaoSession masterSession) {
	}

	@Override
	public JSONObject toJSONResponse() {
		return toJSONResponse(null);
	}

	@Override
	public JSONObject toJSONResponse(String jsonContext) {
		return null;
	}
}
