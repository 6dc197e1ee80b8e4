package com.calvotor.thinkfromhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.WebChromeClient.FileChooserParams;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class AttachmentWebChromeClientTest extends BridgeTestCase {
    private final List<Uri[]> answers = new ArrayList<>();

    private AlertDialog requestImagesAfterTapAt(float x, float y) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), answers::add, new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { throw new AssertionError("the chooser builds the narrowed request"); }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void imageRequestOffersPickerAndCameraAtTheTap() {
        AlertDialog sources = requestImagesAfterTapAt(120f, 340f);
        assertArrayEquals(new CharSequence[] { activity.getString(R.string.attachment_images), activity.getString(R.string.attachment_camera) },
                shadowOf(sources).getItems());
        assertEquals(120, sources.getWindow().getAttributes().x);
        assertEquals(340, sources.getWindow().getAttributes().y);

        shadowOf(sources).clickOnItem(0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", picked));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] { picked }, answers.get(0));

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        shadowOf(requestImagesAfterTapAt(10f, 20f)).clickOnItem(1);
        Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calvotor.thinkfromhere.fileprovider", output.getAuthority());
    }

    @Test
    public void closingTheListAnswersNoFiles() {
        requestImagesAfterTapAt(5f, 5f).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
