/*
 * A ListView that also carries the period it displays, a display mode, a category, an edit flag
 * and already-formatted total and balance strings, all set by callers through setters.
 * getListTitle turns the display mode and the matching date fields into a heading. compareTo tells
 * whether two lists stand for the same period. No field is derived from the list's own rows; the
 * values hold whatever the caller last set.
 */
package com.t2.t2expense;

import android.content.Context;
import android.widget.ListView;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import java.util.Date;

public class T2ListView extends ListView implements Comparable <T2ListView>{
	private String listTitle;
	private boolean selectAll;
	private Date fromDate;
	private Date toDate;
	private Date date;
	/**
	 * The month number kept as a string, 1 for the first month, which getListTitle parses and uses
	 * as a 1-based index into R.array.monthArray.
	 */
	private String month;
	private int year;
	private int quarter;
	private int displayMode;
	/**
	 * Income, expense and balance are stored as strings exactly as given, and this class does no
	 * arithmetic on them.
	 */
	private String totalIncome;
	private String totalExpense;
	private String totalBalance;
	private String time;
	private String category;
	private String startingBalance;
	private String endingBalance;
	private boolean editMode;
	
	public boolean isSelectAll() {
		return selectAll;
	}

	public void setSelectAll(boolean selectAll) {
		this.selectAll = selectAll;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTotalIncome() {
		return totalIncome;
	}

	public void setTotalIncome(String totalIncome) {
		this.totalIncome = totalIncome;
	}

	public String getTotalExpense() {
		return totalExpense;
	}

	public void setTotalExpense(String totalExpense) {
		this.totalExpense = totalExpense;
	}

	public String getTotalBalance() {
		return totalBalance;
	}

	public void setTotalBalance(String totalBalance) {
		this.totalBalance = totalBalance;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}
	
	/**
	 * Only a Context constructor exists, so this view cannot be inflated from layout XML, which
	 * needs a (Context, AttributeSet) constructor.
	 */
	public T2ListView(Context context) {
		super(context);
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getQuarter() {
		return quarter;
	}

	public void setQuarter(int quarter) {
		this.quarter = quarter;
	}
	
	/**
	 * Rebuilds listTitle on every call from the fields that displayMode selects: date for DAILY,
	 * fromDate and toDate for WEEKLY and CUSTOM, month and year for MONTHLY, quarter and year for
	 * QUARTERLY, year for YEARLY. For a mode outside 0 to 5 no case runs, and the last title built
	 * is returned, which is null if none was built yet.
	 */
	public String getListTitle(){
		switch(displayMode){
		case DAILY:
			listTitle = Utils.formatDate(date, Constant.APPLICATION_DATE_PATTERN);
			break;
		case WEEKLY:
			listTitle = Utils.formatDate(fromDate, Constant.APPLICATION_DATE_PATTERN) 
				+ " - " + Utils.formatDate(toDate, Constant.APPLICATION_DATE_PATTERN);
			break;
		case MONTHLY:
			String[] monthArray = getResources().getStringArray(R.array.monthArray);
			// For example, month "3" and year 2021 give the third entry of monthArray followed by
			// ", 2021". A month string that is not a number from 1 to the array's length throws
			// here.
			listTitle = monthArray[Integer.parseInt(month) - 1] + ", " + year;
			break;
		case QUARTERLY:
			// The year is left off when Utils.getFirstMonthOfYear reports a value above zero,
			// giving the quarter label and number such as "2". Otherwise the year follows, such as
			// "2, 2021".
			if (Utils.getFirstMonthOfYear(getContext())>0){
				listTitle = getResources().getString(R.string.quarter) + " " + quarter;
			}else{
				listTitle = getResources().getString(R.string.quarter) + " " + quarter + ", " + year;
			}
			break;
		case YEARLY:
			listTitle = "" + year;
			break;
		case CUSTOM:
			listTitle = Utils.formatDate(fromDate, Constant.APPLICATION_DATE_PATTERN) 
			+ " - " + Utils.formatDate(toDate, Constant.APPLICATION_DATE_PATTERN);
			break;
		}
		return listTitle;
	}
	
	@Override
	public int compareTo(T2ListView another) {
		int result = equals(another)?0:-1;
		if (this.displayMode != another.getDisplayMode()) result = -1;
		else if (this.date != null && another.getDate() != null && !this.date.equals(another.getDate())) result = -1;
		else if (this.toDate != null && another.getToDate() != null && !this.toDate.equals(another.getToDate())) result = -1;
		else if (this.fromDate != null && another.getFromDate() != null && !this.fromDate.equals(another.getFromDate())) result = -1;
		else if (this.month != null && another.getMonth() != null && !this.month.equals(another.getMonth())) result = -1;
		else if (this.year != another.getYear()) result = -1;
		return result;
	}

	/**
	 * The displayMode values that getListTitle switches on.
	 */
	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;
	public static final int QUARTERLY = 3;
	public static final int YEARLY = 4;
	public static final int CUSTOM = 5;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getEndingBalance() {
		return endingBalance;
	}

	public void setEndingBalance(String endingBalance) {
		this.endingBalance = endingBalance;
	}

	public String getStartingBalance() {
		return startingBalance;
	}

	public void setStartingBalance(String startingBalance) {
		this.startingBalance = startingBalance;
	}
	

}
