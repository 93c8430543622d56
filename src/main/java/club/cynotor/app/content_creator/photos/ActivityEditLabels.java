/*
 * A full-screen activity over the last blurred background that creates or edits a photo label with
 * a description and a location. The label_desc and label_location extras choose the mode. The
 * shared Amap location service is started at the same time to get coordinates that seed the
 * location search. Tapping the location field opens ActivityLocationSearch with request code 11,
 * and the chosen item's name and id fill the field and siteId. Complete returns RESULT_OK with the
 * description, location and site id. Delete returns code 111 after a confirmation. onDestroy stops
 * locating, clears the callback and releases the blur.
 */
package club.cynotor.app.content_creator.photos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.blur.ActivityBlurManager;
import club.cynotor.app.content_creator.controllers.label.LabelEditText;
import club.cynotor.app.core.location.api.LocationCallback;
import club.cynotor.app.core.location.api.LocationInfo;
import club.cynotor.app.core.location.api.LocationService;
import club.cynotor.app.core.location.provider.AmapLocationService;
import club.cynotor.app.core.runtime.model.ItemList;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.component.ActivityLocationSearch;
import club.cynotor.base.log.DebugLog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * define the activity to edit labels
 */
public class ActivityEditLabels extends FragmentActivity implements View.OnClickListener, LocationCallback{

    private LabelEditText descEdit;
    private LabelEditText locationEdit;

    private LocationService locationProvider;
    /**
     * Stays 0.0 until onLocation delivers a fix, and is passed to the search as is.
     */
    private double longitude;
    private double latitude;
    private String address;
    /**
     * Set only from a location search result, so it is null in the saved result if the user never
     * searched.
     */
    private String siteId;

    /**
     * True when both incoming extras are empty; it decides whether cancel asks for confirmation.
     */
    private boolean creating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The window flags are set before setContentView so the layout is shown full screen from
        // the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_labels);

        // apply the last blur background
        ActivityBlurManager.getInstance().applyBlurBackground(this);

        // The views must exist before locating starts, because the location result and the search
        // use them.
        initViews();
        initLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (locationProvider != null) {
            locationProvider.stopLocating();
            // Detaches this activity from the shared provider instance obtained in initLocation,
            // so later callbacks no longer reach it.
            locationProvider.setCallback(null);
        }

        // release the blur activity
        ActivityBlurManager.getInstance().release();
    }

    private void initViews() {

        TextView title = (TextView) findViewById(R.id.tv_title);
        TextView subTitle = (TextView) findViewById(R.id.tv_sub_title);

        descEdit = (LabelEditText) findViewById(R.id.et_add_label_txt);
        locationEdit = (LabelEditText) findViewById(R.id.et_add_label_location);
        // With TYPE_NULL the keyboard cannot edit the field, so it works as a button that opens
        // the location search through the click listener.
        locationEdit.setInputType(InputType.TYPE_NULL);

        TextView deleteBtn = (TextView) findViewById(R.id.tv_delete_label);

        deleteBtn.setOnClickListener(this);
        locationEdit.setOnClickListener(this);

        findViewById(R.id.btn_label_complete).setOnClickListener(this);
        findViewById(R.id.btn_label_cancel).setOnClickListener(this);

        findViewById(R.id.ll_label_panel).setOnClickListener(this);

        String desc = getIntent().getStringExtra("label_desc");
        String location = getIntent().getStringExtra("label_location");

        // The label counts as new only if both extras are empty. An existing label with only a
        // location still opens in edit mode with the delete button.
        if (TextUtils.isEmpty(desc) && TextUtils.isEmpty(location)) {
            // creating one
            title.setText(getString(R.string.photo_edit_add_label_title));
            subTitle.setText(getString(R.string.photo_edit_add_label_sub_title));
            deleteBtn.setVisibility(View.GONE);
            creating = true;
        } else {
            // editing one
            title.setText(getString(R.string.photo_edit_label_title));
            subTitle.setText("");
            deleteBtn.setVisibility(View.VISIBLE);
            creating = false;
        }

        if (!TextUtils.isEmpty(desc)) {
            descEdit.setText(desc);
            // Puts the cursor after the prefilled text.
            descEdit.setSelection(desc.length());
        }

        if (!TextUtils.isEmpty(location)) {
            locationEdit.setText(location);
            locationEdit.setSelection(location.length());
        }
    }

    private void initLocation() {

        locationProvider = AmapLocationService.getInstance();
        locationProvider.setCallback(this);
        locationProvider.startLocating();
    }

    private void saveResult() {

        Intent result = new Intent();
        // The extra names match the incoming ones, so the caller reads back the same keys it sent.
        result.putExtra("label_desc", descEdit.getEditableText().toString());
        result.putExtra("label_location", locationEdit.getEditableText().toString());
        result.putExtra("label_site_id", siteId);

        setResult(RESULT_OK, result);

        exitActivity();
    }

    private void confirmDelete() {

        ToolbarActivity.createDialogBuilder(this).title(getString(R.string.dlg_delete_label_title)).positiveText(R.string.confirm).negativeText(R.string.cancel).onAny(new
                MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                if (DialogAction.POSITIVE == dialogAction) { // OK
                    materialDialog.dismiss();

                    // delete and finish
                    setResult(111);
                    exitActivity();

                } else if (DialogAction.NEGATIVE == dialogAction) { // Cancel
                    materialDialog.dismiss();
                }
            }
        }).show();
    }

    private void exitActivity() {

        finish();
        // Called right after finish, so the close uses the alpha fade animations instead of the
        // default transition.
        overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
    }

    @Override
    public void onLocationFailed(int errorCode) {

        DebugLog.debug("ActivityEditLabels", "onLocationFailed errorCode = " + errorCode);
    }

    @Override
    public void onLocation(LocationInfo locationInfo) {

        // Only the city is kept, and the coordinates seed a later location search.
        this.address = locationInfo.city;
        this.latitude = locationInfo.latitude;
        this.longitude = locationInfo.longitude;

        // One fix is enough, so locating stops after the first result.
        locationProvider.stopLocating();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 11 matches the startActivityForResult call in onClick, and only a confirmed
        // result with data is applied.
        if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            // handle the result of location search

            String result = data.getStringExtra("query_suggest");
            // The suggestion arrives as a JSON string. A JSONException is only logged and leaves
            // the field and siteId unchanged.
            try {
                JSONObject obj = new JSONObject(result);
                ItemList.Item item = new ItemList.Item(obj);

                locationEdit.setText(item.name);
                siteId = item.id;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves without setResult, so the caller gets RESULT_CANCELED, and no discard
        // confirmation is shown.
        exitActivity();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_label_complete) {
            saveResult();
        } else if (id == R.id.btn_label_cancel) {
            // The confirmation appears only when creating and at least one field is non-empty;
            // editing mode cancels at once.
            if (creating && (!TextUtils.isEmpty(descEdit.getText().toString())
                    || !TextUtils.isEmpty(locationEdit.getText().toString()))) {
                ToolbarActivity.createDialogBuilder(this).title(getString(R.string.dlg_exit_add_label)).positiveText(R.string.confirm).negativeText(R
                        .string.cancel).onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        if (DialogAction.POSITIVE == dialogAction) { // OK
                            materialDialog.dismiss();
                            exitActivity();

                        } else if (DialogAction.NEGATIVE == dialogAction) { // Cancel
                            materialDialog.dismiss();
                        }
                    }
                }).show();
            } else {
                exitActivity();
            }
        } else if (id == R.id.tv_delete_label) {
            confirmDelete();
        } else if (id == R.id.et_add_label_location) {
            Intent searchLocation = new Intent(this, ActivityLocationSearch.class);
            // Sends 0.0 coordinates when no fix has arrived yet.
            searchLocation.putExtra("search_lat", latitude);
            searchLocation.putExtra("search_lng", longitude);
            // The current location text goes to the search as its starting query.
            searchLocation.putExtra("label_location", locationEdit.getEditableText().toString());

            startActivityForResult(searchLocation, 11);
        } else if (id == R.id.ll_label_panel) {
            // toggle input method
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
