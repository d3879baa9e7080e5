/*
 * Builds a transactions-by-tag report as HTML table markup laid out for a spreadsheet program to
 * open. The constructor keeps a parameter map. generate turns that map's filters into SQL
 * fragments through the query helpers and runs one joined query over transactions. It then splits
 * comma-separated tag values into one row per tag and sorts again. Finally it writes the header,
 * one group per tag with numbered rows and a sub total, a grand total and the footer into a single
 * StringBuffer, with the header and footer helpers appending into that same buffer before and
 * after the rows.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class TagsReport {

    private static final String LOG_TAG = "com.t2.t2expense.reports.TagsReport";
    Context context;
    /**
     * Report inputs keyed by names such as param_accounts, param_tags and param_start_date; every
     * query helper and generate read it, and nothing in this class writes to it.
     */
    private HashMap<String, Object> params;

    // Set default decimal and currency symbol
    int decimal = 0;
    /**
     * Both initial values are replaced in the constructor; decimal is the fraction-digit count
     * given to Utils.formatDouble for every amount, and currency only appears in the amount column
     * header.
     */
    String currency = "$";

    /**
     * The map is kept by reference, not copied, so changes made to it before generate runs are
     * seen by the query helpers.
     */
    public TagsReport(Context context, HashMap<String, Object> params) {
        this.context = context;
        this.params = params;
        this.decimal = Utils.toInteger(params.get("param_decimal"));
        this.currency = Utils.toString(params.get("param_currency_symbol"));
    }

    /**
     * Returns an empty string when no account is selected, which leaves the account filter off;
     * for input {"3", " 7"} it returns " AND b.account IN (3,7) ".
     */
    private String getAccountQuery() {
        String account_sql = "";
        String[] param_accounts = (String[]) params.get("param_accounts");
        if ((param_accounts != null) && (param_accounts.length > 0)) {
            String account_ids = joinIds(param_accounts);
            account_sql = " AND b.account IN (" + account_ids + ") ";
        }
        return account_sql;
    }

    /**
     * Same pattern as the account filter, applied to b.payment_status; a missing or empty array
     * adds no condition.
     */
    private String getPaymentStatusQuery() {
        String payment_status_sql = "";
        String[] param_payment_status_ids = (String[]) params.get("param_payment_status");
        if ((param_payment_status_ids != null) && (param_payment_status_ids.length > 0)) {
            String payment_status_ids = joinIds(param_payment_status_ids);
            payment_status_sql = " AND b.payment_status IN (" + payment_status_ids + ") ";
        }
        return payment_status_sql;
    }

    /**
     * Same pattern again for b.category, so an empty selection means every category.
     */
    private String getCategoryQuery() {
        String category_sql = "";
        String[] param_category_ids = (String[]) params.get("param_categories");
        if ((param_category_ids != null) && (param_category_ids.length > 0)) {
            String category_ids = joinIds(param_category_ids);
            category_sql = " AND b.category IN (" + category_ids + ") ";
        }
        return category_sql;
    }

    /**
     * Each id is trimmed and parsed as a long before joining, so the IN list holds only numeric
     * text; a value that is not a number throws NumberFormatException out of generate.
     */
    private static String joinIds(String[] ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            // The comma goes before every id but the first; testing the length works because each
            // parsed number appends at least one digit.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(Long.parseLong(id.trim()));
        }
        return sb.toString();
    }


    /**
     * Builds an OR group of substring matches, one per non-blank tag, or an empty string when the
     * array is missing or all blank. For {"food", "", "travel"} it yields " AND (  b.tags LIKE
     * '%food%' OR b.tags LIKE '%travel%' )". Since LIKE matches substrings, "car" also selects
     * tags containing "carpet".
     */
    private String getTagsQuery() {
        String tags_sql = "";
        String[] param_tags_ids = (String[]) params.get("param_tags");
        StringBuffer b = new StringBuffer();
        boolean exists = false;
        // This first pass only decides whether any non-blank tag exists, so the clause-building
        // pass below has at least one clause to write.
        if ((param_tags_ids != null) && (param_tags_ids.length > 0)) {
            for (String tag : param_tags_ids) {
                if (Utils.isNotBlank(tag)) {
                    exists = true;
                    break;
                }
            }
        }
        if (exists) {
            b.append(" AND ( ");
            for (int i = 0; i < param_tags_ids.length; i++) {
                if (Utils.isNotBlank(param_tags_ids[i])) {
                    // quotes are doubled so the tag stays inside the SQL literal
                    b.append(" b.tags LIKE '%" + param_tags_ids[i].replace("'", "''") + "%' OR");
                }
            }
            // Cutting exactly two characters relies on every clause ending in "OR" and on the
            // exists check guaranteeing at least one clause.
            b.delete(b.length() - 2, b.length()); // remove trailing "OR"
            b.append(")");
            tags_sql = b.toString();
        }
        return tags_sql;
    }

    /**
     * Returns the whole HTML document; an empty result still produces the header, a TOTAL row of
     * zero and the footer.
     */
    public StringBuffer generate() {
        DBAdapter db = DBAdapter.getDBAdapterInstance(context);
        db.openDataBase();

        // The map must hold a Boolean under this key; unboxing a missing value throws
        // NullPointerException.
        boolean future_trans = (Boolean) params.get("param_future_trans");

        // The date range is bound through the two placeholders while the filter fragments are
        // concatenated in, and length(b.tags) > 0 drops untagged transactions. The outer joins let
        // non-transfer rows through with null fromUser, toUser, fromAccount and toAccount, which
        // only transfer rows read later.
        String sql = "SELECT b.tags, b.category, c.name as category_name, b.contact as contact, b.is_loans as is_loans, " +
                "c.id as category_id, b.amount as \"amount[double]\", " +
                "b.date, b.time, b.account, b.payment_status, b.type, b.reason, b.description, " +
                "a.name as account_name, ps.name as payment_status_name, u.name as user_name, transfer_id, " +
                "fromUser.name as fromUser, toUser.name as toUser, " +
                "fromAccount.name as fromAccount, toAccount.name as toAccount " +
                "FROM transactions b " +
                "inner join category c on b.category = c.id " +
                "INNER JOIN account a on a.id = b.account " +
                "LEFT JOIN payment_status ps on ps.id = b.payment_status " +
                "INNER JOIN user u on u.id = b.user " +
                "left outer join transfer tf on b.transfer_id = tf.id " +
                "left outer join user fromUser on tf.from_user = fromUser.id " +
                "left outer join user toUser on tf.to_user = toUser.id " +
                "left outer join account fromAccount on tf.from_account = fromAccount.id " +
                "left outer join account toAccount on tf.to_account = toAccount.id " +
                "WHERE b.date BETWEEN ? and ? AND length(b.tags) > 0 " +
                getAccountQuery() + getPaymentStatusQuery() +
                DBService.getEnabledTransactionQuery() + getCategoryQuery() +
                getTagsQuery();


        // With future transactions excluded, rows dated after today in the device's local time are
        // dropped even if they fall inside the chosen range.
        if (!future_trans) {
            sql += " AND b.date <= date('now','localtime') ";
        }

        // This ordering is not final: splitting appends copies at the end of the list, so rows are
        // sorted again in Java.
        sql += " ORDER BY b.tags, b.date";

        // Both raw parameter strings go through Utils.formatDateToSQLStyle and are bound start
        // first, matching the order of BETWEEN ? and ?.
        String start_date = Utils.formatDateToSQLStyle(Utils.toString(params.get("param_start_date")));
        String end_date = Utils.formatDateToSQLStyle(Utils.toString(params.get("param_end_date")));
        String[] selectionArgs = new String[]{start_date, end_date};

        Log.i(LOG_TAG, sql);

        // Rows come back as maps keyed by column alias; the database can be closed right away
        // because everything below works on this in-memory list.
        ArrayList<HashMap<String, Object>> list = db.getMapList(sql, selectionArgs);
        db.close();

        // Possible comma separator in tag labels, split it into more tag entries.
        for (int i = 0, size = list.size(); i < size; i++) {
            // size is captured once before the loop, so copies appended here are never split
            // again. For "food, travel" this row becomes "food" and a copy tagged "travel" is
            // added at the end. Each copy carries the full amount, so a 10.00 transaction adds
            // 10.00 to both sub totals and 20.00 to the grand total.
            HashMap<String, Object> map = list.get(i);
            String tagValue = Utils.toString(map.get("tags"));
            if (tagValue.contains(",")) {
                // String.split drops trailing empty pieces, so "food," gives only "food", but a
                // leading comma as in ",food" still produces a row with an empty tag.
                String[] tagValueArr = tagValue.split(",");
                for (int j = 0; j < tagValueArr.length; j++) {
                    if(j == 0) {
                        map.put("tags", tagValueArr[j].trim());
                    } else {
                        // The copy is a separate map holding the same entries, so replacing its
                        // tags value leaves the original row untouched.
                        HashMap<String, Object> clone = new HashMap<>(map);
                        clone.put("tags", tagValueArr[j].trim());
                        list.add(clone);
                    }
                }
            }
        }

        // Sort by tag ignoring case, then by date, so every row of a tag, copies included, sits together.
        Collections.sort(list, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                // Case-insensitive comparison matches the equalsIgnoreCase grouping below, so
                // "Food" and "food" form one group. Dates compare as text, which is chronological
                // because they are stored as yyyy-MM-dd, the pattern parsed further down.
                // Collections.sort is stable, so rows equal on both keys keep their list order.
                int c = String.CASE_INSENSITIVE_ORDER.compare(Utils.toString(a.get("tags")), Utils.toString(b.get("tags")));
                return c != 0 ? c : Utils.toString(a.get("date")).compareTo(Utils.toString(b.get("date")));
            }
        });

        StringBuffer content = new StringBuffer();

        // The header is written straight into content, so it has to precede the first group.
        getBeginOfReport(content, params);

        // lastTag holds the tag of the open or latest group, tagGroup records a header written
        // without its sub total yet, n numbers rows within a group, and tagTotal collects each
        // committed sub total.
        String lastTag = "";
        double tagSubTotal = 0;
        double tagTotal = 0;
        boolean tagGroup = false;
        int n = 0;

        for (int i = 0; i < list.size(); i++) {
            HashMap<String, Object> map = list.get(i);
            String tag = Utils.toString(map.get("tags"));
            int cid = Utils.toInteger(map.get("category"));
            String category = Utils.toString(map.get("category_name"));
            // A category id of 0 is shown with the localized no-category label instead of a name.
            if (cid == 0)
                category = context.getResources().getString(R.string.no_category);
            double totalDouble = Utils.toDouble(map.get("amount"));
            String total = Utils.formatDouble(totalDouble, decimal);
            // The amount is added before the header and sub total decisions, so a sub total
            // written after this row already includes it.
            tagSubTotal += totalDouble;
            // Stored dates are read as yyyy-MM-dd and shown in the application's date pattern.
            String date = Utils.formatDate(Utils.toDate(Utils.toString(map.get("date")), "yyyy-MM-dd"), Constant.APPLICATION_DATE_PATTERN);

            // A header opens only when no group is open and the tag differs from lastTag ignoring
            // case. A sub total is committed only when the next row's tag differs, so the row
            // after a sub total opens a new header.
            if (!tagGroup && !lastTag.equalsIgnoreCase(tag)) {
                // A blank spacer row comes first, then the column header row, whose second cell
                // shows the tag in upper case.
                content.append("<tr height=20 style='height:15.0pt'>");
                content.append(
                        "  <td height=20 class=xl66 style='height:15.0pt'></td>");
                content.append("  <td class=xl66></td>");
                content.append("  <td class=xl66></td>");
                content.append("  <td class=xl66></td>");
                content.append("  <td class=xl66></td>");
                content.append("  <td class=xl66></td>");
                content.append("  <td class=xl66></td>");
                content.append("  <td class=xl66></td>");
                content.append("  <td class=xl66></td>");
                content.append(" </tr>");

                content.append("<tr height=20 style='height:15.0pt'>");
                content.append("  <td height=20 class=xl81 style='height:15.0pt'>#</td>");
                content.append("  <td class=xl82 style='border-left:none'>" + tag.toUpperCase() + "</td>");
                content.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.amount) + " (" + currency + ")</td>");
                content.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.category) + "</td>");
                content.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.user) + "</td>");
                content.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.account) + "</td>");
                content.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.status) + "</td>");
                content.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.date) + "</td>");
                content.append("  <td class=xl81 style='border-left:none'>" + context.getResources().getString(R.string.description) + "</td>");
                content.append(" </tr>");
                lastTag = tag;
                tagGroup = true;
                // Setting n to 0 here, with the pre-increment below, restarts numbering at 1 in
                // each group.
                n = 0;
            }
            content.append("<tr height=20 style='height:15.0pt'>");
            content.append("  <td height=20 class=xl70 align=right style='height:15.0pt;border-top:none'>" + (++n) + "</td>");
            String reason = "";
            int transferId = Utils.toInteger(map.get("transfer_id"));
            // Transfers describe the other side through a localized template. An income row names
            // the from user and account. Every other type names the to user and account. The
            // reason is added in both cases.
            if(transferId > 0) {
                if("income".equalsIgnoreCase(Utils.toString(map.get("type")))) {
                    reason = String.format(context.getResources().getString(R.string.receiver_title)
                            , map.get("fromUser"), map.get("fromAccount"), map.get("reason"));
                } else {
                    reason = String.format(context.getResources().getString(R.string.sender_title)
                            , map.get("toUser"), map.get("toAccount"), map.get("reason"));
                }
            } else {
                // Non-transfer rows show the reason or a localized no-title label. Loans, marked
                // by is_loans equal to 1, also get the contact in parentheses, or the no-contact
                // label appended directly when the contact is blank.
                if (Utils.isBlank(map.get("reason"))) {
                    reason = context.getResources().getString(R.string.no_title);
                } else {
                    reason = Utils.toString(map.get("reason"));
                }
                if (Utils.toInteger(map.get("is_loans")) == 1) {
                    reason += (Utils.isBlank(map.get("contact")) ? context.getResources().getString(R.string.no_contact) : " (" + Utils.toString(map.get("contact") + ")"));
                }
            }
            content.append("  <td class=xl70 style='border-top:none;border-left:none'>" + reason + "</td>");
            content.append("  <td class=xl70 align=right style='border-top:none;border-left:none'>" + total + "</td>");
            content.append("  <td class=xl70 style='border-top:none;border-left:none'>" + category + "</td>");
            content.append("  <td class=xl79 style='border-top:none;border-left:none'>" + Utils.toString(map.get("user_name")) + "</td>");
            content.append("  <td class=xl79 style='border-top:none;border-left:none'>" + Utils.toString(map.get("account_name")) + "</td>");
            content.append("  <td class=xl79 style='border-top:none;border-left:none'>" + Utils.toString(map.get("payment_status_name")) + "</td>");
            content.append("  <td class=xl79 align=right style='border-top:none;border-left:none'>" + date + "</td>");
            content.append("  <td class=xl80 style='border-top:none;border-left:none'>" + Utils.toString(map.get("description")) + "</td>");
            content.append(" </tr>");

            // A group closes when the next row's tag differs ignoring case, or when this is the
            // last row, so the final group gets its sub total too.
            boolean needSubTotal = false;

            // Commit a sub total at the end of each tag
            if (i < list.size() - 1) {
                if (!lastTag.equalsIgnoreCase(Utils.toString(list.get(i + 1).get("tags")))) {
                    needSubTotal = true;
                }
                // Commit the tag group if this is the last iteration
            } else {
                needSubTotal = true;
            }

            if ((tagGroup) && (needSubTotal)) {
                // The label uses this row's tag, which can differ in letter case from the
                // header's, since grouping ignores case.
                String subtotal_tag = String.format(context.getResources().getString(R.string.sub_total), tag);

                content.append("<tr height=20 style='height:15.0pt'>");
                content.append("  <td height=20 class=xl83 style='height:15.0pt;border-top:none'>&nbsp;</td>");
                content.append("  <td class=xl73 style='border-top:none'>" + subtotal_tag + "</td>");
                content.append("  <td class=xl73 align=right style='border-top:none;border-left:none'>" + Utils.formatDouble(tagSubTotal, decimal) + "</td>");
                content.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
                content.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
                content.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
                content.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
                content.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
                content.append("  <td class=xl73 style='border-top:none;border-left:none'>&nbsp;</td>");
                content.append(" </tr>");

                // Clearing tagGroup lets the next tag open a header, and moving tagSubTotal into
                // tagTotal keeps the grand total equal to the committed sub totals; sub totals of
                // 30 and 12.5 give a TOTAL of 42.5.
                tagGroup = false;
                n = 0;
                tagTotal += tagSubTotal;
                tagSubTotal = 0;
            }
        }

        // A blank row separates the groups from the grand total, which sits in the amount column
        // and reads 0 with the chosen decimals when no rows matched.
        content.append("<tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 style='height:15.0pt'></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append(" </tr>");

        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 class=xl90 style='height:15.0pt'>&nbsp;</td>");
        content.append("  <td class=xl90 style='border-left:none'>" + context.getResources().getString(R.string.total).toUpperCase() + "</td>");
        content.append("  <td class=xl90 align=right style='border-left:none'>" + Utils.formatDouble(tagTotal, decimal) + "</td>");
        content.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
        content.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
        content.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
        content.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
        content.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
        content.append("  <td class=xl90 style='border-left:none'>&nbsp;</td>");
        content.append(" </tr>");

        // The footer closes the table, body and html elements, so nothing may be appended to
        // content after it.
        getEndOfReport(content, params);

        return content;
    }

    /**
     * Appends the document head, the styles from Utils.getReportStyleSheet for the tags report,
     * the column layout and four title rows spanning all nine columns. The title rows hold the
     * report title, the date range, the creation date and a fixed note. The range title shows the
     * raw parameter strings, not the SQL-formatted ones bound to the query.
     */
    private String getBeginOfReport(StringBuffer content, HashMap<String, Object> params) {
        String report_title = Utils.toString(params.get("param_title"));
        String date_range_title = String.format(context.getResources().getString(R.string.date_range_title)
                , Utils.toString(params.get("param_start_date"))
                , Utils.toString(params.get("param_end_date")));
        // The creation date is the current device time formatted in the application date pattern.
        String report_create_date_title = String.format(context.getResources().getString(R.string.report_date), Utils.formatDate(new Date(System.currentTimeMillis()), Constant.APPLICATION_DATE_PATTERN));
        String future_trans_title = context.getString(R.string.tags_report_note);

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

        StringBuffer style = Utils.getReportStyleSheet(context, Constant.REPORT_TAGS);

        content.append(style);

        content.append("</style>");
        content.append("");
        content.append("</head>");
        content.append("");
        content.append("<body link=blue vlink=purple>");
        content.append("<table border=0 cellpadding=0 cellspacing=0 width=1035 style='border-collapse:");
        content.append(" collapse;table-layout:fixed;width:777pt'>");
        // These col elements define nine columns, the fourth and fifth sharing one element through
        // span=2, matching the nine cells of each data row.
        content.append(" <col width=30 style='mso-width-source:userset;mso-width-alt:1097;width:23pt'>");
        content.append(" <col width=240 style='mso-width-source:userset;mso-width-alt:8777;width:180pt'>");
        content.append(" <col width=129 style='mso-width-source:userset;mso-width-alt:4717;width:97pt'>");
        content.append(" <col width=115 span=2 style='mso-width-source:userset;mso-width-alt:4205;");
        content.append(" width:86pt'>");
        content.append(" <col width=89 style='mso-width-source:userset;mso-width-alt:3254;width:67pt'>");
        content.append(" <col width=115 style='mso-width-source:userset;mso-width-alt:4205;width:86pt'>");
        content.append(" <col width=115 style='mso-width-source:userset;mso-width-alt:4205;width:86pt'>");
        content.append(" <col width=202 style='mso-width-source:userset;mso-width-alt:7387;width:152pt'>");
        content.append(" <tr height=35 style='height:26.25pt'>");
        content.append("  <td colspan=9 height=35 class=xl87 width=1035 style='height:26.25pt;");
        content.append("  width:777pt'>" + report_title + "</td>");
        content.append(" </tr>");
        content.append(" <tr height=24 style='height:18.0pt'>");
        content.append("  <td colspan=9 height=24 class=xl88 style='height:18.0pt'>" + date_range_title + "</td>");
        content.append(" </tr>");
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td colspan=9 height=20 class=xl89 style='height:15.0pt'>" + report_create_date_title + "</td>");
        content.append(" </tr>");
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td colspan=9 height=20 class=xl89 style='height:15.0pt'>" + future_trans_title + "</td>");
        content.append(" </tr>");

        return content.toString();
    }

    /**
     * Appends a spacer row, two localized footer lines, an empty row, a hidden width-setting row
     * inside the supportMisalignedColumns conditional block, and finally the closing table, body
     * and html tags.
     */
    private String getEndOfReport(StringBuffer content, HashMap<String, Object> params) {
        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 style='height:15.0pt'></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append(" </tr>");

        content.append(" <tr height=20 style='height:15.0pt'>");
        content.append("  <td height=20 class=xl86 colspan=3 style='height:15.0pt;mso-ignore:colspan'>" + context.getResources().getString(R.string.report_footer_1) + "</td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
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
        content.append("  <td height=20 class=xl86 colspan=2 style='height:15.0pt;mso-ignore:colspan'></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append("  <td></td>");
        content.append(" </tr>");
        content.append(" <![if supportMisalignedColumns]>");
        content.append(" <tr height=0 style='display:none'>");
        content.append("  <td width=30 style='width:23pt'></td>");
        content.append("  <td width=240 style='width:180pt'></td>");
        content.append("  <td width=129 style='width:97pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=89 style='width:67pt'></td>");
        content.append("  <td width=115 style='width:86pt'></td>");
        content.append("  <td width=202 style='width:152pt'></td>");
        content.append(" </tr>");
        content.append(" <![endif]>");
        content.append("</table>");
        content.append("");
        content.append("</body>");
        content.append("");
        content.append("</html>");

        return content.toString();
    }
}
