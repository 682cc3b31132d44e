/*
 * Lists the device's contacts so the user can give them a ringtone, whose URI string arrives in
 * the launching intent's "uri" extra. Contacts are queried into myPeople objects, sorted with
 * those already using that ringtone first, and turned into adapter rows in the shared data list.
 * Tapping a row toggles its checkbox and at once writes or clears the contact's custom ringtone
 * through the content resolver. Typing in the search field triggers refreshList, which requeries
 * all contacts and rebuilds the rows, keeping names that contain the text and highlighting the
 * match.
 */
package com.fenrivex;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import destiny.mp3cutter.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignRingtonContactActivity extends AppCompatActivity implements TextWatcher {

    private Uri mRingtoneUri;
    /**
     * The ringtone URI string taken from the intent: it is the value written to contacts and
     * compared with each contact's current ringtone to decide whether it starts out selected.
     */
    String ringtong_uri;
    private SimpleCursorAdapter mAdapter;
    private TextView mFilter;
    /**
     * Every contact from the latest query, sorted; collectDataFromCursor clears and refills it.
     */
    ArrayList<myPeople> contacts = new ArrayList<myPeople>();
    /**
     * Rows currently shown, with the keys id, title, uri, ringtone and select; the adapter was
     * built on this same list, so getData refills it in place.
     */
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    ListView list;

    private int number;
    SimpleAdapter myadapter;

    ProgressDialog progressDialog;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        mRingtoneUri = intent.getData();
        ringtong_uri = intent.getStringExtra("uri");
        setContentView(R.layout.choose_contact);

        progressDialog = new ProgressDialog(this);


        // Contacts must be loaded before the adapter is created, because getData("") builds its
        // rows from them.
        Cursor c = createCursor("");
        collectDataFromCursor(c);

        findViewById(R.id.ok).requestFocus();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        try {
            // The "id" and "title" values are both bound to the name view; SimpleAdapter binds in
            // array order, so the title replaces the id text.
            myadapter = new SimpleAdapter(
                    this,
                    getData(""),
                    R.layout.people_item,
                    new String[]{"id", "title", "ringtone", "select"},
                    new int[]{R.id.name, R.id.name, R.id.ring, R.id.select});

            myadapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object value, String text) {
                    // A highlighted name keeps its span; the default binding would show its text only.
                    if (value instanceof Spannable) {
                        ((TextView) view).setText((Spannable) value);
                        return true;
                    }
                    // The Boolean under "select" picks the checked or the unchecked image for the
                    // row's checkbox.
                    if (view instanceof ImageView && value instanceof Boolean) {
                        ImageView imageView = (ImageView) view;
                        if ((Boolean) value) {
                            imageView.setImageResource(R.drawable.ckl_b);
                        } else {
                            imageView.setImageResource(R.drawable.ck2l);
                        }
                        return true;
                    }
                    // Returning false leaves every other value to SimpleAdapter's default text
                    // binding.
                    return false;
                }
            });

            list = (ListView) findViewById(R.id.list);
            list.setAdapter(myadapter);
            findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gives this ringtone to every selected row and clears the custom ringtone of
                    // unselected rows that currently use it.
                    for (Map<String, Object> mylist : data) {
                        String id = (String) mylist.get("id");
                        if ((Boolean) mylist.get("select")) {
                            Log.d("aaa", "id=" + id);
                            assignRingtoneToContact(id);
                        } else {
                            if (ringtong_uri.equals(mylist.get("uri"))) {
                                removeRingtoneToContact(id);
                            }
                        }
                    }
                }
            });
            // The OK button stays hidden; each tap on a row is written to the contact straight
            // away by startNextActivity.
            findViewById(R.id.ok).setVisibility(View.GONE);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    startNextActivity(view, id);
                }
            });
        } catch (SecurityException e) {
            // A SecurityException during list setup is only logged; the search field below is
            // still wired.
            Log.e("Fenrivex", e.toString());
        }


        mFilter = (TextView) findViewById(R.id.search_filter);
        if (mFilter != null) {
            mFilter.addTextChangedListener(this);
        }
        // The search icon clears the filter text, hides the keyboard and reloads the full list.
        findViewById(R.id.searchimageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextView) findViewById(R.id.search_filter)).setText("");
                InputMethodManager inputMethodManager = (InputMethodManager) AssignRingtonContactActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(AssignRingtonContactActivity.this.findViewById(R.id.search_filter).getWindowToken(), 0);
                AssignRingtonContactActivity.this.refreshList();

            }
        });
    }

    private boolean isEclairOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /**
     * The contacts provider URI is used on Eclair and later, the legacy People URI before it.
     */
    private Uri getContactContentUri() {
        if (isEclairOrLater()) {
            return Uri.parse("content://com.android.contacts/contacts");
        } else {
            return Contacts.People.CONTENT_URI;
        }
    }

    /**
     * Writes an empty string; collectDataFromCursor treats a blank custom ringtone as none, so the
     * contact then shows with an empty ringtone.
     */
    private void removeRingtoneToContact(String id) {
        Uri personUri = Uri.withAppendedPath(getContactContentUri(), id);
        ContentValues values = new ContentValues();
        values.put(Contacts.People.CUSTOM_RINGTONE, "");
        getContentResolver().update(personUri, values, null, null);
    }

    private void assignRingtoneToContact(String id) {
        Uri personUri = Uri.withAppendedPath(getContactContentUri(), id);
        ContentValues values = new ContentValues();
        values.put(Contacts.People.CUSTOM_RINGTONE, ringtong_uri);
        getContentResolver().update(personUri, values, null, null);
    }

    /**
     * Blank or whitespace-only text means no filter; any other text is passed on untrimmed.
     */
    void refreshList() {
        Editable s = ((AppCompatEditText) (findViewById(R.id.search_filter))).getEditableText();

        final String filter;
        if (s == null || "".equals(s.toString().trim())) {
            filter = "";
        } else {
            filter = s.toString();
        }

        // Every contact is requeried and filtering is done in getData as a case-insensitive
        // substring match, so the query itself is not filtered.
        Cursor c = createCursor("");
        collectDataFromCursor(c);
        getData(filter);
        // The adapter reads the same data list getData just refilled, so notifying it is enough to
        // redraw the rows.
        SimpleAdapter adapter = (SimpleAdapter) list.getAdapter();
        adapter.notifyDataSetChanged();
    }


    /**
     * A null or blank search keeps every contact; otherwise only contacts whose name contains the
     * text, ignoring case, are kept, and a contact without a name is dropped.
     */
    List<? extends Map<String, ?>> getData(String searchname) {
        data.clear();
        for (myPeople m : contacts) {
            if ((searchname == null) || (searchname.trim().equals(""))
                    || (m.name != null) && (m.name.toLowerCase().contains(searchname.toLowerCase()))) {
                Map<String, Object> map = new HashMap<String, Object>();
                if (searchname != null && !searchname.trim().equals("")&&m.name!=null) {
                    //需要将分词的赋予特殊颜色
                    final int index = m.name.toLowerCase().indexOf(searchname.toLowerCase());
                    final SpannableString span = new SpannableString(m.name);
                    span.setSpan(new BackgroundColorSpan(0xFFC2EF00), index, searchname.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    map.put("title", span);
                } else {
                    map.put("title", m.name);
                }
                // "uri" holds the contact's raw custom ringtone string; the OK handler compares it
                // with this activity's ringtone.
                map.put("uri", m.ringtongUri);
                map.put("ringtone", m.ringtone);
                map.put("id", m.id);
                map.put("select", m.select);
                Log.d("aaa", "" + map);
                data.add(map);
            }
        }
        return data;
    }


    /**
     * One contact row: select marks that its custom ringtone equals this activity's ringtone, and
     * ringtongUri keeps the raw stored value.
     */
    class myPeople {
        String id;
        String name;
        String ringtone;
        String ringtongUri;

        public myPeople(String id, String ringtone, String name) {
            this.id = id;
            this.ringtone = ringtone;
            this.name = name;
        }

        boolean select;

        /**
         * Equality uses id, ringtone title and name only; select and ringtongUri are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            myPeople people = (myPeople) o;

            if (id != null ? !id.equals(people.id) : people.id != null) return false;
            if (ringtone != null ? !ringtone.equals(people.ringtone) : people.ringtone != null)
                return false;
            return name != null ? name.equals(people.name) : people.name == null;

        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals, with null counting as 0, so equal objects
            // hash alike.
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (ringtone != null ? ringtone.hashCode() : 0);
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }

    //收集数据库的cursor
    void collectDataFromCursor(Cursor cursor) {
        // Holds the contacts lock while the list is cleared, refilled and sorted.
        synchronized (contacts) {
            contacts.clear();
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                String disName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                String customRingtone = cursor.getString(cursor.getColumnIndexOrThrow("custom_ringtone"));
                // A blank or null custom ringtone is stored as an empty title and leaves the
                // contact unselected.
                if (customRingtone != null && !customRingtone.trim().equals("")) {
                    Uri uri = Uri.parse(customRingtone);
                    String scheme = uri.getScheme();
                    String ringtoneString = "";
                    // A URI without a scheme gets a null title and no stored URI, but can still be
                    // selected if it equals this ringtone.
                    if (scheme == null) {
                        //手机情景铃声
                        myPeople myP = new myPeople(id, null, disName);
                        myP.ringtongUri = null;
                        if (customRingtone.equals(ringtong_uri)) {
                            myP.select = true;
                        }
                        Log.d("aaa", "" + myP);
                        contacts.add(myP);
                        continue;
                    } else if (scheme.equals("file")) {
                        ringtoneString = uri.getLastPathSegment();
                    } else if (scheme.equals("content")) {
                        //特殊的铃声
                        // content://media/internal/audio/media/19
                        String[] cols = new String[]{
                                MediaStore.Audio.Media.TITLE
                        };
                        Cursor titleCursor = getContentResolver().
                                query(uri, cols, null, null, null);
                        // If the media query finds no row, the title stays empty.
                        if (titleCursor != null && titleCursor.getCount() != 0) {
                            int nameIndex = titleCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.TITLE);
                            titleCursor.moveToFirst();
                            ringtoneString = titleCursor.getString(nameIndex);
                        }
                        if (titleCursor != null) {
                            titleCursor.close();
                        }
                    }

                    myPeople myP = new myPeople(id, ringtoneString, disName);
                    myP.ringtongUri = customRingtone;
                    if (customRingtone.equals(ringtong_uri)) {
                        myP.select = true;
                    }
                    Log.d("aaa", "" + myP);
                    contacts.add(myP);
                } else {
                    myPeople myP = new myPeople(id, "", disName);
                    Log.d("aaa", "" + myP);
                    contacts.add(myP);
                }


            }

            // Selected contacts come first, then named before unnamed ones, then names in order;
            // Collections.sort is stable, so equal entries keep the query's order.
            Collections.sort(contacts, new Comparator<myPeople>() {
                @Override
                public int compare(myPeople myPeople, myPeople t1) {
                    if (myPeople == null || t1 == null) {
                        return 0;
                    } else {
                        if (myPeople.select != t1.select) {
                            return myPeople.select ? -1 : 1;
                        } else if (myPeople.name == null || t1.name == null) {
                            // A contact without a display name sorts after the named ones.
                            return (myPeople.name == null ? 1 : 0) - (t1.name == null ? 1 : 0);
                        } else {
                            // String.compareTo is case-sensitive, so "Zed" sorts before "amy".
                            return myPeople.name.compareTo(t1.name);
                        }
                    }
                }
            });
        }

    }

    /**
     * Counts selected rows among those shown, e.g. two selected rows give "OK (2)".
     */
    void updateSelectNum() {
        int sum = 0;
        for (Map<String, Object> mylist : data) {
            if ((Boolean) mylist.get("select")) {
                sum++;
            }

        }

        ((TextView) findViewById(R.id.ok)).setText("OK (" + sum + ")");
    }

    // Get a Cursor over every contact.
    private Cursor createCursor(String filter) {
        // An empty filter leaves the selection null and returns every contact; otherwise names are
        // matched with LIKE "%filter%".
        String WHERE_PHONE_AND_SEARCH = null;
        String[] selectionArgs = null;

        if (filter != null && filter.length() > 0) {
            WHERE_PHONE_AND_SEARCH = "(DISPLAY_NAME LIKE ?)";
            selectionArgs = new String[]{"%" + filter + "%"};
        }

        String[] projection = new String[]{
                Contacts.People._ID,
                Contacts.People.CUSTOM_RINGTONE,
                "display_name",
                Contacts.People.LAST_TIME_CONTACTED,
                Contacts.People.STARRED,
                Contacts.People.TIMES_CONTACTED,
        };
        Uri conuri = getContactContentUri();
        // Starred and most often or most recently contacted people come first, but the sort in
        // collectDataFromCursor takes precedence.
        return managedQuery(conuri, projection, WHERE_PHONE_AND_SEARCH, selectionArgs,
                "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC");
    }

    /**
     * The search icon becomes a close icon while the field holds text, so the same button clears
     * it.
     */
    public void afterTextChanged(Editable s) {
        refreshList();
        ImageView searchimageview = (ImageView) (findViewById(R.id.searchimageview));
        searchimageview.setImageResource(R.drawable.search6);
        if (s != null && !"".equals(s.toString())) {
            searchimageview.setImageResource(R.drawable.ic_close_black_36dp);
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    private void startNextActivity(View v, long id) {
        // SimpleAdapter reports an item's position as its id, so id indexes straight into data.
        Map<String, Object> map = data.get((int) id);
        ImageView select = (ImageView) v.findViewById(R.id.select);

        // Flips the stored state, updates the tapped row's checkbox image and writes or clears the
        // contact's ringtone immediately.
        boolean isSelected = !(Boolean) map.get("select");
        if (isSelected) {
            select.setImageResource(R.drawable.ckl_b);
            assignRingtoneToContact((String) map.get("id"));
        } else {
            select.setImageResource(R.drawable.ck2l);
            removeRingtoneToContact((String) map.get("id"));
        }
        // Saving the new state keeps the row correct when the adapter rebinds it later.
        map.put("select", isSelected);
    }
}
