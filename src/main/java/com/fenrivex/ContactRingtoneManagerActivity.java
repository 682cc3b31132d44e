/*
 * Shows the device contacts with their custom ringtones and lets the user filter them by name,
 * give a contact a ringtone picked in FenrivexSelectActivity, or clear one. Contacts come from the
 * contacts provider through createCursor. collectDataFromCursor turns them into sorted myPeople
 * objects, and getData filters and highlights those into row maps that a SimpleAdapter binds
 * through a custom ViewBinder. getData clears and refills the same data list the adapter holds, so
 * each change is followed by notifyDataSetChanged. A row tap keeps its map in lastMap before
 * launching the picker, and onActivityResult writes the result to the provider and to that map.
 */
package com.fenrivex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.AutoFitTextView;

import destiny.mp3cutter.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements TextWatcher so that edits in the search field drive refreshList.
 */
public class ContactRingtoneManagerActivity extends AppCompatActivity implements TextWatcher {
    private Uri mRingtoneUri;
    /**
     * One contact from a provider row: id and name as stored, ringtone as a display title (file
     * name, media title, empty or null), ringtongUri as the raw stored value, and select set when
     * that raw value equals the launching intent's "uri" extra.
     */
    class myPeople{
        String id="";
        String ringtone="";
        String name="";
        String ringtongUri;
        boolean select=false;

        public myPeople(String id, String ringtone, String name) {
            this.id = id;
            this.ringtone = ringtone;
            this.name = name;
        }

        /**
         * Compares id, ringtone and name with null checks; ringtongUri and select are ignored, so
         * contacts differing only there are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            myPeople myPeople = (myPeople) o;

            if (id != null ? !id.equals(myPeople.id) : myPeople.id != null) return false;
            if (ringtone != null ? !ringtone.equals(myPeople.ringtone) : myPeople.ringtone != null)
                return false;
            return name != null ? name.equals(myPeople.name) : myPeople.name == null;
        }

        /**
         * Combines the same three fields as equals with factor 31, counting a null as 0, so equal
         * contacts hash alike.
         */
        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (ringtone != null ? ringtone.hashCode() : 0);
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }
    /**
     * Full sorted contact list, rebuilt on each load; getData filters it into data.
     */
    ArrayList<myPeople> contacts = new ArrayList<>();
    ListView list;
    /**
     * Row maps keyed title, uri, ringtone, id and select. This same list object is the adapter's
     * data, so it is cleared and refilled in place rather than replaced.
     */
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    SimpleAdapter myadapter;
    private SimpleCursorAdapter mAdapter;
    private TextView mFilter;
    /**
     * The "uri" intent extra; a contact whose stored ringtone string equals it is marked select.
     */
    String ringtong_uri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        mRingtoneUri = intent.getData();
        ringtong_uri = intent.getStringExtra("uri");
        setContentView(R.layout.choose_contact);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Anything thrown while loading is swallowed, leaving contacts empty or partly filled, and
        // the list then shows just those rows.
        try {
            final Cursor cursor = createCursor("");
            collectDataFromCursor(cursor);
        }catch (Exception e){

        }catch (Error e){

        }
        try {
            // Keys bind in order: title to the name view, ringtone to the ringtone area and id to
            // the delete icon. getData("") returns the data field itself, so later refills reach
            // this adapter.
            myadapter = new SimpleAdapter(this,  getData("")         , R.layout.people_item_withring,
                    new String[]{"title", "ringtone","id"},
                new int[]{R.id.name, R.id.ringarea,R.id.deleterings});
            myadapter.setViewBinder(new SimpleAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(final View view, final Object data,
                        String textRepresentation) {
                    Log.d("aaa",data+"");
                    // A highlighted name keeps its span; the default binding would show its text only.
                    if (data instanceof Spanned) {
                        ((TextView) view).setText((Spanned) data);
                        return true;
                    }



                    // Only the id value reaches an ImageView, the delete icon, so the icon gets a
                    // listener that clears that contact's ringtone in the provider.
                    if ((view instanceof ImageView) && (data instanceof String)) {
                        ImageView iv = (ImageView) view;
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                removeRingtoneToContact((String) data);
                                // Only the displayed row's map is cleared; refreshList reloads
                                // contacts.
                                for (Map<String,Object> map : ContactRingtoneManagerActivity.this.data) {
                                    if (data.equals(map.get("id"))){
                                        // An empty string makes the LinearLayout branch below hide
                                        // the ringtone area when the row is rebound.
                                        map.put("ringtone","");
                                        ((SimpleAdapter)getListView().getAdapter()).notifyDataSetChanged();
                                        break;
                                    }
                                }

                            }
                        });
                        return true;
                    }
                    // The ringtone value lands here because it is bound to the ringtone area; a
                    // null value, from a stored ringtone with no URI scheme, also takes this
                    // branch and is hidden.
                    if ((view instanceof LinearLayout) && (data == null || data instanceof String)) {
                        LinearLayout ll = (LinearLayout) view;

                        // The ringtone area is hidden for an empty or missing title and shown with
                        // the title otherwise.
                        if (TextUtils.isEmpty((String) data))
                            ll.setVisibility(View.GONE);
                        else {
                            ll.setVisibility(View.VISIBLE);
                            ((AutoFitTextView) ll.findViewById(R.id.ring)).setText((CharSequence) data);
                        }
                        return true;
                    }
                    // Returning false lets SimpleAdapter bind the value itself, as happens for a
                    // plain String title.
                    return false;
                }
            });

                getListView().setAdapter(myadapter);
                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        // SimpleAdapter reports a row's position as its id, so the id indexes data
                        // directly. The map is kept in lastMap for onActivityResult.
                        Map<String, Object> mymap = data.get((int)id);
                        lastMap = mymap ;
                        chooseRingtongForContact((String)mymap.get("id"));
                    }
                });


        }catch (SecurityException e){
            Log.e("Fenrivex",e.toString());
        }
        mFilter = (TextView) findViewById(R.id.search_filter);
        if (mFilter != null) {
            mFilter.addTextChangedListener(this);
        }

        // Clears the filter, hides the keyboard and rebuilds the unfiltered list; refreshList then
        // shows the plain search icon again.
        findViewById(R.id.searchimageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) (findViewById(R.id.search_filter))).setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(R.id.search_filter).getWindowToken(), 0);
                refreshList();
            }
        });
    }
    /**
     * Looks up the list view once and caches it in list for later calls.
     */
    private AdapterView getListView() {
        if (this.list!=null) return this.list;
        return this.list = (ListView) findViewById(R.id.list);
    }


    String lastId ;
    Map<String, Object> lastMap ;
    /**
     * Request code 100 is matched in onActivityResult. The id goes out as the "contactid" extra
     * and stays in lastId for the write-back.
     */
    void chooseRingtongForContact(String id){
        lastId = id;
        Intent intent = new Intent(this,FenrivexSelectActivity.class);
        intent.putExtra("contactid",id);
        startActivityForResult(intent,100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled or other results, and any result that arrives before a row has been
        // tapped.
        if (requestCode==100&&resultCode==RESULT_OK&&data!=null&&this.lastMap!=null) {
            assignRingtoneToContact(lastId,data.getStringExtra("ringtone_uri"));
            // Only the tapped row's map gets the new title; contacts picks it up on the next
            // reload in refreshList.
            this.lastMap.put("ringtone",data.getStringExtra("ringtone_title"));
            ((SimpleAdapter)getListView().getAdapter()).notifyDataSetChanged();
        }
    }

    private boolean isEclairOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR);
    }

    /**
     * Eclair and later use the contacts provider's contacts table, older releases the legacy
     * People table; both callers append a contact id to it.
     */
    private Uri getContactContentUri() {
        if (isEclairOrLater()) {
            return Uri.parse("content://com.android.contacts/contacts");
        } else {
            return Contacts.People.CONTENT_URI;
        }
    }

    /**
     * Stores an empty string rather than removing the value; collectDataFromCursor reads a blank
     * value as no ringtone.
     */
    private void removeRingtoneToContact(String id) {
        final Uri uri = Uri.withAppendedPath(getContactContentUri(), id);
        ContentValues values = new ContentValues();
        values.put(Contacts.People.CUSTOM_RINGTONE, "");
        getContentResolver().update(uri, values, null, null);
    }


    /**
     * Saves the picked ringtone's URI string as the contact's custom ringtone; the caller updates
     * the row title separately.
     */
    private void assignRingtoneToContact(String id, String  uri) {
        final Uri contactUri = Uri.withAppendedPath(getContactContentUri(), id);
        ContentValues values = new ContentValues();
        values.put(Contacts.People.CUSTOM_RINGTONE, uri);
        getContentResolver().update(contactUri,values, null, null);
    }

    void refreshList(){
        Editable filterValue = ((AppCompatEditText)findViewById(R.id.search_filter)).getEditableText();
        // Whitespace-only text counts as no filter. Otherwise the untrimmed text is used, so
        // getData also matches its leading or trailing spaces.
        String criteria= "";
        if (filterValue!=null&& !"".equals(filterValue.toString().trim()))
            criteria = filterValue.toString();
        // Reloads the contacts first, so ringtones given or taken away since show as they are.
        collectDataFromCursor(createCursor(""));
        // getData refills the adapter's own data list, so its return value is not needed here.
        getData(criteria);
        ((SimpleAdapter)getListView().getAdapter()).notifyDataSetChanged();
        ImageView iv = (ImageView) (findViewById(R.id.searchimageview));
        // Shows the search icon when unfiltered and a close icon while a filter is active; tapping
        // it clears the filter.
        iv.setImageResource(R.drawable.search6);
        if (criteria!=null&&!"".equals(criteria))
            iv.setImageResource(R.drawable.ic_close_black_36dp);

    }
     /**
      * Keeps a contact when criteria is null or blank, or when its name contains criteria ignoring
      * case. Contacts with a null name drop out whenever a criteria is set.
      */
     List<? extends Map<String, ?>> getData(String criteria) {


        data.clear();
        for (myPeople contact : contacts) {
            if (null==criteria||"".equals(criteria.trim())||(contact.name!=null&&contact.name.toLowerCase().contains(criteria.toLowerCase())) ){
                Map<String, Object> map = new HashMap<String, Object>();


                if (criteria!=null&&!criteria.trim().equals("")&&contact.name!=null){
                    // Example: name "Anna Bell" with criteria "bel" gives index 5 in "anna bell",
                    // so the span covers 5 to 8, the "Bel" of the shown name.
                    int index = contact.name.toLowerCase().indexOf(criteria.toLowerCase());
                    SpannableString span=  new SpannableString(contact.name);
                    span.setSpan(new BackgroundColorSpan(0xffc2ef00),index, index+criteria.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    map.put("title", span);
                }else {
                    map.put("title", contact.name);
                }
                // uri holds the raw stored ringtone, ringtone the title shown in the ringtone
                // area, and id the value bound to the delete icon.
                map.put("uri", contact.ringtongUri);
                map.put("ringtone", contact.ringtone);
                map.put("id", contact.id);
                map.put("select",contact.select);
                Log.d("aaa",map+"");
                data.add(map);
            }
        }
        return data;
    }



    /**
     * Rebuilds contacts from every cursor row under a lock on the list, turning each stored
     * ringtone into a display title, then sorts the list.
     */
    void collectDataFromCursor(final Cursor cursor) {

        synchronized (contacts) {
            contacts.clear();
            while (cursor.moveToNext()) {
                final String cid = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.People._ID));
                final String cname = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.People.DISPLAY_NAME));
                String customRingtone = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.People.CUSTOM_RINGTONE));


                // Blank or missing values go to the else branch with an empty title, which is how
                // a cleared ringtone reads back.
                if (customRingtone != null && !customRingtone.trim().equals("")) {
                    Uri uri = Uri.parse(customRingtone);
                    String ringname = "";
                    String scheme = uri.getScheme();
                    // A value with no scheme keeps a null title and a null ringtongUri. It can
                    // still be marked select, and it sorts with the contacts that have no
                    // ringtone.
                    if (scheme == null) {
                        final myPeople contact = new myPeople(cid, null, cname);
                        contact.ringtongUri = null;
                        if (customRingtone.equals(ringtong_uri))
                            contact.select = true;
                        Log.d("aaa", contact + "");
                        contacts.add(contact);
                        continue;
                    } else if (scheme.equals("file")) {
                        // A file URI shows its last path segment; a path ending in ring.mp3 gives
                        // ring.mp3.
                        ringname = uri.getLastPathSegment();
                    } else if (scheme.equals("content")) {

                        // Look up the ringtone title
                        Cursor ringtoneCursor =
                                getContentResolver().query(uri,
                                        new String[]{MediaStore.Audio.Media.TITLE},
                                        null,
                                        null,
                                        null);
                        // A null or empty result leaves the title empty; the cursor is closed
                        // either way.
                        if (ringtoneCursor != null && ringtoneCursor.getCount() != 0) {
                            final int titleIndex = ringtoneCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                            ringtoneCursor.moveToFirst();
                            ringname = ringtoneCursor.getString(titleIndex);
                        }
                        if (ringtoneCursor != null) {
                            ringtoneCursor.close();
                        }

                    }


                    // Schemes other than file and content also reach here with an empty title, but
                    // they keep the raw value in ringtongUri.
                    final myPeople contact = new myPeople(cid, ringname, cname);

                    contact.ringtongUri = customRingtone;

                    if (customRingtone.equals(ringtong_uri))
                        contact.select = true;
                    Log.d("aaa", contact + "");
                    contacts.add(contact);
                } else {
                    final myPeople contact = new myPeople(cid, "", cname);
                    Log.d("aaa", contact + "");
                    contacts.add(contact);
                }
            }
            // Contacts with a ringtone title come first, then names in String.compareTo order,
            // which is case-sensitive, so "bob" sorts after "Zed". This replaces the provider's
            // sort order.
            Collections.sort(contacts,new Comparator<myPeople>() {

                @Override
                public int compare(myPeople contact, myPeople other) {
                    if (contact==null||other==null)
                        return 0;
                    if (TextUtils.isEmpty(contact.ringtone)&&!TextUtils.isEmpty(other.ringtone))
                        return 1;
                    if (TextUtils.isEmpty(other.ringtone)&&!TextUtils.isEmpty(contact.ringtone))
                        return -1;
                    // A contact without a display name sorts after the named ones.
                    if (contact.name == null || other.name == null)
                        return (contact.name == null ? 1 : 0) - (other.name == null ? 1 : 0);
                    return contact.name.compareTo(other.name);
                }
            });
        }

    }
    /**
     * Counts the rows in data, the filtered rows only, whose select flag is true and shows the
     * count on the ok view, as in "OK (2)". Every map from getData carries a Boolean select.
     */
    void updateSelectNum(){
        int num = 0;
        for (Map<String,Object> map : data) {
            if ((Boolean)map.get("select")){
                num++;
            }

        }
        ((TextView)findViewById(R.id.ok)).setText("OK ("+num+")");
    }

    /**
     * Create the cursor that queries the contact list.
     *
     * The results are filtered by any search text entry the user has provided.
     */
    @SuppressWarnings("deprecation")
    private Cursor createCursor(String filterValue) {
        final StringBuilder where = new StringBuilder();
        String[] whereArgs = null;

        // If there is a filter string present, add the clause to filter the
        // display name
        if (filterValue != null && filterValue.length() > 0) {
            where.append("(DISPLAY_NAME LIKE ?)");
            // Percent signs match the text anywhere in the name, so "an" becomes "%an%". Passing
            // it as an argument keeps quotes in it out of the clause.
            whereArgs = new String[] {"%" + filterValue + "%"};
        }

        final String[] projection = new String[] {
                Contacts.People._ID,
                Contacts.People.CUSTOM_RINGTONE,
                Contacts.People.DISPLAY_NAME,
                Contacts.People.LAST_TIME_CONTACTED,
                Contacts.People.STARRED,
                Contacts.People.TIMES_CONTACTED,
        };

        // Both callers pass an empty filter, so name filtering happens in getData. The SQL
        // ordering is replaced by the sort in collectDataFromCursor, and the activity manages the
        // returned cursor.
        return managedQuery(
                getContactContentUri(), projection, where.length() > 0 ? where.toString() : null, whereArgs,
                "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC");

    }

    /**
     * Each edit reloads contacts from the provider and rebuilds the filtered rows.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        refreshList();
    }

    /**
     * Of the TextWatcher callbacks, this one and onTextChanged do nothing; only afterTextChanged
     * reacts.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }
}
