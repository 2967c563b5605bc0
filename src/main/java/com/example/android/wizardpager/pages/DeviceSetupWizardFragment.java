/*
 * Shows the device-enrolment step of the wizard. Stored preferences supply the enrolment token,
 * its expiry and the QR payload. The create button runs an async task and then refreshes the
 * views. updateViews decides from the expiry time whether the QR and share buttons are usable.
 * Sharing turns the stored QR value into a bitmap and writes it as a JPEG through the inner
 * QrBitmapHandler. It then sends the resulting FileProvider URI in a send intent together with the
 * shown activation and instruction text.
 */
package com.example.android.wizardpager.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.example.android.wizardpager.IGenericFragmentListener;
import com.example.android.wizardpager.WizardCreateEnrolmentTokenAsyncTask;
import com.google.api.client.util.IOUtils;
import com.google.zxing.WriterException;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DeviceSetupWizardFragment extends GenericWizardFragment implements IGenericFragmentListener {
    private View mRootView;
    private Button mOpenQrButton;
    private TextView mInstructionsTextView;
    private TextView activationTextView;
    private ImageView activationCodeImageView;
    private Button shareToEmail;
    private Button ceateTokenButton;

    public DeviceSetupWizardFragment(String key) {
        super(key);
    }

    public DeviceSetupWizardFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.wizard_fragment_page_emm_device);

        // An unset preference reads as 0, and the extra header is shown only when the mode equals
        // the client constant.
        int operatingMode = mPrefUtils.getInt(R.string.pref_local_key_operating_mode, 0);

        TextView deviceActivateTextViewHeader1 = (TextView) mRootView.findViewById(R.id.deviceActivateTextViewHeader1);
        if (operatingMode != Constants.OPERATING_MODE_CLIENT) {
            deviceActivateTextViewHeader1.setVisibility(View.GONE);
        } else {
            deviceActivateTextViewHeader1.setVisibility(View.VISIBLE);
        }

        activationTextView = (TextView) mRootView.findViewById(R.id.qrCodeTextView);

        shareToEmail = (Button) mRootView.findViewById(R.id.deviceActivationToEmailButton);
        shareToEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failures from QR encoding or from writing the image file are shown to the user
                // as a long toast with the error label, a colon and the exception message.
                try {
                    shareToEmail();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.error) + ":" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });


        ceateTokenButton = (Button) mRootView.findViewById(R.id.deviceTokenActivationButton);
        final ScrollView scrollView = (ScrollView) mRootView.findViewById(R.id.deviceActivationScrollView);
        ceateTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the token task finishes, the callback first refreshes the token text and
                // button states, then scrolls the captured scroll view to the create button's top
                // offset so the new result stays in sight.
                new WizardCreateEnrolmentTokenAsyncTask(getWizardMainActivity(), new Runnable() {
                    @Override
                    public void run() {

                        updateViews();

                        scrollView.scrollTo(0, ceateTokenButton.getTop());
                    }
                }).execute();
            }
        });


        Context context = getContext();

        mInstructionsTextView = (TextView) mRootView.findViewById(R.id.deviceActivationInstructions);
        try {
            // The asset name comes from a string resource. The whole asset is copied into memory,
            // with the input stream closed by IOUtils.copy, decoded as UTF-8 and rendered as HTML
            // through Utils.UlTagHandler. Any failure is only logged and leaves the text view
            // unchanged.
            InputStream instructionsStream = context.getAssets().open(context.getString(R.string.afw_instructions_filename));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(instructionsStream, baos, true);
            String str = new String(baos.toByteArray(), "utf8");

            mInstructionsTextView.setText(Html.fromHtml(str, null, new Utils.UlTagHandler()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mOpenQrButton = (Button) mRootView.findViewById(R.id.enterpriseDeviceActivationQrButton);
        mOpenQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The QR dialog is attached to the activity's root content view, not to this
                // fragment's own layout.
                ViewGroup vg = (ViewGroup) getWizardMainActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                Dialogs.showQrDialog(getWizardMainActivity(), vg, getWizardMainActivity().getPrefUtils());
            }
        });

        // mRootView is already assigned here, so the early return in updateViews does not apply
        // and the first render reflects the stored token.
        updateViews();
        return mRootView;
    }

    /**
     * Nothing is shared if no QR value is stored; the activation text then prompts for a new code.
     * The image file is named after the token plus .jpg, so a token of abc gives abc.jpg, and Java
     * string concatenation turns a null token into null.jpg.
     */
    private void shareToEmail() throws WriterException, IOException {
        PrefUtils prefUtils = getWizardMainActivity().getPrefUtils();
        String enrollmentQrValue = prefUtils.getString(R.string.pref_local_key_emm_enroll_qr, null);
        String enrollmentToken = prefUtils.getString(R.string.pref_local_key_emm_enroll_token, null);

        if (enrollmentQrValue != null) {
            Bitmap bitmap = Utils.textToImage(enrollmentQrValue, 300, 300);


            Uri myImageFileUri = new QrBitmapHandler().getImageUri(getContext(), bitmap, enrollmentToken + ".jpg");

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.enrollment_token_lbl));
            // The mail body is the current activation text, a blank line, then the rendered
            // instructions, so it matches what the page shows at that moment.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, activationTextView.getText() + "\n\n" + mInstructionsTextView.getText());
            // The receiving app needs this grant to read the FileProvider content URI, which is
            // not otherwise readable outside this app.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            sharingIntent.setType("image/*");

            ArrayList<Uri> files = new ArrayList<Uri>();
            files.add(myImageFileUri);
            // Only the single image URI is attached under EXTRA_STREAM, which suits ACTION_SEND
            // with an image MIME type.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, myImageFileUri);

            startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_your_activation_token)));
        } else {
            activationTextView.setText(getContext().getString(R.string.emm_generate_new_code));
        }
    }

    /**
     * Returns early until the view exists and the fragment has its activity. The expiry is a
     * Z-style timestamp converted to milliseconds, shifted by Utils.utcTimeToCurrent and formatted
     * in the default locale. For example, an expiry one hour in the past disables both the QR and
     * the share button and shows the prompt. A future expiry enables them and shows the token with
     * its formatted expiry. A ParseException only resets the text and leaves the buttons as they
     * were.
     */
    @Override
    protected void updateViews() {
        if (mRootView == null)
            return;

        if (getWizardMainActivity() == null) {
            return;
        }

        PrefUtils prefUtils = getWizardMainActivity().getPrefUtils();
        String enrollmentTokenExpire = prefUtils.getString(R.string.pref_local_key_emm_enroll_token_expire, null);
        String enrollmentToken = prefUtils.getString(R.string.pref_local_key_emm_enroll_token, null);

        try {

            Date date = Utils.utcTimeToCurrent(Utils.zTimestampToMs(enrollmentTokenExpire)).getTime();
            String expire = DateFormat.getDateTimeInstance().format(date);
            if (date.getTime() < Calendar.getInstance().getTime().getTime()) {
                activationTextView.setText(getContext().getString(R.string.emm_generate_new_code));
                mOpenQrButton.setEnabled(false);
                shareToEmail.setEnabled(false);
            } else {
                mOpenQrButton.setEnabled(true);
                shareToEmail.setEnabled(true);
                activationTextView.setText(getContext().getString(R.string.emm_generate_new_code0) + " " +
                        enrollmentToken + getContext().getString(R.string.emm_generate_new_code1) + " " + expire + ".");
            }

        } catch (ParseException e) {
            activationTextView.setText(getContext().getString(R.string.emm_generate_new_code));
            e.printStackTrace();
        }
    }


    /**
     * Refreshes on each selection, so a token created while another page was shown becomes visible
     * here.
     */
    @Override
    public void onFragmentSelected() {
        updateViews();
    }

    @Override
    public void onFragmentGone() {
    }

    /**
     * Writes a QR bitmap to app-private storage and returns a shareable content URI for it.
     */
    private class QrBitmapHandler {

        private final String TOKEN_CACHE_SUBFOLDER="tokens";

        private QrBitmapHandler(){

        }

        public Uri getImageUri(Context context, Bitmap inImage, String fileName) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 JPEG is encoded fully in memory before any file is opened. The
            // FileOutputStream then truncates any earlier file with the same name.
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            File imagePath = getDiskCacheDir(context, TOKEN_CACHE_SUBFOLDER);
            // The result of mkdirs is ignored; it returns false when the directory already exists,
            // and the following write proceeds either way.
            imagePath.mkdirs();
            File file = new File(imagePath, fileName);
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(bytes.toByteArray());
            outputStream.close();

            // FileProvider.getUriForFile throws IllegalArgumentException unless this authority's
            // configured paths cover the files/tokens directory.
            return FileProvider.getUriForFile(context, "com.evdevel.apctools.fileprovider", file);
        }

        public File getDiskCacheDir(Context context, String uniqueName) {
            // Subfolder of the app's internal files dir
            final String cachePath = context.getFilesDir().getPath();
            // For a files dir of /data/x/files and the name tokens, this yields
            // /data/x/files/tokens.
            return new File(cachePath + File.separator + uniqueName);
        }
    }
}
