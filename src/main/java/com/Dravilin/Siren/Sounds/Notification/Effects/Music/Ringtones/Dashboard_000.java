/*
 * Builds the app's home list from the activity_000_classes array, labels each row through
 * ActivityNames, and starts the chosen activity by class name.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the activities of activity_000_classes by their labels and opens the one tapped.
 */
public class Dashboard_000 extends AndromoActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that a tapped row's position maps back to its class; labels are built in the
        // same order.
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; ++i) {
            labels[i] = ActivityNames.getAppName(this, i);
        }
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Names are resolved relative to the package, as in ActivityNames; a name with no
            // class behind it is only logged and nothing opens.
            startActivity(new Intent(this, Class.forName(getPackageName() + "." + classNames[position])));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
