/*
 * Picker screen that shows the images from Constant.ACCOUNT_IMAGES in a grid and hands the tapped
 * one back to the caller. The chosen item goes into the "param_checked_item" extra with RESULT_OK,
 * and the screen then finishes.
 */
package com.t2.t2expense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;

import com.t2.t2expense.common.Constant;

public class ImageChooser extends LockableActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_chooser);
        setTitle(R.string.select_image);
        
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(this, Constant.ACCOUNT_IMAGES));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	Intent intent = new Intent();
            	Bundle bundle = new Bundle();
            	// The cast requires the grid adapter's getItem to return a String; the value sent
            	// back is that item, not its position.
            	String image = (String) ((Adapter) parent.getAdapter()).getItem(position);
    			bundle.putString("param_checked_item", image);
    			intent.putExtras(bundle);
    			setResult(Activity.RESULT_OK, intent);
    			finish();
            }
        });
    }
}
