/*
 * Each list position matches the same index in the class-name array, since titles are built in
 * array order. A tap turns the class at that position into an explicit intent.
 */
package com.mivorio.dev137436.app270580;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sections of R.array.activity_000_classes by their titles and opens the
 * one tapped. It is the parent that Up from a section leads to.
 */
public class Activity000 extends MivorioActivity
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Final so the anonymous click listener below can read it.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // ActivityNames.get reads the same array by index and falls back to the bare class
            // name when the activity has no label, so titles[i] always describes classNames[i].
            titles[i] = ActivityNames.get(this, i);
        }
        ListView list = (ListView) findViewById(R.id.activity_000_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The array holds names relative to the package, so the package name is prefixed.
                // For example, entry "Foo" becomes the package plus ".Foo".
                intent.setClassName(Activity000.this, getPackageName() + "." + classNames[position]);
                IntentStarter.start(Activity000.this, intent);
            }
        });
    }
}
