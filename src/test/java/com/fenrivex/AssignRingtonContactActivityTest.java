/*
 * Tests AssignRingtonContactActivity, which lists contacts for the one song passed as its "uri"
 * extra. Contacts already ringing with that song come first and marked, a row tap gives the song
 * to that contact or takes it back, and the search box narrows the list and highlights the
 * matching letters. ringtoneOf reads custom_ringtone back from Device.CONTACTS to check what each
 * tap wrote.
 */
package com.fenrivex;

import static com.fenrivex.FenrivexSelectActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import destiny.mp3cutter.R;
import destiny.mp3cutter.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssignRingtonContactActivityTest {

    /**
     * Only the rows the ListView has created as children are counted, in the order they appear on
     * screen.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Shared with ContactRingtoneManagerActivityTest. Reads the custom_ringtone of the first
     * contact with that display name; the name must exist for getString to have a row.
     */
    static String ringtoneOf(String name) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Device.CONTACTS, new String[]{"custom_ringtone"}, "display_name = ?", new String[]{name}, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void marksTheSongsContactsAndTapsGiveOrTakeIt() throws Exception {
        Uri song = Device.install().get(1);
        // A contact with no name is added to show where such a row lands: last, with an empty
        // name.
        ContentValues nameless = new ContentValues();
        nameless.putNull("display_name");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Device.CONTACTS, nameless);
        AssignRingtonContactActivity activity = Robolectric.buildActivity(AssignRingtonContactActivity.class,
                new Intent().putExtra("uri", song.toString())).setup().get();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The contact that rings with this song comes first, marked.
        assertEquals(List.of("Ben Cole", "Anna Berg", "Carla Diaz", "David Evans", ""), names(list));
        assertEquals(Boolean.TRUE, activity.data.get(0).get("select"));
        assertEquals("Ocean Waves", ((TextView) list.getChildAt(0).findViewById(R.id.ring)).getText().toString());

        // Tapping an unmarked row gives it the song; tapping the marked row clears its ringtone to
        // an empty string, and tapping it again gives the song back.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(song.toString(), ringtoneOf("Anna Berg"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("", ringtoneOf("Ben Cole"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(song.toString(), ringtoneOf("Ben Cole"));
    }

    @Test
    public void theSearchBoxFiltersAndHighlightsAndItsButtonClearsIt() throws Exception {
        Device.install();
        AssignRingtonContactActivity activity = Robolectric.buildActivity(AssignRingtonContactActivity.class,
                new Intent().putExtra("uri", "content://media/external/audio/media/9")).setup().get();
        ((TextView) activity.findViewById(R.id.search_filter)).setText("AN");
        idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // "AN" matches ignoring case: the first name starts with "An", and in the second name "an"
        // sits at characters 8 to 10, which is where the highlight span must lie.
        assertEquals(List.of("Anna Berg", "David Evans"), names(list));
        Spanned evans = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText();
        BackgroundColorSpan highlight = evans.getSpans(0, evans.length(), BackgroundColorSpan.class)[0];
        assertEquals(8, evans.getSpanStart(highlight));
        assertEquals(10, evans.getSpanEnd(highlight));

        // The clear button empties the box, brings back all four contacts and drops the highlight
        // spans.
        activity.findViewById(R.id.searchimageview).performClick();
        idle();
        assertEquals("", ((TextView) activity.findViewById(R.id.search_filter)).getText().toString());
        assertEquals(4, list.getChildCount());
        assertFalse(((TextView) list.getChildAt(0).findViewById(R.id.name)).getText() instanceof Spanned);
    }
}
