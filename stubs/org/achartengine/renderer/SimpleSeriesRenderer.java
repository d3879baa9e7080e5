// Stand-in for AChartEngine (org.achartengine.renderer.SimpleSeriesRenderer): the look of one series.
// This stand-in draws no chart, so the colour changes nothing.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

    public void setColor(int color) {
    }
}
