/*
 * Builds a yearly income-and-expense summary as HTML table markup styled for opening as an Excel
 * sheet, with one column per monthly range, a total column, and balance rows. generate appends, in
 * order, the page header, an expense table, an income table, the balance rows and the page footer
 * into the shared content buffer. generateTableBody queries the database twelve times per type,
 * once per monthly range, and sums rows per category name. It stores the per-column totals in
 * totalExpenses or totalIncome, and generateBalance reads them, so both tables must be produced
 * before the balances.
 */
package com.t2.t2expense.reports;

import android.content.Context;
import android.util.Log;

import com.t2.t2expense.R;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SummarizedReport {

    /**
     * Tag for the Log.i call that prints each generated SQL query.
     */
    private static final String LOG_TAG = "com.t2.t2expense.reports.SummarizedReport";

    Context context;
    private static final int MONTH_COLS = 12;
    /**
     * Twelve month columns plus one yearly total column; the total sits at index MONTH_COLS (12)
     * in the totals arrays.
     */
    private static final int MAX_COLS = MONTH_COLS + 1;
    /**
     * Every generator method appends here, and generate returns this same buffer.
     */
    StringBuffer content = new StringBuffer();
    /**
     * Read in the constructor; together with firstDayOfMonth this fixes where the first of the
     * twelve ranges starts.
     */
    int firstMonthOfYear;
    int firstDayOfMonth;
    /**
     * Index 0 to 11 hold the column totals in range order starting at firstMonthOfYear, and index
     * 12 holds the year's total; generateTableBody replaces the whole array. Until then it is all
     * zeros.
     */
    double[] totalExpenses = new double[MAX_COLS];
    double[] totalIncome = new double[MAX_COLS];
    /**
     * Number of decimal places passed to Utils.formatDouble for every amount printed.
     */
    int decimal =0;
    String currency = "$";

    private HashMap<String, Object> params;
    private String[] paramAccount;
    private String[] paramCategories;
    private String[] paramPaymentStatus;

    /**
     * Reads the filter and formatting values from params under the param_* keys; the array
     * parameters are cast directly to String[], so those keys must hold String arrays or be
     * absent.
     */
    public SummarizedReport(Context context, HashMap<String, Object> params) {
        this.context = context;
        this.params = params;
        this.decimal = Utils.toInteger(this.params.get("param_decimal"));
        this.currency = Utils.toString(this.params.get("param_currency_symbol"));
        this.paramAccount = (String[]) this.params.get("param_accounts");
        this.paramCategories = (String[])this.params.get("param_categories");
        this.paramPaymentStatus = (String[]) this.params.get("param_payment_status");
        firstMonthOfYear = Utils.getFirstMonthOfYear(context);
        firstDayOfMonth = Utils.getFirstDayOfMonth(context);
    }

    /**
     * Returns an empty string when no accounts are given, meaning no account filter; otherwise the
     * ids are joined by commas and placed unquoted into an IN list.
     */
    private String getAccountQuery(){
        String acc = "";
        if((this.paramAccount != null) && (this.paramAccount.length > 0)){
            String account = Utils.joinArray(this.paramAccount, ",");
            acc = " AND b.account IN (" + account + ") ";
        }
        return acc;
    }

    /**
     * Same pattern as getAccountQuery, applied to the transaction's payment_status column.
     */
    private String getPaymentStatusQuery(){
        String payStatusQuery = "";
        if((this.paramPaymentStatus != null) && (this.paramPaymentStatus.length > 0)){
            String account = Utils.joinArray(this.paramPaymentStatus, ",");
            payStatusQuery = " AND b.payment_status IN (" + account + ") ";
        }
        return payStatusQuery;
    }

    /**
     * Same pattern for categories; a null or empty array leaves categories unfiltered.
     */
    private String getCategoryQuery(){
        String cat = "";
        if((this.paramCategories != null) && (this.paramCategories.length > 0)) {
            String category = Utils.joinArray(this.paramCategories, ",");
            cat = " AND b.category IN (" + category + ") ";
        }
        return cat;
    }

    /**
     * Builds an OR group of LIKE matches, one per non-blank tag. For tags a and b the result is "
     * AND (  b.tags LIKE '%a%' OR b.tags LIKE '%b%' )".
     */
    private String getTagsQuery(){
        String[] paramTags = (String[])this.params.get("param_tags");
        StringBuffer tagsQuery = new StringBuffer();
        boolean tagsExist = false;
        // The first pass only checks whether any tag is non-blank, so an array of blank tags
        // yields "" rather than an empty "AND ( )" group.
        if((paramTags != null) && (paramTags.length > 0)) {
            for(String t : paramTags){
                if(Utils.isNotBlank(t)){
                    tagsExist = true;
                    break;
                }
            }
        }
        if(tagsExist){
            tagsQuery.append(" AND ( ");
            for(int i=0; i < paramTags.length; i++){
                if(Utils.isNotBlank(paramTags[i])){
                    // single quotes are doubled so the tag stays inside the SQL literal
                    tagsQuery.append(" b.tags LIKE '%"+paramTags[i].replace("'", "''")+"%' OR");
                }
            }
            // drop the trailing "OR"
            tagsQuery.delete(tagsQuery.length() - 2, tagsQuery.length());
            tagsQuery.append(")");
            return tagsQuery.toString();
        }
        return "";
    }

    /**
     * The call order matters, because generateBalance uses the totals left by the two
     * generateTableBody calls.
     */
    public StringBuffer generate() {
        getBeginOfReport(this.content, this.params);

        generateTableBody("expense");
        generateTableBody("income");

        generateBalance();

        getEndOfReport(this.content, this.params);
        return this.content;

    }

    /**
     * Fills one table for the given type ("expense", or anything else treated as income). It maps
     * each category name to twelve monthly sums, then writes one row per category with a row
     * total, followed by a footer of column totals.
     */
    private void generateTableBody(String type) {
        HashMap<String, Double[]> model = new HashMap<String, Double[]>();
        DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
        dbAdapter.openDataBase();

        // Unboxes directly, so param_future_trans is expected to hold a Boolean.
        boolean futureTrans = (Boolean) this.params.get("param_future_trans");

        //get Month Ranges for the year
        int year = Utils.toInteger(this.params.get("param_year"));
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so firstMonthOfYear 4 becomes index 3 (April).
        // Calendar.getInstance keeps the current time of day, and only the date fields are set
        // here.
        c.set(Calendar.MONTH, (firstMonthOfYear - 1));
        c.set(Calendar.DAY_OF_MONTH, firstDayOfMonth);

        // Each pass covers one monthly range, and the next range starts the day after the previous
        // one's end, so the twelve ranges follow each other with no gaps.
        for (int i = 0; i < MONTH_COLS; i++) {
            Date[] dateRange = Utils.getMonthlyDateRange(firstDayOfMonth, c.getTime());

            String fromDate = Utils.formatDateToSQLStyle(dateRange[0]);
            String toDate = Utils.formatDateToSQLStyle(dateRange[1]);

            // Rows are grouped by category name, date, user, type and account, so one category can
            // give several rows per range; the loop below adds them together. The filters sit in
            // HAVING and are applied to the grouped rows. BETWEEN makes both range ends inclusive,
            // and the appended filter fragments each begin with AND.
            String query = "SELECT strftime('%m', b.date) as month, c.name as category, c.id as category_id, total(b.amount) as \"total[double]\" "
                    + "FROM transactions b INNER JOIN category c on b.category = c.id "
                    + "LEFT OUTER JOIN transfer tf ON b.transfer_id = tf.id "
                    + "GROUP BY c.name, b.date, b.user, b.type, b.account "
                    + "HAVING b.type='"
                    + type
                    + "' "
                    + "AND date between '"
                    + fromDate
                    + "' and '"
                    + toDate
                    + "'"
                    + DBService.getTransferFilterQuery(type, this.paramAccount, 0, null)
                    + getAccountQuery()
                    + getPaymentStatusQuery()
                    + DBService.getEnabledTransactionQuery()
                    + getTagsQuery()
                    + getCategoryQuery();

            // Without future transactions, rows dated after today in local time are excluded; the
            // condition becomes part of the HAVING clause.
            if (!futureTrans) {
                query += " AND b.date <= date('now','localtime')";
            }
            Log.i(LOG_TAG, query);

            ArrayList<HashMap<String, Object>> mapList = dbAdapter.getMapList(query, null);

            if (mapList != null) {
                for (HashMap<String, Object> map : mapList) {
                    int categoryId = Utils.toInteger(map.get("category_id"));
                    String categoryName = Utils.toString(map.get("category"));
                    // Category id 0 is shown with the localized no_category label instead of its
                    // stored name.
                    if (categoryId == 0) {
                        categoryName = context.getResources().getString(
                                R.string.no_category);
                    }

                    // The key is the display name, so two categories with the same name are summed
                    // into one row.
                    Double[] arr = model.get(categoryName);
                    if (arr == null) {
                        arr = new Double[MONTH_COLS];
                    }

                    // Slots start as null in a Double array, so they are set to zero before the
                    // first addition.
                    if (arr[i] == null) {
                        arr[i] = 0.0;
                    }

                    arr[i] = arr[i] + Utils.toDouble(map.get("total"));
                    model.put(categoryName, arr);
                }
            } else {
                // This alert is raised inside the loop, so it can appear once for each range whose
                // query returns null, up to twelve times.
                Utils.alert(context, context.getResources().getString(R.string.no_data));
            }

            //increase the date by 1 day
            c.setTime(dateRange[1]);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The connection is held open across all twelve queries and closed before any table markup
        // is written.
        dbAdapter.close();

        getTableHeader(this.content, type);

        // Example: Food with 10 in column 0 and 5 in column 1, plus Rent with 100 in column 0,
        // gives totalArray[0]=110, totalArray[1]=5 and totalArray[12]=115.
        double[] totalArray = new double[MAX_COLS];

        // HashMap iteration order is unspecified, so category rows do not come out in any
        // guaranteed order.
        Iterator<Map.Entry<String, Double[]>> it = model.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<String, Double[]> pairs = it.next();
            Double[] arr = pairs.getValue();

            double total = 0;

            if (arr != null) {

                // Empty month slots count as zero in both the row total and the column totals.
                for (int a = 0; a < MONTH_COLS; a++) {
                    total = total + (arr[a] == null ? 0 : arr[a]);
                    totalArray[a] = totalArray[a]
                            + (arr[a] == null ? 0 : arr[a]);
                }

                // The grand total accumulates each category's row total, so it equals the sum of
                // columns 0 to 11.
                totalArray[MONTH_COLS] += total;
            }

            String catName;
            if (Utils.isBlank(pairs.getKey())) {
                catName = context.getResources().getString(R.string.no_category);
            } else {
                catName = pairs.getKey().toString();
            }
            this.content.append(" <tr height=20 style='height:15.0pt'>");
            this.content
                    .append("  <td height=20 class=xl70 style='height:15.0pt;border-top:none'>"
                            + catName + "</td>");

            // print values in between
            for (int x = 0; x < MONTH_COLS; x++) {
                // Prints the raw arr[x], which stays null for months where this category had no
                // rows.
                String val = Utils.formatDouble(arr[x], this.decimal);

                this.content
                        .append("  <td class=xl70 align=right style='border-top:none;border-left:none'>"
                                + val + "</td>");
            }

            // print last column
            this.content
                    .append("  <td class=xl71 align=right style='border-top:none;border-left:none'>"
                            + Utils.formatDouble(total, this.decimal)
                            + "</td>");
            this.content.append(" </tr>");

            // Removing entries through the iterator leaves model empty once the table is written.
            it.remove();
        }

        // Keeps the totals for generateBalance; any type other than "expense" is stored as income.
        String footerLabel = "";
        if (type.equals("expense")) {
            this.totalExpenses = totalArray;
            footerLabel = context.getResources().getString(R.string.total_expenses);
        } else {
            this.totalIncome = totalArray;
            footerLabel = context.getResources().getString(R.string.total_income);
        }

        getTableFooter(this.content, totalArray, footerLabel);

    }

    /**
     * Monthly starting balances here are taken at the start of each of the twelve ranges used by
     * generateTableBody, beginning in firstMonthOfYear on firstDayOfMonth of param_year.
     */
    private void generateBalance() {

        // Reads the same future-transaction flag and account filter as the tables, so the balances
        // are computed over the same transactions.
        boolean includeFutureTransactions = Utils.toBoolean(this.params.get("param_future_trans"));
        String[] paramAccount = (String[]) this.params.get("param_accounts");

        Calendar cal = Calendar.getInstance();
        int year = Utils.toInteger(this.params.get("param_year"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, (firstMonthOfYear - 1));
        cal.set(Calendar.DAY_OF_MONTH, firstDayOfMonth);

        //get beginning yearly balance
        double beginningBalanceOfTheYear = DBService.getBeginningBalance(this.context,
                cal.getTime(),
                paramAccount,
                includeFutureTransactions);

        // Each column's starting balance is kept so the ending-balance row can reuse it without
        // querying again.
        double[] monthlyStartingBalance = new double[MONTH_COLS];

        // starting balance
        this.content.append("<tr height=20 style='height:15.0pt'>");
        this.content.append("  <td height=20 class=xl91 style='height:15.0pt'>" + context.getResources().getString(R.string.monthly_starting_balance).toUpperCase() + "</td>");

        // print values in between
        for (int i = 0; i < MONTH_COLS; i++) {

            // Each balance is taken at the start of the same range that column i covers in the
            // income and expense tables.
            Date[] dateRange = Utils.getMonthlyDateRange(firstDayOfMonth, cal.getTime());

            // Queries one balance per range start; category, tag and payment-status filters are
            // not passed here, only accounts.
            monthlyStartingBalance[i] = DBService.getBeginningBalance(this.context,
                    dateRange[0],
                    paramAccount,
                    includeFutureTransactions);

            this.content.append("  <td class=xl71 align=right style='border-left:none'>" + Utils.formatDouble(monthlyStartingBalance[i], this.decimal) + "</td>");

            //increase the date by 1 day
            cal.setTime(dateRange[1]);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // last column
        this.content.append("  <td class=xl71 align=right style='border-left:none'>&nbsp;</td>");
        this.content.append(" </tr>");


        // ending balance
        this.content.append("<tr height=20 style='height:15.0pt'>");
        this.content.append("  <td height=20 class=xl91 style='height:15.0pt'>" + context.getResources().getString(R.string.monthly_ending_balance).toUpperCase() + "</td>");


        // print values in between
        for (int i = 0; i < MONTH_COLS; i++) {
            // Ending balance is starting balance plus that column's income minus expenses, e.g.
            // 500 + 300 - 120 = 680. It relies on totalIncome and totalExpenses already being
            // filled.
            this.content.append("  <td class=xl71 align=right style='border-left:none'>" + Utils.formatDouble(((this.totalIncome[i] - this.totalExpenses[i])+ monthlyStartingBalance[i]), this.decimal) + "</td>");
        }

        // last column
        this.content.append("  <td class=xl71 align=right style='border-left:none'>&nbsp;</td>");

        this.content.append(" </tr>");

        // Net result of the year from the total columns (index 12), added to the opening balance
        // below, e.g. 1000 + (4000 - 3500) = 1500.
        double totalValue = this.totalIncome[MONTH_COLS] - this.totalExpenses[MONTH_COLS];

        this.content.append(" <tr height=20 style='height:15.0pt'>");
        // Empty spacer row spanning all 14 cells, separating the monthly rows from the yearly
        // figures.
        this.content.append("  <td height=20 colspan=14 style='height:15.0pt;mso-ignore:colspan'></td>");
        this.content.append(" </tr>");

        // print starting yearly balance
        this.content.append("<tr height=20 style='height:15.0pt'>");
        // The label spans 13 cells so the value lands in the total column.
        this.content.append("  <td height=20 colspan=13 class='xl91 align-right' style='height:15.0pt;'>" + context.getResources().getString(R.string.yearly_starting_balance).toUpperCase() + "</td>");
        this.content.append("  <td class=xl71 align=right style='border-left:none'>" + Utils.formatDouble(beginningBalanceOfTheYear, this.decimal) + "</td>");
        this.content.append(" </tr>");

        // print ending yearly balance
        this.content.append("<tr height=20 style='height:15.0pt'>");
        this.content.append("  <td height=20 colspan=13 class='xl91 align-right' style='height:15.0pt;'>" + context.getResources().getString(R.string.yearly_ending_balance).toUpperCase() + "</td>");
        this.content.append("  <td class=xl71 align=right style='border-left:none'>" + Utils.formatDouble((totalValue + beginningBalanceOfTheYear), this.decimal) + "</td>");
        this.content.append(" </tr>");
    }

    /**
     * Writes the label, the twelve column totals and the grand total (index 12) in its own style
     * class, then an empty spacer row.
     */
    private void getTableFooter(StringBuffer content, double[] totalArray, String footerLabel) {

        content.append("<tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 class=xl73 style='height:15.0pt;border-top:none'>" + footerLabel + "</td>");

        // print values in between
        for (int i = 0; i < MONTH_COLS; i++) {
            String val = Utils.formatDouble(totalArray[i], this.decimal);
            content.append("  <td class=xl73 align=right style='border-top:none;border-left:none'>" + val + "</td>");
        }

        // print last column
        content.append("  <td class=xl74 align=right style='border-top:none;border-left:none'>" + Utils.formatDouble(totalArray[MONTH_COLS], this.decimal) + "</td>");
        content.append(" </tr>");
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 colspan=14 style='height:15.0pt;mso-ignore:colspan'></td>");
        content.append(" </tr>");

    }

    /**
     * Chooses header and row style classes and a localized title by type, then writes one header
     * cell per monthly range and a total cell labelled with the currency symbol.
     */
    private void getTableHeader(StringBuffer content, String type) {

        String styleHeader;
        if (type.equals("expense")) {
            styleHeader = "xl77";
        } else {
            styleHeader = "xl78";
        }

        String styleRow;
        if (type.equals("expense")) {
            styleRow = "xl69";
        } else {
            styleRow = "xl76";
        }

        String[] monthTitle = context.getResources().getStringArray(R.array.monthSortArray);

        String typeName;
        if (type.equals("expense")) {
            typeName = context.getResources().getString(R.string.expenses).toUpperCase();
        } else {
            typeName = context.getResources().getString(R.string.income).toUpperCase();
        }

        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 class=" + styleHeader + " style='height:15.0pt'>" + typeName + "</td>");

        // columns 2-13 (months)
        int year = Utils.toInteger(this.params.get("param_year"));
        // The loop index runs from firstMonthOfYear to firstMonthOfYear + 11, and i - 1 is the
        // index handed to getTurnOverIndex, so for a start month above 1 it goes past 11. For
        // example, starting at 7 gives indexes 6 to 17.
        for(int i=firstMonthOfYear; i < (firstMonthOfYear + MONTH_COLS); i++){
            if(firstMonthOfYear > 0){
                content.append("  <td class="
                        + styleRow
                        + " style='border-left:none'>"
                        + Utils.getTurnOverIndex(monthTitle, (i - 1))
                        + ", " + year
                        + "</td>");

                //increase year after December
                if(i == MONTH_COLS){
                    year++;
                }
            }else{
                content.append("  <td class="
                        + styleRow
                        + " style='border-left:none'>"
                        + Utils.getTurnOverIndex(monthTitle, (i - 1))
                        + "</td>");
            }
        }

        // last column
        content.append("  <td class=" + styleRow
                + " style='border-left:none'>"
                + context.getResources().getString(R.string.total) + " ("
                + this.currency + ")" + "</td>");
        content.append(" </tr>");

    }


    /**
     * Opens the HTML document with Office namespaces and Excel meta tags, so spreadsheet software
     * reads it as a worksheet. It then inlines the report stylesheet, declares the column widths
     * and writes the title, year and report-date rows.
     */
    private String getBeginOfReport(StringBuffer content, HashMap<String, Object> params) {

        String title = Utils.toString(params.get("param_title")).toUpperCase();
        String year = Utils.toString(params.get("param_year"));
        // The report_date resource is a format string that receives today's date formatted with
        // the application's date pattern.
        String reportDate = String.format(context.getResources().getString(R.string.report_date), Utils.formatDate(new Date(System.currentTimeMillis()), Constant.APPLICATION_DATE_PATTERN));

        content.append("<html xmlns:v='urn:schemas-microsoft-com:vml'");
        content.append("xmlns:o='urn:schemas-microsoft-com:office:office'");
        content.append("xmlns:x='urn:schemas-microsoft-com:office:excel'");
        content.append("xmlns='http://www.w3.org/TR/REC-html40'>");
        content.append("");
        content.append("<head>");
        content.append("<meta http-equiv=Content-Type content='text/html; charset=utf-8'>");
        content.append("<meta name=ProgId content=Excel.Sheet>");
        content.append("<meta name=Generator content='Microsoft Excel 14'>");
        content.append("<style>");

        StringBuffer styleSheet = Utils.getReportStyleSheet(context, Constant.REPORT_SUMMARIED);
        content.append(styleSheet);
        content.append("</style>");
        content.append("</head>");
        content.append("<table border=0 cellpadding=0 cellspacing=0 width=1887 style='border-collapse:");
        content.append(" collapse;table-layout:fixed;width:1413pt'>");
        // One wide label column followed by twelve equal month columns; these widths match the
        // hidden sizing row written in getEndOfReport.
        content.append(" <col width=223 style='mso-width-source:userset;mso-width-alt:8155;width:167pt'>");
        content.append(" <col width=115 span=12 style='mso-width-source:userset;mso-width-alt:4205;");
        content.append(" width:86pt'>");
        content.append(" <col class=xl65 width=142 span=2 style='mso-width-source:userset;mso-width-alt:");
        content.append(" 5193;width:107pt'>");
        content.append(" <tr height=35 style='height:26.25pt'>");
        content.append("  <td colspan=14 height=35 class=xl87 width=1887 style='height:26.25pt;");
        content.append("  width:1413pt'>" + title + "</td>");
        content.append(" </tr>");
        content.append(" <tr height=35 style='height:26.25pt'>");
        content.append("  <td colspan=14 height=35 class=xl87 style='height:26.25pt'>" + year + "</td>");
        content.append(" </tr>");
        // A row of styled empty cells after the report date, followed by another blank row, gives
        // spacing before the expense table.
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 class=xl66 style='height:15.0pt'>" + reportDate + "</td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl67></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl68></td>");
        content.append(" </tr>");
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 class=xl66 style='height:15.0pt'></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl66></td>");
        content.append("  <td class=xl68></td>");
        content.append("  <td class=xl68></td>");
        content.append(" </tr>");


        return content.toString();
    }

    /**
     * Appends the two localized footer lines, then closes the table and the document. After this,
     * no further rows can be appended in valid position.
     */
    private String getEndOfReport(StringBuffer content, HashMap<String, Object> params) {
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 colspan=13 style='height:15.0pt;mso-ignore:colspan'></td>");
        content.append("  <td class=xl65></td>");
        content.append("  <td class=xl65></td>");
        content.append(" </tr>");
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 class=xl86 colspan=2 style='height:15.0pt;mso-ignore:colspan'>" + context.getResources().getString(R.string.report_footer_1) + "</td>");
        content.append("  <td colspan=11 style='mso-ignore:colspan'></td>");
        content.append("  <td class=xl65></td>");
        content.append("  <td class=xl65></td>");
        content.append(" </tr>");
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 class=xl86 colspan=2 style='height:15.0pt;mso-ignore:colspan'>" + context.getResources().getString(R.string.report_footer_2) + "</td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append(" </tr>");
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 class=xl86 style='height:15.0pt'></td>");
        content.append("  <td colspan=12 style='mso-ignore:colspan'></td>");
        content.append("  <td class=xl65></td>");
        content.append("  <td class=xl65></td>");
        content.append(" </tr>");
        // A zero-height hidden row repeats each column width inside a conditional block that Excel
        // reads, keeping the column widths stable when the sheet is opened.
        content.append(" <![if supportMisalignedColumns]>");
        content.append(" <tr height=0 style='display:none'>");
        content.append("  <td width=223 style='width:167pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=142 style='width:107pt'></td>");
        content.append(" </tr>");
        content.append(" <![endif]>");
        content.append("</table>");
        content.append("</body>");
        content.append("</html>");
        return content.toString();
    }

}
