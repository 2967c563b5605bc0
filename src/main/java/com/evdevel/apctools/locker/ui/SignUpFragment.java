package com.evdevel.apctools.locker.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;

/**
 * The sign-up screen: creates the parent's account, sends the mail that confirms its address and
 * returns to the login screen.
 */
public class SignUpFragment extends AbstractMainLockActivityFragment {

    private EditText mEmailText;
    private EditText mPasswordText;
    private EditText mPasswordRepeatText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        mEmailText = view.findViewById(R.id.signup_email);
        mPasswordText = view.findViewById(R.id.signup_password);
        mPasswordRepeatText = view.findViewById(R.id.signup_password_repeat);
        view.findViewById(R.id.btn_signup).setOnClickListener(v -> signUp());
        view.findViewById(R.id.link_login).setOnClickListener(v -> getMainLockActivity().navigateToFragment(2));
        getActivity().setTitle(R.string.fragment_title_signup);
        return view;
    }

    private void signUp() {
        final String email = mEmailText.getText().toString().trim();
        String password = mPasswordText.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailText.setError(getString(R.string.enter_valid_email_address_msg));
            return;
        }
        if (password.isEmpty() || !password.equals(mPasswordRepeatText.getText().toString())) {
            mPasswordRepeatText.setError(getString(R.string.new_pass_match_err));
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.creating_account_lbl));
        progressDialog.show();
        final MainLockActivity activity = getMainLockActivity();
        final MyApplication app = activity.getMyApplication();
        app.createUserWithEmailAndPassword(email, password).addOnCompleteListener(activity, task -> {
            progressDialog.dismiss();
            if (!task.isSuccessful()) {
                Toast.makeText(activity, getString(R.string.signup_failed_msg) + " " + task.getException(),
                        Toast.LENGTH_LONG).show();
                return;
            }
            app.setSignUpEmail(email);
            task.getResult().getUser().sendEmailVerification();
            Toast.makeText(activity, R.string.check_u_email_lbl, Toast.LENGTH_LONG).show();
            activity.navigateToFragment(2);
        });
    }
}
