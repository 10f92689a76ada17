package dorvarex.ricordamelo.ui.images;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.alarm.BitmapUtils;

import app.sos.util.SosUtils;

import app.alarms.listeners.CropOkListener;

import com.canhub.cropper.CropImageView;

import androidx.fragment.app.Fragment;

import java.io.File;

import app.alarms.listeners.CropActionListener;

public class PhotoCropFragment extends Fragment {

    public File imageFile = null;
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(dorvarex.ricordamelo.R.layout.fragment_photo_crop, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // imageFile stays null without an imagePath argument. The view is still set up, just with
        // no image.
        if (getArguments() != null) {
            String imagePath = getArguments().getString("imagePath");
            if (imagePath != null) {
                imageFile = new File(imagePath);
            }
        }

        Bitmap bitmap = null;
        // Decode errors are shown to the user and leave bitmap null, so the cropper opens empty
        // instead of failing.
        try {
            if (imageFile != null && imageFile.exists()) {
                // This uses the same 2048 bound as PhotoPickerFragment.copyToDestination.
                bitmap = BitmapUtils.loadSampledBitmap(imageFile, 2048);
            }
        } catch (Exception e) {
            SosUtils.showError(requireContext(), getClass(), null, e);
        }

        com.canhub.cropper.CropImageView cropImageView = rootView.findViewById(dorvarex.ricordamelo.R.id.CropImageView);

        if(bitmap != null) {
            cropImageView.setImageBitmap(bitmap);
        }

        /* Rapporto d'aspetto fisso 1:1 */
        // 5 by 5 is a 1:1 ratio, and with the oval shape below the crop becomes a circle. Keep X
        // and Y equal. The aspect ratio also fixes it on the overlay.
        cropImageView.setAspectRatio(5, 5);
        cropImageView.setFixedAspectRatio(true);

        /* Mostra la griglia di riferimento sopra la foto per capire meglio dove tagliare */
        cropImageView.setGuidelines(CropImageView.Guidelines.ON);

        /* Forza la forma ad OVALE */
        cropImageView.setCropShape(CropImageView.CropShape.OVAL);

        /* Adatta l'immagine centrandola nella vista */
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);

        /* Bottom Navigation Bar */
        com.google.android.material.bottomappbar.BottomAppBar bar = rootView.findViewById(dorvarex.ricordamelo.R.id.bottomAppBar);
        // The mode argument selects the action: the same listener class serves navigation (0) and
        // rotate (1).
        bar.setNavigationOnClickListener(new CropActionListener(cropImageView, 0));
        rootView.findViewById(dorvarex.ricordamelo.R.id.button_ok).setOnClickListener(new CropOkListener(1, this, cropImageView));
        rootView.findViewById(dorvarex.ricordamelo.R.id.rotate_btn).setOnClickListener(new CropActionListener(cropImageView, 1));
    }
}
