// Stand-in for AChartEngine (org.achartengine.renderer.XYMultipleSeriesRenderer): the look of a bar
// or line chart. This stand-in draws no chart: it keeps the x text labels, and the other settings
// change nothing.
package org.achartengine.renderer;

import java.util.HashMap;
import java.util.Map;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private Map<Double, String> xTextLabels = new HashMap<Double, String>();

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public String getXTextLabel(Double x) {
        return xTextLabels.get(x);
    }

    public void setMarginsColor(int color) {
    }

    public void setXLabelsColor(int color) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void setAxesColor(int color) {
    }

    public void setGridColor(int color) {
    }

    public void setShowGrid(boolean showGrid) {
    }

    public void setBarSpacing(double spacing) {
    }

    public void setXLabels(int xLabels) {
    }

    public void setScale(float scale) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setXLabelsAngle(float angle) {
    }
}
