// Stand-in for AChartEngine (org.achartengine.model.XYSeries): the (x, y) points of one series.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private String title;
    private List<Double> xs = new ArrayList<Double>();
    private List<Double> ys = new ArrayList<Double>();

    public XYSeries(String title) {
        this.title = title;
    }

    /**
     * Only stores the point, unlike the library's XYSeries, which also updates its minimum and
     * maximum X and Y here.
     */
    public void add(double x, double y) {
        xs.add(x);
        ys.add(y);
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return xs.size();
    }

    public double getX(int index) {
        return xs.get(index);
    }

    public double getY(int index) {
        return ys.get(index);
    }
}
