/*
 * Sets up, at startup, crash reporting, a log file writer and Google Analytics, then creates the
 * shared context, preferences and account manager that other code reads through static getters.
 * Each static field stays null until onCreate has run, so a call to a getter or to isOnline before
 * then returns null or fails. isOnline reads connectivity through the stored context.
 */
package lv.tele2.manazz;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import lv.tele2.manazz.authorization.LocalAccountManager;
import lv.tele2.manazz.util.LogUtil;
import lv.tele2.manazz.util.Preferences;

public class ManaZZApplication extends Application {

    private static LocalAccountManager accountManager;
    private static Context context;
    private static Preferences preferences;

    /**
     * Account manager for managing saved user accounts
     * @return LocalAccountManager
     */
    public static LocalAccountManager getAccountManager() { return accountManager; }

    /**
     * Application context
     * @return Application context
     */
    public static Context getContext() { return context; }

    /**
     * User preference manager
     * @return Preferences object
     */
    public static Preferences getPreferences() { return preferences; }

    @Override
    public void onCreate () {
        super.onCreate();

        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics());

        // Initialize LogUtils
        LogUtil.logFile = new File(Environment.getExternalStorageDirectory(), "manazz.log");
        // If the file cannot be opened, the exception is only printed; the pw assignment and
        // LogUtil.init are both skipped, and startup goes on.
        try {
            LogUtil.pw = new PrintWriter(LogUtil.logFile);
            LogUtil.init();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Initialize Google Analytics
        initializeGa();

        // Created but never executed
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        };

        // Context is stored only after the log and analytics setup, so code reached from those
        // steps cannot use getContext() yet.
        context = getApplicationContext();
        // The anonymous subclass adds no behaviour of its own.
        preferences = new Preferences(context) {
        };
        // The LocalAccountManager constructor looks up saved accounts at once, so the stored
        // context must already be in place.
        accountManager = new LocalAccountManager(context);
    }

    // -------- Google analytics part -------------------- //
    private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
    /**
     * Only error-level analytics messages are logged.
     */
    private static final Logger.LogLevel GA_LOG_LEVEL = Logger.LogLevel.ERROR;
    /**
     * Passed to setLocalDispatchPeriod in initializeGa, which takes a period in seconds.
     */
    private static final int GA_DISPATCH_PERIOD = 1;

    // Google Analytics instance variable
    private static GoogleAnalytics mGa;
    private static Tracker mTracker;

    /**
     * @return an instance of tracker to enable tracking
     */
    public static Tracker getGaTracker() { return mTracker; }

    /**
     * @return an instance of GoogleAnalytics to manage tracker
     */
    public static GoogleAnalytics getGaInstance() { return mGa; }

    /**
     * Initialize Google Analytics for current application
     */
    private void initializeGa() {
        // This must run first, because the tracker and the logger below both come from this
        // instance.
        mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.getTracker(GA_PROPERTY_ID);
        GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        mGa.getLogger().setLogLevel(GA_LOG_LEVEL);
    }

    // -------- Global manazz methods ----------------------//
    public static boolean isOnline() {
        // Before onCreate has run, getContext() returns null, so this call would throw.
        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null result means there is no active network and counts as offline; a network that is
        // still connecting counts as online.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
}
