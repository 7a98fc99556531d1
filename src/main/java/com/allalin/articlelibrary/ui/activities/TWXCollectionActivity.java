package com.allalin.articlelibrary.ui.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection: its title and its items' titles (or names); the item named by the link is selected.
 */
public class TWXCollectionActivity extends AppCompatActivity {
    private TWXCollection collection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_collection);
        String projectId = getIntent().getStringExtra("project-id");
        String itemId = getIntent().getStringExtra("item-id");
        TWXDatabaseHelper.executeTask(this, new RoomCallback<List<TWXContentItem>>() {
            @Override
            public List<TWXContentItem> executeQuery(TWXDatabase database) {
                collection = database.collectionsDao().getById(getIntent().getStringExtra("collection-id"));
                return database.itemDao().getAllFromCollectionId(projectId, collection.getId());
            }

            @Override
            public void onResult(List<TWXContentItem> items) {
                ((TextView) findViewById(R.id.collection_title)).setText(collection.getTitle());
                List<String> titles = new ArrayList<>();
                ListView list = findViewById(R.id.collection_items);
                list.setAdapter(new ArrayAdapter<>(TWXCollectionActivity.this, android.R.layout.simple_list_item_activated_1, titles));
                for (TWXContentItem item : items) {
                    titles.add(item.getTitle() != null ? item.getTitle() : item.getName());
                    if (item.getId().equals(itemId)) {
                        list.setItemChecked(titles.size() - 1, true);
                    }
                }
            }
        });
    }
}
