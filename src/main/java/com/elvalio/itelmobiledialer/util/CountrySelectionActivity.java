/*
 * Shows a searchable list of countries with a letter index and returns the tapped one to the
 * caller under "KEY_COUNTRY" with RESULT_OK. onCreate builds countries from CountryData,
 * optionally narrowed by a "country_names" extra, and computes indexMap from first letters to list
 * positions for IndexFragment. The search view replaces filteredCountries and the adapter on each
 * query change. The click handler reads filteredCountries at the tapped position, so the adapter
 * and that list must hold the same items in the same order.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CountrySelectionActivity extends BaseActivity {

    FrameLayout indexHolder;
    ArrayList<Country> countries;
    /**
     * The list currently shown; rebuilt by the search listener and read on click.
     */
    ArrayList<Country> filteredCountries;
    /**
     * Maps an upper-case first letter to the position of the first country starting with it in
     * countries; IndexFragment receives it to jump the list.
     */
    HashMap indexMap = new HashMap();

    IndexFragment indexFragment = null;


    private ListView listView;
    private CountryAdapter adapter;

    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.pick_a_country));
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Copies, so removing or filtering never changes the shared CountryData list.
        countries = new ArrayList<>(CountryData.countries);
        filteredCountries = new ArrayList<>(countries);

        listView = findViewById(R.id.country_list);
        Intent intent = getIntent();
        String[] countryNamesFromCountryISO = intent.getStringArrayExtra("country_names");
        intent.getStringArrayExtra("country_codes");

        // A "country_names" extra keeps only the countries it names, in CountryData's order, for
        // the list, the search and the index alike.
        if (countryNamesFromCountryISO == null || countryNamesFromCountryISO.length == 0) {
            // With no filter the adapter uses CountryData.countries itself; filteredCountries is a
            // copy in the same order, so clicked positions still match.
            adapter = new CountryAdapter(this, CountryData.countries);
        } else {
            List<String> names = Arrays.asList(countryNamesFromCountryISO);
            for (Country country : CountryData.countries) {
                // Removal goes by Country equality, and looping over CountryData.countries rather
                // than countries avoids changing the list being iterated. For example, names
                // {"Chad", "Peru"} leaves just those two, in CountryData's order.
                if (!names.contains(country.name)) countries.remove(country);
            }
            filteredCountries = new ArrayList<>(countries);
            adapter = new CountryAdapter(this, filteredCountries);
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("KEY_COUNTRY", filteredCountries.get(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        indexHolder = (FrameLayout) findViewById(R.id.flIndexHolder);

        // Records a letter only where it differs from the previous country's first letter, so
        // "Albania", "Algeria", "Belgium" give A→0 and B→2. Positions refer to countries, which
        // matches the unsearched list; a letter that reappears further down is overwritten with
        // its later position.
        for (int i = 0; i < countries.size(); i++) {
            String character = countries.get(i).name.substring(0, 1).toUpperCase();

            if (i == 0) {
                indexMap.put(character, 0);
            } else if (!character.equals(countries.get(i - 1).name.toUpperCase().substring(0, 1))) {
                indexMap.put(character, i);
            }
        }

        indexFragment = new IndexFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.flIndexHolder, indexFragment);
        fragmentTransaction.commit();

        // The fragment was just created, so this branch always runs; it hands the list and map to
        // the fragment after the commit is queued.
        if (indexFragment != null) {
            indexHolder.setVisibility(View.VISIBLE);
            indexFragment.secondaryListView = listView;
            indexFragment.indexMap = indexMap;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.country_selection_menu, menu);
        MenuItem item = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = null;
        if (item != null) {
            searchView = (SearchView) item.getActionView();
        }
        if (searchView != null) {
            // The search icon and text colours are set through the AppCompat SearchView's internal
            // view ids, and each lookup is null-checked in case the layout lacks that view.
            ImageView searchButton = searchView.findViewById(R.id.search_button);
            if (searchButton != null) {
                searchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_search_dark));
            }

            EditText txtSearch = ((EditText) searchView.findViewById(R.id.search_src_text));
            if (txtSearch != null) {
                txtSearch.setTextColor(ContextCompat.getColor(this, R.color.thatAshBackground));
                txtSearch.setHintTextColor(ContextCompat.getColor(this, R.color.thatAshBackground));
            }


            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // An empty query restores the full list and shows the index again; any other
                    // query hides the index, since its positions only fit the unfiltered list.
                    if (TextUtils.isEmpty(query)) {
                        filteredCountries = new ArrayList<>(countries);
                        indexHolder.setVisibility(View.VISIBLE);
                    } else {
                        // Clears and refills in place; filteredCountries is a separate list from
                        // countries, so countries keeps all its entries. Matching is a
                        // case-insensitive substring test, so "an" matches both "Canada" and
                        // "Japan".
                        filteredCountries.clear();
                        for (Country country : countries) {
                            if (country.name.toLowerCase().contains(query.toLowerCase())) {
                                filteredCountries.add(country);
                            }
                        }
                        indexHolder.setVisibility(View.GONE);
                    }

                    // A new adapter is set on every change so the adapter's backing list and
                    // filteredCountries stay the same object.
                    adapter = new CountryAdapter(CountrySelectionActivity.this, filteredCountries);
                    listView.setAdapter(adapter);
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static final class ViewHolder {
        public TextView nameView;
        public ImageView flagView;
    }


    //    The Adapter for our ListView
    private final class CountryAdapter extends ArrayAdapter<Country> {
        LayoutInflater inflater;

        public CountryAdapter(Context context, ArrayList<Country> countries) {
            super(context, 0, countries);
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder = null;

            // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
            // when the list passes no view to reuse.
            if (convertView == null) {
                view = inflater.inflate(R.layout.country_list_row_layout, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.country_name_textview);
                holder.flagView = (ImageView) view.findViewById(R.id.country_flag_imageview);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            Country country = getItem(position);
            holder.flagView.setImageDrawable(getResources().getDrawable(country.flagRes));
            // The flag drawable is loaded but hidden, so each row shows only text in the form
            // "Name (+44)".
            holder.flagView.setVisibility(View.GONE);
            holder.nameView.setText(country.name + " (+" + country.callingCode + ")");
            return view;
        }
    }


}
