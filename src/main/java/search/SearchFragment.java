/*
 * Runs a recipe search screen: text typed into the SearchView, or filled in by speech recognition,
 * starts a background query by recipe name or by ingredient, as the radio filter selects, and the
 * rows are listed. A suggestion note marks rows that came from close matches, and a contribute
 * panel appears when nothing matched. Tapping a row opens recipe details for name searches or a
 * recipe list for ingredient searches. Voice input uses a speak-now dialog and a retry count
 * capped at three; setting the count to 3 (cross, teardown) blocks further restarts.
 */
package search;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import cc.eduven.com.chefchili.activity.ContributeActivity;
import cc.eduven.com.chefchili.activity.RecipeDetailActivity;
import cc.eduven.com.chefchili.activity.RecipeListActivity;
import cc.eduven.com.chefchili.activity.SearchActivity;
import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.database.RecipeDatabase;
import cc.eduven.com.chefchili.dto.RecipeFrom;
import cc.eduven.com.chefchili.utils.SessionUtils;
import cc.eduven.com.chefchili.utils.UiUtils;

import com.eduven.cc.bloodTypeDietAB.R;

import java.util.ArrayList;
import java.util.List;

import l1.RecipeListAdapter;

import n1.LanguageCatalog;

import r1.Recipe;

public class SearchFragment extends Fragment {
    private ListView resultList;
    private ProgressBar progressBar;
    private TextView suggestionView;
    /**
     * True selects name search and false selects ingredient search. The radio group sets it;
     * SearchTask reads it off the UI thread, and openSearchResult and onContributeClick read it on
     * click.
     */
    private boolean searchByRecipe = true;
    private TextView contributeButton;
    private RadioButton byRecipeButton;
    private RadioButton byIngredientButton;
    private RadioGroup filterGroup;
    private RelativeLayout contributeLayout;
    private SearchView searchView;
    /**
     * Shared by SearchTask, openSearchResult and RecipeClickCallback. SearchTask replaces it with
     * the list returned by the database in onPostExecute, on the UI thread.
     */
    List<Recipe> results = new ArrayList<>();
    private boolean loading;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ImageView voiceButton;
    private ImageView searchBackground;
    private SpeechRecognizer speechRecognizer;
    /**
     * The last task started. runSearch cancels it before starting another, so a slower earlier
     * query cannot overwrite newer rows.
     */
    private SearchTask searchTask;
    /**
     * Created on the first onReadyForSpeech and shared by the dialog's timed dismissals. Its
     * pending callbacks are cleared on each ready, on a result and on the cross.
     */
    private Handler handler;
    /**
     * Filled once per fragment instance, so a later change of app language is not seen by this
     * fragment.
     */
    private String languageCode;
    /**
     * Counts retryable recognition errors since the last restartVoiceInput, which resets it to 0.
     * At 3 no further listening is started.
     */
    private int errorCount;

    /**
     * Maps the stored app language key (default "en") to a locale through LanguageCatalog. Any
     * exception, such as a key with no catalog entry, falls back to the "english" entry.
     */
    private String getSpeechLanguage() {
        if (languageCode == null) {
            try {
                String appLanguage = prefs.getString("sp_selected_app_language_path_part", "en");
                languageCode = LanguageCatalog.languages.get(appLanguage).getLocaleCode();
            } catch (Exception ex) {
                languageCode = LanguageCatalog.languages.get("english").getLocaleCode();
                ex.printStackTrace();
            }
        }
        return languageCode;
    }

    /**
     * Runs one query off the UI thread and hands its rows and the fallback flag to the fragment on
     * the UI thread.
     */
    private class SearchTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final String query;
        private boolean usedFallback;
        /**
         * This query's rows. They are built off the UI thread in this list, not in the fragment's,
         * which the shown adapter still holds, and handed to the fragment in onPostExecute.
         */
        private List<Recipe> results = new ArrayList<>();

        public SearchTask(Context context, String query) {
            this.context = context;
            this.query = query;
            this.usedFallback = false;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The task's list is cleared before the query. The field is then reassigned, so an
            // exception leaves whatever was last assigned, and onPostExecute shows that.
            results.clear();
            loading = true;
            try {
                // An empty exact result falls back to the suggestion query. For example, no exact
                // name hit but three suggestions gives three rows with usedFallback true, so the
                // suggestion note is shown.
                if (searchByRecipe) {
                    results = RecipeDatabase.getInstance(getActivity())
                            .searchRecipesByName(query);
                    if (null == results || results.size() == 0) {
                        results = RecipeDatabase.getInstance(getActivity())
                                .suggestRecipesByName(query);
                        if (null != results && results.size() > 0) {
                            usedFallback = true;
                        }
                    }
                } else {
                    results = RecipeDatabase.getInstance(context)
                            .searchRecipesByIngredient(query);
                    if (null == results || results.size() == 0) {
                        results = RecipeDatabase.getInstance(context)
                                .suggestRecipesByIngredient(query);
                        if (null != results && results.size() > 0) {
                            usedFallback = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            try {
                // If the fragment was detached while the query ran, the rows are dropped and the
                // screen is left untouched.
                if (null == getActivity()) {
                    return;
                }
                loading = false;
                progressBar.setVisibility(View.GONE);
                // The fragment's list now refers to exactly the rows the new adapter shows, so
                // click positions index the same rows in openSearchResult.
                SearchFragment.this.results = results;
                showResults(results, usedFallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only forwards to super; the contribute screen's result (request 713) gets no handling here.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        super.onActivityResult(
                requestCode,
                resultCode,
                data);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater
                .inflate(
                        R.layout.simple_search,
                        container,
                        false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the count to the limit makes any retry already posted by onError skip restarting
        // once the fragment is gone.
        errorCount = 3;
        stopListeningOnUi();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        errorCount = 3;
        stopListeningOnUi();
        // onViewCreated makes a new recognizer for each view, so this one is released with its view.
        if (null != speechRecognizer) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2022 is the request code onVoiceClick passes to requestPermissions.
        switch (requestCode) {
            case 2022: {
                // The stored enableVoiceCommand flag decides whether startVoiceRecognition shows
                // its toast when recognition is not available.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prefsEditor.putBoolean("enableVoiceCommand", true).apply();
                    restartVoiceInput();
                } else {
                    prefsEditor.putBoolean("enableVoiceCommand", false).apply();
                    if (UiUtils.shouldShowPermissionMessage()) {
                        UiUtils.showPermissionDeniedMessage(getContext(), "record_audio_permission_deny_count", R.string.permission_record_audio_msg);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // prefs must be set before anything below runs, since getSpeechLanguage and
        // startVoiceRecognition read it.
        prefs = GlobalApplication.getPreferences(getContext());
        prefsEditor = prefs.edit();
        searchView = getView().findViewById(R.id.search_view);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.enter_search_term_hint));
        // The platform close button is looked up by its framework identifier and may not be found,
        // hence the null check in adjustCloseButtonMargin.
        int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = searchView.findViewById(closeButtonId);
        voiceButton = getView().findViewById(R.id.voice_input);
        // Posted so the voice button has been measured and its width is no longer 0.
        voiceButton.post(() -> adjustCloseButtonMargin(closeButton));
        searchBackground = getView().findViewById(R.id.search_chef_bg);
        searchBackground.setVisibility(View.VISIBLE);
        contributeLayout = getView().findViewById(R.id.contribute_layout);
        contributeLayout.setVisibility(View.GONE);
        resultList = getView().findViewById(R.id.listview);
        progressBar = getView().findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        suggestionView = getView().findViewById(R.id.suggestion);
        contributeButton = getView().findViewById(R.id.contribute_button);
        byRecipeButton = getView().findViewById(R.id.by_recipe);
        byIngredientButton = getView().findViewById(R.id.by_ingredient);
        filterGroup = getView().findViewById(R.id.radio_layout);
        // The radio buttons are set before setUpListeners attaches the change listener, so this
        // does not start a search.
        byRecipeButton.setChecked(searchByRecipe);
        byIngredientButton.setChecked(!searchByRecipe);
        // This only builds the dialog and recognizer. Listening first starts through
        // restartVoiceInput, from a voice tap or a granted permission.
        new Handler().postDelayed(() -> startVoiceSearch(), 10L);
        setUpListeners();
    }

    /**
     * The dialog is not shown until onReadyForSpeech. It cannot be cancelled by touch or back, so
     * it closes only through dismiss calls: the 8 s timeout, a result, the cross or exhausted
     * retries. Each dismissal stops listening through onSpeakDismissed.
     */
    private void startVoiceSearch() {
        Dialog dialog = new Dialog(new ContextThemeWrapper(getContext(), R.style.dialogThemeWithParentWidth));
        dialog.setContentView(R.layout.speak_now_layout);
        TextView message = dialog.findViewById(R.id.message);
        message.setText("");
        dialog.findViewById(R.id.cross).setOnClickListener(view -> onSpeakCancel(dialog, view));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dialogInterface -> onSpeakDismissed(dialogInterface));
        UiUtils.animateView(dialog.findViewById(R.id.speak_bg), 0, 1200);
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        speechRecognizer.setRecognitionListener(new RecognitionListener() {

            private void listenAgain() {
                // The cross or leaving the screen may have set the count to the limit meanwhile.
                if (errorCount < 3) {
                    startListeningOnUi();
                }
            }

            // This and the next helper dismiss only while the activity is present and not
            // finishing.
            private void dismissSpeakDialog(Dialog dialog) {
                if (null != getActivity() && !getActivity().isFinishing() && null != dialog) {
                    dialog.dismiss();
                }
            }

            private void dismissSpeakDialogAfterResult(Dialog dialog) {
                if (null != getActivity() && !getActivity().isFinishing() && null != dialog) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                System.out.println("speechR : onReadyForSpeech");
                // Each ready callback shows the dialog again and restarts the 8 s auto-dismiss,
                // dropping any earlier pending dismiss.
                if (null != getActivity() && !getActivity().isFinishing() && null != dialog) {
                    message.setText("");
                    dialog.show();
                    if (null != handler) {
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        handler = new Handler();
                    }
                    handler.postDelayed(() -> dismissSpeakDialog(dialog), 8000L);
                }
            }

            @Override
            public void onBeginningOfSpeech() {
                // Not using
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                // Not using
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                // Not using

            }

            @Override
            public void onEndOfSpeech() {
                System.out.println("speechR : onEndOfSpeech");
            }

            // Audio, network, network timeout, no match, server and speech timeout errors are
            // retried; other codes are only logged. Trace: the first no match makes the count 1
            // and retries after 1000 ms; a following speech timeout makes it 2 and retries after
            // 4000 ms; a third retryable error makes it 3 and dismisses the dialog.
            @Override
            public void onError(int errorCode) {
                String errorMessage;
                boolean retry = false;
                int delayMillis = 0;
                switch (errorCode) {
                    case SpeechRecognizer.ERROR_AUDIO:
                        errorMessage = "ERROR_AUDIO";
                        retry = true;
                        break;
                    case SpeechRecognizer.ERROR_CLIENT:
                        errorMessage = "ERROR_CLIENT";
                        break;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        errorMessage = "ERROR_INSUFFICIENT_PERMISSIONS";
                        break;
                    case SpeechRecognizer.ERROR_NETWORK:
                        errorMessage = "ERROR_NETWORK";
                        retry = true;
                        delayMillis = 3000;
                        // The toast is shown only while the fragment is attached.
                        if (getActivity() != null) {
                            UiUtils.showToast(getActivity(), R.string.net_error_msg);
                        }
                        break;
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        retry = true;
                        errorMessage = "ERROR_NETWORK_TIMEOUT";
                        break;
                    case SpeechRecognizer.ERROR_NO_MATCH:
                        retry = true;
                        errorMessage = "ERROR_NO_MATCH";
                        delayMillis = 1000;
                        break;
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        errorMessage = "ERROR_RECOGNIZER_BUSY";
                        break;
                    case SpeechRecognizer.ERROR_SERVER:
                        errorMessage = "ERROR_SERVER";
                        retry = true;
                        break;
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        errorMessage = "ERROR_SPEECH_TIMEOUT";
                        retry = true;
                        delayMillis = 4000;
                        break;
                    default:
                        errorMessage = "ERROR_OTHER:" + errorCode;
                        break;
                }
                System.out.println("speechR : onError " + errorMessage);
                if (retry) {
                    errorCount++;
                    if (errorCount < 3) {
                        // A fresh Handler is used rather than the shared one, so the
                        // removeCallbacksAndMessages calls elsewhere do not drop a pending retry;
                        // listenAgain checks the count again instead.
                        new Handler().postDelayed(() -> listenAgain(), delayMillis);
                    } else {
                        // Out of retries, the dialog closes. A non-retryable error leaves it to
                        // its 8 s timeout or the cross.
                        if (null != getActivity() && !getActivity().isFinishing() && null != dialog) {
                            dialog.dismiss();
                        }
                    }
                }
            }

            @Override
            public void onResults(Bundle results) {
                if (null == results) {
                    return;
                }
                ArrayList<String> matches = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (null == matches || matches.size() <= 0) {
                    return;
                }
                // Only the first match is used; the recognition intent asks for one result.
                String recognisedText = matches.get(0);
                System.out.println("speechR : onResults recognised text: [" + recognisedText.trim() + "]");
                try {
                    message.setText(recognisedText);
                    // setQuery fires onQueryTextChange even without submit, and that runs the
                    // search for the spoken text.
                    searchView.setQuery(recognisedText, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (null != handler) {
                    handler.removeCallbacksAndMessages(null);
                    // Replaces the pending 8 s timeout, so the recognised text stays in the dialog
                    // for 200 ms before it closes.
                    handler.postDelayed(() -> dismissSpeakDialogAfterResult(dialog), 200L);
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                System.out.println("speechR : onPartialResults");
                // Each partial result posts another startVoiceRecognition to the UI thread.
                startListeningOnUi();
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                System.out.println("speechR : onEvent");
            }
        });
    }

    private void dismissDialog(Dialog dialog) {
        if (null != getActivity() && !getActivity().isFinishing() && null != dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Raising the count to the limit stops queued retries, and pending dismiss timers are replaced
     * by one 10 ms later. If no ready callback has created the handler yet, only the count
     * changes.
     */
    private void onSpeakCancel(Dialog dialog, View view) {
        errorCount = 3;
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> dismissDialog(dialog), 10L);
        }
    }

    private void onSpeakDismissed(DialogInterface dialogInterface) {
        stopListeningOnUi();
    }

    /**
     * Both side margins become the voice button's width plus 5, for example 48 + 5 = 53 for a
     * 48-wide button, so the close button clears the voice icon. The layout params must be
     * MarginLayoutParams.
     */
    private void adjustCloseButtonMargin(ImageView closeButton) {
        int correction = 5;
        int margin = voiceButton.getWidth() + correction;
        if (null != closeButton) {
            ((ViewGroup.MarginLayoutParams)closeButton.getLayoutParams()).setMargins(margin, 0, margin, 0);
        }
    }

    /**
     * Name searches pass the ids of every row currently in results plus the tapped position, so
     * the detail screen opens at that row within the whole result set. Ingredient searches ignore
     * the position and look up ids for the keyword instead.
     */
    final void openSearchResult(final String matchingKeyword, int position) {
        searchView.clearFocus();
        UiUtils.hideKeyboard(getActivity());
        if (matchingKeyword.length() < 1) {
            UiUtils.showToast(getContext(), R.string.enter_text_msg);
            return;
        }
        ArrayList<Integer> recipeList = new ArrayList<>();
        if (searchByRecipe) {
            for(Recipe recipe : results) {
                recipeList.add(recipe.getId());
            }

            if (recipeList.size() == 0) {
                UiUtils.showToast(getActivity(), R.string.no_recipes_found);
            } else {
                Bundle b = new Bundle();
                Intent nextScreen = new Intent(getContext(), RecipeDetailActivity.class);
                b.putInt("selectedRecipePos", position);
                b.putInt("recipe_count", recipeList.size());
                b.putIntegerArrayList("recipe_id_list", recipeList);
                nextScreen.putExtras(b);
                startActivity(nextScreen);
            }
        } else {
            // searchByRecipe is always false in this branch, and the lookup runs on the UI thread.
            recipeList = RecipeDatabase.getInstance(getContext()).getRecipeIdsForQuery(searchByRecipe, matchingKeyword);
            if (recipeList != null && recipeList.size() != 0) {
                Intent intent = new Intent(getActivity(), RecipeListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("recipe_from_parcelable", new RecipeFrom.Builder("fromsearch")
                        .setRecipeIds(recipeList)
                        .build());
                bundle.putString("title", getString(R.string.search_look_up_by_text));
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                UiUtils.showToast(getActivity(), R.string.no_recipes_found);
            }
        }
    }

    /**
     * The callback disables the row and, once the animation accepts, opens the result.
     */
    private void onResultItemClick(AdapterView<?> parent, View v, int position, long id) {
        UiUtils.animateClick(
                v,
                0, new RecipeClickCallback(this, v, position));
    }

    private void onContributeClick(View v) {
        // With a signed-in user, checkUserAccount can stop the flow; with no user it goes straight
        // on.
        if (null != SessionUtils.getCurrentUser()) {
            if (!UiUtils.checkUserAccount(getContext(), null)) {
                return;
            }
        }
        Intent intent = new Intent(getActivity(), ContributeActivity.class);
        // Only name searches prefill the contribute form with the current query as recipe_name.
        if (searchByRecipe) {
            Bundle b = new Bundle();
            b.putString("recipe_name", searchView.getQuery().toString());
            intent.putExtras(b);
        }
        startActivityForResult(intent, 713);
    }


    /**
     * Reruns the current query in the newly selected mode; other button ids change nothing.
     */
    private void onFilterChanged(RadioGroup radioGroup, int selectedButton) {
        if (selectedButton == byRecipeButton.getId()) {
            searchByRecipe = true;
            runSearch(searchView.getQuery().toString());
        } else if (selectedButton == byIngredientButton.getId()) {
            searchByRecipe = false;
            runSearch(searchView.getQuery().toString());
        }
    }

    private void onVoiceClick(View v) {
        // A failed network check stops here before any permission request.
        if (!UiUtils.checkNetwork(getContext(), true)) {
            return;
        }

        // Listening starts directly when no runtime permission is needed or RECORD_AUDIO is
        // granted. Otherwise the host, which must be a SearchActivity, is told the pending action
        // 101 and the permission is requested with code 2022.
        if (!UiUtils.isRuntimePermissionRequired() || UiUtils.hasPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
            restartVoiceInput();
        } else {
            ((SearchActivity)getActivity()).setPendingPermissionAction(101);
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    2022);
        }
    }

    /**
     * When recognition is unavailable, the toast shows only if voice commands were enabled by an
     * earlier grant.
     */
    private void startVoiceRecognition() {
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            if (prefs.getBoolean("enableVoiceCommand", false)) {
                UiUtils.showToast(getContext(), R.string.speech_recognotion_not_available_msg);
            }
            return;
        }
        System.out.println("speechR : startListeningVoice");
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // The same locale is used for the language and the preference, and only results in it
            // are asked for.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getSpeechLanguage());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, getSpeechLanguage());
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
            try {
                speechRecognizer.startListening(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when the recognizer has not been made yet or was released in onDestroyView.
     */
    private void stopVoiceRecognition() {
        if (null != speechRecognizer) {
            System.out.println("speechR : stopListeningVoice");
            try {
                speechRecognizer.stopListening();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setUpListeners() {

        // The listener removes itself, handles the layout, then re-adds itself in a later post, so
        // it does not run again within the same layout pass. A fixed layout skips the handling for
        // a hidden keyboard.
        searchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private void reattachListener() {
                searchView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
            @Override
            public void onGlobalLayout() {
                searchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (UiUtils.isKeyboardVisible(searchView.getRootView())) {
                    ((SearchActivity)getActivity()).onKeyboardVisibilityChanged(true);
                    searchBackground.setVisibility(View.INVISIBLE);
                } else if(!GlobalApplication.isFixedLayout(GlobalApplication.getPreferences(getContext()))) {
                    ((SearchActivity)getActivity()).onKeyboardVisibilityChanged(false);
                    // The background returns only when the query is empty, so typed text keeps it
                    // hidden.
                    if (searchView.getQuery().toString().equalsIgnoreCase(""))
                        searchBackground.setVisibility(View.VISIBLE);
                }
                searchView.post(() -> reattachListener());
            }
        });

        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // A touch-driven scroll takes focus away from the search field.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    searchView.clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //nothing to do
            }

        });

        resultList
                .setOnItemClickListener(
                        (parent, v, position, id) ->
                                onResultItemClick(parent, v, position, id));

        contributeButton.setOnClickListener(v -> onContributeClick(v));
        filterGroup.setOnCheckedChangeListener((radioGroup, selectedButton) -> onFilterChanged(radioGroup, selectedButton));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the default handling; searching already happens
                // on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each change hides the background first, and runSearch shows it again for queries
                // shorter than 2 characters.
                searchBackground.setVisibility(View.GONE);
                runSearch(query);
                return false;
            }
        });

        voiceButton.setOnClickListener(v -> onVoiceClick(v));
    }

    private void runSearch(String query) {
        // Fewer than 2 characters resets the screen. For example "a" hides the list and clears
        // results, while "ab" starts a task.
        if (query == null || query.equalsIgnoreCase("") || query.length() < 2) {
            suggestionView.setVisibility(View.GONE);
            searchBackground.setVisibility(View.VISIBLE);
            contributeLayout.setVisibility(View.GONE);
            resultList.setVisibility(View.GONE);
            results.clear();
            // A search still running would show its rows over the reset screen.
            if (searchTask != null) {
                searchTask.cancel(true);
                progressBar.setVisibility(View.GONE);
            }
            return;
        }

        searchBackground.setVisibility(View.GONE);
        // Cancelling with true keeps the old task's onPostExecute from running, so only the newest
        // query updates the screen.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        searchTask = new SearchTask(getActivity(), query);
        searchTask.execute();
    }

    /**
     * Resets the retry count before listening. Clearing the query fires onQueryTextChange with an
     * empty string, which resets the result screen through runSearch.
     */
    private void restartVoiceInput() {
        try {
            errorCount = 0;
            searchView.setQuery("", false);
            UiUtils.hideKeyboard(getActivity());
            startListeningOnUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new adapter is built over the given list each time. A non-empty list shows the rows, with
     * the suggestion note only for fallback rows; an empty or null list shows the contribute
     * panel.
     */
    private void showResults(List<Recipe> results, boolean usedFallback) {
        progressBar.setVisibility(View.GONE);
        resultList.setAdapter(new RecipeListAdapter(getActivity(), results));
        if(results != null && results.size() > 0) {
            resultList.setVisibility(View.VISIBLE);
            searchBackground.setVisibility(View.GONE);
            contributeLayout.setVisibility(View.GONE);
            suggestionView.setVisibility(usedFallback ? View.VISIBLE : View.GONE);
        } else {
            resultList.setVisibility(View.GONE);
            contributeLayout.setVisibility(View.VISIBLE);
            searchBackground.setVisibility(View.GONE);
            suggestionView.setVisibility(View.GONE);
        }
    }

    /**
     * Works only while the activity is present and not finishing, and runs the start on the UI
     * thread whatever thread calls it.
     */
    private void startListeningOnUi() {
        try {
            if (null != getActivity() && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> startVoiceRecognition());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While the activity is finishing no stop is issued; onDestroyView still destroys the
     * recognizer.
     */
    public void stopListeningOnUi() {
        try {
            if (null != getActivity() && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> stopVoiceRecognition());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
