/*
 * Holds one attachment record: a file's bytes, its name, its original device path, a submitted
 * flag, the owning user id and a key to an InteractionResponse. The DAO gives an instance its
 * DaoSession when attaching it, which enables the lazy getOwnedBy lookup and the delete, update
 * and refresh shortcuts. selectById and mapInOrCreate find records by attachment id, limited to
 * the current user, and mapInOrCreate relies on newInst having inserted, and so attached, a new
 * instance before calling update on it. fileAsData returns stored bytes or reads them from
 * originalFilePath, while clear, reset and populateFrom change fields and write them back at once.
 */
package com.brirotor.assessment.model.base;

import android.graphics.Bitmap;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.AttachmentUtils;
import com.brirotor.mkmbase.utils.BitmapUtils;
import com.brirotor.mkmbase.utils.Utils;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Entity mapped to table "ATTACHMENT".
 */
public class Attachment extends MkmVO {

    private Long id;
    private String attachmentID;
    private byte[] filedata;
    private String filename;
    private String originalFilePath;
    private Boolean submitted;
    private String userID;
    /**
     * Key of the owning InteractionResponse; getOwnedBy and setOwnedBy keep it in step with
     * ownedBy.
     */
    private Long ira_responseId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AttachmentDao myDao;

    private InteractionResponse ownedBy;
    /**
     * Key for which ownedBy was last loaded or set; getOwnedBy compares it with ira_responseId to
     * decide on a reload.
     */
    private Long ownedBy__resolvedKey;


	static  	String	alphabet = "abcdefghijklmnopqrstuvwxyz";

    public Attachment() {
    	super();
    }

    public Attachment(Long id) {
        this.id = id;
    }

    public Attachment(Long id, String attachmentID, byte[] filedata, String filename, String originalFilePath, Boolean submitted, String userID, Long ira_responseId) {
        this.id = id;
        this.attachmentID = attachmentID;
        this.filedata = filedata;
        this.filename = filename;
        this.originalFilePath = originalFilePath;
        this.submitted = submitted;
        this.userID = userID;
        this.ira_responseId = ira_responseId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null and delete, update and refresh then
        // throw DaoException.
        myDao = daoSession != null ? daoSession.getAttachmentDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
 
    public String getAttachmentID() {
        return attachmentID;
    }

    public void setAttachmentID(String attachmentID) {
        this.attachmentID = attachmentID;
    }
 
    public byte[] getFiledata() {
        return filedata;
    }

    public void setFiledata(byte[] filedata) {
        this.filedata = filedata;
    }
 
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
 
    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
    }
 
    public Boolean getSubmitted() {
        return submitted;
    }

    public void setSubmitted(Boolean submitted) {
        this.submitted = submitted;
    }
 
    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
 
    public Long getIra_responseId() {
        return ira_responseId;
    }

    public void setIra_responseId(Long ira_responseId) {
        this.ira_responseId = ira_responseId;
    }
 
    /** To-one relationship, resolved on first access. */
    public InteractionResponse getOwnedBy() {
        Long __key = this.ira_responseId;
        // Reloads when nothing was resolved yet or the key changed, e.g. after
        // setIra_responseId(8) on an entity resolved for 7 the next call loads 8.
        if (ownedBy__resolvedKey == null || !ownedBy__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            InteractionResponseDao targetDao = daoSession.getInteractionResponseDao();
            ownedBy = targetDao.load(__key);
            ownedBy__resolvedKey = __key;
        }
        return ownedBy;
    }

    public void setOwnedBy(InteractionResponse ownedBy) {
        this.ownedBy = ownedBy;
        // The resolved key is set to the same value, so the next getOwnedBy returns this object
        // without a lookup; passing null clears both.
        ira_responseId = ownedBy == null ? null : ownedBy.getId();
        ownedBy__resolvedKey = ira_responseId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // These shortcuts work only after __setDaoSession was given a session.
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

	public  static  MkmVO  newInst(AbstractDaoSession session) {
		final Attachment  newInst = new Attachment();
		// The new row records the current user's id before insertion, which selectById later
		// filters on.
		newInst.setUserID(Delegate.inst().getModel().getUser().getUserID());
		((DaoSession) session).getAttachmentDao().insert(newInst);
		return newInst;
	}
	
	public static MkmVO mapInOrCreate(AbstractDaoSession session, JSONObject jsonObj) {
		// The JSON "id" is looked up first for this user; a record is created and given that id
		// only when none exists, so repeated calls with one id return the same record.
		String attachmentID = Utils.stringForKey("id", jsonObj);
		Attachment attachment = (Attachment) Attachment.selectById(session, attachmentID);
		if (attachment == null) {
			attachment = (Attachment) Attachment.newInst(session);
			attachment.setAttachmentID(attachmentID);
			attachment.update();
		}
		return attachment;
	}
	
	public  static  MkmVO  selectById(AbstractDaoSession session, String id) {
		String  userID = Delegate.inst().getModel().getUser().getUserID();
		// Both the attachment id and the current user id must match; with several matches the
		// first list element wins, and no match gives null.
		List<Attachment> items = ((DaoSession) session).getAttachmentDao().queryBuilder()
						.where(com.brirotor.assessment.model.base.AttachmentDao.Properties.AttachmentID.eq(id),
								com.brirotor.assessment.model.base.AttachmentDao.Properties.UserID.eq(userID)).list();
		return items.size() > 0 ? items.get(0) : null;
	}

	@Override
	public  List<MkmVO>  itemChildren() {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

	@Override
	public  List<MkmVO>  navChildren() {
		return null;
	}

	@Override
	public  String  itemID() {
		return attachmentID;
	}
	
	@Override
	public  String  itemType() {
		return null;
	}
	
	@Override
	public  String  itemLabel() {
		return filename;
	}

	
	/**
	 * Clears only the file fields and writes them back; attachmentID, submitted, user and owner
	 * stay, and the entity must be attached.
	 */
	public  void clear(AbstractDaoSession session) {
		filedata = null;
		filename = null;
		originalFilePath = null;
		update();
	}

	public   boolean   isEmpty()	{
		// Emptiness depends on filename alone: null or "" counts as empty even if filedata is set.
		return (filename == null || filename.length() == 0);
	}
	
	
	public   String  createFilename()	{
		// Takes up to the first four characters of the owner's label, then removes spaces, e.g.
		// "Ab cdef" gives "Ab c" then "Abc", and the name "Abc_" plus the formatted current time.
		final   String  filenamePrefix =  this.getOwnedBy().owner().itemLabel().substring(0, Math.min(this.getOwnedBy().owner().itemLabel().length(), 4)).replaceAll(" ", "");
		return  filenamePrefix + "_"	+ Utils.timestampFormatter().format(new Date());
	}
	
	public   String  createFilenameWithExtension(String ext)	{
		return  createFilename() + "." + ext;
	}
	
	public   String  createUniqueFilename(String suffix)	{
		// Same prefix and timestamp as createFilename, with "_" and the suffix added.
		final   String  filenamePrefix =  this.getOwnedBy().owner().itemLabel().substring(0, Math.min(this.getOwnedBy().owner().itemLabel().length(), 4)).replaceAll(" ", "");
		return  filenamePrefix + "_"	+ Utils.timestampFormatter().format(new Date())  +  "_" + suffix;
	}

	public   byte[]  fileAsData()	{
		// Stored bytes are returned only when a filename is also set; otherwise the file is read
		// again from originalFilePath.
		if (filename != null &&  filedata != null)	{
			return filedata;
		}
		
		String    filePath = originalFilePath;
		byte[]    dataAry = null;
		
		// Media paths go through AttachmentUtils.stripExtension before the jpg test below.
		if (AttachmentUtils.isMedia(filePath))    filePath = AttachmentUtils.stripExtension(filePath);
		
		try {
			// Paths ending in "jpg" are decoded as a scaled bitmap and re-encoded as JPEG at
			// quality 100; any other path is read raw into an array sized from the file length.
			if (filePath.endsWith("jpg"))	{
				Bitmap bitmap = BitmapUtils.getScaledBitmap(filePath);
				ByteArrayOutputStream  baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
				dataAry = baos.toByteArray();
				baos.close();
			}
			else	{
				File	attachmentFile = new File(filePath);
			    dataAry = new byte[(int)attachmentFile.length()];
			    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(attachmentFile));
			    try {
			        buf.read(dataAry, 0, dataAry.length);
			    } finally {
			        buf.close();
			    }
			}

		} catch (Exception e) {
			// The failure is logged with the path and attachment id, and dataAry is still
			// returned; it stays null if the failure came before it was assigned.
			AppEvent.log(getClass().getSimpleName() + ".fileAsData()", filePath, getAttachmentID(), false, AppEvent.APP, e);
		}
		
		return dataAry;
	}
	
	
	@Override
	public void reset(AbstractDaoSession session) {
		// Unlike clear, this also drops attachmentID and sets submitted to false; user and owner
		// are kept.
		attachmentID = null;
		filename = null;
		submitted = false;
		filedata = null;
		originalFilePath = null;
		update();
	}
	
	public void populateFrom(AbstractDaoSession session, Attachment fromAttachment) {
		this.attachmentID = fromAttachment.getAttachmentID();
		this.filename = fromAttachment.getFilename();
		this.submitted = fromAttachment.getSubmitted();
		// The bytes are cloned so the two entities never share one array; id, user and owner are
		// not copied, and the result is written to this entity's own row.
		this.filedata = fromAttachment.getFiledata() == null ?  null : (byte[]) fromAttachment.getFiledata().clone();
		this.originalFilePath = fromAttachment.getOriginalFilePath();
		this.update();
	}

}
