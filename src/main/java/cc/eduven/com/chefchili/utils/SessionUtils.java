package cc.eduven.com.chefchili.utils;

/**
 * Stand-in for the sign-in service, which is not part of this app: nothing here signs a user in,
 * so there is never a current user.
 */
public class SessionUtils {

    /** The signed-in user's id, or null when nobody is signed in. */
    public static String getCurrentUser() {
        return null;
    }
}
