/*
 * Holds an attachment, its id and whether it was submitted.
 */
package com.brirotor.assessment.model;

import com.brirotor.assessment.model.base.Attachment;

public class AttachmentData {
    public Attachment   data;
    public String       dataID;
    public boolean      submitted;
}
