/*
 * Opens a presentation from a deep link with scheme meltelix, host vr-slideshow and path /open or
 * /choose, and hands it to an outside viewer. The document's content URI is kept in private
 * preferences under "uri" with a persistable read grant, so later /open links reopen it without
 * asking. When nothing is stored, /choose is asked for, or the stored file fails to open, the
 * system document picker runs and its result is saved before opening. Errors end in a dialog whose
 * buttons either close the activity or start the picker again.
 */
package nz.co.meltelix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;

public class VrSlideshowActivity extends Activity {
    /**
     * Request code that lets onActivityResult ignore results from any other request.
     */
    private static final int PICK_PRESENTATION = 10;
    private static final String PPTX =
        "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    private SharedPreferences preferences() {
        return getSharedPreferences("vr_slideshow", MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Uri data = getIntent().getData();
        if (data == null || !"meltelix".equals(data.getScheme())
            || !"vr-slideshow".equals(data.getHost())
            || (!"/open".equals(data.getPath()) && !"/choose".equals(data.getPath()))) {
            finish();
            return;
        }
        // On recreation the picker or viewer was already started, so starting again would
        // duplicate it.
        if (saved != null) return;
        String savedUri = preferences().getString("uri", "");
        // Example: /open with a stored URI reopens it directly; /open with nothing stored, or any
        // /choose, shows the picker.
        if (!"/choose".equals(data.getPath()) && !savedUri.isEmpty()) open(Uri.parse(savedUri));
        else choose();
    }

    private void choose() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {PPTX,
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.slideshow"})
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(request, PICK_PRESENTATION);
        } catch (ActivityNotFoundException error) {
            message("A file picker is unavailable on this device.", false);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_PRESENTATION) return;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        Uri uri = data.getData();
        // Only content URIs can carry the persistable grant taken below.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            message("Choose a presentation using the file picker.", true);
            return;
        }
        try {
            getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The old value is read before it is overwritten so its grant can be released, which
            // keeps one persisted grant for the stored file; picking the same file again releases
            // nothing.
            String previous = preferences().getString("uri", "");
            preferences().edit().putString("uri", uri.toString()).apply();
            if (!previous.isEmpty() && !previous.equals(uri.toString())) {
                try {
                    getContentResolver().releasePersistableUriPermission(Uri.parse(previous),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignoredPrevious) {
                    // Failing to release the previous grant is ignored.
                }
            }
            open(uri);
        } catch (SecurityException error) {
            message("Could not keep access to that presentation. Choose the file from this "
                + "tablet's storage.", true);
        }
    }

    private void open(Uri uri) {
        try (AssetFileDescriptor descriptor =
                getContentResolver().openAssetFileDescriptor(uri, "r")) {
            // An opened descriptor shows the grant still works before any viewer is launched, and
            // the try-with-resources closes it at once.
            if (descriptor == null) throw new FileNotFoundException();
            String mime = getContentResolver().getType(uri);
            // Falls back to the presentationml MIME type when the provider reports none.
            Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime == null ? PPTX : mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // A copy bound to one package is tried first; if that app is missing, the unbound
                // intent lets any viewer handle it.
                startActivity(new Intent(view).setPackage("com.microsoft.office.powerpoint"));
            } catch (ActivityNotFoundException noPowerPoint) {
                startActivity(view);
            }
            finish();
        } catch (ActivityNotFoundException noViewer) {
            message("Install PowerPoint or another presentation viewer to open this slideshow.",
                false);
        } catch (IOException | SecurityException missing) {
            message("The saved slideshow is unavailable. Choose the presentation again.", true);
        }
    }

    private void message(String text, boolean choose) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle("VR slideshow")
            .setMessage(text)
            .setNegativeButton("Close", (closed, which) -> finish())
            .setOnCancelListener(closed -> finish());
        // Only failures that another pick could fix offer Choose file; the negative button and
        // cancelling both finish.
        if (choose) dialog.setPositiveButton("Choose file", (picked, which) -> choose());
        dialog.show();
    }
}
