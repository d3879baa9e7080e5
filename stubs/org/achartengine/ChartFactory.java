// Stand-in for AChartEngine (org.achartengine.ChartFactory): instead of a drawn chart, each Intent
// opens GraphicalActivity with the chart title and each series' name and values as text.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    /**
     * This stub ignores activityTitle and shows the renderer's chart title; AChartEngine puts the
     * chart itself in the Intent for GraphicalActivity to draw.
     */
    public static Intent getPieChartIntent(Context context, CategorySeries dataset, DefaultRenderer renderer, String activityTitle) {
        String[] rows = new String[dataset.getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = dataset.getCategory(i) + ": " + dataset.getValue(i);
        }
        Intent intent = new Intent(context, GraphicalActivity.class);
        intent.putExtra(GraphicalActivity.TITLE, renderer.getChartTitle());
        intent.putExtra(GraphicalActivity.SERIES, new String[] {dataset.getTitle()});
        intent.putExtra(GraphicalActivity.VALUES + 0, rows);
        return intent;
    }

    /**
     * The bar type is ignored, so this stub gives bar charts the same text rows as line charts.
     */
    public static Intent getBarChartIntent(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return getXYChartIntent(context, dataset, renderer);
    }

    public static Intent getLineChartIntent(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        return getXYChartIntent(context, dataset, renderer);
    }

    private static Intent getXYChartIntent(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        Intent intent = new Intent(context, GraphicalActivity.class);
        intent.putExtra(GraphicalActivity.TITLE, renderer.getChartTitle());
        String[] names = new String[dataset.getSeriesCount()];
        for (int i = 0; i < names.length; i++) {
            XYSeries series = dataset.getSeriesAt(i);
            names[i] = series.getTitle();
            String[] rows = new String[series.getItemCount()];
            for (int j = 0; j < rows.length; j++) {
                // A point shows its x text label when the renderer has one, else its x value.
                String label = renderer.getXTextLabel(series.getX(j));
                rows[j] = (label != null ? label : String.valueOf(series.getX(j))) + ": " + series.getY(j);
            }
            intent.putExtra(GraphicalActivity.VALUES + i, rows);
        }
        intent.putExtra(GraphicalActivity.SERIES, names);
        return intent;
    }
}
