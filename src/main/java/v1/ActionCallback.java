package v1;

/**
 * Told by UiUtils.animateClick before the click animation starts and when it ends.
 */
public interface ActionCallback {

    void onPrepare();

    void onAccept();
}
