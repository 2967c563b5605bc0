package com.evdevel.apctools.locker.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evdevel.apctools.R;

public class LoginFragment$$ViewBinder<T extends com.evdevel.apctools.locker.ui.LoginFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.input_email, "field '_emailText'");
    target._emailText = finder.castView(view, R.id.input_email, "field '_emailText'");
    view = finder.findRequiredView(source, R.id.input_password, "field '_passwordText'");
    target._passwordText = finder.castView(view, R.id.input_password, "field '_passwordText'");
    view = finder.findRequiredView(source, R.id.btn_login, "field '_loginButton'");
    target._loginButton = finder.castView(view, R.id.btn_login, "field '_loginButton'");
    view = finder.findRequiredView(source, R.id.link_signup, "field '_signupLink'");
    target._signupLink = finder.castView(view, R.id.link_signup, "field '_signupLink'");
    view = finder.findRequiredView(source, R.id.savePasswordCheckBox, "field '_savePasswordCheckBox'");
    target._savePasswordCheckBox = finder.castView(view, R.id.savePasswordCheckBox, "field '_savePasswordCheckBox'");
    view = finder.findRequiredView(source, R.id.login_forgot_password, "field '_forgotPassword'");
    target._forgotPassword = finder.castView(view, R.id.login_forgot_password, "field '_forgotPassword'");
    view = finder.findRequiredView(source, R.id.login_need_help, "field '_needHelp'");
    target._needHelp = finder.castView(view, R.id.login_need_help, "field '_needHelp'");
  }

  @Override public void unbind(T target) {
    target._emailText = null;
    target._passwordText = null;
    target._loginButton = null;
    target._signupLink = null;
    target._savePasswordCheckBox = null;
    target._forgotPassword = null;
    target._needHelp = null;
  }
}
