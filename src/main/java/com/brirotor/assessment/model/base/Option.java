/*
 * Minimal MkmVO subtype whose display index is always zero.
 */
package com.brirotor.assessment.model.base;

import com.brirotor.mkmbase.model.base.MkmVO;

public class Option extends MkmVO
{

    public Integer getDisplayIndex()
    {
        return 0;
    }
}
