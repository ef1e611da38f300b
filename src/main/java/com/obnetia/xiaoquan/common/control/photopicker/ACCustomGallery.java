/*
 * Photo picker that lists device images from the media store, newest first, grouped by the folder
 * that holds them. Once the storage permission is available, loadImages fills the full image list
 * and the folder list and shows the all-images entry. Picking a folder filters the grid, and
 * tapping a cell toggles it in mSelected up to mMaxPhotos. send returns the chosen paths in
 * selection order, optionally replacing the first with a cropped copy. It delivers them either as
 * the activity result or, when the intent has "typeid", by opening the new-post screen.
 */
package com.obnetia.xiaoquan.common.control.photopicker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.control.quickadapter.BaseAdapterHelper;
import com.obnetia.xiaoquan.common.control.quickadapter.QuickAdapter;
import com.obnetia.xiaoquan.common.entity.GalleryFile;
import com.obnetia.xiaoquan.common.entity.GalleryFolder;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.image.ImageTool;
import com.obnetia.xiaoquan.module.post.ACNewPost;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 选择本地照片（按文件夹浏览）
 */
public class ACCustomGallery extends BaseAC implements View.OnClickListener {

    /**
     * Selection limit: the MAX_PHOTOS extra, 9 when absent, forced to 1 when the "crop" extra is
     * true.
     */
    private int mMaxPhotos;

    private GridView mGridGallery;
    private ListView mFolderListView;
    private ImageView mImgNoMedia;
    private TextView mTitle;
    private Button mBtnSend;

    /**
     * Every image found, in query order. mFiles is the subset for one folder, which the grid
     * shows.
     */
    private ArrayList<GalleryFile> mAllFiles = new ArrayList<GalleryFile>();
    private ArrayList<GalleryFile> mFiles = new ArrayList<GalleryFile>();
    /**
     * Index 0 is the all-images entry, whose null sdcardPath means no filter.
     */
    private ArrayList<GalleryFolder> mFolders = new ArrayList<GalleryFolder>();
    /**
     * Kept in tap order, which becomes the order of the returned paths.
     */
    private ArrayList<GalleryFile> mSelected = new ArrayList<GalleryFile>();

    private QuickAdapter<GalleryFile> mGalleryAdapter;
    private QuickAdapter<GalleryFolder> mFolderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_gallery);

        mMaxPhotos = getIntent().getIntExtra(GalleryFile.MAX_PHOTOS, 9);
        if (getIntent().getBooleanExtra("crop", false)) {
            mMaxPhotos = 1;
        }

        mTitle = (TextView) findViewById(R.id.acCustomGallery_title);
        mBtnSend = (Button) findViewById(R.id.pick_btn_send);
        mGridGallery = (GridView) findViewById(R.id.gridGallery);
        mFolderListView = (ListView) findViewById(R.id.folderListView);
        mImgNoMedia = (ImageView) findViewById(R.id.imgNoMedia);

        findViewById(R.id.logo).setOnClickListener(this);
        mTitle.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);

        // Thumbnails are decoded at 200x200 and center-cropped. The overlay's selected state
        // mirrors isSeleted.
        mGalleryAdapter = new QuickAdapter<GalleryFile>(this, R.layout.pick_gallery_item, mFiles) {
            @Override
            protected void convert(BaseAdapterHelper helper, GalleryFile file) {
                Picasso.with(ACCustomGallery.this).load(new File(file.sdcardPath)).resize(200, 200).centerCrop()
                        .placeholder(R.color.bg_gray_trans).into((ImageView) helper.getView(R.id.imgQueue));
                helper.getView(R.id.imgQueueMultiSelected).setSelected(file.isSeleted);
            }
        };
        mGridGallery.setAdapter(mGalleryAdapter);
        mGridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(mFiles.get(position));
            }
        });
        mFolderAdapter = new QuickAdapter<GalleryFolder>(this, R.layout.pick_gallery_folder_item, mFolders) {
            @Override
            protected void convert(BaseAdapterHelper helper, GalleryFolder folder) {
                ImageView photo = helper.getView(R.id.photo);
                if (folder.photo != null) {
                    Picasso.with(ACCustomGallery.this).load(new File(folder.photo)).resize(120, 120).centerCrop()
                            .placeholder(R.color.bg_gray_trans).into(photo);
                } else {
                    photo.setImageResource(R.color.bg_gray_trans);
                }
                helper.setText(R.id.name, folder.name);
                helper.setText(R.id.count, folder.count + "张");
            }
        };
        mFolderListView.setAdapter(mFolderAdapter);
        mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFolder(mFolders.get(position));
            }
        });
        updateSendBtn();

        // From API 23 the read permission is requested at run time, and images load only in the
        // permission callback.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested. On denial
        // the empty-state image is shown.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            mImgNoMedia.setVisibility(View.VISIBLE);
        }
    }

    private void loadImages() {
        mAllFiles.clear();
        mFolders.clear();
        // LinkedHashMap keeps folders in order of first appearance. Since rows arrive newest
        // first, each folder is ranked by its newest image and takes that image as its cover.
        LinkedHashMap<String, GalleryFolder> folders = new LinkedHashMap<String, GalleryFolder>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a file path are skipped.
                if (path == null) {
                    continue;
                }
                File parent = new File(path).getParentFile();
                GalleryFile file = new GalleryFile();
                file.sdcardPath = path;
                file.folerName = parent.getAbsolutePath();
                mAllFiles.add(file);

                GalleryFolder folder = folders.get(file.folerName);
                if (folder == null) {
                    folder = new GalleryFolder();
                    folder.sdcardPath = file.folerName;
                    folder.name = parent.getName();
                    folder.photo = path;
                    folders.put(file.folerName, folder);
                }
                // For example, rows a/1, b/2, a/3 give folder a with count 2 and cover a/1, then
                // folder b with count 1.
                folder.count++;
            }
            cursor.close();
        }

        GalleryFolder all = new GalleryFolder();
        all.name = "所有图片";
        all.count = mAllFiles.size();
        if (mAllFiles.size() > 0) {
            all.photo = mAllFiles.get(0).sdcardPath;
        }
        mFolders.add(all);
        mFolders.addAll(folders.values());
        mFolderAdapter.replaceAll(mFolders);
        showFolder(all);
    }

    private void showFolder(GalleryFolder folder) {
        mFiles.clear();
        for (GalleryFile file : mAllFiles) {
            // Matching uses the exact parent-directory path, not the folder name, so two folders
            // with the same name stay apart.
            if (folder.sdcardPath == null || folder.sdcardPath.equals(file.folerName)) {
                mFiles.add(file);
            }
        }
        mTitle.setText(folder.name);
        mImgNoMedia.setVisibility(mFiles.isEmpty() ? View.VISIBLE : View.GONE);
        // Choosing a folder also closes the folder list.
        mFolderListView.setVisibility(View.GONE);
        mGalleryAdapter.replaceAll(mFiles);
    }

    private void toggle(GalleryFile file) {
        if (file.isSeleted) {
            file.isSeleted = false;
            mSelected.remove(file);
        } else {
            // With a limit of one, tapping another image replaces the current choice instead of
            // being refused.
            if (mMaxPhotos == 1 && mSelected.size() == 1) {
                mSelected.get(0).isSeleted = false;
                mSelected.clear();
            }
            // For example, with limit 9 and 9 selected, a tenth tap shows the limit toast and
            // changes nothing.
            if (mSelected.size() >= mMaxPhotos) {
                ToastMaker.showToast(this, "最多只能选择" + mMaxPhotos + "张照片");
                return;
            }
            file.isSeleted = true;
            mSelected.add(file);
        }
        updateSendBtn();
        // Redraws the grid so the selection marks follow the flags.
        mGalleryAdapter.notifyDataSetChanged();
    }

    private void updateSendBtn() {
        // The label is the send text plus the count over the limit, for example "(2/9)".
        mBtnSend.setText(getString(R.string.pick_btn_send) + "(" + mSelected.size() + "/" + mMaxPhotos + ")");
    }

    private void send() {
        if (mSelected.isEmpty()) {
            ToastMaker.showToast(this, "请选择照片");
            return;
        }
        String[] photos = new String[mSelected.size()];
        for (int i = 0; i < photos.length; i++) {
            photos[i] = mSelected.get(i).sdcardPath;
        }
        // Crop mode allows only one photo, so only the first path is cropped.
        if (getIntent().getBooleanExtra("crop", false)) {
            photos[0] = crop(photos[0]);
        }
        if (getIntent().hasExtra("typeid")) {
            Intent intent = new Intent(this, ACNewPost.class);
            intent.putExtra(GalleryFile.PHOTOS, photos);
            // typeid falls back to 1 if the extra is not an int.
            intent.putExtra("typeid", getIntent().getIntExtra("typeid", 1));
            startActivity(intent);
        } else {
            Intent data = new Intent();
            data.putExtra(GalleryFile.PHOTOS, photos);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    // 头像：居中裁成正方形，另存一份
    private String crop(String path) {
        // Written under the external files folder (or its internal fallback) in photos/, named by
        // the current time in milliseconds.
        File out = new File(Config.BASE_FOLDER_SDCARD() + "photos/", "head_" + System.currentTimeMillis() + ".jpg");
        try {
            out.getParentFile().mkdirs();
            // ImageCrop is applied to the decoded bitmap, and the result is saved as JPEG at
            // quality 90. Any exception returns the original path, so the pick still succeeds
            // uncropped.
            Bitmap head = ImageTool.ImageCrop(ImageTool.decodeFile(new File(path)));
            FileOutputStream os = new FileOutputStream(out);
            head.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return path;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logo:
                finish();
                break;
            case R.id.acCustomGallery_title:
                // The title toggles the folder list.
                mFolderListView.setVisibility(mFolderListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.pick_btn_send:
                send();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open folder list before leaving the screen.
        if (mFolderListView.getVisibility() == View.VISIBLE) {
            mFolderListView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
