package cc.eduven.com.chefchili.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's Application. It gives the preferences that every screen shares.
 */
public class GlobalApplication extends Application {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /** Whether the layout stays fixed when the keyboard shows; false unless stored. */
    public static boolean isFixedLayout(SharedPreferences prefs) {
        return prefs.getBoolean("fixed_layout", false);
    }
}
