package com.evdevel.apctools.locker.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;

public class LoginFragment extends AbstractMainLockActivityFragment {
    private static final String ACC_MANAGER_NAME_KEY = "name";
    private static final String TAG = "LoginActivity";
    private static final int REQUEST_SIGNUP = 0;
    private Account mAccount = null;
    // bound by LoginFragment$$ViewBinder
    EditText _emailText;
    EditText _passwordText;
    Button _loginButton;
    TextView _signupLink;
    CheckBox _savePasswordCheckBox;
    TextView _forgotPassword;
    TextView _needHelp;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_login, container, false);
        ButterKnife.bind(this, view);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        _signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the Signup screen
                getMainLockActivity().navigateToFragment(7);
            }
        });

        _forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSendCodeDialog();
            }
        });

        PrefUtils prefUtils = getMainLockActivity().getDefaultPrefUtils();

        _forgotPassword.setVisibility(prefUtils.getBoolean(R.string.pref_key_pwrdRecoveryLink, true) ? View.VISIBLE : View.GONE);

        _needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.openHelpDialog(getContext());
            }
        });

        String userId = prefUtils.getUserId();
        _signupLink.setVisibility(userId != null ? View.GONE : View.VISIBLE);

        _savePasswordCheckBox.setTextColor(_forgotPassword.getTextColors());

        CustomFontTextView bannerTextView = view.findViewById(R.id.bannerTextView);
        try {

            if (prefUtils.getBoolean(R.string.pref_key_useNeutralNaming, false)) {
                bannerTextView.setText(R.string.neutral_application_name);
            } else {
                bannerTextView.setText(R.string.application_name);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            bannerTextView.setTextColor(typedValue.data);
        } else {
            // may not work
            getActivity().getResources().getDrawable(typedValue.resourceId);
        }
        bannerTextView.setOverrideFontName(getContext().getString(R.string.app_name_banner_font));


        AccountManager am = AccountManager.get(getContext());
        Account[] accounts = am.getAccountsByType(getContext().getPackageName());
        if (accounts.length != 0) {
            mAccount = accounts[0];
        }

        if (prefUtils.getInt(R.string.pref_local_key_operating_mode, Constants.OPERATING_MODE_MIXED) == Constants.OPERATING_MODE_CLIENT) {
            mAccount = null;
            _savePasswordCheckBox.setEnabled(false);
        }

        if (mAccount != null && am.getPassword(mAccount) != null) {
            String name = am.getUserData(mAccount, ACC_MANAGER_NAME_KEY);
            if (name != null) {
                _emailText.setText(name);
            }
            _savePasswordCheckBox.setChecked(true);
            _passwordText.setText(am.getPassword(mAccount));

            try {
                // move focus off input fields
                ViewParent vp = _loginButton.getParent();
                vp.requestChildFocus(_loginButton, _loginButton);
            } catch (Exception e) {

            }

        }
        _savePasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // clear the saved password
                    if (mAccount != null) {
                        if (mAccount != null)
                            am.setPassword(mAccount, null);
                    }
                }
            }
        });

        // EMM configuration handling
        RestrictionsManager restrictionsManager = (RestrictionsManager) getActivity().getSystemService(Context.RESTRICTIONS_SERVICE);
        boolean emmKeysApplied = false;
        // getApplicationRestrictions() may answer null
        if (restrictionsManager != null && restrictionsManager.getApplicationRestrictions() != null) {
            Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
            if (appRestrictions.containsKey("emm_mode_account_name")) {
                String userName = appRestrictions.getString("emm_mode_account_name");
                _emailText.setText(userName);
                _emailText.setClickable(false);
                _emailText.setCursorVisible(false);
                _emailText.setFocusable(false);
                _emailText.setFocusableInTouchMode(false);

                _signupLink.setEnabled(false);
                emmKeysApplied = true;
            }
        }

        if (!emmKeysApplied) {
            if (Utils.isPackageInstalled("com.google.android.apps.work.clouddpc", getContext().getPackageManager())) {
                String registeredUserId = prefUtils.getUserId();
                if (registeredUserId == null) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Dialogs.openGenericDialogDialog(getContext(), R.string.error,
                                R.string.total_control_without_config_err, android.R.drawable.ic_dialog_alert, new Dialogs.AbstarctDialogDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        System.exit(0);
                                    }
                                });
                    }
                }
            }
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager autofillManager = getMainLockActivity().getSystemService(AutofillManager.class);
            autofillManager.disableAutofillServices();

            _passwordText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        return view;
    }

    private void openSendCodeDialog() {

        Dialogs.getResetPasswordEmailDialog(
                getContext(),
                _emailText.getText().toString(),
                (ViewGroup) getView().getRootView(), new Dialogs.AbstarctDialogDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String email = getDismissResult();
                        if (email != null) {
                            final ProgressDialog progressDialog = new ProgressDialog(getActivity(),
                                    R.style.AppTheme_Dark_Dialog);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(getString(R.string.sending_lbl));
                            progressDialog.show();

                            getMainLockActivity().getMyApplication().sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    progressDialog.hide();
                                    if (task.isSuccessful() == false) {
                                        Log.w("TAG", "failed to send password reset code ", task.getException());
                                        Toast.makeText(getActivity(), getString(R.string.failed_send_pwrd_code) + task.getException(), Toast.LENGTH_LONG).show();
                                    } else {
                                        Log.w("TAG", "Sent password reset code ");
                                        Toast.makeText(getActivity(), R.string.check_u_email_lbl, Toast.LENGTH_LONG).show();

                                    }
                                }
                            });

                            _emailText.setText(email);
                        }
                    }
                }
        );


    }

    public void login() {
        Log.d(TAG, "Login");

        if (!validate()) {
            onLoginFailed("");
            return;
        }

        _loginButton.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(getActivity(),
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.authenticating_lbl));
        progressDialog.show();

        final String email = _emailText.getText().toString();
        final String password = _passwordText.getText().toString();
        final boolean savePassword = _savePasswordCheckBox.isChecked();

        if (email.length() != 0 && password.length() != 0) {
            final Context context = getContext();

            getMainLockActivity().signInWithEmailAndPassword(email, password,
                    new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            progressDialog.dismiss();
                            _loginButton.setEnabled(true);
                            if (task.isSuccessful() == false) {
                                Log.w("TAG", "signInWithEmail", task.getException());

                                // check if this is detach command by client
                                PrefUtils prefUtils = getMainLockActivity().getDefaultPrefUtils();
                                try {
                                    String userId = prefUtils.getUserId();
                                    if (userId != null) {
                                        userId = userId.substring(0, 5) + "@gmail.com";
                                    }

                                    String clientUUID = prefUtils.getCurrentClientGUID();
                                    if (clientUUID != null) {
                                        clientUUID = clientUUID.substring(0, 8);
                                    }

                                    if (email.equals(userId) && password.equals(clientUUID)) {
                                        // detach from client
                                        Dialogs.getClientDetachedDialog(getMainLockActivity(), prefUtils.getCurrentClientName()).show();
                                        return;
                                    }
                                }catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                onLoginFailed("" + task.getException());
                            } else {
                                AccountManager am = AccountManager.get(context);
                                if (savePassword) {

                                    if (mAccount == null) {
                                        String accountType = context.getPackageName();
                                        mAccount = new Account("MXS-E Account: " + email, accountType);
                                        Bundle userData = new Bundle();
                                        userData.putString(ACC_MANAGER_NAME_KEY, email);
                                        am.addAccountExplicitly(mAccount, password, userData);
                                    } else {
                                        // update password if it not equal
                                        String pwd = am.getPassword(mAccount);
                                        if (!password.equals(pwd)) {
                                            am.setPassword(mAccount, password);
                                            am.setUserData(mAccount, ACC_MANAGER_NAME_KEY, email);
                                        }
                                    }
                                } else {
                                    // if remember password option was unchecked
                                    if (mAccount != null) {
                                        am.setPassword(mAccount, null);
                                    }
                                }

                            }
                        }
                    }
            );
        } else {
            progressDialog.dismiss();
            onLoginFailed("");
        }
    }



    public MyApplication getMyApplication() {
        return (MyApplication) getActivity().getApplication();
    }

    public void onLoginFailed(String message) {
        FragmentActivity fa = getActivity();
        if (fa == null) {
            return;
        }
        Toast.makeText(fa, getString(R.string.login_failed_msg) + " " + message, Toast.LENGTH_LONG).show();

        _loginButton.setEnabled(true);
    }

    public boolean validate() {
        boolean valid = true;

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError(getString(R.string.enter_valid_email_address_msg));
            valid = false;
        } else {
            _emailText.setError(null);
        }

        return valid;
    }

    private abstract class LoginAsyncTask extends AsyncTask<String, Void, Long> {
        @Override
        protected Long doInBackground(String... params) {
            runInBackground();
            return 0L;
        }

        abstract void runInBackground();

    }

}
