/*
 * Builds a pie chart intent that splits all enabled transactions in the chart's date range by
 * transaction type, each slice sized as a share of the combined total. It uses the context,
 * fromDate, toDate and title held by the AbstractDemoChart base. When no rows match it returns
 * null instead of an intent, so callers need to check before starting it.
 */
package com.t2.t2expense.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.t2.t2expense.R;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.renderer.DefaultRenderer;

public class BalancePieChart extends AbstractDemoChart {
	
	/**
	 * Constructor
	 * @param cxt
	 */
	public BalancePieChart(Context cxt, int chartType) {
		super(cxt, chartType);
	}
	
	/* (non-Javadoc)
	 * @see com.t2.t2expense.chart.ChartInterface#setTitle(java.lang.String)
	 */
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	
	/* (non-Javadoc)
	 * @see com.t2.t2expense.chart.ChartInterface#getTitle()
	 */
	@Override
	public String getTitle() {
		return title;
	}
	
	public String getName() {
		return context.getResources().getString(R.string.balance_pie_chart_name);
	}

	public String getDesc() {
		return context.getResources().getString(R.string.pie_chart);
	}

	/**
	 * Opens the database, reads one row per transaction type between fromDate and toDate, and
	 * closes it before any chart work. The rows are then read by the keys "name" and "total".
	 */
	public Intent execute() {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();

		// SQLite's total() returns 0.0 rather than NULL for a group with no amounts, so every row
		// carries a number.
		String query = "SELECT b.type as name, total(b.amount) as \"total[double]\" "
				+ "FROM transactions b "
				+ "WHERE b.date BETWEEN ? AND ? "
				+ DBService.getEnabledTransactionQuery()
				+ "GROUP BY b.type";
		
		ArrayList<HashMap<String, Object>> datas = dbAdapter.getMapList(query, 
				new String[] { Utils.formatDateToSQLStyle(fromDate), Utils.formatDateToSQLStyle(toDate) });

		dbAdapter.close();

		int sz = datas.size();
		
		if (sz > 0) {
			double totalAll = 0;
			double tempDbl = 0d;
			
			double[] values = new double[sz];
			int[] colors = new int[sz];
			String[] names = new String[sz];
			
			// First pass sums all types so the second pass can give each total to Utils.percentOf
			// together with that sum.
			for (int i=0; i<values.length; i++) {
				totalAll += Utils.toDouble(datas.get(i).get("total"));
			}

			for (int i=0; i<values.length; i++) {
				tempDbl = Utils.toDouble(datas.get(i).get("total"));
				
				values[i] =  Utils.percentOf(tempDbl, totalAll);
				
				String name = Utils.toString(datas.get(i).get("name"));
				
                // Only "expense" and "income", matched case-insensitively, get a translated label
                // and a resource color. Any other type keeps its raw name, and its colors entry
                // stays 0 from the array default.
                if ("expense".equalsIgnoreCase(name)) {
                    name = context.getResources().getString(R.string.expense);
                    colors[i] = context.getResources().getColor(R.color.expense);
                } else if ("income".equalsIgnoreCase(name)) {
                    name = context.getResources().getString(R.string.income);
                    colors[i] = context.getResources().getColor(R.color.income);
                }
				
				// The percentage is appended to the label, formatted by Utils.formatDouble with 2
				// as its precision argument.
				name = name +  " (" + Utils.formatDouble(values[i], 2) + "%)";
				names[i] = name;
			}
			
			// Dark styling: black background with white labels, one series renderer per color in
			// row order.
			DefaultRenderer renderer = buildCategoryRenderer(colors);
			
			renderer.setZoomButtonsVisible(true);
			renderer.setZoomEnabled(true);
			renderer.setBackgroundColor(Color.BLACK);
			renderer.setApplyBackgroundColor(true);
			renderer.setLabelsColor(Color.WHITE);
			
			renderer.setChartTitle(getTitle());
			renderer.setChartTitleTextSize(20);
			
			// The slices use the percentage values, not the raw amounts.
			return ChartFactory.getPieChartIntent(context, buildCategoryDataset(getDesc(), names, values), renderer, getName());
		}

		return null;
	}

}
