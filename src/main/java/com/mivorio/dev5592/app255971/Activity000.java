/*
 * Lists the module titles in a ListView. A tap looks up the class name at the same position in
 * activity_000_classes, loads it by reflection, and starts it as an activity when it is one. Any
 * other class runs Email11411's intent instead, so the two string arrays must stay in the same
 * order.
 */
package com.mivorio.dev5592.app255971;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen ("activity 000"): lists the modules of activity_000_classes by their titles and
 * opens the chosen one, an activity by its class, or the email module's intent.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the classes array, so that array needs at least as many
        // entries as the titles array, or this throws ArrayIndexOutOfBoundsException.
        String className = getResources().getStringArray(R.array.activity_000_classes)[position];
        try {
            Class<?> module = Class.forName(className);
            if (Activity.class.isAssignableFrom(module)) {
                startActivity(new Intent(this, module));
            } else {
                // Every loaded class that is not an Activity lands here, whichever class it is.
                new Email11411().runIntent(this);
            }
        } catch (ClassNotFoundException e) {
            // A name that fails to load crashes the app, with that name as the message.
            throw new IllegalStateException(className, e);
        }
    }
}
