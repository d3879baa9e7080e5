// Stand-in for AChartEngine (org.achartengine.GraphicalActivity): the chart screen. It shows the
// chart title, then each series' name and its values as plain rows of text.
package org.achartengine;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Unlike AChartEngine's activity, which draws the chart its Intent carries, this one reads only
 * the text extras this stub's ChartFactory puts in and lists them as rows.
 */
public class GraphicalActivity extends Activity {

    static final String TITLE = "chart_title";
    static final String SERIES = "chart_series";
    static final String VALUES = "chart_values_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);
        TextView title = addRow(layout, getIntent().getStringExtra(TITLE));
        title.setTextSize(22);
        String[] names = getIntent().getStringArrayExtra(SERIES);
        for (int i = 0; i < names.length; i++) {
            TextView name = addRow(layout, names[i]);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setPadding(0, 15, 0, 5);
            for (String row : getIntent().getStringArrayExtra(VALUES + i)) {
                addRow(layout, row);
            }
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private TextView addRow(LinearLayout layout, String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        layout.addView(textView);
        return textView;
    }
}
