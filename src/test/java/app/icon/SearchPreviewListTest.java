/*
 * Shows a SearchPreviewList in a plain FrameLayout and records every listener call into events, so
 * the order of all calls is checked at the end. A tap on a row reports its text with goToWeb true,
 * and a tap on the row's icon reports it with goToWeb false. A second show reuses the same
 * ListView with new data, and hide removes it from the parent and reports a dismissal.
 */
package app.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchPreviewListTest {

    /**
     * Each callback appends "text>web;", "text>edit;" or "dismiss;", so the whole call sequence
     * becomes one comparable string.
     */
    private final StringBuilder events = new StringBuilder();

    @Test
    public void suggestionsReportTheirTextAndWhereTheyWereTapped() {
        Home home = HomeStarter.start(true);
        FrameLayout parent = new FrameLayout(home);
        SearchPreviewList list = new SearchPreviewList(home);
        list.setListener(new SearchPreviewList.SearchPreviewListener() {
            @Override
            public void onDismiss() {
                events.append("dismiss;");
            }

            @Override
            public void onItemSelected(String address, boolean goToWeb) {
                events.append(address).append(goToWeb ? ">web;" : ">edit;");
            }
        });
        list.show(parent, new ArrayList<String>(Arrays.asList("Google: neck", "shoulder", "knee")), 1);
        ListView view = (ListView) parent.findViewById(R.id.view_search_result_preview);

        View google = view.getAdapter().getView(0, null, view);
        // Row 0 carries a prefix and a colon; its icon is expected hidden, unlike a plain entry
        // such as row 2.
        assertEquals(View.INVISIBLE, google.findViewById(R.id.icon).getVisibility());
        View knee = view.getAdapter().getView(2, null, view);
        assertEquals(View.VISIBLE, knee.findViewById(R.id.icon).getVisibility());
        knee.performClick();
        knee.findViewById(R.id.icon).performClick();

        // Showing again with a new list must replace the adapter data in place. The same ListView
        // must remain the parent's only child, now with one entry.
        list.show(parent, new ArrayList<String>(Arrays.asList("hand")), 1);
        assertSame(view, parent.getChildAt(0));
        assertEquals(1, parent.getChildCount());
        assertEquals(1, view.getAdapter().getCount());
        list.hide();
        assertEquals(0, parent.getChildCount());
        assertEquals("knee>web;knee>edit;dismiss;", events.toString());
    }
}
