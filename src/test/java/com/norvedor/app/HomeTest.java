/*
 * Robolectric tests that start Home as Start.home() does, against the local blog server, and check
 * the Book fragment: chip labels and their font, the grid built from the feed, the feed kept in
 * the "MyData" preferences, the offline fallback, pull-to-refresh, opening a book in BookViewer,
 * the password dialog before each category, and malformed feeds. The static helpers at the end
 * read views and state, and act as the user or the system would.
 */
package com.norvedor.app;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startShowsBookWithItsChipsInTheFont() throws Exception {
        // Start.home() starts the server once per process, builds Home and runs the looper until
        // the feed and its covers are shown.
        Home home = Start.home();
        assertTrue(shown(home) instanceof Book);
        assertEquals("မြန်မာကား", text(home.findViewById(R.id.chip1)));
        assertEquals("နိုင်ငံခြားကား", text(home.findViewById(R.id.chip2)));
        Spanned label = (Spanned) ((TextView) home.findViewById(R.id.chip1)).getText();
        assertEquals(1, label.getSpans(0, label.length(), TypefaceSpan.class).length);
    }

    @Test
    public void onlineTheGridShowsTheBooksPostAndKeepsTheFeed() throws Exception {
        Home home = Start.home();
        GridView grid = home.findViewById(R.id.lv);
        assertEquals(3, grid.getCount());
        // Rows expect the body with its HTML escaping undone (the & here) and ending in " ...",
        // shortened when long, and PicassoDrawable where a cover loaded.
        assertRow(grid.getChildAt(0), "Green Hills", "Short poems about rain & tea. ...", "PicassoDrawable");
        assertRow(grid.getChildAt(1), "The River Road", "A boatman carries letters up the river for a season and "
                + "learns the name of every village on the way, ...", "PicassoDrawable");
        assertRow(grid.getChildAt(2), "Notes Without Pictures", "A book that has no cover image. ...", "logo");
        // A successful download keeps the feed in preferences under the blog link.
        assertTrue(kept(home).contains("The River Road"));
    }

    @Test
    public void offlineTheGridShowsTheKeptFeedWithTheLogo() throws Exception {
        // The first start, online, keeps the feed so the second, offline, has something to show.
        Start.home();
        offline();
        GridView grid = Start.home().findViewById(R.id.lv);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(3, grid.getCount());
        // Offline, rows show the logo even for posts that have covers.
        assertEquals("logo", Start.image(grid.getChildAt(0).findViewById(R.id.ivItemImage)));
    }

    @Test
    public void pullToRefreshDownloadsAgainOnlineAndStopsOffline() throws Exception {
        Home home = Start.home();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshLayout);
        // Clearing the kept feed first means the check below proves the pull downloaded it again.
        home.getSharedPreferences("MyData", 0).edit().clear().commit();
        pull(swipe);
        Start.settle(home);
        assertTrue(kept(home).contains("The River Road"));
        assertFalse(swipe.isRefreshing());

        Book book = (Book) shown(home);
        // The server has no handler for this path, so the next download fails.
        book.blogLink = "http://127.0.0.1:8089/none";
        // Keep a feed first; the failed refresh must leave it in place.
        book.saveToPrefs(kept(home));
        pull(swipe);
        Start.settle(home);
        assertTrue(book.getFromPrefs(null).contains("The River Road"));

        offline();
        ShadowToast.reset();
        pull(swipe);
        // Offline, the spinner is off right after the pull with no looper run, and a toast says
        // why.
        assertFalse(swipe.isRefreshing());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOnABookOpensItInBookViewer() throws Exception {
        Home home = Start.home();
        GridView grid = home.findViewById(R.id.lv);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        // Robolectric records the started intent instead of launching it, so the viewer is built
        // from it here.
        BookViewer viewer = Robolectric.buildActivity(BookViewer.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Start.settle(viewer);
        assertEquals("The River Road", text(viewer.findViewById(R.id.title)));
        // The viewer gets the whole description, not the grid's shortened text.
        assertTrue(text(viewer.findViewById(R.id.desc)).endsWith("what each one waits for when the water runs low."));
        assertEquals("PicassoDrawable", Start.image(viewer.findViewById(R.id.thumb)));
    }

    @Test
    public void theRightPasswordOpensEachCategoryAndAWrongOneKeepsBook() throws Exception {
        Home home = Start.home();
        home.findViewById(R.id.chip1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A wrong password and an empty one each keep the dialog open over Book, clear the field
        // and show the error text.
        for (String wrong : new String[] {"kkkkk", ""}) {
            enter(dialog, wrong);
            assertTrue(dialog.isShowing());
            assertTrue(shown(home) instanceof Book);
            assertEquals("", text(dialog.findViewById(R.id.editText)));
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.textView).getVisibility());
        }
        enter(dialog, "ကကကကက");
        assertFalse(dialog.isShowing());
        assertTrue(shown(home) instanceof MMovieCatagory);

        home = Start.home();
        home.findViewById(R.id.chip2).performClick();
        enter(ShadowDialog.getLatestDialog(), "ကကကကက");
        assertTrue(shown(home) instanceof NMovieCatagory);

        // Capture AsyncTask work instead of running it, so the feed download is still pending when
        // the password is entered.
        Runnable[] download = new Runnable[1];
        ShadowPausedAsyncTask.overrideExecutor(task -> download[0] = task);
        home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.chip1).performClick();
        enter(ShadowDialog.getLatestDialog(), "ကကကကက");
        // The late download now finishes; the category must stay shown.
        download[0].run();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(home) instanceof MMovieCatagory);
    }

    @Test
    public void aFeedThatIsNotJsonOrHasABadEntryLeavesTheListEmptyOrCutShort() throws Exception {
        Book book = (Book) shown(Start.home());
        book.processJSON("<html>not a feed</html>");
        assertEquals(0, book.adapter.getCount());
        // Each entry's content holds its own JSON of divisions; the second division lacks image
        // and desc, and only the first is expected to become a row.
        book.processJSON("{'feed':{'entry':[{'title':{'$t':'Books'},'content':{'$t':"
                + "\"{'divisions':[{'title':'A','image':'','desc':'d'},{'title':'B'}]}\"}}]}}");
        assertEquals(1, book.adapter.getCount());
        assertEquals("A", book.posts.get(0).title);
    }

    static void assertRow(View row, String title, String desc, String image) {
        assertEquals(title, text(row.findViewById(R.id.tvItemText)));
        assertEquals(desc, text(row.findViewById(R.id.body)));
        assertEquals(image, Start.image(row.findViewById(R.id.ivItemImage)));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static Fragment shown(Home home) {
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The feed kept in "MyData" under the blog_link string as key, or "" when none is kept.
     */
    static String kept(Home home) {
        return home.getSharedPreferences("MyData", 0).getString(home.getString(R.string.blog_link), "");
    }

    static void offline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** What the layout does when a drag down the list is let go: it shows the spinner and calls its listener. */
    static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // The listener field is private, so reflection reads the one the app set; this relies on
        // the library naming it mListener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turn the spinner on first, as a real drag does, so tests can see the app turn it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static void enter(Dialog dialog, String password) {
        ((TextView) dialog.findViewById(R.id.editText)).setText(password);
        // Run the looper after the tap so any fragment transaction it commits takes effect before
        // the checks.
        dialog.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
