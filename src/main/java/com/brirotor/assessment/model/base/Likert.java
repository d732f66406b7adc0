/*
 * A greenDAO entity for a Likert-style association interaction. It holds persisted columns plus
 * lazily resolved links to an owning AssessmentItem, to one InteractionResponse, and to two
 * LikertOption lists, source and target. The static factories look up or insert one row per
 * interaction ID, parent ID and current user, then fill it and its options from JSON itemData.
 * Learner answers are stored as source options that point at a target and belong to the response's
 * answer list. allResults writes them out as "sourceID targetID" strings and mapInResults reads
 * them back. Every relation getter and active-entity call needs __setDaoSession to have been
 * called first, or it throws DaoException.
 */
package com.brirotor.assessment.model.base;

import android.graphics.Point;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of Interaction; the overrides below give a Likert item its navigation, progress, reset,
 * export, import and copy behaviour.
 */
public class Likert extends Interaction {

    /**
     * Primary key; null until the row is inserted, and used as the foreign key when the source and
     * target option lists are queried.
     */
    private Long id;
    private Integer displayIndex;
    private String interactionID;
    private Boolean isLeaf;
    /**
     * Owner ID passed to mapInOrCreate or duplicate; together with interactionID and userID it
     * forms the lookup key in selectById.
     */
    private Long parentID;
    private String type;
    /**
     * Set from the current user in newInst, so selectById finds only rows belonging to whoever is
     * logged in.
     */
    private String userID;
    private String secondaryID;
    private String correctResponses;
    /**
     * Read from itemData and copied by duplicate; nothing in this class checks the number of
     * pairings against these limits.
     */
    private Integer maxAssociations;
    private Integer minAssociations;
    /**
     * Stored as flattened HTML; plainText converts it to text for labels.
     */
    private String prompt;
    private String score;
    /**
     * Only Boolean.TRUE randomises sourceList; null and false both sort by display index.
     */
    private Boolean shuffle;
    /**
     * Foreign key behind getOwner; setOwner keeps it in step with the cached object.
     */
    private Long aii_itemId;
    /**
     * Foreign key behind getLikertResponse; newInst and setLikertResponse set it.
     */
    private Long ir_responseId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LikertDao myDao;

    private AssessmentItem owner;
    /**
     * Key the cached owner was loaded for; if it differs from aii_itemId, the next getOwner
     * reloads.
     */
    private Long owner__resolvedKey;

    private InteractionResponse likertResponse;
    /**
     * Key the cached response was loaded for, compared with ir_responseId in the same way.
     */
    private Long likertResponse__resolvedKey;

    /**
     * Null means not loaded yet; resetSource puts it back to null to force a new query.
     */
    private List<LikertOption> source;
    private List<LikertOption> target;

    public Likert() {
    }

    public Likert(Long id) {
        this.id = id;
    }

    public Likert(Long id, Integer displayIndex, String interactionID, Boolean isLeaf, Long parentID,
                  String type, String userID, String secondaryID, String correctResponses, Integer maxAssociations, Integer minAssociations,
                  String prompt, String score, Boolean shuffle, Long aii_itemId, Long ir_responseId) {
        this.id = id;
        this.displayIndex = displayIndex;
        this.interactionID = interactionID;
        this.isLeaf = isLeaf;
        this.parentID = parentID;
        this.type = type;
        this.userID = userID;
        this.secondaryID = secondaryID;
        this.correctResponses = correctResponses;
        this.maxAssociations = maxAssociations;
        this.minAssociations = minAssociations;
        this.prompt = prompt;
        this.score = score;
        this.shuffle = shuffle;
        this.aii_itemId = aii_itemId;
        this.ir_responseId = ir_responseId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session clears myDao too, after which delete, update and refresh throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLikertDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Integer getDisplayIndex() {
        return displayIndex;
    }

    @Override
    public void setDisplayIndex(Integer displayIndex) {
        this.displayIndex = displayIndex;
    }

    @Override
    public String getInteractionID() {
        return interactionID;
    }

    public void setInteractionID(String interactionID) {
        this.interactionID = interactionID;
    }

    public Boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public Long getParentID() {
        return parentID;
    }

    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    @Override
    public String getSecondaryID() {
        return secondaryID;
    }

    public void setSecondaryID(String secondaryID) {
        this.secondaryID = secondaryID;
    }

    public String getCorrectResponses() {
        return correctResponses;
    }

    public void setCorrectResponses(String correctResponses) {
        this.correctResponses = correctResponses;
    }

    public Integer getMaxAssociations() {
        return maxAssociations;
    }

    public void setMaxAssociations(Integer maxAssociations) {
        this.maxAssociations = maxAssociations;
    }

    public Integer getMinAssociations() {
        return minAssociations;
    }

    public void setMinAssociations(Integer minAssociations) {
        this.minAssociations = minAssociations;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public Boolean getShuffle() {
        return shuffle;
    }

    public void setShuffle(Boolean shuffle) {
        this.shuffle = shuffle;
    }

    public Long getAii_itemId() {
        return aii_itemId;
    }

    public void setAii_itemId(Long aii_itemId) {
        this.aii_itemId = aii_itemId;
    }

    public Long getIr_responseId() {
        return ir_responseId;
    }

    public void setIr_responseId(Long ir_responseId) {
        this.ir_responseId = ir_responseId;
    }

    /** To-one relationship, resolved on first access. */
    public AssessmentItem getOwner() {
        // Loads only when nothing is cached yet or aii_itemId was changed directly since the last
        // load.
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(aii_itemId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AssessmentItemDao targetDao = daoSession.getAssessmentItemDao();
            owner = targetDao.load(aii_itemId);
            owner__resolvedKey = aii_itemId;
        }
        return owner;
    }

    @Override
    public void setOwner(AssessmentItem owner) {
        this.owner = owner;
        // The resolved key is set here so the next getOwner returns this object without a query.
        aii_itemId = owner == null ? null : owner.getId();
        owner__resolvedKey = aii_itemId;
    }

    /** To-one relationship, resolved on first access. */
    public InteractionResponse getLikertResponse() {
        if (likertResponse__resolvedKey == null || !likertResponse__resolvedKey.equals(ir_responseId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            InteractionResponseDao targetDao = daoSession.getInteractionResponseDao();
            likertResponse = targetDao.load(ir_responseId);
            likertResponse__resolvedKey = ir_responseId;
        }
        return likertResponse;
    }

    public void setLikertResponse(InteractionResponse likertResponse) {
        this.likertResponse = likertResponse;
        // Setting null clears the foreign key; the change reaches the database only on a later
        // update().
        ir_responseId = likertResponse == null ? null : likertResponse.getId();
        likertResponse__resolvedKey = ir_responseId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<LikertOption> getSource() {
        // The first call queries by this entity's id, so the Likert must be inserted first; the
        // list stays cached until resetSource.
        if (source == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LikertOptionDao targetDao = daoSession.getLikertOptionDao();
            List<LikertOption> sourceNew = targetDao._queryLikert_Source(id);
            synchronized (this) {
                if(source == null) {
                    source = sourceNew;
                }
            }
        }
        return source;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSource() {
        source = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<LikertOption> getTarget() {
        // Same caching as getSource, but for options linked as targets.
        if (target == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LikertOptionDao targetDao = daoSession.getLikertOptionDao();
            List<LikertOption> targetNew = targetDao._queryLikert_Target(id);
            synchronized (this) {
                if(target == null) {
                    target = targetNew;
                }
            }
        }
        return target;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTarget() {
        target = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
	
	/**
	 * Inserts a Likert for the current user with isLeaf and shuffle false, then creates its
	 * InteractionResponse and links both ways.
	 */
	public static MkmVO newInst(AbstractDaoSession inSession) {
		Likert l = new Likert();
		

		l.setUserID(Delegate.inst().getModel().getUser().getUserID());
		l.setIsLeaf(false);
		l.setShuffle(false);
		
		
		DaoSession session = (DaoSession) inSession;
		LikertDao dao = session.getLikertDao();
		
		// Insert assigns the id that the response link and the option queries rely on.
		dao.insert(l);
		
		InteractionResponse msg = (InteractionResponse) InteractionResponse.newInst(inSession);
		// Done after insert so the response can reference this Likert's new id.
		msg.setLikertOwner(l);
		msg.update();
		
		// This writes ir_responseId only in memory; duplicate later saves it with update().
		l.setLikertResponse(msg);
		
		return l;
	}

	/**
	 * Same as the four-argument form but leaves displayIndex untouched.
	 */
	public static MkmVO mapInOrCreate(AbstractDaoSession mySession,
			JSONObject vo, long owner) throws JSONException {
		
		return mapInOrCreate(mySession, vo, owner, null);
		
	}
	
	/**
	 * Finds the existing row for responseIdentifier, owner and current user, or creates one. It
	 * then overwrites its fields from itemData on every call, so mapping the same JSON twice
	 * updates one row and does not add a second.
	 */
	public static MkmVO mapInOrCreate(AbstractDaoSession mySession,
			JSONObject vo, long owner, Integer dispIndex) throws JSONException {
		
		DaoSession session = (DaoSession) mySession;
		
		JSONObject itemData = Utils.dictForKey("itemData", vo);

		
	
		String ID = Utils.stringForKey("responseIdentifier", itemData);
		
		
		Likert l = (Likert) selectById(mySession, ID, owner);
		
		if(l == null) {
			l = (Likert) newInst(mySession);
			l.setInteractionID(ID);
			l.setParentID(owner);
		}
		
		// isLeaf comes from the outer object; every other field comes from the nested itemData.
		l.setIsLeaf(Utils.booleanForKey("isLeaf", vo));
		l.setCorrectResponses(Utils.stringForKey("correctResponses", itemData));
		l.setMaxAssociations(Utils.intForKey("maxAssociations", itemData));
		l.setMinAssociations(Utils.intForKey("minAssociations", itemData));
		l.setPrompt(Utils.flattenHtml(Utils.htmlForKey("prompt", itemData)));
		l.setScore(Utils.stringForKey("score", itemData));
		l.setShuffle(Utils.booleanForKey("shuffle", itemData));
		
		// A display index is applied only when the caller supplied one.
		if(dispIndex != null) {
			l.setDisplayIndex(dispIndex);
			dispIndex += 1;
		}
		
		JSONArray sours = Utils.arrayForKey("source", itemData);
		if(sours != null) {
			
			// Source options are mapped by their position i. A malformed entry here makes the
			// JSONException reach the caller, unlike the target loop below.
			LikertOption[] likSour = new LikertOption[sours.length()];
			
			for(int i = 0; i < sours.length(); i++) {
				LikertOption cl = (LikertOption) LikertOption.mapInOrCreate(mySession, sours.getJSONObject(i), l.getId(), i);
				cl.setSourceParent(l);
				likSour[i] = cl;
			}
			
			LikertOptionDao dao = session.getLikertOptionDao();
			// One transaction saves all the setSourceParent links at once.
			dao.updateInTx(likSour);
		}
		
		
		JSONArray targs = Utils.arrayForKey("target", itemData);
		if(targs != null) {
			List<LikertOption> likTarg = new ArrayList<LikertOption>();
			
			for(int i = 0; i < targs.length(); i++) {
				// A bad target entry is logged and skipped, so the remaining targets still map and
				// save.
				try {
					LikertOption cl = (LikertOption) LikertOption.mapInOrCreate(mySession, targs.getJSONObject(i), l.getId(), i);
					cl.setTargetParent(l);
					likTarg.add(cl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			LikertOptionDao dao = session.getLikertOptionDao();
			dao.updateInTx(likTarg);
		}
		
		return l;
		
	}
	
	/**
	 * Returns the first match when several rows share the key, or null when none do.
	 */
	public static MkmVO selectById(AbstractDaoSession inSession,
			String ID, long owner) {
		DaoSession session = (DaoSession) inSession;
		String userID = Delegate.inst().getModel().getUser().getUserID();
		List<Likert> list = session.getLikertDao().queryBuilder().where(
				LikertDao.Properties.InteractionID.eq(ID),
				LikertDao.Properties.ParentID.eq(owner),
				LikertDao.Properties.UserID.eq(userID)).list();
		
		if(list.size() > 0) {
			return list.get(0);
		} else {
		
			return null;
		}
	}
	@Override
	public String itemID() {
		return interactionID;
	}

	@Override
	public String itemType() {
		return "likertInteraction";
	}

	@Override
	public String itemLabel() {
		return plainText();
	}

	public String plainText() {
		return Utils.htmlToText(prompt);
		
	}
	
	@Override
	public int rowCount() {
		// Adds one row per source option to the base count; for example, a base of 1 with 3
		// options gives 4.
		int count = super.rowCount();
		count += getSource().size();
		
		return count;
	}
	
	@Override
	public List<MkmVO> navChildren() {
		return null;
	}
	
	@Override
	public List<MkmVO> itemChildren() {
		return null;
	}

	@Override
	public AssessmentItem parent() {
		return getOwner();
	}

	/**
	 * Works on the cached list in place, so a shuffle or sort also changes what later getSource
	 * callers see. Options with a null displayIndex count as 0; for example, indexes 2, null and 1
	 * sort to null, 1, 2. Collections.sort is stable, so ties keep their current order.
	 */
	public List<LikertOption> sourceList() {
		List<LikertOption> list = getSource();
		if(Boolean.TRUE.equals(shuffle)) {
			Collections.shuffle(list, new Random());
			return list;
		}
		Collections.sort(list, new Comparator<LikertOption>() {

			@Override
			public int compare(LikertOption i, LikertOption r) {
				Integer ind = i.getDisplayIndex();
				if(ind == null) ind = 0;
				Integer ind1 = r.getDisplayIndex();
				if(ind1 == null) ind1 = 0;


				
				
				return ind.compareTo(ind1);
			}

		});
		
		return list;
	}
	
    /**
     * Always sorted by display index; targets are never shuffled.
     */
    public List<LikertOption> targetList() {
       List<LikertOption> list = getTarget();
       Collections.sort(list, new Comparator<LikertOption>() {

          @Override
          public int compare(LikertOption i, LikertOption r) {
             Integer ind = i.getDisplayIndex();
             if(ind == null) ind = 0;
             Integer ind1 = r.getDisplayIndex();
             if(ind1 == null) ind1 = 0;
             return ind.compareTo(ind1);
          }
       });
       return list;
    }
	
	@Override
	public void amountComplete(Point tally) {
		tally.x += getSource().size();
		
		tally.y += getLikertResponse().getLikertOptionAnswers().size();
		
	}
	
	@Override
	public void reset(AbstractDaoSession inSession) {
		super.reset(inSession);
		
		List<LikertOption> options = getSource();
		for(LikertOption option : options) {
			option.setTarget(null);
		}
		
		DaoSession session = (DaoSession) inSession;
		session.getLikertOptionDao().updateInTx(options);
		
		getLikertResponse().reset(inSession);
	}
	
	@Override
	public void allResults(JSONArray params) {
		JSONArray values = new JSONArray();
		
		InteractionResponse res = getLikertResponse();
		for(LikertOption opt : res.getLikertOptionAnswers()) {
			values.put(opt.getLikertOptionID() + " " + opt.getTarget().getLikertOptionID());
		}
		
		JSONObject mapping = new JSONObject();
		
		try {
			mapping.put("identifier", interactionID);
			mapping.put("type", 0);
			
			
			mapping.put("values", values);
			mapping.put("score", "");
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		params.put(mapping);
	}
	
	@Override
	public Interaction duplicate(AbstractDaoSession inSession, long owner) {
		Likert other = (Likert) Likert.newInst(inSession);
		
		other.setCorrectResponses(correctResponses);
		other.setScore(score);
		other.setPrompt(prompt);
		other.setShuffle(shuffle);
		other.setMaxAssociations(maxAssociations);
		other.setMinAssociations(minAssociations);
		other.setDisplayIndex(displayIndex);
		other.setInteractionID(interactionID);
		other.setIsLeaf(isLeaf);
		other.setParentID(owner);
		other.setType(type);
		other.setSecondaryID(secondaryID);
		
		DaoSession session = (DaoSession) inSession;
		
		Map<String, LikertOption> tElements = new HashMap<String, LikertOption>();
		Map<String, LikertOption> sElements = new HashMap<String, LikertOption>();
		
		List<LikertOption> targets = getTarget();
		List<LikertOption> newTargets = new ArrayList<LikertOption>();
		for(LikertOption target : targets) {
			// other already has an id because newInst inserted it.
			LikertOption tar = (LikertOption) target.duplicate(inSession, other.getId());
			tar.setTargetParent(other);
			
			newTargets.add(tar);
			
			// Keyed by option ID; if two targets share an ID, the later copy replaces the earlier
			// one in the map.
			tElements.put(tar.getLikertOptionID(), tar);
		}
		session.getLikertOptionDao().updateInTx(newTargets);
		
		List<LikertOption> options = getSource();
		List<LikertOption> newOptions = new ArrayList<LikertOption>();
		for(LikertOption opt : options) {
			LikertOption cl = (LikertOption) opt.duplicate(inSession, other.getId());
			cl.setSourceParent(other);
			
			sElements.put(cl.getLikertOptionID(), cl);
			
			// A source with no target stays unpaired; a target ID that was not copied gives a null
			// target.
			if(opt.getTarget() != null)
				cl.setTarget(tElements.get(opt.getTarget().getLikertOptionID()));
			
			newOptions.add(cl);
			
		}
		session.getLikertOptionDao().updateInTx(newOptions);
		
		// The response state is copied first; then each original answer is matched to the copied
		// source with the same option ID.
		other.getLikertResponse().populateFrom(inSession, getLikertResponse());
		List<LikertOption> answers = new ArrayList<LikertOption>();
		for(LikertOption opt : getLikertResponse().getLikertOptionAnswers()) {
			LikertOption cl = sElements.get(opt.getLikertOptionID());
			// The field is read directly; newInst has already set it through setLikertResponse.
			cl.setAnswerOwner(other.likertResponse);
			answers.add(cl);
		}
		
		session.getLikertOptionDao().updateInTx(answers);
		
		// Saves the copied fields and the new ir_responseId in one update.
		other.update();
		
		return other;
	}
	
	@Override
	public void mapInResults(AbstractDaoSession inSession, JSONObject obj) {
		if(getLikertResponse() != null) {
			Map<String, LikertOption> sElements = new HashMap<String, LikertOption>();
			for(LikertOption opt : getSource()) {
				sElements.put(opt.getLikertOptionID(), opt);
			}
			
			Map<String, LikertOption> tElements = new HashMap<String, LikertOption>();
			for(LikertOption opt : getTarget()) {
				tElements.put(opt.getLikertOptionID(), opt);
			}
			
			JSONArray vals = Utils.arrayForKey("values", obj);
			List<LikertOption> answers = new ArrayList<LikertOption>();
			// Entries that cannot be read are logged and skipped, so the other pairings are still
			// saved.
			for(int i = 0; i < vals.length(); i++) {
				try {
					String[] values = vals.getString(i).split(" ");
					LikertOption cl = sElements.get(values[0]);
					cl.setTarget(tElements.get(values[1]));
					cl.setAnswerOwner(getLikertResponse());
					
					answers.add(cl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			DaoSession session = (DaoSession) inSession;
			session.getLikertOptionDao().updateInTx(answers);
		}
	}
	
	@Override
	public void deleteChildren(DaoSession session) {
		List<LikertOption> options = getSource();
		session.getLikertOptionDao().deleteInTx(options);
		
		List<LikertOption> tiles = getTarget();
		session.getLikertOptionDao().deleteInTx(tiles);
		
		resetSource();
		resetTarget();
		
		session.getInteractionResponseDao().delete(getLikertResponse());
	}

	
}
