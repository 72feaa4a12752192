/*
 * Shows the app's languages as a single-choice list, ticks the one in use and, on a tap, stores
 * and applies the chosen language and country through MyApplication. The labels and the codes come
 * from two resource arrays that are read by position, so both arrays must keep the same order.
 * What happens after the choice depends on whether the caller set EXTRA_IS_MAIN_ACTIVITY.
 */
package com.norbero.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks the app's language. From the main screen the choice is returned as RESULT_OK and the main
 * screen rebuilds itself; from the login screen, that screen is opened again in the new language.
 */
public class ChangeLanguageActivity extends AppCompatActivity {

    public static final String EXTRA_IS_MAIN_ACTIVITY = "it.csp.urmetplayer.IS_MAIN_ACTIVITY";

    private MyApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        // Applied before the layout is inflated and the title is set, so the screen itself appears
        // in the stored language.
        myApp.useLanguage();
        setContentView(R.layout.activity_change_language);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_change_language_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final String[] codes = getResources().getStringArray(R.array.language_codes);
        ListView list = (ListView) findViewById(R.id.listViewLanguages);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.languages)));
        for (int i = 0; i < codes.length; i++) {
            // Codes have the form language-country, such as it-IT; every code whose language
            // matches gets ticked, and in single-choice mode the last such match stays checked.
            if (codes[i].startsWith(myApp.getLanguage() + "-")) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(codes[position]);
            }
        });
    }

    private void choose(String code) {
        // For it-IT the language is it and the country is IT; a code without a dash would throw at
        // the next line.
        myApp.setLanguage(code.split("-")[0]);
        myApp.setCountry(code.split("-")[1]);
        myApp.useLanguage();
        if (getIntent().getBooleanExtra(EXTRA_IS_MAIN_ACTIVITY, false)) {
            setResult(RESULT_OK);
        } else {
            Intent login = new Intent(this, LoginActivity.class);
            // With CLEAR_TOP, an existing login screen and everything above it are finished, and
            // the login screen is started anew, so it is built in the new language.
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaves without setting a result, so the caller sees the choice as cancelled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
