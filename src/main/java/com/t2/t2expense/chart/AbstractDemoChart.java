/*
 * Keeps the context and chart type given at construction, plus the name, period, decimal count and
 * currency that the setters fill in, all protected for subclasses. It also builds the pieces of an
 * achartengine category chart: a CategorySeries from parallel name and value arrays, and a
 * DefaultRenderer whose series renderers follow the colour array, one per colour and in the same
 * order.
 */
package com.t2.t2expense.chart;

import android.content.Context;

import java.util.Date;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Common state and pie-chart builders of the charts that implement ChartInterface.
 */
public abstract class AbstractDemoChart implements ChartInterface {

	protected Context context;
	protected int chartType;
	protected String title;
	protected String name;
	protected Date fromDate;
	protected Date toDate;
	protected int decimal;
	protected String currency;

	public AbstractDemoChart(Context context, int chartType) {
		this.context = context;
		this.chartType = chartType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPeriod(Date startDate, Date endDate) {
		this.fromDate = startDate;
		this.toDate = endDate;
	}

	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * One series renderer per colour, in order.
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	protected CategorySeries buildCategoryDataset(String title, String[] names, double[] values) {
		CategorySeries series = new CategorySeries(title);
		// Only values.length drives the loop, so names must be at least that long or indexing
		// throws ArrayIndexOutOfBoundsException; any extra names are dropped.
		for (int i = 0; i < values.length; i++) {
			series.add(names[i], values[i]);
		}
		return series;
	}
}
