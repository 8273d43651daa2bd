/*
 * Shows a login form and unlocks the message lock when the entered id names a device account and
 * the account manager confirms the entered password. A click on the login button layout opens a
 * progress popup through timeThread and runs doLogin. doLogin scans the AccountManager accounts
 * and sends an asynchronous confirmCredentials request for the account whose name matches. Its
 * callback either records success, sets RESULT_OK, updates the lock settings and finishes, or
 * dismisses the popup and clears the form through loginFail. A Handler shows the soft keyboard 300
 * ms after onResume, hides it on onPause, and ignores its messages once onDestroy has run.
 */
package com.almero.app.mms.ui.Lock;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity  {

    private static final String TAG = "AuthenticatorActivity";
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private EditText textId;
    private EditText textPassword;
    private TextView btnLogin;
    private AccountManager accountManager;
    private LinearLayout mloginButtonlayout;
    private ProgressDialog mdialog;
    private static boolean mloginSuccess ; // true once the credentials of a matching account were confirmed
    /**
     * Both flags are static, so every instance shares them, and doLogin resets them before each
     * scan. This one is set when any account name equals the entered id, which stops the last
     * non-matching account from reporting a wrong id.
     */
    private static boolean mloginNameMatch;

    /**
     * Message codes for mHandlerInputMethod; procOpenSWKeyboard, procCloseSWKeyboard and
     * procVisibleSWKeyboard post them.
     */
    private final int EVENT_ASYNC_OPEN_SW_KEYBOARD = 1;
    private final int EVENT_ASYNC_CLOSE_SW_KEYBOARD = 2;
    private final int EVENT_ASYNC_VISIBLE_SW_KEYBOARD = 3;
    private TextView mTitle = null;
    private TextView mDescriptTxt = null;
    /**
     * Set in onDestroy; once true, the keyboard handler drops any message still queued instead of
     * acting on the views.
     */
    private Boolean mFinishedActivity = false;
    /**
     * The doLogin loop index is held as a field rather than a local, so the confirmCredentials
     * callback sees whatever value the field holds when the callback runs.
     */
    private int countIndex = 0;

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        setContentView(R.layout.login);
        mDescriptTxt = (TextView) findViewById(R.id.description);
        mloginButtonlayout = (LinearLayout)findViewById(R.id.text_loginbutton_layout);
        mloginButtonlayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the progress popup before the account lookup; the no-account, wrong-id and
                // callback paths below each dismiss it through timeThread(false).
                timeThread(true);
                doLogin();
            }
        });

        mloginButtonlayout.setVisibility(View.VISIBLE);

        textId = (EditText) findViewById(R.id.EditText_id);
        // Long press is disabled on both fields, so the long-press text selection menu does not
        // open on them.
        textId.setLongClickable(false);

        textPassword = (EditText) findViewById(R.id.EditText_password);
        textPassword.setLongClickable(false);

        initLayout();

        accountManager = AccountManager.get(this);

        mFinishedActivity = false;
    }


    /**
     * Handles the login button. Looks up the device account whose name matches
     * the entered id and asks the account manager to confirm the password.
     */
    private void doLogin() {

        final String id = textId.getText().toString();
        final String password = textPassword.getText().toString();

        // Enumerates accounts of every type, not only GOOGLE_ACCOUNT_TYPE, and the id must equal
        // an account name exactly, case included, because String.equals is used.
        AccountManager mgr = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account[] accts = mgr.getAccounts();

        final int count = accts.length;
        // With no accounts at all no name can match, so the popup is closed and the form cleared
        // at once.
        if (count == 0) {
            timeThread(false);
            loginFail(); // wrong ID
            return;
        }
        // Reset before the scan because the flags are static and may still hold the result of an
        // earlier attempt.
        mloginSuccess = false;
        mloginNameMatch = false;
        for(countIndex = 0; countIndex < count; countIndex++) {
            Bundle   options = new Bundle();
            final   Account acct     = accts[countIndex];
            // Example: with accounts [a, b, c] and id b, a is skipped, b gets a confirmCredentials
            // request carrying the password, and c is skipped without a wrong-id failure because
            // the name flag is already set.
            if(id.equals(acct.name)) {
                // want this one!
                mloginNameMatch = true;
                options.putString(AccountManager.KEY_PASSWORD, password);
                // With a null activity the account manager does not start the authenticator's own
                // screen, and with a null handler the callback is delivered on the main thread.
                mgr.confirmCredentials(acct, options, null, new AccountManagerCallback<Bundle>() {
                    private void postOnCheckPasswordResult(boolean valid) {
                        // Success stores lock type 0 and the lock-check flag and returns
                        // RESULT_OK; the static success flag keeps the finally block below from
                        // clearing the form.
                        if (valid) {
                            mloginSuccess = true;                    
                            setResult(RESULT_OK);
                            SettingEnvPersister.setChattingStyMsgLockType(0);
                            SettingEnvPersister.setMsgLockCheck(true);
                            finish();
                        } else {
                            if(countIndex == count -1) {
                                timeThread(false);
                                if(!mloginSuccess){
                                    loginFail();
                                }
                            }
                        }
                    }

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle bundle = future.getResult();
                            // getBoolean returns false when the authenticator did not put
                            // KEY_BOOLEAN_RESULT in the result bundle.
                            boolean valid = bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                            postOnCheckPasswordResult(valid);
                        } catch (OperationCanceledException e) {
                            postOnCheckPasswordResult(false);
                        } catch (IOException e) {
                            postOnCheckPasswordResult(false);
                        } catch (AuthenticatorException e) {
                            postOnCheckPasswordResult(false);
                        } finally {
                            if (DEBUG) { Log.d(TAG, " Finally,..." + mloginSuccess ); }
                            timeThread(false);
                            if(mloginSuccess) {
                            } else {
                                loginFail();
                            }
                        }
                    }
                }, null);
            } else {
                // A wrong id is reported only at the last account, and only when no earlier
                // account matched.
                if(mloginNameMatch == false && countIndex == count -1 ){
                    timeThread(false);
                    loginFail(); // wrong ID
                }
            }
        }
    }

    /**
     * Returns RESULT_CANCELED to the caller, unlike the home action in onOptionsItemSelected,
     * which finishes without setting a result.
     */
    private void doCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Clears id and password so a retry starts from empty fields, and replaces the description
     * text with the error message.
     */
    private void loginFail(){
        textId.setText("");
        textPassword.setText("");
        mDescriptTxt.setText(R.string.vpn_auth_error_dialog_msg);
    }


    /**
     * Called only for configuration changes the activity handles itself; it reapplies the action
     * bar title.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initLayout();
    }


    private void setHeader() {
        // Skipped when the window has no action bar, so no title is set then.
        if(getActionBar() != null){
            NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
            actionBar.setActionbar();
            actionBar.setTitle(getResources().getString(R.string.str_account_unlock));
        }
    }

    private void initLayout() {

        setHeader();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
        // Finishes without calling setResult.
        case android.R.id.home :
            finish();
            break;
        default :
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }


    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the activity. Each case acts only on whichever of the two fields has focus.
     */
    private final Handler mHandlerInputMethod = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(mFinishedActivity == false){
                switch(msg.what) {
                case EVENT_ASYNC_OPEN_SW_KEYBOARD:
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (textId.hasFocus()) {
                        imm.showSoftInput(textId, 0);

                    }else if(textPassword.hasFocus()){
                        imm.showSoftInput(textPassword, 0);
                    }else{
                        // With neither field focused, no keyboard is requested and the id field is
                        // only made focusable.
                        textId.setFocusable(true);
                    }
                    break;
                case EVENT_ASYNC_CLOSE_SW_KEYBOARD:
                    InputMethodManager imm2 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(textId.hasFocus()) {
                        imm2.hideSoftInputFromWindow(textId.getWindowToken(), 0);
                    }else if(textPassword.hasFocus()){
                        imm2.hideSoftInputFromWindow(textPassword.getWindowToken(), 0);
                    }
                    break;
                case EVENT_ASYNC_VISIBLE_SW_KEYBOARD:
                    if (DEBUG) Log.v(TAG,"++EVENT_ASYNC_VISIBLE_SW_KEYBOARD");
                    InputMethodManager imm3 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (textId.hasFocus()) {
                        // Forces the input method visible for the focused field's window, then
                        // requests it again through showSoftInput while that field still has
                        // focus.
                        imm3.showSoftInputFromInputMethod(textId.getWindowToken(), InputMethodManager.SHOW_FORCED);
                        if(textId.hasFocus()) {
                            imm3.showSoftInput(textId, 0);
                        }
                    }else if(textPassword.hasFocus()){
                        imm3.showSoftInputFromInputMethod(textPassword.getWindowToken(), InputMethodManager.SHOW_FORCED);
                        if(textPassword.hasFocus()) {
                            imm3.showSoftInput(textPassword, 0);
                        }
                    }
                    break;
                default :
                    break;

                }
            }
        }
    };

    public void procCloseSWKeyboard() {
        // A zero delay still posts the message, so the keyboard is hidden after onPause has
        // returned.
        mHandlerInputMethod.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0);
    }

    public void procOpenSWKeyboard() {
        // Delayed 300 ms; if onDestroy runs before it is handled, the handler drops it.
        mHandlerInputMethod.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 300);
    }

    public void procVisibleSWKeyboard() {
        mHandlerInputMethod.sendEmptyMessageDelayed(EVENT_ASYNC_VISIBLE_SW_KEYBOARD, 300);
    }


    @Override
    protected void onPause() {
        super.onPause();
        procCloseSWKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        procOpenSWKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set before the popup is dismissed, so keyboard messages still queued no longer touch the
        // views.
        mFinishedActivity = true;
        timeThread(false);
    }

    /**
     * Any open popup is dismissed first, so at most one exists. With true a new one is opened;
     * with false the popup is only closed.
     */
    public void timeThread(boolean code) {
        // cancel progress popup
        if( mdialog != null ) {
            mdialog.dismiss();
            mdialog = null;
        }

        if( code == true )
            mdialog = MessageProgressPopup.showProgressPopup(this, 27);
    }

    @Override
    public File getSharedPrefsFile(String name) {
        return null;
    }


}
