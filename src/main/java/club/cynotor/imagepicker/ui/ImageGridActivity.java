/*
 * Runs the main picker screen. An ImageScanner reports the device's folders, which fill a
 * four-column grid, and a folder popup switches between them. The selection lives in the
 * ImagePicker singleton, and this activity listens to it to update the next button and grid cells.
 * A tap opens the preview (multi-select) or goes to crop or submit (single-select). The camera
 * (request 1001), crop (1002) and preview (1003) report back through onActivityResult, where the
 * preview's codes 1004 and 1005 mean confirm and stay. submitSelection either returns the
 * selection or opens the edit screen with publishContent as JSON, and selectedPaths keeps photos
 * from being added to publishContent twice.
 */
package club.cynotor.imagepicker.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.ui.image.FrescoImageLoader;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.widget.FolderPopupWindow;
import club.cynotor.base.callback.Callback;
import club.cynotor.imagepicker.ImagePicker;
import club.cynotor.imagepicker.ImagePickerCache;
import club.cynotor.imagepicker.ImageScanner;
import club.cynotor.imagepicker.R;
import club.cynotor.imagepicker.adapter.ImageListAdapter;
import club.cynotor.imagepicker.adapter.MediaFolderAdapter;
import club.cynotor.imagepicker.model.ImageFolder;
import club.cynotor.imagepicker.util.DimenUtils;
import club.cynotor.imagepicker.view.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class ImageGridActivity extends ImageBaseActivity implements View.OnClickListener, ImageListAdapter.OnImageClickListener, ImageScanner.ScanCallback, ImagePicker.SelectionListener {



    private TextView nextButton;
    private TextView backButton;
    private TextView titleText;
    private RecyclerView recyclerView;
    private ImageView arrowView;

    private ImagePicker imagePicker;

    private MediaFolderAdapter folderAdapter;
    private FolderPopupWindow folderPopup;
    private List<ImageFolder> folders;
    private ImageListAdapter imageAdapter;
    /**
     * Taken from the "immediate_take_photos" extra and kept across recreation. When set, a camera
     * result with no data closes this screen.
     */
    private boolean immediateTakePhotos = false;

    /**
     * Photos carried to the edit screen. It is seeded from the "publish_content" JSON extra, grows
     * in submitSelection and shrinks when an image is deselected.
     */
    private PublishData publishContent = new PublishData();
    private boolean openForEdit;

    /**
     * Paths already in publishContent. It is kept in step with it, so that submitSelection adds
     * only newly picked images.
     */
    private HashSet<String> selectedPaths = new HashSet<>();

    /**
     * fillAfter keeps the arrow at its final angle, so the clockwise turn on open and the
     * anticlockwise turn on dismiss flip it back and forth.
     */
    private void rotateArrow(final int id) {
        Animation animation = AnimationUtils.loadAnimation(this, id);
        animation.setFillAfter(true);
        arrowView.startAnimation(animation);
    }

    /**
     * Builds a new popup on each call but does not show it; onClick shows it. Back and next are
     * hidden while it is open and made visible again on dismiss.
     */
    private void showFolderPopup() {
        backButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);

        rotateArrow(R.anim.anim_rotate_clockwise_180);

        folderPopup = new FolderPopupWindow(this, folderAdapter);
        folderPopup.setOnItemClickListener(new FolderPopupWindow.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                folderAdapter.setSelectedPosition(position);
                // Keeps the adapter highlight and the picker's current folder in step;
                // onImageClick indexes into the picker's current folder items.
                imagePicker.setCurrentFolder(position);
                folderPopup.dismiss();

                ImageFolder imageFolder = (ImageFolder)adapterView.getAdapter().getItem(position);
                if (null != imageFolder) {
                    imageAdapter.setItems(imageFolder.images);
                    titleText.setText(imageFolder.name);
                }
            }
        });
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                rotateArrow(R.anim.anim_rotate_anticlockwise_180);
            }
        });
    }

    private void submitSelection() {
        // In edit mode each selected item whose path is not yet in selectedPaths becomes a
        // PhotoEditItem, and the edit screen opens without finishing this one. Otherwise the
        // selection is returned under "selected_images".
        if (openForEdit) {
            if (publishContent == null) {
                publishContent = new PublishData();
            }
            for (ImageItem item : imagePicker.getSelectedItems()) {
                if (!selectedPaths.contains(item.path)) {
                    selectedPaths.add(item.path);
                    PhotoEditItem photoItem = new PhotoEditItem();
                    photoItem.setImageItem(item);
                    publishContent.getPhotos().add(photoItem);
                }
            }
            startActivity(Navigator.getEditPhotosIntent(this, PublishData.toJson(publishContent).toString(), 0));
        } else {
            Intent intent = new Intent();
            intent.putExtra("selected_images", imagePicker.getSelectedItems());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onImageSelectionChanged(int count, ImageItem item, boolean selected) {
        // A null item comes from the refresh call in onCreate. Only a deselection changes
        // publishContent here; additions wait for submitSelection.
        if (item != null) {
            if (!selected) {
                selectedPaths.remove(item.path);
                // Builds a new list without every photo that has the deselected path.
                ArrayList<PhotoEditItem> newList = new ArrayList<>();
                for (PhotoEditItem temp : publishContent.getPhotos()) {
                    if (!item.path.equals(temp.getImageItem().path)) {
                        newList.add(temp);
                    }
                }
                publishContent.setPhotos(newList);
            }
        }
        // The label is formatted with the count and the limit, for example 2 with a limit of 9.
        // With nothing selected the button is disabled and grey.
        if (imagePicker.getSelectedCount() > 0) {
            nextButton.setText(getString(R.string.ip_select_complete, imagePicker.getSelectedCount(), imagePicker.getSelectLimit()));
            nextButton.setEnabled(true);
            nextButton.setTextColor(ContextCompat.getColor(this,R.color.bn_red_normal));
        } else {
            nextButton.setText(getString(R.string.ip_complete));
            nextButton.setEnabled(false);
            nextButton.setTextColor(ContextCompat.getColor(this,R.color.black_99));
        }

        // Starts past the camera cell when it is shown, and refreshes only the first cell whose
        // path matches the changed item.
        int start = imagePicker.isShowCamera() ? 1 : 0;
        int count2 = imageAdapter.getItemCount();
        for (int i = start; i < count2; i++) {
            if (imageAdapter.getItem(i).path != null && imageAdapter.getItem(i).path.equals(item.path)) {
                imageAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onImageClick(View view, ImageItem item, int position) {
        // Adapter positions count the camera cell, so with the camera shown adapter position 3
        // becomes index 2 in the current folder items.
        if (imagePicker.isShowCamera()) position--;

        if (imagePicker.isMultiSelect()) {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            intent.putExtra("selected_image_position", position);
            // The folder items go to the preview through ImagePickerCache under this key, not in
            // the intent. The preview's answer returns under request 1003.
            ImagePickerCache.getInstance().put("dh_current_image_folder_items", imagePicker.getCurrentFolderItems());
            startActivityForResult(intent, 1003);
        } else {

            // Single-select replaces the whole selection with the tapped image, then crops
            // (request 1002) or submits at once.
            imagePicker.clearSelected();
            imagePicker.setItemSelected(position, imagePicker.getCurrentFolderItems().get(position), true);
            if (imagePicker.isCropRequested()) {
                Intent intent = new Intent(this, ImageCropActivity.class);
                startActivityForResult(intent, 1002);
            } else {
                submitSelection();
            }
        }
    }

    @Override
    public void onScanned(ArrayList<ImageFolder> imageFolders) {
        hideLoading();
        this.folders = imageFolders;
        imagePicker.setFolders(imageFolders);
        if (imageFolders.size() == 0) {
            imageAdapter.setItems(null);
        } else {
            imageAdapter.setItems(imageFolders.get(0).images);
        }
        imageAdapter.setOnImageClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, DimenUtils.dpToPx(this, 2.0f), false));
        recyclerView.setAdapter(imageAdapter);
        folderAdapter.setFolders(imageFolders);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles results with no data or no extras: camera success (1001), crop success (1002),
        // or any other such result while in immediate camera mode, which closes the screen.
        if (data == null || data.getExtras() == null) {
            if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
                // The captured file is announced to the media scanner and becomes the only
                // selected item, at index 0.
                ImagePicker.notifyMediaScan(this, imagePicker.getCameraFile());
                String imagePath = imagePicker.getCameraFile().getAbsolutePath();
                ImageItem imageItem = new ImageItem();
                imageItem.path = imagePath;
                imagePicker.clearSelected();
                imagePicker.setItemSelected(0, imageItem, true);
                if (imagePicker.isCropRequested()) {
                    Intent intent = new Intent(this, ImageCropActivity.class);
                    startActivityForResult(intent, 1002);
                } else {
                    submitSelection();
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
                ArrayList<ImageItem> images = data.getParcelableArrayListExtra("selected_images");
                imagePicker.setSelectedItems(images);
                submitSelection();
            } else if (immediateTakePhotos) {
                finish();
            }
        } else if (resultCode == 1005) {
            // Preview closed without confirming: stay on the grid.
        } else if (resultCode == 1004) {
            submitSelection();
        } else {
            // Any other result that carries extras, such as the crop screen's RESULT_OK intent, is
            // passed on as this screen's result when it holds "selected_images". The grid then
            // finishes either way.
            if (data.getSerializableExtra("selected_images") != null) {
                setResult(Activity.RESULT_OK, data);
            }
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_next) {
            submitSelection();
        } else if (id == R.id.tv_des) {
            // folders stays null until onScanned, so taps on the title before the scan finishes
            // are ignored.
            if (folders == null) {
                return;
            }
            showFolderPopup();
            folderAdapter.setFolders(folders);
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            } else {
                folderPopup.showAtLocation(titleText, Gravity.NO_GRAVITY, 0, 0);
                // The selected position minus one, unless it is 0, is passed to selectItem: 3
                // gives 2, and 0 stays 0.
                int index = folderAdapter.getSelectedPosition();
                if (index != 0) {
                    index--;
                }
                folderPopup.selectItem(index);
            }
        } else if (id == R.id.btn_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_grid);

        imagePicker = ImagePicker.getInstance();
        Intent intent = getIntent();

        // Uses FrescoImageLoader when no loader is set. The listener added here is removed in
        // onDestroy.
        if (imagePicker.getImageLoader() == null) {
            imagePicker.setImageLoader(FrescoImageLoader.getInstance());
        }
        imagePicker.prepare();
        imagePicker.addSelectionListener(this);

        if ((intent != null) && (intent.getExtras() != null)) {
            immediateTakePhotos = intent.getBooleanExtra("immediate_take_photos", false);
            // Immediate camera mode either asks for the camera permission (request 2, handled in
            // onRequestPermissionsResult) or opens the camera under request 1001.
            if (immediateTakePhotos) {
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
                } else {
                    imagePicker.openCamera(this, 1001);
                }
            }

            boolean needCrop = intent.getBooleanExtra("need_crop", false);
            imagePicker.setNeedCrop(needCrop);
            String publishData = getIntent().getStringExtra("publish_content");
            // If parsing throws, publishContent keeps the empty PublishData from its field
            // initializer.
            if (!TextUtils.isEmpty(publishData)) {
                try {
                    JSONObject publishJson = new JSONObject(publishData);
                    publishContent = new PublishData(publishJson);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                publishContent = new PublishData();
            }
            // Seeds the picker selection and selectedPaths from photos already being edited, so
            // they show as selected and are not added again.
            ArrayList<ImageItem> selectedList = new ArrayList<>();
            for (PhotoEditItem temp : publishContent.getPhotos()) {
                selectedList.add(temp.getImageItem());
                selectedPaths.add(temp.getImageItem().path);
            }
            imagePicker.setSelectedItems(selectedList);

            // The limit defaults to 1. Any value below 1 switches to single-select, so the default
            // of 1 still gives multi-select with a limit of 1.
            int limit = intent.getIntExtra("limit", 1);
            if (limit < 1) {
                imagePicker.setMultiSelect(false);
            } else {
                imagePicker.setMultiSelect(true);
                imagePicker.setSelectLimit(limit);
            }
            openForEdit = intent.getBooleanExtra("OPEN_FOR_EDIT", false);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        // Only multi-select needs the next button; single-select submits on tap.
        if (imagePicker.isMultiSelect()) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }

        titleText = (TextView) findViewById(R.id.tv_des);
        titleText.setText(getString(R.string.ip_all_images));
        titleText.setOnClickListener(this);
        arrowView = (ImageView) findViewById(R.id.iv_arrow);


        folderAdapter = new MediaFolderAdapter(this, null);
        imageAdapter = new ImageListAdapter(this, null);
        // Sets the next button's starting state; the null item skips the publishContent update.
        onImageSelectionChanged(0, null, false);

        // The storage permission is checked at run time only above Jelly Bean. The scanner
        // receives this activity as its ScanCallback, and storage request 1 is handled in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new ImageScanner(this);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            new ImageScanner(this);
        }

        // Cancelling the loading dialog closes the screen; onScanned hides it.
        showCancelableLoading(new Callback() {
            @Override
            public void onDone() {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the singleton, which would otherwise keep a reference to this destroyed
        // activity.
        imagePicker.removeSelectionListener(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is storage and starts the scan. Request code 2 is the camera and opens it
        // under 1001. A denial only shows a toast.
        if (requestCode == 1) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                new ImageScanner(this);
            } else {
                showToast(getString(R.string.storage_permission_deny));
            }
        } else if (requestCode == 2) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                imagePicker.openCamera(this, 1001);
            } else {
                showToast(getString(R.string.camera_permission_deny));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring the flag keeps a camera result with no data closing the screen after the
        // activity is recreated.
        this.immediateTakePhotos = savedInstanceState.getBoolean("immediate_take_photos", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("immediate_take_photos", this.immediateTakePhotos);
    }
}
