/*
 * Draws a bar or line chart from one or more series of Double values and starts it at once. Series
 * i is named by seriesName[i], colored by seriesColor[i] and plotted with each value's array index
 * as its x value. xTextLabel gives the text shown at each x position. chartType 0 gives a bar
 * chart and 1 a line chart; themeLight switches to a white background, black text and a light gray
 * grid.
 */
package com.t2.t2expense.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class XYMultipleSeriesChart {
	private Context context;
	private String chartTitle;
	private Double[][] series;
	private int[] seriesColor;
	private String[] seriesName;
	private String[] xTextLabel;
	
	private int chartType;
	private boolean themeLight;

	/**
	 * Constructor
	 */
	public XYMultipleSeriesChart(Context context, int chartType, boolean themeLight, String chartTitle, 
			String[] seriesName, String[] xTextLabel, int[] seriesColor, Double[]... series) {
		super();
		this.context = context;
		this.chartTitle = chartTitle;
		this.series = series;
		this.seriesName = seriesName;
		this.seriesColor = seriesColor;
		this.themeLight = themeLight;
		this.xTextLabel = xTextLabel;
		this.chartType = chartType;
	}

	public void generate() {

		XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
		if (themeLight) {
			multiRenderer.setMarginsColor(Color.WHITE);
			multiRenderer.setBackgroundColor(Color.WHITE);
			multiRenderer.setXLabelsColor(Color.BLACK);
			multiRenderer.setYLabelsColor(0, Color.BLACK);
			multiRenderer.setAxesColor(Color.BLACK);
			multiRenderer.setLabelsColor(Color.BLACK);
			multiRenderer.setGridColor(Color.LTGRAY);
			multiRenderer.setApplyBackgroundColor(true);

		}

		multiRenderer.setShowGrid(true);
		multiRenderer.setBarSpacing(0.05);

		
		// setXLabels(0) turns off automatic numeric x labels, so only the text labels added below
		// appear.
		multiRenderer.setXLabels(0);
		
		multiRenderer.setScale(1.0f);

		multiRenderer.setChartTitleTextSize(30);
		multiRenderer.setAxisTitleTextSize(18);
		multiRenderer.setLabelsTextSize(18);
		multiRenderer.setAxisTitleTextSize(18);
		multiRenderer.setLegendTextSize(18);
		

		multiRenderer.setChartTitle(chartTitle);
		multiRenderer.setZoomButtonsVisible(true);

		// Label i is placed at x = i, matching the x values the series use, so xTextLabel[2] names
		// the third point of every series.
		for (int i = 0; i < xTextLabel.length; i++) {
			multiRenderer.addXTextLabel(i, xTextLabel[i]);
		}

		// x labels are drawn slanted at 315 degrees.
		multiRenderer.setXLabelsAngle(315.0f);

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		for (int i = 0; i < series.length; i++) {
			XYSeries xySeries = new XYSeries(seriesName[i]);

			// x is the index j, so all series share the same x positions and line up under the
			// same labels.
			for (int j = 0; j < series[i].length; j++) {
				xySeries.add(j, series[i][j]);
			}

			dataset.addSeries(xySeries);

			// Series renderers are added in the same order as the dataset series, and achartengine
			// pairs them by that order.
			XYSeriesRenderer renderer = new XYSeriesRenderer();
			renderer.setColor(seriesColor[i]);
			renderer.setChartValuesSpacing((float) 0.1);
			renderer.setFillPoints(true);
			renderer.setLineWidth(2);
			renderer.setPointStyle(PointStyle.CIRCLE);
			renderer.setDisplayChartValues(true);
			
			renderer.setChartValuesTextSize(16);

			multiRenderer.addSeriesRenderer(renderer);
		}

		Intent intent = null;
		
		// 0 draws a bar chart, 1 a line chart
		if (chartType == 0) {
			intent = ChartFactory.getBarChartIntent(context, dataset, multiRenderer, BarChart.Type.DEFAULT);	
		} else if (chartType == 1) {
			intent = ChartFactory.getLineChartIntent(context, dataset, multiRenderer);
		}
		
		context.startActivity(intent);
	}
}
