// Stand-in for AChartEngine (org.achartengine.chart.PointStyle): the point shapes of a line chart.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
