// Stand-in for the DirectoryPicker library (net.cylabex.DirectoryPicker): lists the folders under
// the "startDir" extra (hidden ones only when "showHidden"); a tap on a folder opens it, btnChoose
// returns RESULT_OK with the current folder in the "chosenDir" extra.
package net.cylabex;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryPicker extends ListActivity {

    private File dir;
    private List<String> names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        dir = new File(extras.getString("startDir"));
        boolean showHidden = extras.getBoolean("showHidden", false);
        setContentView(R.layout.chooser_list);
        setTitle(dir.getAbsolutePath());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && (showHidden || !file.isHidden())) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names);
        setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, names));
        findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("chosenDir", dir.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The subfolder opens as a new picker; its choice is handed back through this one.
        Intent intent = new Intent(this, DirectoryPicker.class);
        intent.putExtras(getIntent().getExtras());
        intent.putExtra("startDir", new File(dir, names.get(position)).getAbsolutePath());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
