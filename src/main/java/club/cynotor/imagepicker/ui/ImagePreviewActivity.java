/*
 * Pages through the current folder's images and lets the user check each one, with a badge showing
 * its 1-based place in the shared ImagePicker selection. Checking stops at the picker's limit.
 * Changes go straight into the picker, which the grid reads. The screen ends with result 1004 on
 * confirm and 1005 on back.
 */
package club.cynotor.imagepicker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.imagepicker.ImagePicker;
import club.cynotor.imagepicker.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ImagePreviewActivity extends ImagePreviewBaseActivity implements View.OnClickListener, ImagePicker.SelectionListener {

    @Override
    public void onImageSelectionChanged(int count, ImageItem item, boolean selected) {
        if (imagePicker.getSelectedCount() > 0) {
            nextView.setText(getString(R.string.ip_select_complete, imagePicker.getSelectedCount(), imagePicker.getSelectLimit()));
        } else {
            nextView.setText(getString(R.string.ip_complete));
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // 1005 tells the grid to stay open without submitting.
        setResult(1005, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_next) {
            // With nothing selected, the page being viewed is selected first, so confirming always
            // returns at least one image.
            if (imagePicker.getSelectedItems().size() == 0) {
                ImageItem item = items.get(position);
                imagePicker.setItemSelected(position, item, true);
            }
            Intent intent = new Intent();
            // The items are also put in "extra_result_items", while the grid's 1004 path reads the
            // selection from the picker.
            intent.putExtra("extra_result_items", imagePicker.getSelectedItems());
            setResult(1004, intent);
            finish();
        } else if (id == R.id.tv_check) {
            ImageItem imageItem = items.get(position);
            // The check is toggled first and then tested. For example, with a limit of 9 and 9
            // selected, checking a new image shows the dialog and reverts the check, while
            // unchecking still works because the check is then off.
            checkView.setSelected(!checkView.isSelected());
            int limit = imagePicker.getSelectLimit();
            if (checkView.isSelected() && imagePicker.getSelectedCount() >= limit) {
                ToolbarActivity.createDialogBuilder(this)
                        .title(getString(R.string.max_photo_selected_tip_title))
                        .content(getString(R.string.ip_select_limit, limit))
                        .positiveText(R.string.confirm)
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (DialogAction.POSITIVE == which) {
                                    dialog.dismiss();
                                }
                            }
                        }).show();
                checkView.setSelected(false);
            } else {
                imagePicker.setItemSelected(position, imageItem, checkView.isSelected());
                if (checkView.isSelected()) {
                    // The badge is the image's index in the selection plus one.
                    checkView.setText(String.valueOf(imagePicker.getSelectedItems().indexOf(imageItem) + 1));
                } else {
                    checkView.setText("");
                }
            }
        } else if (id == R.id.iv_back) {
            Intent intent = new Intent();
            setResult(1005, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Listens to the shared selection; the call with a null item sets the starting label.
        imagePicker.addSelectionListener(this);
        onImageSelectionChanged(0, null, false);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Updates the inherited position, so onClick acts on the page now shown.
                ImagePreviewActivity.this.position = position;
                ImageItem imageItem = items.get(ImagePreviewActivity.this.position);
                boolean isSelected = imagePicker.isItemSelected(imageItem);
                checkView.setSelected(isSelected);
                if (isSelected) {
                    checkView.setText(String.valueOf(imagePicker.getSelectedItems().indexOf(imageItem) + 1));
                } else {
                    checkView.setText("");
                }
            }
        });
        // Sets the check state for the first page in the same way onPageSelected does for later
        // pages.
        ImageItem imageItem = items.get(position);
        boolean isSelected = imagePicker.isItemSelected(imageItem);
        checkView.setSelected(isSelected);
        if (isSelected) {
            checkView.setText(String.valueOf(imagePicker.getSelectedItems().indexOf(imageItem) + 1));
        } else {
            checkView.setText("");
        }
        backView.setOnClickListener(this);
        checkView.setOnClickListener(this);
        nextView.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        imagePicker.removeSelectionListener(this);
        super.onDestroy();
    }
}
