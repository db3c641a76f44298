package cc.eduven.com.chefchili.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cc.eduven.com.chefchili.application.GlobalApplication;

import com.eduven.cc.bloodTypeDietAB.R;

import v1.ActionCallback;

/**
 * Toasts, the keyboard, network and permission checks, and the small animations the screens share.
 */
public class UiUtils {

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        View view = focused != null ? focused : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** False when no network is connected, with net_error_msg shown if showMessage is set. */
    public static boolean checkNetwork(Context context, boolean showMessage) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        }
        if (showMessage) {
            showToast(context, R.string.net_error_msg);
        }
        return false;
    }

    public static boolean isRuntimePermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowPermissionMessage() {
        return isRuntimePermissionRequired();
    }

    /** Counts one more denial under countKey in the app preferences and shows the message. */
    public static void showPermissionDeniedMessage(Context context, String countKey, int messageId) {
        SharedPreferences prefs = GlobalApplication.getPreferences(context);
        prefs.edit().putInt(countKey, prefs.getInt(countKey, 0) + 1).apply();
        showToast(context, messageId);
    }

    /** Tells callback onPrepare, fades the view briefly after startOffset ms, then onAccept. */
    public static void animateClick(View view, int startOffset, ActionCallback callback) {
        callback.onPrepare();
        view.animate().alpha(0.5f).setStartDelay(startOffset).setDuration(150).withEndAction(() -> {
            view.setAlpha(1f);
            callback.onAccept();
        });
    }

    /** Pulses the view from startOffset ms on, each fade taking duration ms, until it is cleared. */
    public static void animateView(ImageView view, int startOffset, int duration) {
        Animation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setStartOffset(startOffset);
        pulse.setDuration(duration);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        view.startAnimation(pulse);
    }

    /** True when the window's visible frame is shorter than the root view by a keyboard's height. */
    public static boolean isKeyboardVisible(View root) {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int rootHeight = root.getRootView().getHeight();
        return rootHeight - visible.height() > rootHeight * 0.15;
    }

    /** Part of the sign-in stand-in: true with a user signed in, else it shows message. */
    public static boolean checkUserAccount(Context context, String message) {
        if (SessionUtils.getCurrentUser() != null) {
            return true;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return false;
    }
}
