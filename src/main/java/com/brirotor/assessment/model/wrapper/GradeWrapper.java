package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.GradeVO;
import com.brirotor.assessment.model.base.Interaction;

public class GradeWrapper extends Wrapper {

    private GradeVO grade;

    public GradeVO getGrade() {
        return grade;
    }

    public void setGrade(GradeVO grade) {
        this.grade = grade;
    }

    /**
     * Delegates to the grade, so setGrade must be called first or this throws a
     * NullPointerException.
     */
    @Override
    public String itemType() {
        return this.grade.itemType();
    }

    @Override
    public Interaction interaction() {
        return this.grade;
    }
}
