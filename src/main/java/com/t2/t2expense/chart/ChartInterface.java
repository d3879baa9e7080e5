/*
 * Defines what each chart class provides: callers set title, period, decimal places and currency,
 * then call execute to get the Intent that shows the chart.
 */
package com.t2.t2expense.chart;

import android.content.Intent;

import java.util.Date;

public interface ChartInterface {
	
	String TITLE = "title";
	String NAME = "name";
	String DESC	= "desc";
	
	/**
	 * Values passed as chartType; CategoriesPieChart compares against the two pie category values.
	 */
	int PIE_CHART_EXPENSE_CATEGORY = 0;
	int BAR_CHART_EXPENSE_CATEGORY = 1;
	int PIE_CHART_INCOME_CATEGORY = 2;
	int BAR_CHART_INCOME_CATEGORY = 3;
	int PIE_CHART_BALANCE = 4;
	
	void setTitle(String title);
	String getTitle();
	
	void setName(String name);
	String getName();
	
	String getDesc();
	Intent execute();

	void setPeriod(Date startDate, Date endDate);

	void setDecimal(int decimal);

	void setCurrency(String concurrency);
}
