/*
 * Drives the search screen through SearchActivity under Robolectric and checks what a user sees:
 * result rows, view visibility, the screens opened, toasts, and the voice-search flow with its
 * permission, network and recognizer checks. AsyncTask work goes to a paused executor and the main
 * looper is idled by hand, so each test decides when a search's background part and its
 * onPostExecute run. Helpers type into the SearchView, read the rows the list's adapter holds, tap
 * rows, and play the system's part in permission answers and speech recognition.
 */
package search;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import cc.eduven.com.chefchili.activity.ContributeActivity;
import cc.eduven.com.chefchili.activity.RecipeDetailActivity;
import cc.eduven.com.chefchili.activity.RecipeListActivity;
import cc.eduven.com.chefchili.activity.SearchActivity;
import cc.eduven.com.chefchili.application.GlobalApplication;

import com.eduven.cc.bloodTypeDietAB.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import r1.Recipe;

/** The search screen as SearchActivity starts it, typed into as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    /**
     * Holds every AsyncTask the screen starts until runAll is called, so a test can catch a search
     * between its background part and its result.
     */
    private PausedExecutorService executor;
    ActivityController<SearchActivity> screen;
    SearchActivity activity;
    SearchView searchView;

    @Before
    public void setUp() {
        executor = new PausedExecutorService();
        // Must come before the activity is built, so that even the first search goes to this
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        screen = Robolectric.buildActivity(SearchActivity.class).setup();
        activity = screen.get();
        // Lets work the screen posted during startup run before any test looks at it.
        idle(20);
        searchView = activity.findViewById(R.id.search_view);
    }

    void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given time, delayed ones included,
        // moving the clock forward as it goes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the queued SearchTasks and their onPostExecute, then gives the names the list shows. */
    List<String> shownRows() {
        // runAll only does the background part; idling the main looper afterwards delivers
        // onPostExecute to the list.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        return namesIn(activity.findViewById(R.id.listview));
    }

    static List<String> namesIn(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The items are Recipe rows in both recipe and ingredient mode, so the cast holds for
            // either.
            names.add(((Recipe) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    List<String> type(String query) {
        // Passing false sets the text without submitting it, as typing does, so the screen reacts
        // to the changed text alone.
        searchView.setQuery(query, false);
        return shownRows();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void typingPartOfANameShowsTheRecipesThatHaveIt() {
        assertEquals(View.VISIBLE, visibility(R.id.search_chef_bg));
        assertEquals(View.GONE, visibility(R.id.listview));
        // "so" appears in two names, and the rows come sorted by name, as RecipeDatabase orders
        // them.
        assertEquals(Arrays.asList("Lentil Soup", "Tomato Soup"), type("so"));
        assertEquals(View.VISIBLE, visibility(R.id.listview));
        assertEquals(View.GONE, visibility(R.id.suggestion));
        assertEquals(View.GONE, visibility(R.id.search_chef_bg));

        // While the next query runs, the list keeps the rows it shows.
        ListView list = activity.findViewById(R.id.listview);
        searchView.setQuery("lentil", false);
        // Runs only the new search's background part. Its result waits on the main looper, which
        // shownRows idles next.
        executor.runAll();
        assertEquals(Arrays.asList("Lentil Soup", "Tomato Soup"), namesIn(list));
        assertEquals(Arrays.asList("Lentil Soup"), shownRows());
    }

    @Test
    public void aMisspeltWordBesideARightOneShowsSuggestions() {
        // The rows match what suggestRecipesByName gives for this query: "tomatto" is in no name,
        // and "soup" is in two.
        assertEquals(Arrays.asList("Lentil Soup", "Tomato Soup"), type("tomatto soup"));
        assertEquals(View.VISIBLE, visibility(R.id.suggestion));
    }

    @Test
    public void noMatchShowsTheContributeLayout() {
        // "xyzzy" is in no recipe name, so the screen falls back to offering a contribution.
        assertEquals(0, type("xyzzy").size());
        assertEquals(View.GONE, visibility(R.id.listview));
        assertEquals(View.VISIBLE, visibility(R.id.contribute_layout));
    }

    @Test
    public void oneCharacterResetsTheScreen() {
        SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        type("tomatto soup");
        // A search still running when the query is cut short shows nothing.
        searchView.setQuery("tomato", false);
        // type runs every queued search, the stale "tomato" one included, before the checks. The
        // checks therefore see the screen after all results have arrived.
        type("t");
        assertEquals(View.GONE, visibility(R.id.listview));
        assertEquals(View.GONE, visibility(R.id.progress_bar));
        assertEquals(View.GONE, visibility(R.id.suggestion));
        assertEquals(View.GONE, visibility(R.id.contribute_layout));
        assertEquals(View.VISIBLE, visibility(R.id.search_chef_bg));
        // results is read straight from the fragment, which this package can reach; it holds no
        // rows after the reset.
        assertTrue(fragment.results.isEmpty());
    }

    @Test
    public void theIngredientButtonSearchesTheQueryAmongIngredients() {
        type("oil");
        // The button alone switches the mode; the text typed before is searched again, this time
        // among ingredients.
        activity.findViewById(R.id.by_ingredient).performClick();
        assertEquals(Arrays.asList("olive oil"), shownRows());
    }

    @Test
    public void theKeyboardHidesTheImageAndTheActionBarUntilItCloses() {
        // Robolectric gives the display as the window's visible frame: a keyboard shortens it.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        ViewTreeObserver observer = searchView.getViewTreeObserver();
        // Half the height is far beyond the 15% gap that UiUtils.isKeyboardVisible takes as a
        // keyboard.
        display.setHeight(height / 2);
        // The test fires the layout callback itself, as the system would after a resize.
        observer.dispatchOnGlobalLayout();
        assertEquals(View.INVISIBLE, visibility(R.id.search_chef_bg));
        // SearchActivity.onKeyboardVisibilityChanged hides the bar while the keyboard shows.
        assertFalse(activity.getActionBar().isShowing());

        display.setHeight(height);
        idle(10);
        observer.dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, visibility(R.id.search_chef_bg));
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void touchScrollingTheListTakesFocusFromTheSearchField() {
        type("so");
        // Gives the list time to lay out its rows, so the touches land on them.
        idle(100);
        searchView.requestFocus();
        assertTrue(searchView.hasFocus());
        ListView list = activity.findViewById(R.id.listview);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A 100 pixel drag is past the touch slop, so the list treats it as a scroll rather than a
        // tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
        assertFalse(searchView.hasFocus());
    }

    /** Taps a result row as a user would, then lets the click animation end. */
    View tapRow(int position) {
        // Without this wait the list has no child views yet, and getChildAt returns null.
        idle(100);
        ListView list = activity.findViewById(R.id.listview);
        View row = list.getChildAt(position);
        // Passes the adapter's item id, which is the recipe's own id, as a real tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return row;
    }

    static View contentOf(Activity screen) {
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void tappingARecipeOpensItsDetailScreen() {
        type("so");
        // Position 1 is "Tomato Soup", the second of the two rows.
        View row = tapRow(1);
        // Right after the tap the row is disabled and no screen has started yet; the start waits
        // on the main looper.
        assertFalse(row.isEnabled());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // 300 ms covers the wait before the detail screen is started.
        idle(300);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipeDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen reads recipe_id_list and selectedRecipePos from this intent, so
        // showing "Tomato Soup" proves that both extras line up.
        RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class, intent).setup().get();
        assertEquals("Tomato Soup", ((TextView) contentOf(detail)).getText().toString());
    }

    @Test
    public void tappingAnIngredientListsTheRecipesThatUseIt() {
        type("garlic");
        activity.findViewById(R.id.by_ingredient).performClick();
        // In ingredient mode, "garlic" matches one ingredient row, not the four recipes that use
        // it.
        assertEquals(Arrays.asList("garlic"), shownRows());
        tapRow(0);
        idle(300);
        // The intent goes through a parcel, as it does between screens on a device.
        Parcel parcel = Parcel.obtain();
        shadowOf(activity).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the intent back out of the parcel goes through RecipeFrom.CREATOR, so
        // RecipeFrom's write and read order is exercised here.
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        assertEquals(RecipeListActivity.class.getName(), intent.getComponent().getClassName());
        RecipeListActivity list = Robolectric.buildActivity(RecipeListActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.search_look_up_by_text), list.getTitle().toString());
        // The same ids, in the same order, as RecipeDatabase.getRecipeIdsForQuery(false, "Garlic")
        // gives.
        assertEquals(Arrays.asList("Tomato Soup", "Chicken Curry", "Garlic Bread", "Vegetable Stir Fry"),
                namesIn((ListView) contentOf(list)));
    }

    @Test
    public void anIngredientNoRecipeUsesOpensNothing() {
        activity.findViewById(R.id.by_ingredient).performClick();
        ((SearchFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .openSearchResult("saffron", 0);
        assertEquals(activity.getString(R.string.no_recipes_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contributeCarriesTheTypedNameInRecipeModeOnly() {
        // No recipe is named "Lemon Tart", so the contribute button is on screen.
        type("Lemon Tart");
        activity.findViewById(R.id.contribute_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContributeActivity.class.getName(), intent.getComponent().getClassName());
        ContributeActivity contribute = Robolectric.buildActivity(ContributeActivity.class, intent).setup().get();
        // ContributeActivity puts recipe_name into its EditText.
        assertEquals("Lemon Tart", ((EditText) contentOf(contribute)).getText().toString());

        activity.findViewById(R.id.by_ingredient).performClick();
        // Lets the ingredient-mode search for the same text finish before the second tap.
        shownRows();
        activity.findViewById(R.id.contribute_button).performClick();
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("recipe_name"));
    }

    void registerRecognizer() {
        ComponentName service = new ComponentName("recognizer", "recognizer.Service");
        // A service answering RecognitionService.SERVICE_INTERFACE is what SpeechRecognizer looks
        // for; without one, the screen finds no recognizer.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    static ShadowSpeechRecognizer recognizer() {
        // The recognizer the screen created most recently. Its shadow records the intents it was
        // given and fires the listener callbacks.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    void clickVoice() {
        activity.findViewById(R.id.voice_input).performClick();
        // Lets anything the click posted for now run.
        idle(0);
    }

    static Bundle heard(String phrase) {
        Bundle results = new Bundle();
        // Recognition results come as a string list under RESULTS_RECOGNITION; one phrase is
        // enough here.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        return results;
    }

    @Test
    public void aSpokenRecipeNameIsSearched() {
        // The permission is granted beforehand, so the click starts listening without a permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        registerRecognizer();
        clickVoice();
        // The stored app language, "en" by default, is no catalog entry: english is asked for.
        assertEquals("en-US", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The dialog only appears once the recognizer reports that it is ready.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        Dialog speak = ShadowDialog.getLatestDialog();
        assertTrue(speak.isShowing());
        // The heard phrase replaces the query and runs a normal search.
        recognizer().triggerOnResults(heard("lentil soup"));
        assertEquals("lentil soup", searchView.getQuery().toString());
        assertEquals(Arrays.asList("Lentil Soup"), shownRows());
        // The dialog closes after a delay that falls within 200 ms.
        idle(200);
        assertFalse(speak.isShowing());

        // Leaving the screen releases the recognizer.
        SpeechRecognizer used = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        screen.pause().stop().destroy();
        assertTrue(shadowOf(used).isDestroyed());
    }

    /** Answers the voice search's permission request the way the system does. */
    void answerPermission(int result) {
        // Mirrors the result intent that the system's permission screen returns: the permission
        // names and one result per name.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The "@android:requestPermissions:" who string makes Activity treat this as a permission
        // answer and call onRequestPermissionsResult. SearchActivity hands that answer to the
        // fragment only for code 2022 with its pending action set.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 2022, Activity.RESULT_OK, answer);
    }

    @Test
    public void thePermissionAnswerReachesTheFragmentThroughSearchActivity() {
        registerRecognizer();
        SharedPreferences prefs = GlobalApplication.getPreferences(activity);
        clickVoice();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2022, request.requestCode);
        // Without the permission nothing listens yet; the request has to be answered first.
        assertNull(recognizer().getLastRecognizerIntent());
        answerPermission(PackageManager.PERMISSION_DENIED);
        // The default of true makes this check fail unless the denial really stored false.
        assertFalse(prefs.getBoolean("enableVoiceCommand", true));
        assertEquals(1, prefs.getInt("record_audio_permission_deny_count", 0));
        assertEquals(activity.getString(R.string.permission_record_audio_msg), ShadowToast.getTextOfLatestToast());

        // SearchActivity clears its pending action after forwarding one answer, so a new click has
        // to set it again before the second answer counts.
        clickVoice();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Lets the listening that the grant started begin.
        idle(0);
        assertTrue(prefs.getBoolean("enableVoiceCommand", false));
        assertNotNull(recognizer().getLastRecognizerIntent());
    }

    @Test
    public void voiceSearchNeedsANetworkAndARecognizer() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, UiUtils.checkNetwork fails and shows net_error_msg.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickVoice();
        assertEquals(activity.getString(R.string.net_error_msg), ShadowToast.getTextOfLatestToast());

        // With no recognizer, only a user who had enabled voice commands is told.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Clears earlier toasts, so the count below covers only the next click.
        ShadowToast.reset();
        clickVoice();
        assertEquals(0, ShadowToast.shownToastCount());
        GlobalApplication.getPreferences(activity).edit().putBoolean("enableVoiceCommand", true).apply();
        clickVoice();
        assertEquals(activity.getString(R.string.speech_recognotion_not_available_msg), ShadowToast.getTextOfLatestToast());
        // No recognizer was registered in this test, so nothing ever listened.
        assertNull(recognizer().getLastRecognizerIntent());
    }

    @Test
    public void retryableErrorsListenAgainTwiceAndTheThirdClosesTheDialog() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        registerRecognizer();
        clickVoice();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        Dialog speak = ShadowDialog.getLatestDialog();
        // Within a second of each retryable error there is a fresh listening request, recorded as
        // a new intent object.
        for (int retry = 0; retry < 2; retry++) {
            Intent listening = recognizer().getLastRecognizerIntent();
            recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            idle(1000);
            assertNotSame(listening, recognizer().getLastRecognizerIntent());
            assertTrue(speak.isShowing());
        }
        // The third error in a row closes the dialog at once, with no wait.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(speak.isShowing());

        // The cross closes the dialog and drops the retry that an error has queued.
        clickVoice();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        Intent listening = recognizer().getLastRecognizerIntent();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        speak.findViewById(R.id.cross).performClick();
        idle(1000);
        assertFalse(speak.isShowing());
        // assertSame shows that no listening request followed the error.
        assertSame(listening, recognizer().getLastRecognizerIntent());
    }

    @Test
    public void theRecognizerIsAskedForTheAppLanguage() {
        // Written before a fresh activity is built, so the new screen reads it.
        GlobalApplication.getPreferences(activity).edit().putString("sp_selected_app_language_path_part", "french").apply();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle(20);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        registerRecognizer();
        clickVoice();
        // LanguageCatalog maps "french" to this tag.
        assertEquals("fr-FR", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void theAlphabetAdapterShowsOneRowPerString() {
        ListView list = new ListView(activity);
        // The entry list stays empty; the strings alone decide the rows.
        AlphabetAdapter adapter = new AlphabetAdapter(activity, new ArrayList<>(), list, Arrays.asList("A", "B", "C"));
        list.setAdapter(adapter);
        assertEquals(3, list.getCount());
        View row = adapter.getView(1, null, list);
        assertEquals("B", ((TextView) row.findViewById(R.id.alphabet_text_view)).getText().toString());
        // The row from position 1 is passed back as convertView for position 2, and the recycled
        // row is rebound to "C".
        assertEquals("C", ((TextView) adapter.getView(2, row, list).findViewById(R.id.alphabet_text_view)).getText().toString());
    }
}
