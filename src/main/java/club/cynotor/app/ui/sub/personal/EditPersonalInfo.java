/*
 * Edit form for the signed-in user's nickname, sex, birthday and slogan. onCreate reads the
 * account user, and fillForm copies it into both the views and the pending fields nickname, sex,
 * birthday and slogan. Text watchers, the sex dialog and the date picker keep those pending fields
 * up to date as the user edits. On Save, saveProfile compares each pending value with the stored
 * user and sends only the ones that differ, then refreshes the account before finishing. Tapping
 * the header row opens ActivityModifyAvatar with request code 1111, and the form is refilled from
 * the refreshed account when that screen returns RESULT_OK.
 */
package club.cynotor.app.ui.sub.personal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.UserApi;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.widget.timepicker.date.DatePickerDialogFragment;
import club.cynotor.app.core.ui.widget.timepicker.date.DatePickerDialogFragment.OnDateSetListener;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.DateUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Calendar;

public class EditPersonalInfo extends ToolbarActivity implements android.view.View.OnClickListener, OnDateSetListener {
    private EditText birthdayEdit;
    private String slogan;
    private SimpleDraweeView avatarView;
    private EditText sexEdit;
    private EditText descEdit;
    private EditText nickEdit;
    private User userInfo;
    /**
     * Used both as the nickname length filter and as the limit for the cursor position in
     * fillForm.
     */
    private final int nickMaxLength = 15;
    private String nickname;
    /**
     * Pending values compared against userInfo on save. birthday is in seconds: onDateSet divides
     * milliseconds by 1000, and fillForm multiplies by 1000 to format it.
     */
    private int sex = 0;
    private long birthday = 0;

    /**
     * The picker always opens on today's date, not on the stored birthday.
     */
    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        DatePickerDialogFragment datePickerDialog = DatePickerDialogFragment.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show(this.getFragmentManager(), "DatePickerDialog");
    }

    private void saveProfile() {
        // With an empty nickname nothing happens at all: no request is sent and no toast is shown.
        if (!TextUtils.isEmpty(this.nickname)) {
            Params params = new Params();
            boolean changed = false;
            // Each field that differs from the stored user adds its own key. For example, if only
            // the slogan was edited, params holds just "slogan" and the request carries only that
            // field.
            if (!TextUtils.equals(this.userInfo.userName, this.nickname) && !TextUtils.isEmpty(this.nickname)) {
                params.put("user_name", this.nickname);
                changed = true;
            }

            // Both values are seconds, so a date picked again produces a different value only if
            // the seconds differ.
            if (this.userInfo.userBirthday != this.birthday) {
                params.addLong("user_brithday", this.birthday);
                changed = true;
            }

            if (this.userInfo.userSex != this.sex) {
                params.addInt("user_sex", this.sex);
                changed = true;
            }

            if (!TextUtils.equals(this.userInfo.slogan, this.slogan)) {
                params.put("slogan", this.slogan);
                changed = true;
            }

            // With no differences, a success toast is shown without a request, and the screen
            // stays open.
            if (changed) {
                this.showLoading();
                UserApi.updateUser(params, new ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        EditPersonalInfo.this.hideLoading();
                        if (response.isSuccess()) {
                            EditPersonalInfo.this.showLoading();
                            // The account is refreshed before finishing so the caller sees the
                            // updated user. RESULT_OK is set whatever the refresh returns.
                            AppContext.getAccount().fetchProfile(new ResponseCallback() {
                                @Override
                                public void onResponse(Response response) {
                                    EditPersonalInfo.this.hideLoading();
                                    EditPersonalInfo.this.setResult(RESULT_OK);
                                    EditPersonalInfo.this.finish();
                                }
                            });
                        } else {
                            EditPersonalInfo.this.showToast("保存失败:" + response.getMessage());
                        }

                    }
                });
            } else {
                this.showToast("保存成功");
            }

        }
    }

    @Override
    public void onDateSet(DatePickerDialogFragment dialog, int year, int month, int day) {
        // The picker's month is zero-based. Month 0 is shown as 1, so (y, 0, 5) is displayed as
        // "y-1-5".
        String formateDate = "" + year + "-" + (month + 1) + "-" + day;
        this.birthdayEdit.setText(formateDate);
        // Only year, month and day are overwritten, so the current time of day stays in the
        // instant. The value is then cut to whole seconds, the unit saveProfile compares and
        // sends.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        this.birthday = c.getTimeInMillis() / 1000L;
    }

    protected void bindViews() {
        this.avatarView = (SimpleDraweeView) findViewById(R.id.fresco_user_header);
        this.nickEdit = (EditText) findViewById(R.id.et_nick);
        this.sexEdit = (EditText) findViewById(R.id.et_sex);
        this.birthdayEdit = (EditText) findViewById(R.id.et_brithday);
        this.descEdit = (EditText) findViewById(R.id.et_persional_desc);
        this.findViewById(R.id.ll_header).setOnClickListener(this);
        this.birthdayEdit.setOnClickListener(this);
        this.sexEdit.setOnClickListener(this);
        // The birthday and sex fields can't take focus or show a cursor. A tap therefore reaches
        // onClick and opens the picker or dialog instead of the keyboard.
        this.birthdayEdit.setFocusable(false);
        this.birthdayEdit.setCursorVisible(false);
        this.birthdayEdit.setFocusableInTouchMode(false);
        this.sexEdit.setFocusable(false);
        this.sexEdit.setCursorVisible(false);
        this.sexEdit.setFocusableInTouchMode(false);
        // Limits the slogan to 50 characters.
        InputFilter[] filter0 = new InputFilter[]{new InputFilter.LengthFilter(50)};
        this.descEdit.setFilters(filter0);
        this.descEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The watchers copy text into the pending fields on every change, including the
            // setText calls in fillForm.
            public void afterTextChanged(Editable s) {
                EditPersonalInfo.this.slogan = s.toString();
            }
        });
        InputFilter[] filter1 = new InputFilter[]{new InputFilter.LengthFilter(nickMaxLength)};
        this.nickEdit.setFilters(filter1);
        this.nickEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                EditPersonalInfo.this.nickname = s.toString();
            }
        });
    }

    protected void fillForm() {
        this.avatarView.setImageURI(this.userInfo.avatarMedium);
        // A stored sex of 1 shows the man label. Any other value, including 0, shows the women
        // label.
        this.sexEdit.setText(this.userInfo.userSex == 1 ? R.string.man : R.string.women);
        this.descEdit.setText(this.userInfo.slogan);
        this.nickEdit.setText(this.userInfo.userName);
        // setText passes through the length filter, so a stored name longer than 15 characters is
        // cut to 15. The clamp keeps the cursor inside the shortened text; a 20-character name
        // puts it at 15.
        this.nickEdit.setSelection(this.userInfo.userName.length() > nickMaxLength ? nickMaxLength : this.userInfo.userName.length());
        // A stored birthday of 0 is shown as the fixed fallback value, but the birthday field
        // below stays 0. Saving therefore does not send the fallback unless the user picks a date.
        long d = this.userInfo.userBirthday == 0L ? 631123200L : this.userInfo.userBirthday;
        this.birthdayEdit.setText(DateUtil.formatDate(d * 1000L, "-"));
        // Resets the pending values to the stored ones after the setText calls, so an untouched
        // form reports no changes on save.
        this.sex = this.userInfo.userSex;
        this.slogan = this.userInfo.slogan;
        this.nickname = this.userInfo.userName;
        this.birthday = this.userInfo.userBirthday;
    }

    public void showSexDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getTopActivity());
        final String[] items = new String[]{this.getResources().getString(R.string.man), this.getResources().getString(R.string.women)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dialog position 0 (man) becomes sex 1 and position 1 (women) becomes 2, which
                // matches the way fillForm shows sex 1 as man.
                EditPersonalInfo.this.sex = which + 1;
                EditPersonalInfo.this.sexEdit.setText(items[which]);
            }
        });
        builder.show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1111 is the code passed to ActivityModifyAvatar.start. That screen refreshed the account
        // before returning OK, so the user is read again. Refilling the form also discards any
        // unsaved edits.
        if (requestCode == 1111 && resultCode == RESULT_OK) {
            this.userInfo = AppContext.getAccount().getUser();
            this.fillForm();
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_header:
                // Opens the avatar screen for a result, handled in onActivityResult under code
                // 1111.
                ActivityModifyAvatar.start(this, 1111);
                break;
            case R.id.et_sex:
                this.showSexDialog();
                break;
            case R.id.et_brithday:
                this.showDatePicker();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.edit_personal_info);
        // Order matters: bindViews attaches the watchers and filters, and fillForm then relies on
        // them to fill the pending fields and shorten the nickname.
        this.userInfo = AppContext.getAccount().getUser();
        this.bindViews();
        this.fillForm();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.edit_personal_menu, menu);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (R.id.action_save == item.getItemId()) {
            this.saveProfile();
        }

        return true;
    }
}
