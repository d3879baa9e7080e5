/*
 * Provides a transaction search form: filter values come from text fields, date buttons, three
 * multi-select pickers (category, account, payment status) and tag checkboxes, and are passed as
 * Intent extras to SearchResultActivity. onCreate picks a layout by orientation, initializeUI
 * binds the views and wires every listener, and setDefaultValue preselects the accounts of the
 * default currency. The selected id arrays are the shared state: onActivityResult,
 * doLoadSearchData and onRestoreInstanceState fill them, and doSearch and doSaveSearchForm read
 * them. Saved searches are rows of the saved_search table, where list selections and tags are
 * stored as comma-joined text.
 */
package com.t2.t2expense;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.LicenseUtil;
import com.t2.t2expense.common.Utils;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;
import com.t2.t2expense.widget.LineEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Form state is split between view contents and fields, so a new filter has to be handled in
 * onSaveInstanceState, onRestoreInstanceState, doSearch, doSaveSearchForm and doLoadSearchData to
 * survive rotation and a save-and-load round trip.
 */
public class SearchActivity extends LockableActivity {
    /**
     * This activity as a Context, for use inside anonymous listeners where a plain this would mean
     * the listener object.
     */
    protected final Context ACTIVITY = this;

    /**
     * Dialog ids for onCreateDialog; selectedDate also holds one of these values to tell
     * updateDate which date field to write.
     */
    private static final int FROM_DATE_DIALOG_ID = 0;
    private static final int TO_DATE_DIALOG_ID = 1;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so each
     * value must differ from the others.
     */
    private static final int CATEGORY_REQUEST = 2;
    protected static final int ACCOUNT_REQUEST = 3;
    protected static final int PAYMENT_STATUS_REQUEST = 4;
    protected static final int USER_REQUEST = 5;

    private MyApplication appState;
    private DBAdapter dbAdapter;

    /**
     * Row id of the saved search highlighted in the load dialog; it is reset to the first entry
     * each time that dialog opens.
     */
    private int selectedSavedSearchId;

    /**
     * Parallel arrays filled by the Load button: savedSearchNames[k] is shown in the dialog and
     * savedSearchIds[k] is the row id of that entry.
     */
    protected String[] savedSearchNames;
    protected int[] savedSearchIds;

    private LinearLayout
            layoutCategory,
            layoutPaymentStatus,
            layoutAccount,
            layoutTags;
    private ImageView btnCategory, btnPaymentStatus;
    private AutoCompleteTextView txtTransactionName;
    private EditText txtAmountFrom, txtAmountTo, txtReceipt;
    private Button
            txtDateFrom,
            txtDateTo,
            txtCreatedDateFrom,
            txtCreatedDateTo,
            txtModifiedDateFrom,
            txtModifiedDateTo;
    private Spinner spnTransaction;
    private LineEditText txtDescription;
    private TextView txtContact;

    /**
     * Parts of the date-from filter set by the launch parameters or by mDateSetListener; the month
     * is zero-based like Calendar, and updateDate adds one when formatting.
     */
    private int fromYear;
    private int fromMonth;
    private int fromDay;

    private int toYear;
    private int toMonth;
    private int toDay;
    /**
     * Target for updateDate: FROM_DATE_DIALOG_ID writes txtDateFrom, and any other value writes
     * txtDateTo.
     */
    private int selectedDate;

    /**
     * Optional dates from the launching Intent, expected as year, month and day joined by '-'.
     */
    private String paramFromDate;
    private String paramToDate;

    private TextView txtSelectedPaymentStatus;
    private TextView txtSelectedAccount;
    private TextView txtSelectedCategory;

    /**
     * Ids chosen in each picker; null or empty means no choice, and the matching label then shows
     * the 'all' string. The arrays go unchanged to the result screen and back to the pickers as
     * param_init_data.
     */
    private String[] selectedCategoryId;
    private String[] selectedPaymentStatusId;
    private String[] selectedAccountId;
    /**
     * Checked tag texts; this is only current right after getSelectedTags, so every reader calls
     * that method first.
     */
    private String[] selectedTags;

    private SharedPreferences preferences;

    /**
     * Name for the next saved search, set by the save dialog just before doSaveSearchForm reads
     * it.
     */
    private String defaultSearchName;

    /**
     * Copies each field's text and the selected id arrays into the bundle, because onCreate
     * rebuilds the layout after a rotation and the new views start empty. The keys must match
     * those read in onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("txtTransactionName", Utils.toString(txtTransactionName.getText()));
        savedInstanceState.putString("txtAmountFrom", Utils.toString(txtAmountFrom.getText()));
        savedInstanceState.putString("txtAmountTo", Utils.toString(txtAmountTo.getText()));
        savedInstanceState.putString("txtDateFrom", Utils.toString(txtDateFrom.getText()));
        savedInstanceState.putString("txtDateTo", Utils.toString(txtDateTo.getText()));
        savedInstanceState.putString("txtCreatedDateFrom", Utils.toString(txtCreatedDateFrom.getText()));
        savedInstanceState.putString("txtCreatedDateTo", Utils.toString(txtCreatedDateTo.getText()));
        savedInstanceState.putString("txtModifiedDateFrom", Utils.toString(txtModifiedDateFrom.getText()));
        savedInstanceState.putString("txtModifiedDateTo", Utils.toString(txtModifiedDateTo.getText()));

        savedInstanceState.putString("txtSelectedAccount", Utils.toString(txtSelectedAccount.getText()));
        savedInstanceState.putString("txtSelectedCategory", Utils.toString(txtSelectedCategory.getText()));
        savedInstanceState.putString("txtSelectedPaymentStatus", Utils.toString(txtSelectedPaymentStatus.getText()));
        savedInstanceState.putString("txtContact", Utils.toString(txtContact.getText()));
        savedInstanceState.putString("txtDescription", Utils.toString(txtDescription.getText()));

        savedInstanceState.putStringArray("selectedAccountId", selectedAccountId);
        savedInstanceState.putStringArray("selectedCategoryId", selectedCategoryId);
        savedInstanceState.putStringArray("selectedPaymentStatusId", selectedPaymentStatusId);

        // Rebuild selectedTags from the checkboxes first; otherwise the bundle would hold whatever
        // tags the last search or save collected.
        getSelectedTags();
        savedInstanceState.putStringArray("selectedTags", selectedTags);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after onCreate, so the restored values overwrite the defaults from setDefaultValue,
     * including the account preselection and its label.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            txtTransactionName.setText(savedInstanceState.getString("txtTransactionName"));
            txtAmountFrom.setText(savedInstanceState.getString("txtAmountFrom"));
            txtAmountTo.setText(savedInstanceState.getString("txtAmountTo"));
            txtDateFrom.setText(savedInstanceState.getString("txtDateFrom"));
            txtDateTo.setText(savedInstanceState.getString("txtDateTo"));

            txtCreatedDateFrom.setText(savedInstanceState.getString("txtCreatedDateFrom"));
            txtCreatedDateTo.setText(savedInstanceState.getString("txtCreatedDateTo"));
            txtModifiedDateFrom.setText(savedInstanceState.getString("txtModifiedDateFrom"));
            txtModifiedDateTo.setText(savedInstanceState.getString("txtModifiedDateTo"));

            selectedAccountId = savedInstanceState.getStringArray("selectedAccountId");
            selectedCategoryId = savedInstanceState.getStringArray("selectedCategoryId");
            selectedPaymentStatusId = savedInstanceState.getStringArray("selectedPaymentStatusId");
            selectedTags = savedInstanceState.getStringArray("selectedTags");

            txtSelectedAccount.setText(savedInstanceState.getString("txtSelectedAccount"));
            txtSelectedCategory.setText(savedInstanceState.getString("txtSelectedCategory"));
            txtSelectedPaymentStatus.setText(savedInstanceState.getString("txtSelectedPaymentStatus"));
            txtContact.setText(savedInstanceState.getString("txtContact"));
            txtDescription.setText(savedInstanceState.getString("txtDescription"));

            // Boxes are matched to saved tags by their text, ignoring case: each box is first
            // cleared, then checked if any saved tag equals its text. With no saved tags the block
            // is skipped and the freshly built boxes stay unchecked.
            if ((selectedTags != null) && (selectedTags.length > 0)) {
                int childCount = layoutTags.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    CheckBox chkTag = (CheckBox) layoutTags.getChildAt(i);
                    chkTag.setChecked(false);

                    for (String tag : selectedTags) {
                        if (Utils.toString(chkTag.getText()).equalsIgnoreCase(tag)) {
                            chkTag.setChecked(true);
                        }
                    }

                }
            }
        }
    }

    /**
     * Chooses the form layout from the orientation; for any other orientation value neither branch
     * runs and no layout is set. It must run before initializeUI, since findViewById looks up
     * views in the layout set here.
     */
    public void setLayoutOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.search_form_landscape);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.search_form_portrait);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first start, so ads are refreshed each time the
        // screen returns to the front.
        Utils.showAds(this);
    }

    /**
     * Locale and theme are applied before super.onCreate so the views inflated later use them. The
     * remaining steps run in a fixed order: layout, then view binding in initializeUI, then
     * setDefaultValue, which writes into views bound by the previous step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        appState = ((MyApplication) getApplicationContext());
        appState.applyLocale();

        // set title
        this.setTitle(getResources().getString(R.string.search));

        // set theme
        Utils.applyTheme(this, 0);

        super.onCreate(savedInstanceState);

        appState = ((MyApplication) getApplicationContext());
        // Database helper shared through getDBAdapterInstance; methods here open it before their
        // queries and close it afterwards.
        dbAdapter = DBAdapter.getDBAdapterInstance(ACTIVITY);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        appState = ((MyApplication) getApplicationContext());
        Configuration config = getResources().getConfiguration();
        setLayoutOrientation(config);

        initializeUI();

        setDefaultValue();
    }

    /**
     * Preselects the accounts that use the default currency and shows them one per line in
     * txtSelectedAccount; if no account matches, the joined text is blank and the label shows the
     * 'all' string. It also attaches name suggestions to txtTransactionName.
     */
    private void setDefaultValue() {
        String defaultCurrencyCode = DBService.getDefaultCurrency(dbAdapter);
        selectedAccountId = DBService.getAccountIdByCurrencyCode(dbAdapter, -1, defaultCurrencyCode);

        ArrayList<HashMap<String, Object>> accountList = DBService.getUserAccounts(dbAdapter, selectedAccountId);
        String[] itemValue = new String[accountList.size()];

        // Each account row becomes one display line built from user name, account name and
        // currency; i advances in list order, so the lines keep the order of the query result.
        int i = 0;
        for (HashMap<String, Object> hashMap : accountList) {
            itemValue[i++] = Utils.getUserAccountString(Utils.toString(hashMap.get("username")), Utils.toString(hashMap.get("account_name")), Utils.toString(hashMap.get("currency")));
        }
        String str = Utils.joinArray(itemValue, "\n");
        txtSelectedAccount.setText(Utils.isNotBlank(str) ? str : getResources().getString(R.string.all));

        Utils.initReasonAutoComplete(this, dbAdapter, txtTransactionName);
    }

    /**
     * Binds every view, wires the listeners, applies launch date parameters, fills the transaction
     * type spinner and builds one checkbox per tag. It needs the content view set first, or each
     * findViewById here would return null.
     */
    private void initializeUI() {
        Utils.setWallpaper(this);

        txtTransactionName = (AutoCompleteTextView) findViewById(R.id.txtTransactionName);
        txtReceipt = (EditText) findViewById(R.id.txtReceipt);
        txtAmountFrom = (EditText) findViewById(R.id.txtAmountFrom);
        txtAmountTo = (EditText) findViewById(R.id.txtAmountTo);
        layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
        layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
        layoutPaymentStatus = (LinearLayout) findViewById(R.id.layoutPaymentStatus);
        layoutTags = (LinearLayout) findViewById(R.id.layoutTags);
        txtDateFrom = (Button) findViewById(R.id.txtDateFrom);
        txtDateTo = (Button) findViewById(R.id.txtDateTo);
        txtCreatedDateFrom = (Button) findViewById(R.id.txtCreatedDateFrom);
        txtCreatedDateTo = (Button) findViewById(R.id.txtCreatedDateTo);
        txtModifiedDateFrom = (Button) findViewById(R.id.txtModifiedDateFrom);
        txtModifiedDateTo = (Button) findViewById(R.id.txtModifiedDateTo);
        spnTransaction = (Spinner) findViewById(R.id.spnTransaction);
        txtSelectedPaymentStatus = (TextView) findViewById(R.id.txtPaymentStatus);
        txtSelectedAccount = (TextView) findViewById(R.id.txtAccount);
        txtContact = (TextView) findViewById(R.id.txtContact);
        txtDescription = (LineEditText) findViewById(R.id.txtDescription);
        txtSelectedCategory = (TextView) findViewById(R.id.txtCategory);

        ImageButton btnClearAmountFrom = (ImageButton) findViewById(R.id.btnClearAmountFrom);
        ImageButton btnClearAmountTo = (ImageButton) findViewById(R.id.btnClearAmountTo);
        ImageButton btnClearDateFrom = (ImageButton) findViewById(R.id.btnClearDateFrom);
        ImageButton btnClearDateTo = (ImageButton) findViewById(R.id.btnClearDateTo);
        ImageButton btnClearCreatedDateFrom = (ImageButton) findViewById(R.id.btnClearCreatedDateFrom);
        ImageButton btnClearCreatedDateTo = (ImageButton) findViewById(R.id.btnClearCreatedDateTo);
        ImageButton btnClearModifiedDateFrom = (ImageButton) findViewById(R.id.btnClearModifiedDateFrom);
        ImageButton btnClearModifiedDateTo = (ImageButton) findViewById(R.id.btnClearModifiedDateTo);
        CheckBox chkToggleTags = (CheckBox) findViewById(R.id.chkToggleTags);
        Button btnSave = (Button) findViewById(R.id.btnSave);
        Button btnLoad = (Button) findViewById(R.id.btnLoad);
        Button btnSearch = (Button) findViewById(R.id.btnSearch);

        // When unlicensed, checked tags are counted before searching; both license states end in
        // doSearch unless the tag limit stops the search and offers an upgrade instead.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!appState.isLicensed()) {
                    int n = layoutTags.getChildCount();
                    int tagCount = 0;
                    for (int i = 0; i < n; i++) {
                        CheckBox chkTag = (CheckBox) layoutTags.getChildAt(i);
                        if (chkTag.isChecked()) {
                            tagCount++;
                        }
                    }

                    // unlicensed users may search by at most 3 tags
                    if (tagCount > 3) {
                        // The limit value is also passed to String.format, so the ask_upgrade_tags
                        // text receives the number through its format placeholder.
                        String message = String.format(
                                getResources().getString(R.string.ask_upgrade_tags),
                                3
                        );
                        LicenseUtil.askUpgrade(SearchActivity.this, message);
                        return;
                    }

                    doSearch();
                    return;
                }

                doSearch();
            }
        });

        // Reads all saved searches sorted by name in descending order and offers them in a
        // single-choice dialog; its three buttons load and search, only load, or delete the
        // highlighted entry.
        btnLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dbAdapter.openDataBase();
                String query = "select * from saved_search order by search_name DESC";
                String[] selectionArgs = {};
                ArrayList<HashMap<String, Object>> savedSearchList = dbAdapter.getMapList(query, selectionArgs);
                // The database is closed before the dialog appears, because the dialog only needs
                // the two arrays built below.
                dbAdapter.close();

                int n = savedSearchList.size();

                // With no saved searches a message is shown instead, so savedSearchIds is never
                // indexed while empty.
                if (n > 0) {
                    savedSearchIds = new int[savedSearchList.size()];
                    savedSearchNames = new String[savedSearchList.size()];

                    int i = 0;
                    for (HashMap<String, Object> hashMap : savedSearchList) {
                        savedSearchIds[i] = Utils.toInteger(hashMap.get("id"));
                        savedSearchNames[i] = Utils.toString(hashMap.get("search_name"));
                        i++;
                    }
                    // The dialog preselects index 0, so this id must match that row; tapping a row
                    // only updates this field, and the buttons act on whatever it holds then.
                    selectedSavedSearchId = savedSearchIds[0]; // default first item

                    new AlertDialog.Builder(ACTIVITY).setTitle(getResources().getString(R.string.saved_search)).setSingleChoiceItems(savedSearchNames, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            selectedSavedSearchId = savedSearchIds[item];
                        }
                    }).setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Loading fills every field first, so doSearch then validates and
                            // sends the loaded values instead of the earlier ones.
                            doLoadSearchData(selectedSavedSearchId);
                            doSearch();
                        }
                    }).setNeutralButton(R.string.load, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            doLoadSearchData(selectedSavedSearchId);
                        }
                    }).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Removes the row from the table; the name arrays are rebuilt on the
                            // next Load click, not here.
                            doDelete(selectedSavedSearchId);
                        }
                    }).create().show();

                } else {
                    Utils.message(ACTIVITY, null, getResources().getString(R.string.no_data));
                }
            }
        });

        // Proposes a name made of the search label and a timestamp, lets the user edit it, and
        // saves on OK; a blank entry keeps the proposed name instead of saving with an empty one.
        // Cancel closes the dialog and saves nothing.
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String now = Utils.formatDate(new Date(System.currentTimeMillis()), "yyyyMMddhhmmss");
                defaultSearchName = getResources().getString(R.string.search) + " " + now;
                final EditText input = new EditText(ACTIVITY);
                input.setText(defaultSearchName);

                InputFilter[] FilterArray = new InputFilter[1];
                // The name length is capped by the user_name_maxlength string resource, converted
                // to a number with Utils.toInteger.
                FilterArray[0] = new InputFilter.LengthFilter(Utils.toInteger(getResources().getString(R.string.user_name_maxlength)));
                input.setFilters(FilterArray);
                new AlertDialog.Builder(ACTIVITY)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getResources().getString(R.string.input_name))
                        .setView(input)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (Utils.isNotBlank(Utils.toString(input.getText()))) {
                                    defaultSearchName = Utils.toString(input.getText());
                                }
                                doSaveSearchForm();
                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .create().show();
            }
        });

        // Each clear button empties one field; validated skips blank bounds, and the empty text is
        // what doSearch and doSaveSearchForm pass on.
        btnClearAmountFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtAmountFrom.setText("");
            }
        });

        btnClearAmountTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtAmountTo.setText("");
            }
        });

        btnClearDateFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtDateFrom.setText("");
            }
        });

        btnClearDateTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtDateTo.setText("");
            }
        });

        btnClearCreatedDateFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtCreatedDateFrom.setText("");
            }
        });

        btnClearCreatedDateTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtCreatedDateTo.setText("");
            }
        });

        btnClearModifiedDateFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtModifiedDateFrom.setText("");
            }
        });

        btnClearModifiedDateTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtModifiedDateTo.setText("");
            }
        });

        // The launching Intent may carry from and to dates; without extras both parameters stay
        // null and the date fields keep their layout defaults.
        Bundle bun = getIntent().getExtras();
        if (bun != null) {
            paramFromDate = bun.getString("param_from_date");
            paramToDate = bun.getString("param_to_date");
        }

        if (Utils.isNotBlank(paramFromDate)) {
            // The parameter is read as year, month and day in that order; a month text of 3
            // becomes 2 because Calendar months start at 0, and updateDate adds the 1 back when
            // formatting.
            String[] datePart = getDateFromParam(paramFromDate);

            fromDay = Utils.toInteger(datePart[2]);
            fromMonth = Utils.toInteger(datePart[1]) - 1;
            fromYear = Utils.toInteger(datePart[0]);
            // selectedDate is set just before each updateDate call, because updateDate reads it to
            // decide which field to write.
            selectedDate = FROM_DATE_DIALOG_ID;
            updateDate();
        }

        if (Utils.isNotBlank(paramToDate)) {
            String[] datePart = getDateFromParam(paramToDate);
            toDay = Utils.toInteger(datePart[2]);
            toMonth = Utils.toInteger(datePart[1]) - 1;
            toYear = Utils.toInteger(datePart[0]);
            selectedDate = TO_DATE_DIALOG_ID;
            updateDate();
        }

        // transactionValue holds the codes sent to the result screen and stored in saved searches;
        // it is indexed by the spinner position, so it must have the same order and length as
        // transactionArray.
        transactionValue = getResources().getStringArray(R.array.transactionValue);
        String[] transactionArray = getResources().getStringArray(R.array.transactionArray);
        Utils.fillSpinner(this, spnTransaction, transactionArray, 0);

        // Opens the category picker with the current ids as param_init_data so it starts with them
        // checked; the answer returns through onActivityResult under CATEGORY_REQUEST.
        layoutCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ACTIVITY, CategoryActivity.class);

                Bundle extras = new Bundle();
                extras.putInt("param_list_mode", 0);
                extras.putStringArray("param_init_data", selectedCategoryId);
                i.putExtras(extras);

                startActivityForResult(i, CATEGORY_REQUEST);
            }
        });

        // Opens the account picker with the current account ids; unlike the category and payment
        // status pickers it gets no param_list_mode extra.
        layoutAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ACTIVITY, AccountActivityAllUser.class);

                Bundle extras = new Bundle();
                extras.putStringArray("param_init_data", selectedAccountId);
                i.putExtras(extras);

                startActivityForResult(i, ACCOUNT_REQUEST);
            }
        });

        // Opens the payment status picker; the result returns under PAYMENT_STATUS_REQUEST and
        // replaces selectedPaymentStatusId.
        layoutPaymentStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ACTIVITY, PaymentStatusActivity.class);

                Bundle extras = new Bundle();
                extras.putInt("param_list_mode", 0);
                extras.putStringArray("param_init_data", selectedPaymentStatusId);
                i.putExtras(extras);

                startActivityForResult(i, PAYMENT_STATUS_REQUEST);
            }
        });

        // The picker starts at the date shown on the button, or at today when the button is blank.
        // The chosen date is built as year-month-day with a one-based month, so month index 0
        // becomes 1, and formatDateFromSQLStyle turns it into the displayed text.
        txtDateFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                if (Utils.isNotBlank(txtDateFrom.getText())) {
                    // The button text is parsed with APPLICATION_DATE_PATTERN, the same pattern
                    // validated uses, so every writer of these buttons must produce that format.
                    c.setTime(Utils.toDate(Utils.toString(txtDateFrom.getText()), Constant.APPLICATION_DATE_PATTERN));
                }

                DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String curDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        String text = Utils.formatDateFromSQLStyle(curDate);
                        txtDateFrom.setText(text);
                    }
                };
                DatePickerDialog dlg = new DatePickerDialog(ACTIVITY, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dlg.show();
            }
        });

        // Same flow as txtDateFrom, writing the chosen date into txtDateTo.
        txtDateTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                if (Utils.isNotBlank(txtDateTo.getText())) {
                    c.setTime(Utils.toDate(Utils.toString(txtDateTo.getText()), Constant.APPLICATION_DATE_PATTERN));
                }

                DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String curDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        String text = Utils.formatDateFromSQLStyle(curDate);
                        txtDateTo.setText(text);
                    }
                };
                DatePickerDialog dlg = new DatePickerDialog(ACTIVITY, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dlg.show();
            }
        });

        // Same flow for the created-date bounds; validated compares neither created nor modified
        // dates, so these ranges are passed on unchecked.
        txtCreatedDateFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                if (Utils.isNotBlank(txtCreatedDateFrom.getText())) {
                    c.setTime(Utils.toDate(Utils.toString(txtCreatedDateFrom.getText()), Constant.APPLICATION_DATE_PATTERN));
                }

                DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String curDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        String text = Utils.formatDateFromSQLStyle(curDate);
                        txtCreatedDateFrom.setText(text);
                    }
                };
                DatePickerDialog dlg = new DatePickerDialog(ACTIVITY, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dlg.show();
            }
        });

        txtCreatedDateTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                if (Utils.isNotBlank(txtCreatedDateTo.getText())) {
                    c.setTime(Utils.toDate(Utils.toString(txtCreatedDateTo.getText()), Constant.APPLICATION_DATE_PATTERN));
                }

                DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String curDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        String text = Utils.formatDateFromSQLStyle(curDate);
                        txtCreatedDateTo.setText(text);
                    }
                };
                DatePickerDialog dlg = new DatePickerDialog(ACTIVITY, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dlg.show();
            }
        });

        // Same flow for the modified-date bounds, each button opening its own picker at its own
        // current text.
        txtModifiedDateFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                if (Utils.isNotBlank(txtModifiedDateFrom.getText())) {
                    c.setTime(Utils.toDate(Utils.toString(txtModifiedDateFrom.getText()), Constant.APPLICATION_DATE_PATTERN));
                }

                DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String curDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        String text = Utils.formatDateFromSQLStyle(curDate);
                        txtModifiedDateFrom.setText(text);
                    }
                };
                DatePickerDialog dlg = new DatePickerDialog(ACTIVITY, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dlg.show();
            }
        });

        txtModifiedDateTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                if (Utils.isNotBlank(txtModifiedDateTo.getText())) {
                    c.setTime(Utils.toDate(Utils.toString(txtModifiedDateTo.getText()), Constant.APPLICATION_DATE_PATTERN));
                }

                DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String curDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        String text = Utils.formatDateFromSQLStyle(curDate);
                        txtModifiedDateTo.setText(text);
                    }
                };
                DatePickerDialog dlg = new DatePickerDialog(ACTIVITY, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dlg.show();
            }
        });

        // Checks or clears every tag box to match the toggle; afterwards each box can still be
        // changed by itself.
        chkToggleTags.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int n = layoutTags.getChildCount();
                for (int i = 0; i < n; i++) {
                    CheckBox chkTag = (CheckBox) layoutTags.getChildAt(i);
                    chkTag.setChecked(isChecked);
                }
            }
        });

        // One unchecked box per tag from the database; the box text is the only link between a box
        // and its tag, used by restore, load and getSelectedTags. A null list leaves layoutTags
        // with no boxes.
        String[] uniqueTagList = Utils.getTagsList(dbAdapter);
        if (uniqueTagList != null) {
            for (String tag : uniqueTagList) {
                CheckBox chkTag = new CheckBox(this);
                chkTag.setText(tag);
                chkTag.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                layoutTags.addView(chkTag);
            }
        }
    }

    /**
     * Callers read indexes 0 to 2 of the result, so the parameter needs at least three
     * '-'-separated parts.
     */
    private String[] getDateFromParam(String strDate) {
        return strDate.split("-");
    }

    /**
     * Sets the from-date parts to today and writes them through updateDate into whichever field
     * selectedDate currently names.
     */
    private void updateToday() {
        Calendar today = Calendar.getInstance();
        fromYear = today.get(Calendar.YEAR);
        fromMonth = today.get(Calendar.MONTH);
        fromDay = today.get(Calendar.DAY_OF_MONTH);
        updateDate();
    }

    /**
     * Only RESULT_OK replies are applied, so a cancelled picker keeps the previous selection. Each
     * picker returns two parallel arrays: param_checked_id becomes the filter, and
     * param_checked_item is joined with newlines for the label, which falls back to the 'all'
     * string when the join is blank.
     */
    @Override
    protected void onActivityResult(final int REQUEST_CODE, final int RESULT_CODE, final Intent data) {
        if (RESULT_CODE != RESULT_OK) {
            // do nothing
        } else {
            String str;
            switch (REQUEST_CODE) {
                // No picker is started with USER_REQUEST in this class; the case exists only so
                // that reply is ignored.
                case USER_REQUEST:
                    // do nothing
                    break;
                case CATEGORY_REQUEST:
                    selectedCategoryId = data.getStringArrayExtra("param_checked_id");
                    String[] checkedItemCategory = data.getStringArrayExtra("param_checked_item");
                    str = Utils.joinArray(checkedItemCategory, "\n");
                    txtSelectedCategory.setText(Utils.isNotBlank(str) ? str : getResources().getString(R.string.all));
                    break;
                case ACCOUNT_REQUEST:
                    selectedAccountId = data.getStringArrayExtra("param_checked_id");
                    String[] checkedIemAccount = data.getStringArrayExtra("param_checked_item");
                    str = Utils.joinArray(checkedIemAccount, "\n");
                    txtSelectedAccount.setText(Utils.isNotBlank(str) ? str : getResources().getString(R.string.all));
                    break;
                case PAYMENT_STATUS_REQUEST:
                    selectedPaymentStatusId = data.getStringArrayExtra("param_checked_id");
                    String[] checkedItemPmtStatus = data.getStringArrayExtra("param_checked_item");
                    str = Utils.joinArray(checkedItemPmtStatus, "\n");
                    txtSelectedPaymentStatus.setText(Utils.isNotBlank(str) ? str : getResources().getString(R.string.all));
                    break;
            }
        }

        // super is called after the switch, so the fields are updated before any base-class
        // handling of the result.
        super.onActivityResult(REQUEST_CODE, RESULT_CODE, data);
    }

    /**
     * Collects every range error into one toast instead of stopping at the first. Amounts 50 to 20
     * give the amount message because 20 is less than 50, while equal bounds pass; a range with a
     * blank end is not checked.
     */
    private boolean validated() {
        boolean valid = true;
        String strErr = "";

        if (Utils.isNotBlank(txtAmountFrom.getText()) && Utils.isNotBlank(txtAmountTo.getText())) {
            if (Utils.toDouble(txtAmountTo.getText()) < Utils.toDouble(txtAmountFrom.getText())) {
                strErr += getResources().getString(R.string.amount_range_invalid) + "\n";
            }
        }

        if (Utils.isNotBlank(txtDateFrom.getText()) && Utils.isNotBlank(txtDateTo.getText())) {
            Date fromDate = Utils.toDate(txtDateFrom.getText().toString(), Constant.APPLICATION_DATE_PATTERN);
            Date toDate = Utils.toDate(txtDateTo.getText().toString(), Constant.APPLICATION_DATE_PATTERN);
            // If either date text fails to parse into a Date the comparison is skipped, so an
            // unparsable date does not block the search.
            if ((toDate != null) && (fromDate != null)) {
                if (toDate.before(fromDate)) {
                    // The date message comes last, so it needs no trailing newline, unlike the
                    // amount message above it.
                    strErr += getResources().getString(R.string.date_range_invalid);
                }
            }
        }

        if (strErr.length() > 0) {
            Toast.makeText(this, strErr, Toast.LENGTH_LONG).show();
            valid = false;
        }

        return valid;
    }

    /**
     * Sends all filters as extras: text fields go as raw strings and id arrays unchanged, so the
     * result screen interprets blanks and nulls. An empty account selection only shows a warning
     * and the search still runs.
     */
    public void doSearch() {
        if (validated()) {
            if ((selectedAccountId == null) || (selectedAccountId.length == 0)) {
                Toast.makeText(ACTIVITY, getResources().getString(R.string.multi_currencies_selected_warning), Toast.LENGTH_LONG).show();
            }

            // Refreshes selectedTags so the extras carry the boxes checked right now.
            getSelectedTags();
            Intent i = new Intent(this, SearchResultActivity.class);

            Bundle extras = new Bundle();
            extras.putString("transaction_name", Utils.toString(txtTransactionName.getText()));
            extras.putString("receipt", Utils.toString(txtReceipt.getText()));
            extras.putString("contact", Utils.toString(txtContact.getText()));
            extras.putString("description", Utils.toString(txtDescription.getText()));
            extras.putString("amount_from", Utils.toString(txtAmountFrom.getText()));
            extras.putString("amount_to", Utils.toString(txtAmountTo.getText()));
            extras.putString("date_from", Utils.toString(txtDateFrom.getText()));
            extras.putString("date_to", Utils.toString(txtDateTo.getText()));
            extras.putStringArray("categories", selectedCategoryId);
            extras.putStringArray("account", selectedAccountId);
            extras.putStringArray("payment_status", selectedPaymentStatusId);
            extras.putStringArray("tags", selectedTags);

            // The spinner position selects the matching code from transactionValue, the same
            // lookup doSaveSearchForm uses.
            extras.putString("transaction_type", transactionValue[spnTransaction.getSelectedItemPosition()]);

            extras.putString("created_date_from", Utils.toString(txtCreatedDateFrom.getText()));
            extras.putString("created_date_to", Utils.toString(txtCreatedDateTo.getText()));
            extras.putString("modified_date_from", Utils.toString(txtModifiedDateFrom.getText()));
            extras.putString("modified_date_to", Utils.toString(txtModifiedDateTo.getText()));

            i.putExtras(extras);
            startActivity(i);

        }
    }

    /**
     * Deletes one saved_search row, binding the id as a query argument.
     */
    private void doDelete(int id) {
        dbAdapter.openDataBase();
        String whereClause = "id=?";
        String[] whereArgs = {Utils.toString(id)};
        dbAdapter.deleteRecordInDB("saved_search", whereClause, whereArgs);
        dbAdapter.close();
    }

    /**
     * Rebuilds selectedTags from the checkboxes: the checked texts, in box order. For example, 5
     * boxes with the 2nd and 4th checked give {second, fourth}.
     */
    private void getSelectedTags() {
        int n = layoutTags.getChildCount();
        selectedTags = new String[n];

        int j = 0;
        for (int i = 0; i < n; i++) {
            CheckBox chkTag = (CheckBox) layoutTags.getChildAt(i);
            if (chkTag.isChecked()) {
                selectedTags[j++] = Utils.toString(chkTag.getText());
            }
        }
        // The array was sized for every box; copyOf drops the unfilled tail, so its length equals
        // the number of checked boxes and no null entries remain.
        selectedTags = Arrays.copyOf(selectedTags, j);
    }

    /**
     * Rebuilds the form from one saved_search row, keeping the database open until all its queries
     * finish. Each stored comma-joined id list goes into an id IN (...) query, and the matching
     * rows refill both the selected id array and its label, in the order the query returns them.
     */
    private void doLoadSearchData(int id) {
        dbAdapter.openDataBase();
        String query = "select * from saved_search where id = ?";
        String[] selectionArgs = {Utils.toString(id)};
        HashMap<String, Object> map = dbAdapter.getRecord(query, selectionArgs);

        // Category
        query = "select * from category where id in (" + Utils.toString(map.get("categories")) + ")";
        selectionArgs = new String[]{};
        ArrayList<HashMap<String, Object>> list = dbAdapter.getMapList(query, selectionArgs);

        selectedCategoryId = new String[list.size()];
        String[] checkedItemCategory = new String[list.size()];

        if (list.size() > 0) {
            int i = 0;
            for (HashMap<String, Object> hashMap : list) {
                selectedCategoryId[i] = Utils.toString(hashMap.get("id"));

                String name = Utils.toString(hashMap.get("name"));
                // The category with id 0 is shown with the no_category label instead of its stored
                // name.
                if (Utils.toInteger(hashMap.get("id")) == 0) {
                    name = getResources().getString(R.string.no_category);
                }
                checkedItemCategory[i] = name;
                i++;
            }
            String str = Utils.joinArray(checkedItemCategory, "\n");
            txtSelectedCategory.setText(str);
        } else {
            txtSelectedCategory.setText(getResources().getString(R.string.all));
        }

        // Account
        query = "select a.id, a.name as account_name, u.name as user_name from account a inner join user u on a.user_id = u.id where a.id in ("
                + Utils.toString(map.get("account")) + ")";

        selectionArgs = new String[]{};
        list = dbAdapter.getMapList(query, selectionArgs);

        selectedAccountId = new String[list.size()];
        // The label buffer from the category step is reused for accounts and payment statuses,
        // sized anew each time.
        checkedItemCategory = new String[list.size()];

        if (list.size() > 0) {
            int i = 0;
            for (HashMap<String, Object> hashMap : list) {
                selectedAccountId[i] = Utils.toString(hashMap.get("id"));
                checkedItemCategory[i] = Utils.toString(hashMap.get("user_name")) + ":" + Utils.toString(hashMap.get("account_name"));
                i++;
            }
            String str = Utils.joinArray(checkedItemCategory, "\n");
            txtSelectedAccount.setText(str);
        } else {
            // default is no selected item. assume all
            txtSelectedAccount.setText(getResources().getString(R.string.all));
        }

        // Payment status
        query = "select * from payment_status where id in (" + Utils.toString(map.get("payment_status")) + ")";
        selectionArgs = new String[]{};
        list = dbAdapter.getMapList(query, selectionArgs);

        selectedPaymentStatusId = new String[list.size()];
        checkedItemCategory = new String[list.size()];

        if (list.size() > 0) {
            int i = 0;
            for (HashMap<String, Object> hashMap : list) {
                selectedPaymentStatusId[i] = Utils.toString(hashMap.get("id"));
                checkedItemCategory[i] = Utils.toString(hashMap.get("name"));
                i++;
            }
            String str = Utils.joinArray(checkedItemCategory, "\n");
            txtSelectedPaymentStatus.setText(str);
        } else {
            // default is no selected item. assume all
            txtSelectedPaymentStatus.setText(getResources().getString(R.string.all));
        }

        // Splitting an empty tags value still gives one empty element, so the block runs and every
        // box is cleared, then checked again only if its text matches a stored tag, ignoring case.
        String[] tags = Utils.toString(map.get("tags")).split(",");
        if (tags.length > 0) {
            int childCount = layoutTags.getChildCount();
            for (int i = 0; i < childCount; i++) {
                CheckBox chkTag = (CheckBox) layoutTags.getChildAt(i);
                chkTag.setChecked(false);

                for (String tag : tags) {
                    if (Utils.toString(chkTag.getText()).equalsIgnoreCase(tag)) {
                        chkTag.setChecked(true);
                    }
                }

            }
        }

        // The stored code is mapped back to a spinner position: expense to 1, income to 2,
        // anything else to 0, which assumes that order in transactionArray.
        if ("expense".equals(Utils.toString(map.get("transaction_type")))) {
            spnTransaction.setSelection(1);
        } else if ("income".equals(Utils.toString(map.get("transaction_type")))) {
            spnTransaction.setSelection(2);
        } else {
            spnTransaction.setSelection(0);
        }

        // Text fields are restored as stored; dates were saved as displayed text, so no conversion
        // is needed here.
        txtTransactionName.setText(Utils.toString(map.get("transaction_name")));
        txtReceipt.setText(Utils.toString(map.get("receipt")));
        txtContact.setText(Utils.toString(map.get("contact")));
        txtDescription.setText(Utils.toString(map.get("description")));
        txtAmountFrom.setText(Utils.toString(map.get("amount_from")));
        txtAmountTo.setText(Utils.toString(map.get("amount_to")));
        txtDateFrom.setText(Utils.toString(map.get("date_from")));
        txtDateTo.setText(Utils.toString(map.get("date_to")));

        txtCreatedDateFrom.setText(Utils.toString(map.get("created_date_from")));
        txtCreatedDateTo.setText(Utils.toString(map.get("created_date_to")));
        txtModifiedDateFrom.setText(Utils.toString(map.get("modified_date_from")));
        txtModifiedDateTo.setText(Utils.toString(map.get("modified_date_to")));

        // Closed only after every lookup above, since each query in this method uses the open
        // connection.
        dbAdapter.close();
    }

    /**
     * Inserts the current form as a new saved_search row, so saving under an existing name adds
     * another row. Id arrays and tags are joined with commas, the format that doLoadSearchData
     * splits or places into IN (...).
     */
    private void doSaveSearchForm() {
        dbAdapter.openDataBase();
        // Tags are collected after the database opens but before the values are built, so the row
        // gets the boxes checked now.
        getSelectedTags();

        ContentValues initialValues = new ContentValues();
        initialValues.put("search_name", Utils.toString(defaultSearchName));
        initialValues.put("transaction_name", Utils.toString(txtTransactionName.getText()));
        initialValues.put("receipt", Utils.toString(txtReceipt.getText()));
        initialValues.put("amount_from", Utils.toString(txtAmountFrom.getText()));
        initialValues.put("amount_to", Utils.toString(txtAmountTo.getText()));
        initialValues.put("date_from", Utils.toString(txtDateFrom.getText()));
        initialValues.put("date_to", Utils.toString(txtDateTo.getText()));
        initialValues.put("created_date_from", Utils.toString(txtCreatedDateFrom.getText()));
        initialValues.put("created_date_to", Utils.toString(txtCreatedDateTo.getText()));
        initialValues.put("modified_date_from", Utils.toString(txtModifiedDateFrom.getText()));
        initialValues.put("modified_date_to", Utils.toString(txtModifiedDateTo.getText()));
        initialValues.put("categories", Utils.joinArray(selectedCategoryId, ","));
        initialValues.put("account", Utils.joinArray(selectedAccountId, ","));
        initialValues.put("payment_status", Utils.joinArray(selectedPaymentStatusId, ","));
        initialValues.put("contact", Utils.toString(txtContact.getText()));
        initialValues.put("description", Utils.toString(txtDescription.getText()));
        initialValues.put("tags", Utils.joinArray(selectedTags, ","));

        initialValues.put("transaction_type", transactionValue[spnTransaction.getSelectedItemPosition()]);

        // The insert result counts as success only when greater than zero; otherwise a failure
        // alert is shown.
        if (dbAdapter.insertRecordsInDB("saved_search", null, initialValues) > 0) {
            Toast.makeText(ACTIVITY, getResources().getString(R.string.saved_success), Toast.LENGTH_SHORT).show();
        } else {
            Utils.alert(ACTIVITY, getResources().getString(R.string.saved_failed));
        }
        dbAdapter.close();
    }

    /**
     * Closes the screen without searching or saving.
     */
    public void onClick_btnCancel(View view) {
        finish();
    }

    /**
     * Listener for the dialogs from onCreateDialog: it stores the picked parts into the from or to
     * set chosen by selectedDate, then writes the field through updateDate. The date buttons use
     * their own local listeners instead.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    if (selectedDate == FROM_DATE_DIALOG_ID) {
                        fromYear = year;
                        fromMonth = monthOfYear;
                        fromDay = dayOfMonth;
                    } else {
                        toYear = year;
                        toMonth = monthOfYear;
                        toDay = dayOfMonth;
                    }
                    updateDate();
                }
            };

    /**
     * Rebuilds the text from the stored parts as yyyy-MM-dd, adding 1 to the zero-based month,
     * then formats it in APPLICATION_DATE_PATTERN. fromMonth 2 and fromDay 7 give month text 3 and
     * day text 7 before parsing.
     */
    private void updateDate() {
        if (selectedDate == FROM_DATE_DIALOG_ID) {
            Date date = Utils.toDate(fromYear + "-" + (fromMonth + 1) + "-" + fromDay, "yyyy-MM-dd");
            txtDateFrom.setText(Utils.formatDate(date, Constant.APPLICATION_DATE_PATTERN));
        } else {
            Date date = Utils.toDate(toYear + "-" + (toMonth + 1) + "-" + toDay, "yyyy-MM-dd");
            txtDateTo.setText(Utils.formatDate(date, Constant.APPLICATION_DATE_PATTERN));
        }
    }

    /**
     * Creates a date picker for either dialog id, attached to mDateSetListener; any other id
     * returns null, meaning no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case FROM_DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, mDateSetListener, fromYear, fromMonth, fromDay);
                break;
            case TO_DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, mDateSetListener, fromYear, fromMonth, fromDay);
                break;
        }
        return dialog;
    }

    /**
     * Transaction type codes aligned with the spinner entries, loaded in initializeUI before any
     * search or save can read them.
     */
    String[] transactionValue;
}
