/*
 * Wraps one private SharedPreferences file that holds the app's settings. Each getter reads one
 * key and supplies its own default when the key is absent. Each setter writes its key with
 * apply(), which updates memory at once and saves to disk in the background.
 */
package com.zalvarex.pressa;

import android.content.Context;
import android.content.SharedPreferences;

/** One key/value store for the app's settings. */
public class Prefs {

    /** Actions a gesture can be set to. */
    public static final String ACT_NONE  = "none";
    public static final String ACT_CLIP  = "clip";
    public static final String ACT_SHOT  = "shot";
    public static final String ACT_TORCH = "torch";
    public static final String ACT_APP   = "app";
    public static final String ACT_LIB   = "lib";

    private final SharedPreferences sp;

    public Prefs(Context c) {
        // The application context is used so a Prefs built from an activity keeps no reference to
        // it. Every instance opens the same file, so a write through one instance is seen by all
        // the others.
        sp = c.getApplicationContext().getSharedPreferences("pressa", Context.MODE_PRIVATE);
    }

    public boolean enabled()                { return sp.getBoolean("enabled", false); }
    public void setEnabled(boolean v)       { sp.edit().putBoolean("enabled", v).apply(); }

    /** What a double-tap fires. */
    public String doubleAction()            { return sp.getString("double", ACT_CLIP); }
    /**
     * Any string is stored as given, not only the ACT_ constants.
     */
    public void setDoubleAction(String v)   { sp.edit().putString("double", v).apply(); }

    /** What a triple-tap fires. */
    public String tripleAction()            { return sp.getString("triple", ACT_SHOT); }
    public void setTripleAction(String v)   { sp.edit().putString("triple", v).apply(); }

    /** 0 = low sensitivity, 1 = medium, 2 = high. */
    public int sensitivity()                { return sp.getInt("sens", 1); }
    /**
     * No range check is made here; TapDetector.setSensitivity treats any value from 2 up as high
     * and any value below 1 as low.
     */
    public void setSensitivity(int v)       { sp.edit().putInt("sens", v).apply(); }

    public boolean allowData()              { return sp.getBoolean("allow_data", true); }
    public void setAllowData(boolean v)     { sp.edit().putBoolean("allow_data", v).apply(); }

    public boolean hd()                     { return sp.getBoolean("hd", true); }
    public void setHd(boolean v)            { sp.edit().putBoolean("hd", v).apply(); }

    /** Package of the app to open at ACT_APP. Empty until the user picks one. */
    public String appPackage()              { return sp.getString("app_pkg", ""); }
    public void setAppPackage(String v)     { sp.edit().putString("app_pkg", v).apply(); }

    public String lastTitle()               { return sp.getString("last_title", ""); }
    public String lastUri()                 { return sp.getString("last_uri",   ""); }
    public String lastPath()                { return sp.getString("last_path",  ""); }

    /**
     * One editor writes all three keys in a single apply, so the title, URI and path change
     * together.
     */
    public void setLast(String title, String uri, String path) {
        sp.edit().putString("last_title", title)
                 .putString("last_uri",   uri)
                 .putString("last_path",  path)
                 .apply();
    }
}
