/*
 * Binds a list of EmailInvite rows, each with an index label, an email field and two linked
 * dropdowns: a posting, and an assessor role within that posting. Every edit writes straight into
 * the EmailInvite in data, looked up through the row holder's id when the edit happens, and is
 * followed by update(). Postings and roles are fetched from assessmentDelegate's current
 * assessment each time a row is bound. Choosing a posting fetches its roles again, then either
 * rebuilds the second dropdown through SetupAssessRole2 or hides and clears it through
 * ResetAssessorRole2. In completed mode the field and dropdowns are still shown but disabled.
 */
package com.brirotor.assessment.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirotor.assessment.R;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.model.base.EmailInvite;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AssessorPosting;
import com.brirotor.mkmbase.model.base.AssessorRole;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class EmailInviteAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    List<EmailInvite> data;
    /**
     * Shared by every row and overwritten on each bind; assessorRoles is also overwritten by the
     * posting listener and is the list SetupAssessRole2 searches.
     */
    List<AssessorPosting> postings;
    List<AssessorRole> assessorRoles;
    ListView listView;
    boolean isCompletedMode;
    Delegate appDelegate;
    AssessmentDelegate assessmentDelegate;


    public EmailInviteAdapter(Context context, List<EmailInvite> data, ListView listView, boolean isCompletedMode, AssessmentDelegate assessmentDelegate) {
        this.context = context;
        this.data = data;
        this.listView = listView;
        this.isCompletedMode = isCompletedMode;
        this.assessmentDelegate = assessmentDelegate;

        inflater = LayoutInflater.from(context);

        // make sure the calling thread has a looper
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        this.appDelegate = Delegate.inst();
    }

    public int getCount() {
        return null == data ? 0 : data.size();
    }

    public Object getItem(int position) {
        return null == data ? null : data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A single view type means every recycled view is an email_invite_cell carrying an ItemHolder
     * tag.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        final ItemHolder holder;
        final EmailInvite item = (EmailInvite) getItem(index);

        if (view == null) {
            holder = new ItemHolder();
            // listView supplies the layout params, and attachToRoot false leaves attaching the row
            // to the adapter's caller.
            view = inflater.inflate(R.layout.email_invite_cell, listView, false);

            // find the text view to set the label
            holder.indexLabel = view.findViewById(R.id.index_lbl);

            // find the edit text
            holder.entryField = view.findViewById(R.id.entry_field);

            // find the spinner
            holder.postingsDropdown = view.findViewById(R.id.postings_dropdown);
            holder.assessorRolesDropdown = view.findViewById(R.id.assessor_roles_dropdown);


            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }

        User user = this.appDelegate.getModel().getUser();

        if (holder != null) {

            // The listeners read holder.id when they fire, so a recycled row writes to the item it
            // shows now, not the one it was built for.
            holder.id = index;

            // set the text label
            CompatUtils.setTextAppearance(holder.indexLabel);
            holder.indexLabel.setTextColor(Settings.isLightText() ? 0xFFFFFFFF : 0xFF444444);
            holder.indexLabel.setTypeface(null, (Typeface.BOLD));

            // set the default value
            CompatUtils.setTextAppearance(holder.entryField);
            holder.entryField.setTextColor(Settings.isLightText() ? 0xFFFFFFFF : 0xFF444444);
            holder.entryField.setEnabled(!this.isCompletedMode);

            // set text
            holder.indexLabel.setText((item.getDisplayIndex() + 1) + "");


            // Without this, every bind would add one more watcher, and setText below would fire
            // the old one and send a redundant update() for this item.
            if (holder.emailWatcher != null) {
                holder.entryField.removeTextChangedListener(holder.emailWatcher);
            }
            holder.entryField.setText(item.getEmailAddress());

            // update value when text change
            holder.emailWatcher = new TextWatcher() {
                // Fires on every edit, including each typed character, so update() runs once per
                // change.
                public void afterTextChanged(Editable s) {
                    // get the text field's corresponding adapter id
                    EmailInvite obj = data.get(holder.id);
                    obj.setEmailAddress(s.toString());
                    obj.update();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            };
            holder.entryField.addTextChangedListener(holder.emailWatcher);

            // bind spinner data
            try {
                // Any exception along this chain, such as a missing current assessment, leaves an
                // empty postings list.
                postings = this.assessmentDelegate.currentAssessment().getItemSummary().getPostings();
            } catch (Exception e) {
                postings = new ArrayList<>(0);
            }

            // setup dropdown
            final ArrayAdapter<AssessorPosting> postingsList = new ArrayAdapter<AssessorPosting>(this.context, Settings.isDark() ? R.layout.email_invite_simple_spinner_item_dark : R.layout.email_invite_simple_spinner_item, postings);

            postingsList.setDropDownViewResource(Settings.isDark() ? R.layout.email_invite_simple_spinner_dropdown_dark : R.layout.email_invite_simple_spinner_dropdown);

            holder.postingsDropdown.setAdapter(postingsList);

            // show only when postings exist
            if (postings.size() > 0) {
                // Visibility is only ever raised here; with no postings, the dropdown keeps
                // whatever visibility it already has, from the layout or from an earlier bind.
                holder.postingsDropdown.setVisibility(View.VISIBLE);
            }

            // set a minimum height so user can tap it
            holder.postingsDropdown.setMinimumHeight(EmailInviteAdapter.dpToPx(44));

            // selected item
            AssessorPosting selectedPosting = new AssessorPosting(item.getEi_assessorRoleId1(), item.getEi_assessorRoleName1());
            // List.indexOf returns -1 when no posting equals the stored one, and that value is
            // passed to setSelection unchanged.
            int postingIndex = 0;   // default first item Please select
            if (null != selectedPosting.getId()) {
                postingIndex = postings.indexOf(selectedPosting);
            }
            holder.postingsDropdown.setSelection(postingIndex);
            holder.postingsDropdown.setEnabled(!this.isCompletedMode);

            // assessor roles for the selected posting
            try {

                // Roles are looked up by the stored posting name (role name 1), not by its id.
                assessorRoles = this.assessmentDelegate.currentAssessment().getItemSummary().getAssessorRolesByPosting(item.getEi_assessorRoleName1());

            } catch (Exception e) {
                assessorRoles = new ArrayList<>(0);
            }

            final ArrayAdapter<AssessorRole> assessorRolesList = new ArrayAdapter<AssessorRole>(this.context, Settings.isDark() ? R.layout.email_invite_simple_spinner_item_dark : R.layout.email_invite_simple_spinner_item, assessorRoles);

            // postings dropdown onChange() event
            final ItemHolder finalHolder = holder;
            // Attached after setSelection, so the selection made above runs before this listener
            // exists.
            holder.postingsDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                    // get the text field's corresponding adapter id
                    EmailInvite obj = data.get(finalHolder.id);
                    AssessorPosting posting = postingsList.getItem(i);

                    // empty assessor role ids
                    if (!String.valueOf(posting.getId()).equals(String.valueOf(obj.getEi_assessorRoleId1()))) {
                        // The ids are compared as strings, so null and null match as "null". For
                        // example, a stored id "7" with a chosen posting id "9" clears role 2,
                        // while choosing "7" again keeps it.
                        obj.setEi_assessorRoleId2("");
                        obj.setEi_assessorRoleName2("");
                    }
                    // Cleared first, so id 1 stays blank unless a real posting is chosen below.
                    obj.setEi_assessorRoleId1("");

                    if (posting.toString().equals("Please select")) {
                        // reset id and name
                        obj.setEi_assessorRoleId1("");
                        obj.setEi_assessorRoleName1("");
                    } else {
                        // update assessor role id
                        obj.setEi_assessorRoleId1(posting.getId());
                        obj.setEi_assessorRoleName1(posting.getName());
                    }
                    // Once the placeholder is chosen, role 1 is saved blank and its empty name is
                    // then used to look up roles below.
                    obj.update();

                    // assessor roles for the selected posting
                    assessorRoles = assessmentDelegate.currentAssessment().getItemSummary().getAssessorRolesByPosting(
                            posting.getName());

                    // Null and empty are both treated as having no roles, so the second dropdown
                    // is hidden and role 2 is cleared.
                    if (assessorRoles == null || assessorRoles.size() == 0) {
                        ResetAssessorRole2(finalHolder);

                    } else {
                        final ArrayAdapter<AssessorRole> assessorRolesList = new ArrayAdapter<AssessorRole>(context, Settings.isDark() ? R.layout.email_invite_simple_spinner_item_dark : R.layout.email_invite_simple_spinner_item, assessorRoles);
                        assessorRolesList.setDropDownViewResource(Settings.isDark() ? R.layout.email_invite_simple_spinner_dropdown_dark : R.layout.email_invite_simple_spinner_dropdown);

                        SetupAssessRole2(obj, finalHolder, assessorRolesList);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // setup dropdown
            assessorRolesList.setDropDownViewResource(Settings.isDark() ? R.layout.email_invite_simple_spinner_dropdown_dark : R.layout.email_invite_simple_spinner_dropdown);

            // set Assesor Role 2
            if (assessorRoles == null) {
                // Only a null list leads here; an empty list from the catch above goes to
                // SetupAssessRole2 and shows an empty dropdown.
                ResetAssessorRole2(holder);

            } else {
                SetupAssessRole2(item, holder, assessorRolesList);
            }
        }

        // Applied to every row, with the user fetched again on each bind.
        view.setBackgroundColor(Settings.isDark() ? user.color("BrandingColourDark", "#333439") : user.color("BrandingColourLight", Color.WHITE));
        return view;
    }

    /**
     * Shows the role dropdown, selects the invite's stored role 2 and saves each later choice back
     * to that invite. The index is looked up in the assessorRoles field, not in the adapter passed
     * in, so both must hold the same list.
     */
    private void SetupAssessRole2(final EmailInvite item, ItemHolder holder, final ArrayAdapter<AssessorRole> assessorRolesList) {
        holder.assessorRolesDropdown.setEnabled(!this.isCompletedMode);
        holder.assessorRolesDropdown.setVisibility(View.VISIBLE);

        // set a minimum height so user can tap it
        holder.assessorRolesDropdown.setMinimumHeight(EmailInviteAdapter.dpToPx(44));

        holder.assessorRolesDropdown.setAdapter(assessorRolesList);
        // selected item
        AssessorRole selectedAssessorRole = new AssessorRole(item.getEi_assessorRoleId2(), item.getEi_assessorRoleName2());
        int assessorRole2Index = 0;   // default first item Please select
        if (null != selectedAssessorRole.getId()) {
            assessorRole2Index = assessorRoles.indexOf(selectedAssessorRole);
        }
        holder.assessorRolesDropdown.setSelection(assessorRole2Index);


        final ItemHolder finalHolder = holder;
        // Reads data through finalHolder.id when a choice is made and saves the chosen role's id
        // and name as role 2.
        holder.assessorRolesDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // get the text field's corresponding adapter id
                EmailInvite obj = data.get(finalHolder.id);
                AssessorRole assessorRole2 = assessorRolesList.getItem(i);

                // update assessor role id
                obj.setEi_assessorRoleId2(assessorRole2.getId());
                obj.setEi_assessorRoleName2(assessorRole2.getName());
                obj.update();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Hides and disables the role dropdown and writes a blank role 2 to the row's invite, calling
     * update() even when role 2 was already blank.
     */
    private void ResetAssessorRole2(ItemHolder holder) {
        holder.assessorRolesDropdown.setEnabled(false);
        // INVISIBLE keeps the spinner's space in the layout; setting the minimum height to 0 lets
        // that space shrink.
        holder.assessorRolesDropdown.setVisibility(View.INVISIBLE);
        holder.assessorRolesDropdown.setMinimumHeight(0);

        // update invite
        EmailInvite invite = data.get(holder.id);
        invite.setEi_assessorRoleId2("");
        invite.setEi_assessorRoleName2("");
        invite.update();
    }

    /**
     * Empty text counts as valid, so an error is set only for non-empty text that
     * Utils.validateEmail rejects. A valid entry does not clear an error set earlier.
     */
    private void validate(EditText editText) {
        boolean isValid = true;
        if (editText.getText().length() > 0 && !Utils.validateEmail(editText.getText().toString())) {
            isValid = false;
        }

        if (!isValid) {
            editText.setError(this.context.getString(R.string.INVALID_EMAIL));
        }
    }


    /**
     * Stored as the row view's tag. id, emailWatcher and the spinners' listeners are replaced on
     * each bind of the row.
     */
    public class ItemHolder {
        int id;
        TextWatcher emailWatcher;
        LinearLayout background;
        TextView indexLabel;
        EditText entryField;
        Spinner postingsDropdown;
        Spinner assessorRolesDropdown;
    }

    /**
     * Uses the system display density and truncates the result; for example, 44 dp at density
     * 2.625 gives 115.5, which becomes 115 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }


}
