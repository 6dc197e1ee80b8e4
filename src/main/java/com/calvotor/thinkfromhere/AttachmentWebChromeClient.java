package com.calvotor.thinkfromhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks where a page's image or video attachment comes from, in a list placed at the last tap, and
 * hands the choice on to Capacitor's own chooser narrowed to that type.
 */
public class AttachmentWebChromeClient extends BridgeWebChromeClient {
    private final Bridge bridge;
    private float touchX;
    private float touchY;

    public AttachmentWebChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    public void recordTouch(float rawX, float rawY) {
        touchX = rawX;
        touchY = rawY;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        boolean images = false;
        boolean videos = false;
        for (String type : params.getAcceptTypes()) {
            images |= type.startsWith("image/");
            videos |= type.startsWith("video/");
        }
        // A page that asks for capture itself, or for other files, gets Capacitor's chooser as is.
        if (params.isCaptureEnabled() || (!images && !videos)) return super.onShowFileChooser(webView, callback, params);
        Context context = bridge.getContext();
        List<CharSequence> labels = new ArrayList<>();
        List<FileChooserParams> choices = new ArrayList<>();
        if (images) {
            labels.add(context.getString(R.string.attachment_images));
            choices.add(new NarrowedParams(params, "image/*", false));
            labels.add(context.getString(R.string.attachment_camera));
            choices.add(new NarrowedParams(params, "image/*", true));
        }
        if (videos) {
            labels.add(context.getString(R.string.attachment_video));
            choices.add(new NarrowedParams(params, "video/*", false));
            labels.add(context.getString(R.string.attachment_capture));
            choices.add(new NarrowedParams(params, "video/*", true));
        }
        AlertDialog dialog = new AlertDialog.Builder(bridge.getActivity())
                .setTitle(R.string.attachment_source)
                .setItems(labels.toArray(new CharSequence[0]),
                        (shown, which) -> super.onShowFileChooser(webView, callback, choices.get(which)))
                // Closing the list answers the page with no files, so its next tap can ask again.
                .setOnCancelListener(shown -> callback.onReceiveValue(null))
                .create();
        WindowManager.LayoutParams position = dialog.getWindow().getAttributes();
        position.gravity = Gravity.TOP | Gravity.START;
        position.x = Math.round(touchX);
        position.y = Math.round(touchY);
        dialog.getWindow().setAttributes(position);
        dialog.show();
        return true;
    }

    /** The page's request with one accept type, and capture as the list's choice says. */
    private static final class NarrowedParams extends FileChooserParams {
        private final FileChooserParams request;
        private final String type;
        private final boolean capture;

        NarrowedParams(FileChooserParams request, String type, boolean capture) {
            this.request = request;
            this.type = type;
            this.capture = capture;
        }

        @Override
        public int getMode() {
            return request.getMode();
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[] { type };
        }

        @Override
        public boolean isCaptureEnabled() {
            return capture;
        }

        @Override
        public CharSequence getTitle() {
            return request.getTitle();
        }

        @Override
        public String getFilenameHint() {
            return request.getFilenameHint();
        }

        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        }
    }
}
