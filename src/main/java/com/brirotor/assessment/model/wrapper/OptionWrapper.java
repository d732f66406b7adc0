package com.brirotor.assessment.model.wrapper;

/**
 * Wrapper for the Options
 */
public class OptionWrapper extends Wrapper {

}
