package com.syvorio.wowsearch;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.syvorio.android.widget.AdapterView;
import com.syvorio.wowsearch.widget.image.ImageAdapter;
import com.syvorio.wowsearch.widget.image.ImageBottomView;
import com.syvorio.wowsearch.widget.image.ImageData;
import com.syvorio.wowsearch.widget.image.ImageGalleryStatus;
import com.syvorio.wowsearch.widget.image.ImageNavigatorView;
import com.syvorio.wowsearch.widget.image.ImageTopView;
import com.syvorio.wowsearch.widget.image.MyBitmapHolder;

import java.util.ArrayList;

/**
 * Full-screen picture gallery. The "image_datas" extra (ArrayList<ImageData>) is shown one picture
 * at a time, starting at "image_position"; the top bar shows the selected picture's address and
 * size, the bottom bar its description or the save, zoom, wallpaper, share and exit buttons.
 */
public class ImageGalleryActivity extends Activity {

    private static final String TAG = "wowSearch:ImageGalleryActivity";

    /**
     * Intent extra keys the caller must use.
     */
    private static final String EXTRA_IMAGE_DATAS = "image_datas";
    private static final String EXTRA_IMAGE_POSITION = "image_position";

    private ArrayList<ImageData> mImageDatas = null;
    private ImageNavigatorView mImageNavigatorView;
    private ImageTopView mImageTopView;
    private ImageBottomView mImageBottomView;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content has been
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mImageDatas = (ArrayList<ImageData>) getIntent().getSerializableExtra(EXTRA_IMAGE_DATAS);
        // Defaults to the first picture.
        int position = getIntent().getIntExtra(EXTRA_IMAGE_POSITION, 0);
        Log.d(TAG, "position = " + position);

        // ImageNavigatorView casts its context to this activity, and ImageAdapter looks up
        // image_loading in it, so the content view must be set before the adapter is built.
        setContentView(R.layout.image_gallery);
        mImageTopView = (ImageTopView) findViewById(R.id.image_top);
        mImageBottomView = (ImageBottomView) findViewById(R.id.image_bottom);
        mImageNavigatorView = (ImageNavigatorView) findViewById(R.id.image_navigator);
        // The bars must be attached before any selection is shown, since showImageInfo writes to
        // them.
        mImageNavigatorView.setImageTopView(mImageTopView);
        mImageNavigatorView.setImageFunctionView(mImageBottomView);

        // The launched picture keeps one view until the user pages away from it.
        ImageGalleryStatus.initLaunchedPosition(position);
        // Set before setSelection, whose layout reports the first selection.
        mImageNavigatorView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Paging away ends the launched status for good; coming back does not restore it.
                if (position != ImageGalleryStatus.getLaunchedPosition()) {
                    ImageGalleryStatus.resetLaunchedStatus();
                }
                mImageNavigatorView.setCurrentPosition(position);
                showImageInfo(position);
            }
        });
        // A single tap toggles the bars; the size is known once the full picture is loaded, so it
        // is shown again before they appear.
        mImageNavigatorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showImageInfo(position);
            }
        });
        // Selection must follow setAdapter, which clears any earlier one. A position past the end
        // lands on the last picture.
        mImageNavigatorView.setAdapter(new ImageAdapter(this, mImageDatas));
        mImageNavigatorView.setSelection(position);
        // The bottom bar starts on the description, not the buttons.
        mImageBottomView.showImageDesc();
    }

    public ArrayList<ImageData> getImageDatas() {
        return mImageDatas;
    }

    private void showImageInfo(int position) {
        // Ignores positions outside the list, such as INVALID_POSITION.
        if (position < 0 || position >= mImageDatas.size()) {
            return;
        }
        ImageData imageData = mImageDatas.get(position);
        // A local picture shows its file, any other picture its download address.
        mImageTopView.setImageDownloadUrl(imageData.isNativeFile ? imageData.getNativeFile()
                : imageData.getDownloadUrl());
        mImageTopView.setImageMeasurement(imageData.getMeasurement());
        mImageBottomView.setImageDesc(imageData.getDesc());
        // A local picture is already on the device, so it has nothing to save.
        mImageBottomView.getImageSaveBtn().setVisibility(
                imageData.isNativeFile ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Static state is cleared so the next launch starts fresh.
        ImageGalleryStatus.resetLaunchedStatus();
        // Releases the static state kept by the adapter and the bitmap holder.
        ImageAdapter.finish();
        MyBitmapHolder.finish();
        super.onDestroy();
    }
}
