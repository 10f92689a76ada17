/*
 * Previews a destination image file and copies chosen images into it. onCreate resolves
 * destinationFile and placeholderRes from the fragment arguments or the activity intent.
 * onViewCreated then draws the preview, puts one click listener on three buttons and registers
 * result listeners for the camera, gallery and crop request keys. copyToDestination writes a
 * resampled copy of a source image into destinationFile.
 */
package dorvarex.ricordamelo.ui.images;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.alarm.BitmapUtils;

import app.sos.util.SosUtils;

import app.ui.ViewClickListener;

import androidx.fragment.app.Fragment;

import java.io.File;

import app.alarms.listeners.PickerResultListener;

import dorvarex.ricordamelo.R;

public class PhotoPickerFragment extends Fragment {

    public View rootView;
    public ImageView photoView;
    public File destinationFile;
    /**
     * The drawable shown when there is no readable destination image; the placeholderRes argument
     * or extra can replace it.
     */
    public int placeholderRes = R.drawable.avatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo_picker, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        photoView = rootView.findViewById(R.id.pu_mPhoto);

        // onCreate has already run, so destinationFile reflects the arguments or intent. A missing
        // file and a bitmap that fails to decode both fall back to the placeholder.
        if(destinationFile != null && destinationFile.exists()) {
            Bitmap bitmap = BitmapUtils.loadSampledBitmap(destinationFile,800);
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            } else {
                photoView.setImageResource(placeholderRes);
            }
        } else {
            photoView.setImageResource(placeholderRes);
        }

        /* Icone per le azioni da fare con la foto selezionata */
        ViewClickListener intentUtils = new ViewClickListener(this, 7);

        rootView.findViewById(R.id.pu_b1).setOnClickListener(intentUtils);
        rootView.findViewById(R.id.pu_b2).setOnClickListener(intentUtils);
        rootView.findViewById(R.id.pu_b3).setOnClickListener(intentUtils);

        // Each listener is bound to the view lifecycle owner, so it is dropped when the view is
        // destroyed and registered again for a new view.
        getParentFragmentManager().setFragmentResultListener(
                "camera_request",
                getViewLifecycleOwner(),
                new PickerResultListener(this, 0)
        );
        getParentFragmentManager().setFragmentResultListener(
                "gallery_request",
                getViewLifecycleOwner(),
                new PickerResultListener(this, 1)
        );
        getParentFragmentManager().setFragmentResultListener(
                "crop_request",
                getViewLifecycleOwner(),
                new PickerResultListener(this, 2)
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment getArguments() take priority over the activity's intent extras. If the getArguments()
        // hold the key with a null value, the intent is not consulted and destinationFile stays
        // null.
        if (getArguments() != null && getArguments().containsKey("destinationFile")) {
            String filePath = getArguments().getString("destinationFile");
            if (filePath != null) {
                destinationFile = new File(filePath);
            }
        } else if (requireActivity().getIntent() != null && requireActivity().getIntent().hasExtra("destinationFile")) {
            String filePath = requireActivity().getIntent().getStringExtra("destinationFile");
            if (filePath != null) {
                destinationFile = new File(filePath);
            }
        }

        // This uses the same priority as above. getInt falls back to the avatar drawable when the
        // stored value is not an int.
        if (getArguments() != null && getArguments().containsKey("placeholderRes")) {
            placeholderRes = getArguments().getInt("placeholderRes", R.drawable.avatar);
        } else if (requireActivity().getIntent() != null && requireActivity().getIntent().hasExtra("placeholderRes")) {
            placeholderRes = requireActivity().getIntent().getIntExtra("placeholderRes", R.drawable.avatar);
        }
    }

    /**
     * Loads the image at sourcePath through BitmapUtils with 2048 as the size argument and saves
     * it into destinationFile. If decoding yields null, nothing is written, and any exception is
     * reported through SosUtils instead of being thrown.
     */
    public void copyToDestination(String sourcePath) {
        try {
            Bitmap bitmap = BitmapUtils.loadSampledBitmap(new File(sourcePath), 2048);
            if (bitmap != null) {
                BitmapUtils.saveBitmap(requireContext(), bitmap, destinationFile);
            }
        } catch (Exception e) {
            SosUtils.showError(
                    requireContext(),
                    getClass(),
                    "Errore salvataggio file temporaneo",
                    e
            );
        }
    }
}
