/*
 * Builds a pie chart intent showing how expense or income totals in the chart's date range split
 * across categories, with chartType choosing which. One row is read per category of the chosen
 * type, and each row becomes a slice sized by its share of the summed totals. Rows whose category
 * id reads as 0 become either an uncategorized slice or a transfer slice, each with a fixed color.
 * When no row matches it returns null.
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

public class CategoriesPieChart extends AbstractDemoChart {

	/**
	 * Constructor
	 * @param cxt
	 */
	public CategoriesPieChart(Context cxt, int chartType) {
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
	
	/**
	 * Any chartType other than PIE_CHART_INCOME_CATEGORY gets the expense title.
	 */
	public String getName() {
		if (chartType == ChartInterface.PIE_CHART_INCOME_CATEGORY) {
			return context.getResources().getString(R.string.income_by_categories_pie_chart_name);
		} else {
			return context.getResources().getString(R.string.expense_by_categories_pie_chart_name);
		}
	}

	public String getDesc() {
		return context.getResources().getString(R.string.pie_chart);
	}

	public Intent execute() {
		DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
		dbAdapter.openDataBase();

		// query is assigned only for PIE_CHART_EXPENSE_CATEGORY and PIE_CHART_INCOME_CATEGORY.
		String query = null;
		if (chartType == ChartInterface.PIE_CHART_EXPENSE_CATEGORY) {
			// Grouping by c.id and b.type, then HAVING on b.type, leaves one row per category for
			// the wanted type. SQLite takes b.transfer_id from one row of each group, and that
			// value is read later to tell transfers from uncategorized rows.
			query = "SELECT c.id AS category_id, c.name, total(b.amount) as \"total[double]\", c.color, b.transfer_id "
					+ "FROM transactions b "
					+ "INNER JOIN category c on b.category = c.id "
					+ "WHERE b.date BETWEEN ? and ? "
					+ DBService.getEnabledTransactionQuery()
					+ DBService.getTransferFilterQuery(
                            "expense", null, null, null)
					+ "GROUP BY c.id, b.type "
					+ "HAVING b.type = 'expense'";
		}

		if (chartType == ChartInterface.PIE_CHART_INCOME_CATEGORY) {
			query = "SELECT c.id AS category_id, c.name, total(b.amount) as \"total[double]\", c.color, b.transfer_id "
					+ "FROM transactions b "
					+ "INNER JOIN category c on b.category = c.id "
					+ "WHERE b.date BETWEEN ? and ? "
					+ DBService.getEnabledTransactionQuery()
					+ DBService.getTransferFilterQuery(
                            "expense", null, null, null)
					+ "GROUP BY c.id, b.type "
					+ "HAVING b.type = 'income'";
		}
		
		// Both queries take the same two date parameters, the range start and end in SQL date
		// format.
		ArrayList<HashMap<String, Object>> datas = dbAdapter.getMapList(query, 
				new String[] { Utils.formatDateToSQLStyle(fromDate), Utils.formatDateToSQLStyle(toDate) });

		dbAdapter.close();

		int sz = datas.size();
		
		if (sz > 0) {
			double tempDbl = 0d;
			double totalAll = 0;
			
			double[] values = new double[sz];
			int[] colors = new int[sz];
			String[] names = new String[sz];
			
			for (int i=0; i<values.length; i++) {
				totalAll += Utils.toDouble(datas.get(i).get("total"));
			}
			
			for (int i=0; i<values.length; i++) {
				HashMap<String, Object> data = datas.get(i);
				
				tempDbl = Utils.toDouble(data.get("total"));
				values[i] =  Utils.percentOf(tempDbl, totalAll);
				
				// The category's stored color is used directly as the slice color.
				int color = Utils.toInteger(data.get("color"));
				String name = Utils.toString(data.get("name"));
				int catId = Utils.toInteger(data.get("category_id"));
				
				// Rows without a category are either uncategorized or transfers
				if (catId == 0) {
					int trans_id = Utils.toInteger(data.get("transfer_id"));
					if (trans_id == 0) {
						name = context.getResources().getString(R.string.no_category);
						color = -6780476;
					} else {
                        name = context.getResources().getString(R.string.transfer);
                        color = -1645597;
                    }
				} else {
					// Only real categories get the percentage suffix, formatted by
					// Utils.formatDouble with 2 as its precision argument.
					name = name +  " (" + Utils.formatDouble(values[i], 2) + "%)";
				}
				
				names[i] = name;
				colors[i] = color;
			}
			
			// Light styling with larger title, label and legend text than the base renderer sets.
			DefaultRenderer renderer = buildCategoryRenderer(colors);
			
			renderer.setZoomButtonsVisible(true);
			renderer.setZoomEnabled(true);
			renderer.setBackgroundColor(Color.WHITE);
			renderer.setLabelsColor(Color.BLACK);
			renderer.setApplyBackgroundColor(true);
			
			renderer.setChartTitle(getTitle());
			
			renderer.setChartTitleTextSize(30);
			renderer.setLabelsTextSize(18);
			renderer.setLegendTextSize(18);
			
			return ChartFactory.getPieChartIntent(context, buildCategoryDataset(getDesc(), names, values), renderer, getName());
		}

		return null;
	}

}
