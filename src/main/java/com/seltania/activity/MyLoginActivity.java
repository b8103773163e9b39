/*
 * Runs the login screen's two paths, which both end in DataService.doLogin with the fields from
 * commonParams: basicLogin sends the typed e-mail and password, and facebookLogin first opens a
 * Facebook session whose facebookCallback sends the Facebook id and token. The request gets this
 * activity and handler, and onWSResponse handles the answer by its action name. The fields email,
 * password, facebookId and facebookSession carry state from the request to that answer. They are
 * written just before the request and read again when it succeeds.
 */
package com.seltania.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.WSConstants;
import com.seltania.service.DataService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.MyApplication;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.json.JSONObject;

/**
 * Logs in with e-mail and password, or with Facebook. Started with no extras, with "BASIC"=true,
 * or with "FACEBOOK"=true / "wallFacebookLogin"=true, which start the Facebook login at once. On
 * success MyApp.user is set, the credentials are stored where MyApp.getCredentials reads them and
 * the result is RESULT_OK.
 */
public class MyLoginActivity extends BaseActivity implements IWSCallbacks {

    /** Read permissions asked of Facebook (openForRead takes no publish permission). */
    private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email", "public_profile", "user_friends");

    /**
     * Found in onCreate; basicLogin reads them on each tap.
     */
    private EditText txtEmail, txtPassword;
    /**
     * Kept from basicLogin until onWSResponse writes them to preferences. The e-mail is trimmed;
     * the password is taken exactly as typed, so spaces count.
     */
    private String email, password;
    /**
     * Known before the session opens only on the stored-token path. Null means facebookCallback
     * must ask Facebook for it with a "me" request.
     */
    private String facebookId;
    /**
     * The session last opened by facebookLogin. facebookCallback drops calls for any other
     * session, and onWSResponse reads its token and expiry.
     */
    private Session facebookSession;

    /**
     * Given to DataService.doLogin; each message goes on to BaseActivity.messageHandler together
     * with this activity.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity.messageHandler(msg, MyLoginActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold txtEmail, txtPassword, btnLogin and btnFacebookLogin, or the casts
        // and listeners below fail.
        setContentView(R.layout.activity_my_login);

        MyApp.initTracker(this);

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                basicLogin();
            }
        });
        findViewById(R.id.btnFacebookLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogin();
            }
        });

        Intent i = getIntent();
        // The savedInstanceState check keeps a recreated screen, after a rotation for example,
        // from starting a second Facebook login. The extra's key is the string of the
        // LoginType.FACEBOOK constant.
        if (savedInstanceState == null && (i.getBooleanExtra(String.valueOf(SelectTeamActivity.LoginType.FACEBOOK), false)
                || i.getBooleanExtra("wallFacebookLogin", false))) {
            facebookLogin();
        }
    }

    private void basicLogin() {
        MyApp.hideKeyboard(this);
        // A blank field is still sent, as an empty value, and the server decides.
        email = txtEmail.getText().toString().trim();
        password = txtPassword.getText().toString();

        HashMap<String, String> params = commonParams();
        params.put("_username", email);
        params.put("_password", password);
        params.put("_submit", "Ok");

        // Shown before the request; onWSResponse or the error path hides it.
        showProgress(true, getString(R.string.performing_login));
        DataService.doLogin(this, handler, params, SelectTeamActivity.LoginType.BASIC);
    }

    /**
     * A stored token opens the session at once, without a dialog and without the network.
     * Otherwise the SDK shows its own login screen and the user id comes from a "me" request.
     */
    private void facebookLogin() {
        // Empty defaults mean nothing is stored; onWSResponse writes these three keys after a
        // Facebook login.
        String storedId = MyApplication.sharedPrefs.getString("facebookId", "");
        String storedToken = MyApplication.sharedPrefs.getString("facebookToken", "");
        Date expires = null;
        try {
            // The expiry is stored as the millisecond count from getTime(), so it parses back into
            // the same Date. When the key is missing, the empty string throws and expires stays
            // null.
            expires = new Date(Long.parseLong(MyApplication.sharedPrefs.getString("facebookTokenExpires", "")));
        } catch (NumberFormatException e) {
            // no stored expiry: the SDK takes the token as not expiring
        }

        showProgress(true, getString(R.string.performing_login));
        // The stored token is reused only with both id and token present and an expiry that is
        // absent or still ahead. An expiry already past falls to the else branch and shows
        // Facebook's login.
        if (!storedId.isEmpty() && !storedToken.isEmpty() && (expires == null || expires.after(new Date()))) {
            facebookId = storedId;
            // Rebuilt with no refresh time and no source, and with the same permission list as a
            // fresh login.
            AccessToken token = AccessToken.createFromExistingAccessToken(storedToken, expires, null, null, FACEBOOK_PERMISSIONS);
            facebookSession = Session.openActiveSessionWithAccessToken(this, token, facebookCallback);
        } else {
            // Cleared so facebookCallback fetches the id for the account just logged in.
            facebookId = null;
            // The true lets the SDK show its login UI; its answer comes back through
            // onActivityResult.
            facebookSession = Session.openActiveSession(this, true, FACEBOOK_PERMISSIONS, facebookCallback);
        }
    }

    private final Session.StatusCallback facebookCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            if (session != facebookSession) {
                return;
            }
            // An opened session with a known id goes straight to the server; otherwise the id
            // comes from an async "me" request first.
            if (state == SessionState.OPENED) {
                if (facebookId != null) {
                    facebookServerLogin(session);
                } else {
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                facebookId = user.getId();
                                facebookServerLogin(session);
                            } else {
                                // No user in the answer: progress hides and the error toast shows.
                                facebookFailed();
                            }
                        }
                    }).executeAsync();
                }
            } else if (state.isClosed()) {
                // A closed session always hides progress. A user's cancel closes it silently; any
                // other exception shows the error toast.
                showProgress(false);
                if (exception != null && !(exception instanceof FacebookOperationCanceledException)) {
                    facebookFailed();
                }
            }
        }
    };

    private void facebookFailed() {
        showProgress(false);
        Toast.makeText(this, R.string.facebook_login_error, Toast.LENGTH_LONG).show();
    }

    private void facebookServerLogin(Session session) {
        HashMap<String, String> params = commonParams();
        // The id comes from preferences or the "me" request, and the token from the open session.
        params.put("fbid", facebookId);
        params.put("fbtoken", session.getAccessToken());

        showProgress(true, getString(R.string.performing_login));
        DataService.doLogin(this, handler, params, SelectTeamActivity.LoginType.FACEBOOK);
    }

    /** The fields SelectTeamActivity.doLogin adds to every login. */
    private HashMap<String, String> commonParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Sent with every login, basic or Facebook.
        params.put("_csrf_token", MyApp.CSRF_TOKEN);
        // Empty when no registration id has been stored under PROPERTY_REG_ID.
        params.put("gcmId", MyApplication.sharedPrefs.getString("PROPERTY_REG_ID", ""));
        // The raw offset in milliseconds becomes minutes, and daylight saving is not counted. For
        // UTC+1, 3600000 / 60000 gives "60".
        params.put("userTimeZone", Integer.toString(Calendar.getInstance().getTimeZone().getRawOffset() / 60000));
        params.put("locale", ((MyApp) getApplication()).getLocale());
        params.put("_target_path", WSConstants.LOGIN_OK_REDIRECT);
        params.put("_failure_path", WSConstants.LOGIN_ERROR_REDIRECT);
        params.put("is_mobile", "1");
        return params;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK needs this call to finish a login started with its own screen.
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK's login screen answers here.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onWSStart(String title, int message) {
        // Both overloads ignore the title and message they get and show the fixed login text.
        showProgress(true, getString(R.string.performing_login));
    }

    @Override
    public void onWSStart(String title, String message) {
        showProgress(true, getString(R.string.performing_login));
    }

    @Override
    public void onWSResponse(String action, String status, JSONObject obj, Bundle data) {
        // The action names which request answered. Any other action returns at once and leaves the
        // screen open.
        if (action.equals("basicLogin")) {
            // optJSONObject gives null when the answer has no "user" object.
            MyApp.user = obj.optJSONObject("user");
            MyApplication.sharedPrefs.edit()
                    .putString("email", email)
                    .putString("password", password)
                    .commit();
        } else if (action.equals("facebookLogin")) {
            MyApp.user = obj.optJSONObject("user");
            // The session this screen opened. Its current token and expiry are stored, so the next
            // facebookLogin can reuse them without a dialog.
            Session session = facebookSession;
            // SelectTeamActivity takes the Facebook way at start-up only with an "email" and no
            // "password" (a guest's password would win otherwise).
            MyApplication.sharedPrefs.edit()
                    .putString("email", MyApp.user.optString("email"))
                    .remove("password")
                    .putString("facebookId", facebookId)
                    .putString("facebookToken", session.getAccessToken())
                    .putString("facebookTokenExpires", String.valueOf(session.getExpirationDate().getTime()))
                    .commit();
        } else {
            // Unknown actions skip the success steps below.
            return;
        }
        // Run again now that MyApp.user is set.
        MyApp.initTracker(this);
        showProgress(false);
        // The caller sees RESULT_OK only after the user and the stored credentials are both in
        // place.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onWSError(String action, String status, String error, Bundle data) {
        // The server's message (a wrong password, say) is shown and the form stays.
        onWSError(action, status, error, data, null, null);
    }
}
