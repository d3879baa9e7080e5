/*
 * Draws a pie chart straight away from colors, names and values given to the constructor; generate
 * builds the renderer and dataset and starts the chart activity itself. themeLight switches to a
 * white background with black labels. The renderer also swaps any slice colored like the
 * background so it stays visible.
 */
package com.t2.t2expense.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChart {
	
	private Context context;
	private String chartTitle;
	private Double[] values;
	private int[] colors;
	private String[] names;
	private String[] xTextLabel;
	
	private int chartType;
	private boolean themeLight;

	/**
	 * Constructor
	 * @param context
	 * @param themeLight
	 * @param chartTitle
	 * @param names
	 * @param values
	 */
	public PieChart(Context context, boolean themeLight, String chartTitle,
			int[] colors, String[] names, Double[] values) {
		super();
		this.context = context;
		this.chartTitle = chartTitle;

		this.values = values;
		this.names = names;
		this.colors = colors;
		this.themeLight = themeLight;
		this.chartType = chartType;

	}

	public void generate() {
		
		// colors, names and values must line up by index: one series renderer is added per color
		// and one slice per value, with names read at the same index.
		DefaultRenderer renderer = buildCategoryRenderer(colors);
		renderer.setZoomButtonsVisible(true);
		renderer.setZoomEnabled(true);
		
		if (themeLight) {
			renderer.setBackgroundColor(Color.WHITE);
			renderer.setLabelsColor(Color.BLACK);
			renderer.setApplyBackgroundColor(true);
		}

		renderer.setChartTitle(chartTitle);
		Intent pieIntent = ChartFactory.getPieChartIntent(context,
				buildCategoryDataset("CLGT", names, values), renderer, "CHART NAME");
		
		context.startActivity(pieIntent);
	}

	/**
	 * Builds a category renderer to use the provided colors.
	 * 
	 * @param colors
	 *            the colors
	 * @return the category renderer
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		
		
		renderer.setMargins(new int[] { 20, 30, 15, 0 });
		// On the light theme a white slice becomes black; on the dark theme a black slice becomes
		// white. Other colors pass through unchanged.
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			if (themeLight) {
				if (color == Color.WHITE)
					r.setColor(Color.BLACK);
			} else {
				if (color == Color.BLACK)
					r.setColor(Color.WHITE);
			}
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Builds a category dataset using the provided values.
	 * 
	 * @param title
	 *            the series title
	 * @param values
	 *            the values
	 * @return the category dataset
	 */
	protected CategorySeries buildCategoryDataset(String title, String[] name, Double[] values) {
		CategorySeries series = new CategorySeries(title);
		// Each Double is unboxed for series.add, so every element must be non-null, and name needs
		// at least as many entries as values.
		for (int i = 0; i < values.length; i++) {
			series.add(name[i], values[i]);
		}
		return series;
	}

}
