// Stand-in for AChartEngine (org.achartengine.chart.BarChart): only its Type enum is used.
package org.achartengine.chart;

public class BarChart {

    public enum Type {
        DEFAULT
    }
}
