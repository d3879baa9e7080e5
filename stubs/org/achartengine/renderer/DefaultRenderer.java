// Stand-in for AChartEngine (org.achartengine.renderer.DefaultRenderer): the look of a chart.
// This stand-in draws no chart: it keeps the title, and the other settings change nothing.
package org.achartengine.renderer;

public class DefaultRenderer {

    private String chartTitle = "";

    public void setChartTitle(String title) {
        this.chartTitle = title;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setBackgroundColor(int color) {
    }

    public void setLabelsColor(int color) {
    }

    public void setApplyBackgroundColor(boolean apply) {
    }

    public void setChartTitleTextSize(float size) {
    }

    public void setLabelsTextSize(float size) {
    }

    public void setLegendTextSize(float size) {
    }

    public void setMargins(int[] margins) {
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
    }
}
