/*
 * Holds what one onboarding page shows: an image reference and a background colour as ints, plus a
 * title and a body text.
 */
package com.brirotor.mkmapp.model.welcome;

public class OnboardingData {
    public int imageName;
    public String title;
    public String text;
    public int bgColor;

    public OnboardingData(int imageName, String title, String text, int bgColor) {
        this.imageName = imageName;
        this.title = title;
        this.text = text;
        this.bgColor = bgColor;
    }
}
