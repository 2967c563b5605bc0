/*
 * Shows the device-enrolment step: the enrolment token with its expiry, HTML instructions loaded
 * from an app asset, a button that opens a QR dialog, and a button that shares the QR code through
 * any send target. The token, expiry and QR payload are all read from PrefUtils. updateViews turns
 * them into the status text and enables the two action buttons only while the token has not
 * expired. Sharing renders the QR payload to a JPEG in app storage and hands it out through a
 * FileProvider URI. updateViews runs at view creation and again each time the page is selected.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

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

import androidx.core.content.FileProvider;

import com.google.api.client.util.IOUtils;
import com.google.zxing.WriterException;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.example.android.wizardpager.IGenericFragmentListener;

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

public class DeviceSetupWizardFragment extends GenericPolicyWizardFragment implements IGenericFragmentListener {



    private View mRootView;
    private Button ceateTokenButton;
    private TextView activationTextView;
    private Button shareToEmail;
    private ImageView activationCodeImageView;
    private Button mOpenQrButton;
    private TextView mInstructionsTextView;

    public DeviceSetupWizardFragment(){}

    public DeviceSetupWizardFragment(String title) {
        super(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState , R.layout.wizard_fragment_page_emm_device);


        // The extra header is shown only in client operating mode. The mode defaults to 0 when the
        // preference is unset.
        int mode = mPrefUtils.getInt(R.string.pref_local_key_operating_mode, 0);
        TextView headerTextView = (TextView)mRootView.findViewById(R.id.deviceActivateTextViewHeader1);
        if(mode!=Constants.OPERATING_MODE_CLIENT)
        {
            headerTextView.setVisibility(View.GONE);
        }
        else
        {
            headerTextView.setVisibility(View.VISIBLE);
        }


        activationTextView = (TextView) mRootView.findViewById(R.id.qrCodeTextView);

        shareToEmail = (Button) mRootView.findViewById(R.id.deviceActivationToEmailButton);

        shareToEmail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Failures while rendering, writing or sharing the image are only logged,
                        // so the tap then does nothing visible.
                        try {
                            shareToEmail();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        ceateTokenButton = (Button) mRootView.findViewById(R.id.deviceTokenActivationButton);

        ScrollView scrollView = (ScrollView) mRootView.findViewById(R.id.deviceActivationScrollView);

        final Context context = getContext();

        mInstructionsTextView = (TextView)mRootView.findViewById(R.id.deviceActivationInstructions);
        try {
            // The asset file name comes from a string resource. The bytes are read whole, decoded
            // as UTF-8 and rendered as HTML with Utils.UlTagHandler as the tag handler.
            InputStream inputStream = context.getAssets().open(context.getString(R.string.afw_instructions_filename));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            IOUtils.copy(inputStream, output, true);
            String induc_details = new String(output.toByteArray(), "utf8");
            mInstructionsTextView.setText(Html.fromHtml(induc_details, null, new Utils.UlTagHandler()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mOpenQrButton = (Button)mRootView.findViewById(R.id.enterpriseDeviceActivationQrButton);
        mOpenQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is given the activity's content root as its parent view group.
                ViewGroup vg = (ViewGroup)getWizardMainActivity().getWindow().getDecorView().findViewById(android.R.id.content);

                Dialogs.showQrDialog(getWizardMainActivity(), vg, getWizardMainActivity().getPrefUtils());
            }
        });
        // Fills in the status text and button states now that the views exist.
        updateViews();

        return mRootView;
    }

    private void shareToEmail() throws WriterException, IOException {
        PrefUtils prefUtils = getWizardMainActivity().getPrefUtils();
        String qrContent = prefUtils.getString(R.string.pref_local_key_emm_enroll_qr, null);

        String token = prefUtils.getString(R.string.pref_local_key_emm_enroll_token, null);

        // With no stored QR payload, nothing is shared and the status text asks for a new code
        // instead.
        if(qrContent != null) {
            // The payload is rendered as a 300 by 300 bitmap and saved as <token>.jpg. A new token
            // therefore gets a new file, and the same token overwrites its old one.
            Bitmap bmp = Utils.textToImage(qrContent, 300, 300);

            QrBitmapHandler handler = new QrBitmapHandler();

            Uri imageUri = handler.getImageUri(getContext(), bmp, token + ".jpg");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(R.string.enrollment_token_lbl));
            // The message text joins the current status line and the instructions, separated by a
            // blank line.
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    activationTextView.getText() + "\n\n" + mInstructionsTextView.getText()
            );
            // The read grant lets the chosen app open the content URI attached as the stream.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/*");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(imageUri);

            shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    imageUri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.send_your_activation_token)));
        }
        else
        {
            activationTextView.setText(getContext().getString(R.string.emm_generate_new_code));
        }
    }

    /**
     * Writes a bitmap to app-private storage and returns a content URI for it.
     */
    private class QrBitmapHandler {
        private final String TOKEN_CACHE_SUBFOLDER = "tokens";
        public Uri getImageUri(Context context, Bitmap bitmap, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The JPEG is encoded at quality 100 in memory first and then written in one go to the
            // tokens folder. mkdirs does no harm when the folder already exists.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            File f = new File (getDiskCacheDir(context, TOKEN_CACHE_SUBFOLDER) + File.separator);
            f.mkdirs();
            File imageFileName = new File(f, filename);
            FileOutputStream fo = new FileOutputStream(imageFileName);
            fo.write(bytes.toByteArray());
            fo.close();

            // The authority must belong to a FileProvider whose paths cover this folder; otherwise
            // getUriForFile throws IllegalArgumentException.
            return FileProvider.getUriForFile(context, "com.evdevel.apctools.fileprovider", imageFileName);
        }

        /**
         * Resolves inside getFilesDir rather than the cache directory, for example <files
         * dir>/tokens.
         */
        public File getDiskCacheDir(Context context, String uniqueName) {
            final String cachePath = context.getFilesDir().getPath();
            return new File(cachePath + File.separator + uniqueName);
        }

    }

    @Override
    protected void updateViews() {
        // A selection callback that arrives before the view exists, or while the fragment is
        // detached, does nothing here.
        if(mRootView!=null && getWizardMainActivity()!=null) {
            PrefUtils prefUtils = getWizardMainActivity().getPrefUtils();

            String expiryTime = prefUtils.getString(R.string.pref_local_key_emm_enroll_token_expire, null);
            String token = prefUtils.getString(R.string.pref_local_key_emm_enroll_token, null);
            Date date = null;
            try {
                // The stored expiry timestamp is converted to milliseconds and to local time, then
                // compared with the current time. For example, an expiry one minute ago disables
                // both buttons and asks for a new code.
                date = Utils.utcTimeToCurrent(Utils.zTimestampToMs(expiryTime)).getTime();
                String strDate = DateFormat.getDateTimeInstance().format(date);
                if (date.getTime() < Calendar.getInstance().getTime().getTime()) {
                    activationTextView.setText(getContext().getString(R.string.emm_generate_new_code));
                    mOpenQrButton.setEnabled(false);
                    shareToEmail.setEnabled(false);
                } else {
                    mOpenQrButton.setEnabled(true);
                    shareToEmail.setEnabled(true);
                    // While the token is valid, the text states the token and its expiry in the
                    // default locale's date-time format.
                    activationTextView.setText(getContext().getString(R.string.emm_generate_new_code0) + " " + token + getContext().getString(R.string.emm_generate_new_code1) + " " + strDate + ".");
                }
            } catch (ParseException e) {
                activationTextView.setText(getContext().getString(R.string.emm_generate_new_code));
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFragmentSelected() {
        updateViews();
    }

    @Override
    public void onFragmentGone() {

    }
}
