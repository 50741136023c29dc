/*
 * Robolectric tests cover screens outside sharing: a web login that returns the redirect's query
 * values, the +1 button, the AR view's device check, filter preferences built in code, a fragment
 * host and the show-more tester. Each test runs against a ContentServer started per test, with the
 * model cleared. Most tests first open LocogFragmentTestActivity through SocialShareTest.open so
 * the model exists, then build the screen under test directly with Robolectric. viewOf finds a
 * view of a given type anywhere in a view tree.
 */
package com.selbero.azimov;

import static com.selbero.azimov.SocialShareTest.click;
import static com.selbero.azimov.SocialShareTest.find;
import static com.selbero.azimov.SocialShareTest.intent;
import static com.selbero.azimov.SocialShareTest.open;
import static com.selbero.azimov.SocialShareTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.api.android.plus.PlusOneButton;
import com.selbero.azimov.fragments.About_F;
import com.selbero.azimov.fragments.Plus_F;
import com.selbero.azimov.fragments.WebAuth_F;
import com.selbero.azimov.model.Model;

import contentserver.ContentServer;

/** Web login, Google+, AR view, filter preferences, fragment host, show more, test screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialScreensTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        // Reset per test so the first screen opened initialises the model again.
        Model.CONTEXT = null;
        Screens.device();
    }

    @After
    public void tearDown() {
        // Always runs after a test, so the port is free for the next setUp.
        ContentServer.stop();
    }

    /**
     * Depth-first search in pre-order: the view itself is tested first, then each child in index
     * order, so the first match in layout order wins. It returns null when nothing in the tree
     * matches, and also for a null view, since isInstance and instanceof are both false.
     */
    static <T> T viewOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = viewOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The login page opens; pages of the login site stay; the redirect ends it with its values. */
    @Test
    public void webLoginReturnsRedirectValues() {
        // The login screen takes the start page and the redirect address as extras and loads the
        // start page at once.
        Activity login = open(intent(WebAuth_Activity.class)
                .putExtra(WebAuth_F.KEY_URL, "https://accounts.example.org/oauth/authorize?client_id=hl")
                .putExtra(WebAuth_F.KEY_REDIRECT_URL, "http://harbourlights.example.org/auth/done"));
        WebView web = (WebView) login.findViewById(R.id.webview);
        assertEquals("https://accounts.example.org/oauth/authorize?client_id=hl", shadowOf(web).getLastLoadedUrl());

        // A page of the login site is not overridden: false lets the WebView load it, and the
        // screen stays open.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://accounts.example.org/login"));
        assertFalse(login.isFinishing());

        // The redirect is overridden, returning true. Its query values code and state come back as
        // extras of an OK result, and the screen finishes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://harbourlights.example.org/auth/done?code=c0de42&state=xyz"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("c0de42", shadowOf(login).getResultIntent().getStringExtra("code"));
        assertEquals("xyz", shadowOf(login).getResultIntent().getStringExtra("state"));
    }

    /** The +1 button for the festival's website; without the Google+ app it offers the Play Store. */
    @Test
    public void plusOneButtonOffersGooglePlus() {
        Activity plus = open(intent(PlusActivity.class));
        // The fragment sits in R.id.layout, and viewOf finds the +1 button inside its view tree.
        Plus_F fragment = (Plus_F) ((PlusActivity) plus).getSupportFragmentManager().findFragmentById(R.id.layout);
        PlusOneButton button = viewOf(fragment.getView(), PlusOneButton.class);
        Screens.idle(500); // the +1 count is fetched
        // Without the Google+ app installed, the click shows a dialog. Confirming it starts a
        // market intent for the Google+ package.
        button.performClick();
        Screens.idle(200);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
        Intent market = shadowOf(plus).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.apps.plus", market.getDataString());
    }

    /** The AR view loads its world on a device with camera, compass and GPS; other devices are told. */
    @Test
    public void arViewLoadsWorldOrTellsDeviceUnsupported() {
        Activity first = open(intent(LocogFragmentTestActivity.class)); // the model, as any screen makes it
        // Built with create() only, before any device features are declared, the AR screen
        // finishes itself in onCreate and shows the requirements toast.
        Activity refused = Robolectric.buildActivity(AR_Activity.class, intent(AR_Activity.class)).create().get();
        assertTrue(refused.isFinishing());
        assertEquals("minimum requirements not fulfilled", ShadowToast.getTextOfLatestToast());

        PackageManager pm = first.getPackageManager();
        for (String feature : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_SENSOR_COMPASS,
                PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_LOCATION_GPS }) {
            // Declaring camera, compass, accelerometer and GPS through the shadow package manager
            // satisfies the AR screen's checks.
            shadowOf(pm).setSystemFeature(feature, true);
        }
        // Reset so the null check below sees only toasts from the new AR screen.
        ShadowToast.reset();
        Activity ar = Screens.start(intent(AR_Activity.class));
        assertFalse(ar.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast()); // no "Cannot load AR world!"
        assertTrue(ar.findViewById(R.id.ar_view) instanceof com.evvivo.architect.ArchitectView);
        LocationManager lm = (LocationManager) ar.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The AR activity registers itself as a location listener.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(ar));
    }

    /** A filter made from code gets its screens: active switch and the content's top categories. */
    @Test
    public void filterPreferencesFromCode() {
        open(intent(LocogFragmentTestActivity.class)); // the model, as any screen makes it
        // setup() runs the whole lifecycle up to resumed, so the preference screen is built.
        PreferenceActivity prefs = Robolectric.buildActivity(PreferencesFromCode.class).setup().get();
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(prefs);
        // The default of -1 tells an absent key apart from a stored zero, so this checks that the
        // count was written as 0.
        assertEquals(0, stored.getInt("Filters_count", -1));

        PreferenceCategory newFilter = (PreferenceCategory) prefs.getPreferenceScreen().getPreference(0);
        EditTextPreference create = (EditTextPreference) newFilter.getPreference(0);
        // With a count of 0, the create field offers "My filter 1".
        assertEquals("My filter 1", create.getText());
        // The change listener is called directly, as the dialog's OK would call it. It stores the
        // name as FilterName_1, raises Filters_count to 1 and adds preferences whose keys carry
        // the filter's number.
        create.getOnPreferenceChangeListener().onPreferenceChange(create, "Evenings");
        assertEquals(1, stored.getInt("Filters_count", 0));
        assertEquals("Evenings", stored.getString("FilterName_1", null));
        CheckBoxPreference active = (CheckBoxPreference) prefs.findPreference("pref_myfilter1_enable");
        assertEquals("Filter Active", active.getTitle());
        PreferenceScreen performances = (PreferenceScreen) prefs.findPreference("pref_myfilter1_Performances");
        // The summary counts the content's top categories under Performances, which is 2 here.
        assertEquals("See & do: 2 categories", performances.getSummary());
        assertEquals("Select All:", performances.getPreference(0).getTitle());

        // The second entry of the new-filter category disables filters: it unchecks the active
        // switch, retitles it and shows a toast.
        Preference clear = newFilter.getPreference(1);
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertFalse(active.isChecked());
        assertEquals("Filter Disabled", active.getTitle());
        assertEquals("Filters are now disabled", ShadowToast.getTextOfLatestToast());
    }

    /** The delete dialog lists the saved filters by name, a comma in a name included, and deletes the one tapped. */
    @Test
    public void deleteDialogListsFilterNamesWithCommas() {
        open(intent(LocogFragmentTestActivity.class)); // the model, as any screen makes it
        PreferenceActivity prefs = Robolectric.buildActivity(PreferencesFromCode.class).setup().get();
        PreferenceCategory newFilter = (PreferenceCategory) prefs.getPreferenceScreen().getPreference(0);
        EditTextPreference create = (EditTextPreference) newFilter.getPreference(0);
        // A name containing a comma must still show as one row, so the dialog below has two rows,
        // not three.
        create.getOnPreferenceChangeListener().onPreferenceChange(create, "Rock, Pop");
        create.getOnPreferenceChangeListener().onPreferenceChange(create, "Jazz");

        // The third entry of the category opens the delete dialog.
        Preference delete = newFilter.getPreference(2);
        assertEquals("Delete a Filter...", delete.getTitle());
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, rows.getCount());
        assertEquals("Rock, Pop", rows.getItemAtPosition(0));
        assertEquals("Jazz", rows.getItemAtPosition(1));
        // Clicking row 1, "Jazz", removes FilterName_2 and leaves FilterName_1 in place.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(prefs);
        assertFalse(stored.contains("FilterName_2"));
        assertEquals("Rock, Pop", stored.getString("FilterName_1", null));
    }

    /** Any fragment by class name, with the title given. */
    @Test
    public void fragmentHostShowsNamedFragment() {
        Activity first = open(intent(LocogFragmentTestActivity.class));
        // launch only queues the host's intent with the title and the fragment class. The test
        // then starts that intent itself.
        AzimovFragment_Activity.launch(first, "About this app", About_F.class);
        Intent next = shadowOf(first).getNextStartedActivity();
        AzimovFragment_Activity host = (AzimovFragment_Activity) Screens.start(next);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.layout) instanceof About_F);
        // The About fragment's own content shows inside the host.
        assertNotNull(find(host, "Tell a friend"));
    }

    /** The show-more tester; a few more items expand in place, many open the full list. */
    @Test
    public void showMoreExpandsOrOpensFullList() {
        Activity host = open(intent(LocogFragmentTestActivity.class)); // the fragment test host
        assertFalse(host.isFinishing());
        // The tester is built directly. The host opened above has already made the model.
        Activity tester = Robolectric.buildActivity(ShowMoreTesterActivity.class).setup().get();
        // With 15 items, Title3 stays hidden, and the show-more button opens ShowMoreList_Activity
        // for the full list instead of expanding.
        find(tester, "15").performClick();
        assertNull(shown(tester, "Title3"));
        click(tester, "Visit the online store");
        Intent full = shadowOf(tester).getNextStartedActivity();
        assertEquals(ShowMoreList_Activity.class.getName(), full.getComponent().getClassName());

        // With 5 items, the same button expands the list in place, so Title4 appears and no
        // activity starts.
        find(tester, "5").performClick();
        assertNull(shown(tester, "Title3"));
        click(tester, "Visit the online store");
        assertNotNull(shown(tester, "Title4"));
        // null shows that this click queued nothing, because the earlier intent was already taken
        // at 377.
        assertNull(shadowOf(tester).getNextStartedActivity());

        // The full-list intent saved from the 15-item click shows every item, through Title14 and
        // Subtitle14.
        Activity list = Screens.start(full);
        ListView items = (ListView) list.findViewById(android.R.id.list);
        assertEquals(15, items.getCount());
        assertNotNull(shown(list, "Title14"));
        List<String> texts = Screens.texts(list);
        assertTrue(texts.toString(), texts.contains("Subtitle14"));
    }
}
