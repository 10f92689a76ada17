package dorvarex.ricordamelo.ui.images;

import android.content.pm.PackageManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.data.alarm.CallbackHandler;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import launcher.ActivityLauncher;

import media.FileResolver;

import picker.ImagePicker;
import picker.PickedMedia;

/**
 * Frammento senza interfaccia che avvia la fotocamera nativa
 * e riceve il risultato dello scatto.
 */
public class CameraProxyFragment extends Fragment {

    public ImagePicker picker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The picker is rebuilt on every creation. A new fragment resets it before the camera file
        // is assigned below; the same reset runs again if no camera app is found.
        super.onCreate(savedInstanceState);
        Context context = requireContext();
        ImagePicker.Builder options = new ImagePicker.Builder(context);
        picker = new ImagePicker(context, (String) options.title, (FileResolver) options.resolver);
        // A fragment restored after its host was recreated keeps the saved camera file and waits
        // for the result of the camera already launched.
        if (savedInstanceState != null) return;
        picker.reset();

        ActivityLauncher launcher = ImagePicker.createLauncher(this);

        /* Creazione del percorso di destinazione temporaneo per la foto scattata */
        File cacheDir = new File(context.getCacheDir(), "EasyImage");
        // If the directory cannot be created, createTempFile fails below and the IOException
        // leaves onCreate unchecked.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        /* Uri del file ottenuto tramite il File Provider dell'app */
        String fileName = "ei_" + System.currentTimeMillis();
        File photoFile;
        try {
            // createTempFile adds unique digits after the prefix, giving a name like
            // ei_<millis><digits>.jpg. Two captures in the same millisecond still get distinct
            // files.
            photoFile = File.createTempFile(fileName, ".jpg", cacheDir);
        } catch (IOException e) {
            throw rethrow(e);
        }
        // The authority must match the FileProvider declared for this package, as
        // <package>.easyphotopicker.fileprovider.
        Uri imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".easyphotopicker.fileprovider", photoFile);

        // The file is stored on the picker before launch because the camera writes to this Uri and
        // the result intent need not carry the image. onActivityResult has to find the file here.
        picker.cameraFile = new PickedMedia(imageUri, photoFile);
        picker.saveCameraFile();

        /* Activity su cui concedere i permessi: dal chiamante o dai suoi frammenti */
        Context activity = (Activity) launcher.activity;
        // The launcher may wrap an activity, a support fragment or a platform fragment, and the
        // first host activity found is used. requireNonNull throws if none is attached.
        if (activity == null) {
            Fragment fragment = (Fragment) launcher.fragment;
            if (fragment != null) {
                activity = fragment.getActivity();
            } else {
                activity = null;
            }
        }
        if (activity == null) {
            android.app.Fragment appFragment = (android.app.Fragment) launcher.appFragment;
            if (appFragment != null) {
                activity = appFragment.getActivity();
            } else {
                activity = null;
            }
        }
        Objects.requireNonNull(activity);

        PickedMedia cameraFile = (PickedMedia) picker.cameraFile;
        Uri outputUri = cameraFile.uri;
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        /* Permessi temporanei di lettura/scrittura sull'Uri per le app fotocamera */
        try {
            intent.putExtra("output", outputUri);
            // Every matching app gets both the read and write URI grants, since the chosen camera is not
            // known in advance.
            List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resolveInfos) {
                activity.grantUriPermission(info.activityInfo.packageName, outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } catch (Exception e) {
            // A failed grant is only logged, so the launch below still happens.
            e.printStackTrace();
        }

        // With no app to handle the intent, nothing is launched and no result will arrive.
        ComponentName component = intent.resolveActivity(context.getPackageManager());
        if (component != null) {
            launcher.startActivityForResult(intent, 34964);
        } else {
            Log.e("EasyImage", "No app capable of handling camera intent");
            picker.reset();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requireActivity() throws IllegalStateException if the result arrives while detached.
        picker.onActivityResult(requestCode, resultCode, data, requireActivity(), new CallbackHandler(this, 28));
    }

    /* Rilancia l'eccezione senza doverla dichiarare */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets a checked exception escape without being declared. Nothing is ever
        // returned; the RuntimeException type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
