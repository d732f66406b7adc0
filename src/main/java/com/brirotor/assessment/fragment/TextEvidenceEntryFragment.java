/*
 * Edits one stored text answer in an assessment, reached through the assessment delegate's context
 * data as either a text entry or a multi-choice option. On view creation it picks the starting
 * text, shows it in the inherited text field, sets the keyboard input type by render type and
 * requests the soft keyboard. On submit it checks email answers, turns newlines into html breaks
 * for rich text, and writes the answer, an updated date and an update call to the matching
 * response before handing control to the parent. _savedText carries unsubmitted edits across view
 * recreation until onDestroy clears it. The screen is locked to portrait between onResume and
 * onPause.
 */
package com.brirotor.assessment.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brirotor.assessment.R;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.model.base.EmailEntry;
import com.brirotor.assessment.model.base.InteractionResponse;
import com.brirotor.assessment.model.base.MultiChoiceOption;
import com.brirotor.assessment.model.base.TextEntry;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.fragment.TextEntryFragment;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;

import java.util.Date;

public class TextEvidenceEntryFragment extends TextEntryFragment {
    /**
     * Read from context data under "extendedTextInteraction" and may be null. When it is null,
     * submit saves to the option instead and the title prompt falls back to an empty string.
     */
    TextEntry						textEntry;
	MultiChoiceOption						mcqOtherEntry;
    /**
     * _text holds the text loaded for display. _savedText outlives the view and is cleared only in
     * onDestroy.
     */
    String                          _text;
    String                          _savedText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView (inflater, container, savedInstanceState);

        textEntry = (TextEntry) assessmentDelegate().getContextObject().data.get("extendedTextInteraction");
        mcqOtherEntry = (MultiChoiceOption) assessmentDelegate().getContextObject().data.get("ChoiceinteractionOption");

        // Saved text is checked first so that a recreated view keeps unsubmitted edits instead of
        // reloading the stored answer.
        if(_savedText != null){
            _text = _savedText;
        }else if(mcqOtherEntry != null){
            // For an option, the answer is read from the owner's multi-choice response, while
            // submit writes through getAnswerOwner.
            _text = mcqOtherEntry.getOwner().getMultiChoiceResponse().getAnswer();
        }else if("emailInteraction".equals(textEntry.getRenderType())){
            // Email entries keep their answer on a separate email response, which is why the entry
            // is cast.
            _text = ((EmailEntry) textEntry).getEmailEntryResponse().getAnswer();
        }else if("numericalInteraction".equals(textEntry.getRenderType())){
            _text = textEntry.getTextEntryResponse().getAnswer();
        }else if("richTextinteraction".equals(textEntry.getRenderType())){
            // Stored answer may contain html, flatten it to plain text for editing
            _text = Utils.replaceHtmlLineBreaks(textEntry.getTextEntryResponse().getAnswer());
            _text = Utils.flattenHtml(_text);
            // Trimming removes leading and trailing whitespace left at the edges after the html is
            // flattened.
            _text = _text.trim();
        }else if("extendedTextInteraction".equals(textEntry.getRenderType())){
            _text = textEntry.getTextEntryResponse().getAnswer();
        }else{
            _text = textEntry.getTextEntryResponse().getAnswer();
        }

        textView.setText(_text);
        // Puts the cursor after the last character so typing continues the existing answer.
        textView.setSelection (textView.getText ().length ());

        // The 200 ms delay defers the keyboard request until after onCreateView has returned the
        // view.
        textView.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textView, 0);
            }
        }, 200);

        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textView, 0);
                // Returning false lets normal touch handling, such as focus and cursor placement,
                // continue after the keyboard request.
                return false;
            }
        });

        String saveLabel = getString(R.string.SAVE);
        submitButton.setText(saveLabel);

        // Replaces the inherited delegate with the one stored under "text_delegate".
        delegate = (TextEntryFragment.TextEntryViewDelegate) assessmentDelegate().getContextObject().data.get("text_delegate");

        checkRenderType();

        // Remember the current text so it survives view recreation
        _savedText = textView.getText().toString();

        return view;
    }

    private AssessmentDelegate assessmentDelegate() {
        return (AssessmentDelegate) getContentProvider ();
    }

    @Override
    public void applyStyles() {
        super.applyStyles();
        User user = appDelegate.getModel().getUser();

        // mutate() gives this view its own drawable state, so recoloring does not change other
        // views that share the background. The cast assumes the layout uses a GradientDrawable.
        GradientDrawable background = (GradientDrawable) textView.getBackground().mutate();
        int color = Settings.isDark()
                ? user.color("BrandingColourDark", "#333439")
                : user.color("BrandingColourLight", Color.WHITE);
        background.setColor(color);

        CompatUtils.setTextAppearance(titleLabel);
        color = user.color("TextColourWhite", Color.WHITE);
        titleLabel.setTextColor(color);
        titleLabel.setText(Utils.fromHtml(textEntry == null ? "" : textEntry.getPrompt()));

        CompatUtils.setTextAppearance(textView);

        // Dark gray is the default and is switched to white when the light text setting is on.
        color = Color.DKGRAY;
        if(Settings.isLightText()){
            color = Color.WHITE;
        }
        textView.setTextColor(color);
    }

    @Override
    public void onDestroyView() {
        // Keep the edited text so it survives view recreation
        _savedText = textView.getText().toString();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing this after destroy means a later onCreateView loads the stored answer again
        // rather than stale edits.
        _savedText = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Portrait is held only while the fragment is resumed; onPause sets it back to
        // unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    @Override
    protected void onSubmit() {
        // Trimmed once here, so both validation and the saved value ignore surrounding whitespace.
        String updatedText = textView.getText().toString().trim();

// Text entry
        if (textEntry != null) {
// Validate email entry
            if("emailInteraction".equals(textEntry.getRenderType())){
                boolean valid = true;
                // An empty email keeps valid true, so the answer can be cleared without an error.
                if(updatedText.length() > 0){
                     valid = Utils.validateEmail(updatedText);
                }

                if(!valid){
                    MainActivity activity = (MainActivity)getActivity();
                    activity.showError(getString(R.string.INVALID_EMAIL));
                    // Returning here saves nothing and leaves the fragment and the keyboard open
                    // so the user can correct the address.
                    return;
                }
            }

// Save text entry
            if ("emailInteraction".equals(textEntry.getRenderType())) {
                EmailEntry emailEntry = (EmailEntry) textEntry;

                emailEntry.getEmailEntryResponse().setAnswer(updatedText);
                emailEntry.getEmailEntryResponse().setUpdated(new Date());
                emailEntry.getEmailEntryResponse().update();

            }else{
                // Creates a response in the delegate's database session if the entry has none yet,
                // so the setters below have a target.
                if(textEntry.getTextEntryResponse() == null){
                    textEntry.setTextEntryResponse((InteractionResponse) InteractionResponse.newInst(assessmentDelegate().dbSession()));
                }

                String renderType = textEntry.getRenderType();
                if("richTextinteraction".equals(renderType)){
                    // Rich text answers are stored as html
                    updatedText = updatedText.replaceAll("\\n", "<br/>");
                    updatedText = updatedText.replaceAll("\\r", "");
                }
                textEntry.getTextEntryResponse().setAnswer(updatedText);
                textEntry.getTextEntryResponse().setUpdated(new Date());
                textEntry.getTextEntryResponse().update();
            }
            
        }
// Save option answer
        else if (mcqOtherEntry != null) {
            // Only reached when there is no text entry. The option's answer owner receives the
            // same trimmed text, date and update.
            mcqOtherEntry.getAnswerOwner().setAnswer(updatedText);
            mcqOtherEntry.getAnswerOwner().setUpdated(new Date());
            mcqOtherEntry.getAnswerOwner().update();
        }

        // The keyboard is hidden before super.onSubmit so it does not stay up after the parent
        // acts on the submit.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

        super.onSubmit();
    }

    /**
     * The default is multi-line plain text. Email replaces it with the single-line email variant,
     * and numerical input allows a sign and a decimal point.
     */
    private void checkRenderType() {
// Input type
        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (textEntry != null) {
            if("emailInteraction".equals(textEntry.getRenderType())) {
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if("numericalInteraction".equals(textEntry.getRenderType())) {
                textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }
    }
}
