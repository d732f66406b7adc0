/*
 * Drives one Likert row: a SeekBar chooses an index into a private copy of the options, and a
 * single-view carousel is scrolled to show the option at that index. While nothing is selected, a
 * prompt placeholder sits at index 0; it is removed on the first slider touch or when a selection
 * is set. setOptions and setSelectedOption use the slider and carousel without null checks, so
 * both should be set first, and options must be set before a selection. Slider changes made by the
 * user update selectedOption and notify cellDelegate. Completed mode disables the slider and
 * removes its listener.
 */
package com.brirotor.assessment.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirotor.assessment.R;
import com.brirotor.assessment.adapter.CarouselAdapter;
import com.brirotor.assessment.model.base.DaoSession;
import com.brirotor.assessment.model.base.Likert;
import com.brirotor.assessment.model.base.LikertOption;
import com.brirotor.mkmbase.delegate.Delegate;
import com.touchmenotapps.carousel.simple.HorizontalCarouselLayout;
import com.touchmenotapps.carousel.simple.HorizontalCarouselStyle;

import java.util.ArrayList;
import java.util.List;

public class LikertItemHolder {
    public Likert likert;
    public LinearLayout background;
    public TextView titleLabel;
    public TextView prompt;
    public TextView dummy;
    public View bottomBorder;
    public ImageView tick;

    public DaoSession dbSession;
    /**
     * rowValues and source are only stored and returned by this class.
     */
    private List<LikertOption> rowValues;
    private LikertOption source;
    private SeekBar slider;
    private HorizontalCarouselLayout carousel;
    private String targetLevelID;
    private Context _context;
    private List<LikertOption> options;
    private HorizontalCarouselStyle carouselStyle;
    private int _targetIndex; // -1 when no option matches the target level
    /**
     * Set true when the slider is reset to 0 because no option matches the selection, and false
     * once a match or a user change occurs.
     */
    private boolean _sliderHasTint;
    private CarouselAdapter adapter;
    private LikertOption selectedOption;
    /**
     * True while options[0] is the inserted prompt placeholder rather than a real option.
     */
    private boolean _placeHolderAdded;
    private boolean completedMode;
    public LikertCellDelegate cellDelegate;

    public LikertItemHolder(Context context) {
        _context = context;

        // One adapter is reused for every reload. The style shows one carousel view at a time at
        // full child size.
        adapter = new CarouselAdapter(context);
        carouselStyle = new HorizontalCarouselStyle(context, 0);
        carouselStyle.setHowManyViews(1);
        carouselStyle.setChildSizeRation(1);
    }

    public void setSlider(SeekBar slider){
        this.slider = slider;
        // Applies the current completed-mode state to the new slider, so setter order does not
        // matter.
        checkSlider();
    }

    public SeekBar getSlider(){
        return this.slider;
    }

    public boolean isCompletedMode() {
        return completedMode;
    }

    public void setCompletedMode(boolean completedMode) {
        this.completedMode = completedMode;
        checkSlider();
    }

    public List<LikertOption> getRowValues() {
        return rowValues;
    }

    public void setRowValues(List<LikertOption> rowValues) {
        this.rowValues = rowValues;
    }

    public LikertOption getSource() {
        return source;
    }

    public void setSource(LikertOption source) {
        this.source = source;
    }

    public void setOptions(List<LikertOption> options){
        // A copy is taken so that inserting or removing the placeholder never changes the caller's
        // list.
        this.options = new ArrayList<LikertOption>();
        this.options.addAll(options);

        slider.setVisibility(this.options.size() == 0 ? View.GONE : View.VISIBLE);
        carousel.setVisibility(this.options.size() == 0 ? View.GONE : View.VISIBLE);

        // The slider range is zero to the last index, e.g. five options give a max of 4. An empty
        // list gives 0 and both views are hidden.
        slider.setMax(this.options.size() > 0 ? this.options.size() - 1 : 0);

        checkTargetIndex();
    }

    public void setTargetLevelID(String targetLevelID){
        this.targetLevelID = targetLevelID;
        checkTargetIndex();
    }

    public void setSelectedOption(LikertOption selectedOption) {
        this.selectedOption = selectedOption;

        String sliderPrompt = Delegate.inst().getContext().getString(R.string.SLIDER_PROMPT);

        if(this.selectedOption == null){
            // No selection yet: show a prompt placeholder as the first option
            LikertOption replacement = new LikertOption();
            replacement.setText(sliderPrompt);
            // Inserting at index 0 shifts every real option up by one, so progress 0 shows the
            // prompt.
            this.options.add(0, replacement);
            _placeHolderAdded = true;
        }else if(_placeHolderAdded){
            // The first item is removed only if it still carries the prompt text.
            if(sliderPrompt.equals(this.options.get(0).getText())){
                this.options.remove(0);
            }
            _placeHolderAdded = false;
        }

        // The placeholder change comes first so that the slider position, target index and
        // carousel data are all based on the updated list.
        setSliderValue();
        checkTargetIndex();

        reload();
    }

    public LikertOption getSelectedOption() {
        return selectedOption;
    }

    private void checkTargetIndex(){
        // Reset to -1 first, so a missing, empty or "0" target, or an id that matches no option,
        // leaves no target. Example: option ids [a, b, c] with target "b" give 1.
        this._targetIndex = -1;

        if(this.options == null || targetLevelID == null || targetLevelID.length() == 0 || "0".equals(targetLevelID)){
            return;
        }

        int index = 0;
        for (LikertOption option : options) {
            if(option.getLikertOptionID() != null && option.getLikertOptionID().equals(targetLevelID)){
                this._targetIndex = index;
                return;
            }
            index += 1;
        }
    }

    public boolean setSliderValue() {
        if(slider == null){
            return false;
        }

        boolean exists = false;
        int index = 0;

        // A selection with an empty id is treated as unmatched and falls to the reset branch.
        if(this.selectedOption != null && this.selectedOption.getLikertOptionID().length() > 0){
            for (LikertOption option : options) {
                if(this.selectedOption.getLikertOptionID().equals(option.getLikertOptionID())){
                    exists = true;
                    break;
                }
                index += 1;
            }
        }

        // Example: if the selected id is at position 2, progress becomes 2; if it is not found,
        // progress and the carousel go to 0.
        if(exists){
            slider.setProgress(index);
            _sliderHasTint = false;
        }else{
            index = 0;
            slider.setProgress(0);
            _sliderHasTint = true;
        }

        carousel.scrollTo(index);

        return exists;
    }

    public void setCarousel(HorizontalCarouselLayout carousel){
        this.carousel = carousel;

        if(carousel != null){
            carousel.setStyle(carouselStyle);
            // The carousel is disabled so it moves only when the slider scrolls it; its change
            // listener does nothing.
            carousel.setEnabled(false);

            carousel.setOnCarouselViewChangedListener(new HorizontalCarouselLayout.CarouselInterface() {
                @Override
                public void onItemChangedListener(View content, int position) {

                }
            });
        }
    }

    public HorizontalCarouselLayout getCarousel(){
        return this.carousel;
    }

    private void reload(){
        if(carousel != null){
            // The adapter gets the live list, so placeholder inserts and removals appear on the
            // next reload.
            adapter.setData(options);
            carousel.setAdapter(adapter);
        }
    }

    private void checkSlider(){
        if(slider != null){
            slider.setEnabled(!completedMode);

            // In completed mode the listener is cleared entirely, in addition to the slider being
            // disabled.
            slider.setOnSeekBarChangeListener (completedMode ? null : new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if(completedMode){
                        return;
                    }

// Remove prompt option
                    if(_placeHolderAdded){
                        // Removing the placeholder shifts options down by one, so the current
                        // progress now points at a real option.
                        options.remove(0);
                        reload();
                        _placeHolderAdded = false;
                    }

                    _sliderHasTint = false;
                    // Calling with fromUser true makes a touch without movement still select the
                    // option under the thumb and notify the delegate.
                    onProgressChanged(seekBar, seekBar.getProgress(), true);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(options == null || options.size() == 0){
                        return;
                    }

                    // The carousel follows every progress change, but only user changes alter the
                    // selection below.
                    carousel.scrollTo(progress);
                    _sliderHasTint = false;

                    if(!fromUser){
                        return;
                    }

                    // Progress is used directly as an index into options.
                    selectedOption = options.get(progress);

                    if(cellDelegate != null){
                        cellDelegate.likertCellValueChanged(LikertItemHolder.this);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    /**
     * Implemented by the row's owner to learn when the user has picked a new option in this
     * holder.
     */
    public interface LikertCellDelegate{
        void likertCellValueChanged(LikertItemHolder holder);
    }
}
