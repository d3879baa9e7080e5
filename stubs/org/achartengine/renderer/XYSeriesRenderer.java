// Stand-in for AChartEngine (org.achartengine.renderer.XYSeriesRenderer): the look of one bar or line
// series. This stand-in draws no chart, so these settings change nothing.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    public void setChartValuesSpacing(float spacing) {
    }

    public void setFillPoints(boolean fill) {
    }

    public void setLineWidth(float width) {
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setDisplayChartValues(boolean display) {
    }

    public void setChartValuesTextSize(float size) {
    }
}
