/*
 * Drives the shipped app's list, calendar and form screens through a ProgramHost the way a user
 * would: each test gets a fresh, logged-in host, taps labels, types into fields by id and then
 * reads back the views the screens built. The rows and cellTexts helpers turn those views into
 * lists of strings, so assertions compare plain text in screen order. CLIENTS is the shared
 * expected order of the client list. A few tests change the app's XML nodes before opening a form,
 * or reach private members by reflection, to reach states a tap alone cannot produce.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.framework.views.XOneContentNormalView;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The list screen, the calendar screen and a contents list inside a form, reached from the main
 * menu of the shipped app as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class ListScreenTest {

    /** The clients of the shipped app by name, as sort="NAME" orders them. */
    private static final List<String> CLIENTS = Arrays.asList("Alfa Motor", "Beta Textil", "Delta Foods", "O'Neill Ltd.");

    /**
     * Resolves labels through the host application's resources, so expected texts follow whatever
     * the resources hold rather than literals.
     */
    private static String text(int nResId) {
        return ProgramHost.app().getString(nResId);
    }

    /**
     * Each test starts from its own host, started and then logged in, so no test sees another's
     * screens or edits.
     */
    private static ProgramHost loggedIn() {
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.logIn();
        return host;
    }

    /** The first (bold) line of each row of the list screen, top to bottom. */
    private static List<String> rows(ProgramHost host) {
        // Only the children the ListView has currently attached are read, so this reflects what is
        // laid out, not every row of the collection.
        ListView vList = host.top().findViewById(R.id.list_collection_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < vList.getChildCount(); i++) {
            View row = vList.getChildAt(i);
            // Children of any other type are skipped; the first child of a row is cast to
            // TextView, so a row layout whose first child is not a TextView throws
            // ClassCastException here.
            if (row instanceof MainListCollItem)
                names.add(String.valueOf(((TextView) ((ViewGroup) row).getChildAt(0)).getText()));
        }
        return names;
    }

    @Test
    public void anItemAddedOnTheScreensThreadIsAnnouncedAtItsOwnPosition() throws Exception {
        ProgramHost host = loggedIn();
        // Built directly on the Contactos collection instead of being found on a screen, so its
        // insert notifications can be observed from the test's own thread.
        XOneRecyclerListAdapter adapter = new XOneRecyclerListAdapter(host.top(), xoneApp.getAppData().GetCollection("Contactos"),
                null, null, false, -1, 1080, 1920, 1080, 1920, 100, 100, 0, false, null);
        List<Integer> inserted = new ArrayList<>();
        // Records the start position of each insert notification in the order they arrive.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int nPositionStart, int nItemCount) {
                inserted.add(nPositionStart);
            }
        });
        // Two adds in a row must be announced at 0 and then 1; an adapter that announced each new
        // item at position 0 would leave [0, 0] and fail the assertion.
        adapter.addItem((IListItem) null);
        adapter.addItem((IListItem) null);
        assertEquals(Arrays.asList(0, 1), inserted);
    }

    @Test
    public void listModeMenuItemShowsTheRowsOfItsCollectionInItsSortOrder() {
        ProgramHost host = loggedIn();
        host.tap("Clientes");
        // describe() is passed as the failure message, so a wrong screen reports what is actually
        // on top.
        assertTrue(host.describe(), host.top() instanceof MainListCollectionActivity);
        assertEquals(CLIENTS, rows(host));
        // the second list property is shown under the name
        assertTrue(host.texts().contains("TextView: Bilbao"));
    }

    @Test
    public void tappingARowOpensItsEditScreenAndTheSavedEditShowsOnReturn() {
        ProgramHost host = loggedIn();
        host.tap("Clientes");
        // Rows are tapped by their visible text, the same way menu items are.
        host.tap("Beta Textil");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        assertEquals("Beta Textil", ((EditViewHyper) host.top()).getDataObject().GetRawStringField("NAME"));

        // Renames the client in the form's text field and then saves it through the options menu
        // item labelled edit_save.
        host.type("edittext", "Gamma Textil");
        host.menu(text(R.string.edit_save));
        assertTrue(host.describe(), host.top() instanceof MainListCollectionActivity);
        // Beta Textil is gone and Gamma Textil sorts between Delta Foods and O'Neill Ltd., which
        // shows the list was read again in NAME order after the save.
        assertEquals(Arrays.asList("Alfa Motor", "Delta Foods", "Gamma Textil", "O'Neill Ltd."), rows(host));
    }

    @Test
    public void searchNarrowsTheRowsAndASearchWithNoMatchShowsAnEmptyList() {
        ProgramHost host = loggedIn();
        host.tap("Clientes");
        host.type("list_collection_search", "ta");
        // "ta" matches Beta Textil and Delta Foods but neither Alfa Motor nor O'Neill Ltd.
        assertEquals(Arrays.asList("Beta Textil", "Delta Foods"), rows(host));
        // the city is searched too
        host.type("list_collection_search", "bilbao");
        assertEquals(Collections.singletonList("Alfa Motor"), rows(host));
        // a quote is text to look for, not SQL
        host.type("list_collection_search", "O'Neill");
        assertEquals(Collections.singletonList("O'Neill Ltd."), rows(host));

        host.type("list_collection_search", "no such client");
        // No dialog may appear when nothing matches; the empty-state text shown below takes its
        // place.
        assertNull(host.topDialog());
        assertEquals(Collections.emptyList(), rows(host));
        assertTrue(host.texts().contains("TextView #list_collection_empty: " + text(R.string.list_no_records)));

        // Clearing the search brings back the full list in its original order.
        host.type("list_collection_search", "");
        assertEquals(CLIENTS, rows(host));
    }

    @Test
    public void aCalendarCollectionShowsItsRowsOnTheirDates() {
        ProgramHost host = loggedIn();
        host.tap("Citas");
        assertTrue(host.describe(), host.top() instanceof MainCalendarViewActivity);
        // from the current month to December 2026, where the shipped appointments are
        Calendar now = Calendar.getInstance();
        // Calendar months are zero-based and DECEMBER is 11: with a current month of March one
        // year earlier this gives 12 + 11 - 2 = 21 taps on ">"; a negative count taps "<" instead,
        // and zero taps nothing.
        int nMonths = (2026 - now.get(Calendar.YEAR)) * 12 + Calendar.DECEMBER - now.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(nMonths); i++)
            host.tap(nMonths > 0 ? ">" : "<");

        View vGrid = host.top().findViewById(R.id.calendar_grid);
        // Day cells are found by a tag in year-month-day form; each cell holds its day number
        // first, then one text per appointment on that day.
        assertEquals(Arrays.asList("10", "Visita Alfa", "Llamada Beta"), cellTexts(vGrid.findViewWithTag("2026-12-10")));
        assertEquals(Arrays.asList("22", "Revisión anual"), cellTexts(vGrid.findViewWithTag("2026-12-22")));
        // A day with no appointments holds only its day number.
        assertEquals(Collections.singletonList("11"), cellTexts(vGrid.findViewWithTag("2026-12-11")));
    }

    /**
     * Fails at once if no cell carries the tag, for example when the navigation stopped on the
     * wrong month; every child of the cell is read as a TextView.
     */
    private static List<String> cellTexts(View cell) {
        assertNotNull(cell);
        List<String> texts = new ArrayList<>();
        ViewGroup group = (ViewGroup) cell;
        for (int i = 0; i < group.getChildCount(); i++)
            texts.add(String.valueOf(((TextView) group.getChildAt(i)).getText()));
        return texts;
    }

    @Test
    public void aFormWithAContentsPropShowsTheChildRows() {
        ProgramHost host = loggedIn();
        host.tap("Clientes");
        host.tap("Alfa Motor");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        // The contents list is looked up by its property name used as a tag, searched from the
        // window's decor view so the whole form is covered.
        XOneContentNormalView vContents = host.top().getWindow().getDecorView().findViewWithTag("CONTACTOS");
        assertNotNull(host.describe(), vContents);
        assertEquals(2, vContents.getAdapter().getItemCount());
        // Joining with a newline and adding one at the end lets ": Ana Ruiz\n" match only a whole
        // text value, not the start of a longer one.
        String sTexts = String.join("\n", host.texts()) + "\n";
        assertTrue(sTexts, sTexts.contains(": Ana Ruiz\n"));
        assertTrue(sTexts, sTexts.contains(": Luis Gil\n"));
        // the contacts of the other clients are not children of this one
        assertFalse(sTexts, sTexts.contains(": Marta Sanz\n"));
    }

    @Test
    public void aButtonInAnEditableContentsRowRunsItsNodeOnThatRowsObject() throws Exception {
        ProgramHost host = loggedIn();
        host.tap("Clientes");
        host.tap("Alfa Motor");
        XOneContentNormalView vContents = host.top().getWindow().getDecorView().findViewWithTag("CONTACTOS");
        // The row view and the object behind it are both taken at position 1, so the click below
        // and the check afterwards concern the same contact.
        View vSecondRow = vContents.getLayoutManager().findViewByPosition(1);
        IXoneObject contacto = ((EditViewHyper) host.top()).getDataObject().Contents("Contactos").get(1);
        String sName = (String) contacto.get("NAME");

        // The button's node does not finish within the click itself, so the loop settles the host
        // until the name has gained " *" or 10 seconds have passed; the assertion after it reports
        // a timeout.
        vSecondRow.findViewById(R.id.editviewbutton).performClick();
        long lEnd = System.currentTimeMillis() + 10_000;
        do {
            host.settle();
        } while (!(sName + " *").equals(contacto.get("NAME")) && System.currentTimeMillis() < lEnd);

        assertEquals(sName + " *", contacto.get("NAME"));
        // Whichever contact was second, the first position now holds the other one, so the test
        // does not depend on which name the data listed first.
        assertEquals(sName.equals("Ana Ruiz") ? "Luis Gil" : "Ana Ruiz",
                ((EditViewHyper) host.top()).getDataObject().Contents("Contactos").get(0).get("NAME"));
    }

    /**
     * From the client list: the contents list of a client, shown as a recycler list whose rows
     * offer edit and delete on a long press.
     */
    private static XOneContentRecyclerView recyclerContacts(ProgramHost host) throws Exception {
        // Attributes of the CONTACTOS property node are changed before the tap that opens the
        // form, so the form that tap builds sees recycler mode and an OR of the edit and delete
        // menu flags.
        IXmlNode prop = xoneApp.getAppData().GetCollection("Clientes").GetNode("prop", "name", "CONTACTOS");
        prop.setAttrValue("viewmode", "recyclerview");
        prop.setAttrValue("mask", String.valueOf(Utils.MENU_MASK_EDIT | Utils.MENU_MASK_DELETE));
        host.tap("Alfa Motor");
        return host.top().getWindow().getDecorView().findViewWithTag("CONTACTOS");
    }

    @Test
    public void theLongPressMenuOfAContentsRowEditsAndDeletesThatRowsObject() throws Exception {
        ProgramHost host = loggedIn();
        host.tap("Clientes");
        XOneContentRecyclerView vContents = recyclerContacts(host);
        // The id is captured before the long press so the edit screen's ID extra can be compared
        // with it.
        String sSecondId = ((EditViewHyper) host.top()).getDataObject().Contents("Contactos").get(1).GetObjectIdString();

        vContents.getLayoutManager().findViewByPosition(1).performLongClick();
        host.settle();
        host.tap(text(R.string.edit));
        assertEquals(sSecondId, host.top().getIntent().getStringExtra("ID"));
        // Back returns to the client's form, where the same contents view is long-pressed again
        // for delete.
        host.back();

        vContents.getLayoutManager().findViewByPosition(1).performLongClick();
        host.settle();
        host.tap(text(R.string.delete));
        // The count falls from 2 to 1 in the view that is already shown, without reopening the
        // form.
        assertEquals(1, vContents.getAdapter().getItemCount());
        // the object is gone from the data too, so the client's contacts opened again show one row
        host.back();
        // Called from the client list after back, this sets the same attributes again and opens
        // Alfa Motor anew, reading its contacts from the data.
        assertEquals(1, recyclerContacts(host).getAdapter().getItemCount());
    }

    @Test
    public void aContentsListLoadedAgainBeforeItsRowsAreShownShowsEachRowOnce() throws Exception {
        ProgramHost host = loggedIn();
        host.tap("Clientes");
        XOneContentRecyclerView vContents = recyclerContacts(host);
        // loadRows and loadTask are private, so they are reached by reflection; the second load is
        // started only after the first task's get returns, or fails with a TimeoutException after
        // 10 seconds.
        Method load = XOneContentRecyclerView.class.getDeclaredMethod("loadRows");
        Field task = XOneContentRecyclerView.class.getDeclaredField("loadTask");
        load.setAccessible(true);
        task.setAccessible(true);
        load.invoke(vContents);
        // the first load has read its rows, which wait for the UI thread, when the second starts
        ((AsyncTask<?, ?, ?>) task.get(vContents)).get(10, TimeUnit.SECONDS);
        load.invoke(vContents);
        host.settle();
        // Two contacts must give two rows; a second load that added to the rows of the first would
        // give four.
        assertEquals(2, vContents.getAdapter().getItemCount());
    }
}
