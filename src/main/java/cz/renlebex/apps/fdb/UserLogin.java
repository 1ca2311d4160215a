/*
 * Lets the user log in to an existing account, log out, or register a new one, all on one screen
 * with two panels: a login form and a registration form that replace each other with fade
 * animations. The login button's label, background and click listener change together through
 * setChange, setLogedIn and setLogedOut, and a text watcher reads the button label to tell whether
 * the user is logged in. Login and registration run in AsyncTasks through UserT. While a task
 * runs, a loading overlay covers the screen. Intent extras decide the start state and what happens
 * after success: finishing with a result, or opening the user detail.
 */
package cz.renlebex.apps.fdb;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import cz.renlebex.apps.fdb.api.UserT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.utils.Animations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activita pro přihlášení existujícího uživatele nebo registraci uživatele nového.
 */
public class UserLogin extends FdbActivity {
    
    /** Pokud je tento parametr {@code true}, otevře se po přihlášení nebo registraci detail uživatele. */
    static final String FIRST = "first";
    
    /** Pokud je při otevření této aktivity odeslán tento parametr jako {@code true}, je aktivita po úspěšném 
     * přihlášení ukončena s výsledkem {@code RESULT_OK}. */
    public static final String RETURN = "return";
    
    /** Tímto parametrem je při hodnotě true vyžádáno zadání změněného hesla. */
    public static final String CHANGE = "change";
    /** Výchozí hodnota parametru {@link #CHANGE}. */
    private static final boolean CHANGE_DEF = false;
    
    /**
     * The first two EditTexts belong to the login panel and the last two to the registration
     * panel; mSend is the one login button whose role changes between log in, log out and change.
     */
    private EditText mEmail, mPassword, mNick, mRegEmail;
    private Button mSend, mShowRegister, mAboutRegister, mSendRegister;
    /**
     * mLoad is the loading overlay shown while a task runs, and mLoadText is its caption;
     * mRegisterInfo is the info panel shown only in the logged-out state.
     */
    private View mLoad, mRegisterInfo; 
    private LinearLayout mLogin, mRegister;
    
    private ActionBar mActionBar;
    private TextView mLoadText;
    
    /**
     * Listener pro sledování změn v EditTextech.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore
        }

        /**
         * Pokud je uživatel přihlášen, přepne po změně textu tlačítko do stavu změny údajů.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // The button label is the only record of the logged-in state on this screen, so any
            // edit to the email or password while it reads "logout" turns the button into a change
            // button that sends the new credentials.
            if (mSend.getText().equals(getString(R.string.login_logout))) {
                setChange();
            }
        }
    };
    
    /**
     * Kliknutí na přihlašovací button.
     */
    private View.OnClickListener mLogIn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = mEmail.getText().toString();
            String heslo = mPassword.getText().toString();
            
            // If either field is empty, the click does nothing and shows no error.
            if (!email.equals("") && !heslo.equals("")) {
                new LoginTask(email, heslo).execute();
            }
        }
    };
    
    /**
     * Kliknutí na odhlašovací button.
     */
    private View.OnClickListener mLogOut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(UserLogin.this);
            builder.setMessage(getString(R.string.dialog_login_logout))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_yes), 
                                                        new DialogInterface.OnClickListener() 
            {                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Setting both fields to empty fires the text watcher while the button still
                    // reads "logout", which briefly switches to the change state; setLogedOut runs
                    // afterwards, so the logged-out state is the one that stays.
                    UserT.clearData();
                    mEmail.setText("");
                    mPassword.setText("");
                    setLogedOut();
                 }
             })
             .setNegativeButton(getString(R.string.dialog_no),
                                         new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.cancel();
                }
             });
            builder.create().show();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Nastavení formátu okna a ditheringu.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
            
        setContentView(R.layout.a_login);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);     
        
        mLoad = findViewById(R.id.back);
        mLoadText = (TextView) mLoad.findViewById(R.id.text);
        
        mLogin = (LinearLayout) findViewById(R.id.login);
        mEmail = (EditText) findViewById(R.id.log_email);
        mPassword = (EditText) findViewById(R.id.log_heslo);
        mSend = (Button) findViewById(R.id.log_send);
        mShowRegister = (Button) findViewById(R.id.show_reg);
        mRegisterInfo = findViewById(R.id.register_info);
        mAboutRegister= (Button) findViewById(R.id.about_reg);
        
        // Stored credentials are filled in before the watcher is attached, so restoring them does
        // not switch a logged-in screen into the change state.
        mEmail.setText(Preferences.getEmail(this));
        mPassword.setText(Preferences.getPassword(this));
        
        mEmail.addTextChangedListener(mTextWatcher);
        mPassword.addTextChangedListener(mTextWatcher);
        
        // A true CHANGE extra skips the usual logged-in check and opens straight in the change
        // state, with an error hint on the password field.
        boolean change = getIntent().getBooleanExtra(CHANGE, CHANGE_DEF);
        // Popup, aby uživatel nastavil změněné heslo
        if (change) {
            requestedChange();
        } else { // Základní nastavení
            if (UserT.isLogged()) {
                setLogedIn();
            } else {
                setLogedOut();
            }
        }
        
        // Přepnutí na registraci s animací
        mShowRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login panel fades out and is hidden. The registration panel is made
                // INVISIBLE first and only then faded in and made VISIBLE, so it takes its space
                // before its animation runs; onKeyDown reverses these steps.
                Animations.runFadeOutAnimationOn(UserLogin.this, mLogin);
                mLogin.setVisibility(View.GONE);
                mRegister.setVisibility(View.INVISIBLE);
                
                mActionBar.setTitle(R.string.login_register);
                
                Animations.runFadeInAnimationOn(UserLogin.this, mRegister);
                mRegister.setVisibility(View.VISIBLE);
                mLoad.invalidate();
            }
        }); 
               
        mRegister = (LinearLayout) findViewById(R.id.register);
        mNick = (EditText) findViewById(R.id.reg_nick);
        mRegEmail = (EditText) findViewById(R.id.reg_email);
        mSendRegister = (Button) findViewById(R.id.reg_send);
        
        mSendRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String nick = mNick.getText().toString();
                final String email = mRegEmail.getText().toString();
                
                // If either registration field is empty, nothing happens and no field error is
                // shown.
                if (!nick.equals("") && !email.equals("")) {
                    // Dialog pro potvrzení e-mailu před registrací
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserLogin.this);
                    builder.setTitle(R.string.dialog_email_ok_top)
                    .setMessage("\n" + email + getString(R.string.dialog_email_ok_bottom))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.dialog_yes), 
                                                        new DialogInterface.OnClickListener() 
                    {                
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new RegisterTask(nick, email).execute();
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_no),
                                             new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             dialog.cancel();
                        }
                    });
                    
                    // Kontrola, jestli mají přezdívka a e-mail platný tvar.
                    boolean nickOk = checkNick(nick);
                    boolean emailOk = checkEmail(email);
                    
                    if (!nickOk) {
                        mNick.setError(getString(R.string.login_name_error));
                    }
                    
                    if (!emailOk) {
                        mRegEmail.setError(getString(R.string.login_email_error));
                    }
                    if (emailOk && nickOk) {
                        builder.create().show();
                    }
                }
                
            }
        });
        
        // The registration email is filled with the device's first Google account name, or an
        // empty string when there is none.
        mRegEmail.setText(getEmail());
        
        mAboutRegister.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserLogin.this);
                builder.setTitle(R.string.login_about)
                        .setMessage(R.string.login_about_text)
                        .setCancelable(true)
                        .setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();        
            }
        });
        
        ((TextView)findViewById(R.id.terms)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * Ověření, jestli se jedná o maily s platným tvarem dle regexu.
     * @param email Email k ověření.
     * @return {@code true} jestli je tvar pole platný, {@code false} když ne.
     */
    private boolean checkEmail(String email) {
        // The pattern needs a local part of word characters, dots or hyphens, an "@", one or more
        // domain labels each followed by a dot, and a final part of 2 to 4 letters. For example, a
        // domain ending in "cz" or "com" passes, and one ending in a 6-letter word fails.
        String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        
        return matcher.matches();
    }
    
    /**
     * Ověření, jestli se jedná o přezdívky s platným tvarem dle regexu.
     * @param nick Nick k ověření.
     * @return {@code true} jestli je tvar pole platný, {@code false} když ne.
     */
    private boolean checkNick(String nick) {
        // The nick must start with a letter and have at least one more letter, digit, dot or
        // underscore. So "ab" and "a1" match, while a single "a" or anything starting with a digit
        // does not.
        String regex = "^[a-zA-Z]+[a-zA-Z0-9\\._]+";
        Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(nick);
        
        return matcher.matches();
    }
    
    /**
     * Nastaví přihlašovací obrazovku po tom, co je požadována změna hesla.
     */
    private void requestedChange() {
        // The error hint on the password field asks the user to type the changed password, and the
        // button then acts as a change button.
        mPassword.setError(getString(R.string.login_pass_changed));
        setChange();
    }
    
    /**
     * Odstraní infopanel a změní tlačítko na "změnit".
     */
    private void setChange() {
        if (mRegisterInfo.getVisibility() == View.VISIBLE) {
            Animations.runFadeOutAnimationOn(this, mRegisterInfo);
            mRegisterInfo.setVisibility(View.GONE);
        }
        
        // The change state keeps the login listener, so pressing "change" runs LoginTask with the
        // edited email and password; only the label and background differ from the logged-out
        // state.
        mSend.setText(R.string.login_change);
        mSend.setOnClickListener(mLogIn);
        mSend.setBackgroundResource(R.drawable.login_button3);
    }
    
    /**
     * Nastaví aktivitu do stavu přihlášení, kdy vidí jen tlačítko odhlásit.
     */
    private void setLogedIn() {
        // The info panel fades out only if it is visible, which avoids animating a panel that is
        // already hidden.
        if (mRegisterInfo.getVisibility() == View.VISIBLE) {
            Animations.runFadeOutAnimationOn(this, mRegisterInfo);
            mRegisterInfo.setVisibility(View.GONE);
        }
        // The button now reads "logout" and opens the logout confirmation; mTextWatcher relies on
        // this label.
        mSend.setText(R.string.login_logout);
        mSend.setOnClickListener(mLogOut);
        mSend.setBackgroundResource(R.drawable.login_button);
    }
    
    /**
     * Nastaví aktivitu do stavu odhlášení, kdy je vidět přihlašovací formulář.
     */
    private void setLogedOut() {
        // This mirrors setLogedIn: the info panel fades in only if it was hidden, and the button
        // goes back to logging in.
        if (mRegisterInfo.getVisibility() == View.GONE) {
            Animations.runFadeInAnimationOn(this, mRegisterInfo);
            mRegisterInfo.setVisibility(View.VISIBLE);
        }
        mSend.setText(R.string.login_login);
        mSend.setOnClickListener(mLogIn);
        mSend.setBackgroundResource(R.drawable.login_button);
    }
    
    /**
     * Najde na zařízení Google účet uživatele a pokud ho najde, vrátí jeho email.
     * @return e-mail uživatele z google účtu nebo prázdný řetězec, pokud neexistuje účet.
     */
    @SuppressWarnings("deprecation")
    private String getEmail() {
        
        // Only the account name is used, and it serves as the email address for the registration
        // form.
        AccountManager mngr = AccountManager.get(this);
        Account account = getAccount(mngr);
        String email = "";
        if (account == null) {
            return email;
        } else {
            email = account.name;
        }
        return email;
    }
    
    /**
     * Vrátí první Google účet uživatele na zařízení.
     * @param accountManager Správce účtů zařízení.
     * @return Google účet uživatele, pokud existuje, jinak {@code null}.
     */
    @SuppressWarnings("deprecation") private static Account getAccount(AccountManager accountManager) {
        // When several Google accounts exist, only the first in the returned array is used; with
        // none, the result is null.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean mainBack = false;
        // Back while the registration panel is shown (login panel GONE) brings the login panel
        // back and restores its title, and returning true consumes the key so the activity stays
        // open; in every other case the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLogin.getVisibility() == View.GONE) {
                Animations.runFadeOutAnimationOn(UserLogin.this, mRegister);
                mActionBar.setTitle(R.string.login_login);
               
                mRegister.setVisibility(View.GONE);
                mLogin.setVisibility(View.INVISIBLE);
                  
                Animations.runFadeInAnimationOn(UserLogin.this, mLogin);
                
                mLogin.setVisibility(View.VISIBLE);
                mLoad.invalidate();
                mainBack = true;
                
            } else {
                mainBack = super.onKeyDown(keyCode, event);
            }
        } else {
            mainBack = super.onKeyDown(keyCode, event);
        }
        return mainBack;
    }
    
    /**
     * Reakce na tlačítko zpět nahoře, jako chování zpět které vrátí do hlavního menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // CLEAR_TOP returns to an existing Main in the task by closing the activities above
            // it, instead of stacking a new Main on top.
            Intent intent = new Intent(this, Main.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Asynchronní úloha pro přihlášení uživatele. Na konci jsou zobrazeny výsledné hlášky.
     */
    private class LoginTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Both credentials are kept from the click, so later edits to the fields do not change
         * what this task sends.
         */
        private String email, heslo;
        
        public LoginTask(String email, String heslo) {
            this.email = email;
            this.heslo = heslo;
        }
        
        @Override
        protected void onPreExecute() {
            mLoadText.setText(R.string.progress_login);
            // The overlay is shown on the UI thread before the network call and hidden first thing
            // in onPostExecute, whatever the result.
            mLoad.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Integer doInBackground(Void... params) {
            // The verification runs off the UI thread and returns a status code that onPostExecute
            // compares with the UserT constants.
            return UserT.verifyUser(email, heslo);
        }
        
        @Override
        protected void onPostExecute(Integer code) {
            mLoad.setVisibility(View.GONE);
            // On success the screen first switches to the logged-in state, so it is already
            // correct if the activity keeps running.
            if (code == UserT.VERIFY_OK) {    // 201 - přihlášení úspěšné
                setLogedIn();
                Toast.makeText(MyApp.getMyContext(), R.string.login_verify_ok, Toast.LENGTH_SHORT).show();
                
                // With RETURN true, the caller gets RESULT_OK without data and the activity
                // finishes. FIRST is still checked after this, so when both are true the user
                // detail is opened as well.
                if (getIntent().getBooleanExtra(RETURN, false)) {
                    UserLogin.this.setResult(Activity.RESULT_OK, null);
                    UserLogin.this.finish();
                }
                
                // With FIRST true, the user detail opens and this activity finishes, so back does
                // not return to the login screen.
                if (getIntent().getBooleanExtra(FIRST, false)) {
                    Intent intent = new Intent(UserLogin.this, UserDetail.class);
                    startActivity(intent);
                    UserLogin.this.finish();
                }
                
            } else if (code == UserT.VERIFY_BAD) {
                // Credentials the server rejected get a dialog that only needs to be dismissed;
                // the fields keep their text so the user can correct it.
                AlertDialog.Builder dialog = new AlertDialog.Builder(UserLogin.this);
                dialog.setTitle(R.string.dialog_title_server)
                .setMessage(R.string.dialog_login_failed)
                .setCancelable(true)
                .setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            } else if (code == UserT.VERIFY_IOE) {
                // A network failure uses the app's shared error message. Any other code shows
                // nothing, apart from hiding the overlay.
                XMLRetriever.showErrorMessage();
            }
        }
    } 
    
    /**
     * Asynchronní úloha pro registraci uživatele. Na konci jsou všechny registrační hlášky.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {
        private String nick, email;
        
        public RegisterTask(String nick, String email) {
            this.nick = nick;
            this.email = email;
        }
        
        @Override
        protected void onPreExecute() {
            mLoadText.setText(R.string.progress_register);
            mLoad.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected String doInBackground(Void... params) {
            // The task returns a text result that onPostExecute matches against the fixed strings
            // "regok" and "ioerror"; any other non-empty text is shown as the server's message.
            return UserT.registerUser(nick, email);
        }
        
        @Override
        protected void onPostExecute(String result) {    
            mLoad.setVisibility(View.GONE);
            // After a successful registration the activity always finishes; with FIRST true, the
            // user detail is opened just before that.
            if (result.equals("regok")) {
                Toast.makeText(MyApp.getMyContext(), R.string.register_ok, Toast.LENGTH_LONG).show();
                if (getIntent().getBooleanExtra(FIRST, false)) {
                    Intent intent = new Intent(UserLogin.this, UserDetail.class);
                    startActivity(intent);
                } 
                UserLogin.this.finish();
            } else if (result.equals("ioerror")) {
                XMLRetriever.showErrorMessage();
            } else if (result.length() != 0) {
                // Any other non-empty text from the server is shown as is in a dialog; an empty
                // result shows nothing at all.
                AlertDialog.Builder dialog = new AlertDialog.Builder(UserLogin.this);
                dialog.setTitle(R.string.dialog_title_server)
                .setMessage(result)
                .setCancelable(true)
                .setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        }
    }
}
