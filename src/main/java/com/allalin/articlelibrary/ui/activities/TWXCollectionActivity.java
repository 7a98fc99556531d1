/*
 * Shows one collection's title and its table of contents as a list, and marks the row of the item
 * the intent names. onCreate gives TWXDatabaseHelper.executeTask a callback in two halves.
 * executeQuery loads the collection into the collection field and fetches the contents rows.
 * onResult fills the views from those rows. Both halves share that field, so onResult depends on
 * executeQuery having run first.
 */
package com.allalin.articlelibrary.ui.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.paging.LimitOffsetDataSource;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection: its title and its table of contents, the items' titles (or names) in the
 * publisher's order; the item named by the link is selected.
 */
public class TWXCollectionActivity extends AppCompatActivity {
    private TWXCollection collection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_collection);
        String projectId = getIntent().getStringExtra("project-id");
        String itemId = getIntent().getStringExtra("item-id");
        TWXDatabaseHelper.executeTask(this, new RoomCallback<List<TWXContentItemWithRelation>>() {
            @Override
            public List<TWXContentItemWithRelation> executeQuery(TWXDatabase database) {
                collection = database.collectionsDao().getById(getIntent().getStringExtra("collection-id"));
                // The created source is cast to LimitOffsetDataSource so the whole table of
                // contents loads in one call rather than page by page: loadRange from 0 for
                // countItems rows, which is an empty list for a collection with no rows.
                LimitOffsetDataSource<TWXContentItemWithRelation> toc = (LimitOffsetDataSource<TWXContentItemWithRelation>)
                        database.itemDao().getTocItemsDatasourceFromCollection(projectId, collection.getId()).create();
                return toc.loadRange(0, toc.countItems());
            }

            @Override
            public void onResult(List<TWXContentItemWithRelation> rows) {
                ((TextView) findViewById(R.id.collection_title)).setText(collection.getTitle());
                List<String> titles = new ArrayList<>();
                ListView list = findViewById(R.id.collection_items);
                list.setAdapter(new ArrayAdapter<>(TWXCollectionActivity.this, android.R.layout.simple_list_item_activated_1, titles));
                for (TWXContentItemWithRelation row : rows) {
                    TWXContentItem item = row.item;
                    // A row with a null title shows its name, so an untitled item named intro
                    // appears as intro.
                    titles.add(item.getTitle() != null ? item.getTitle() : item.getName());
                    if (item.getId().equals(itemId)) {
                        // titles.size() - 1 is the position of the row just added; an absent
                        // item-id extra is null, which equals no id, so then nothing is checked.
                        list.setItemChecked(titles.size() - 1, true);
                    }
                }
            }
        });
    }
}
