/*
 * Runs one of two background jobs behind a progress dialog, then closes and passes an integer
 * result code back to the caller. When the intent asks for a first start or a reference refresh,
 * onCreate counts the events of the bundled daily XML resource and hands a fresh parser to
 * InitializeReferenceTask, which fills ref_currency and can also fill date_currency from it.
 * Otherwise UpdateCurrencyTask downloads the rates feed for sel_date and upserts ref_currency and
 * date_currency for each Valute element. It then records ruble and optional basket figures, and it
 * may fetch the previous day's feed to fill in daily dynamic values. Both tasks share the dialog
 * pd, the DatabaseAdapter and the XMLlenght counter that sizes the progress bar.
 */
package ru.telroria.currency.lite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import java.io.StringReader;
import java.math.BigDecimal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Is driven by the intent extras read in onCreate and ends itself from a task or a dialog cancel.
 * The result code set just before finish tells the caller how the job ended.
 */
public class UpdateCurrencyTaskActivity extends Activity {

    /**
     * Shared by both tasks, which set it up in onPreExecute, advance it while parsing and dismiss
     * it at the end. onCreate starts only one of the two tasks, so they never drive it at the same
     * time.
     */
    ProgressDialog pd;
    SharedPreferences sp, sp_default;
    /**
     * Opened and closed around each parsing pass inside the tasks, not kept open for the
     * activity's lifetime.
     */
    DatabaseAdapter dbHelper;
    UpdateCurrencyTask update_currency_task;
    InitializeReferenceTask initialize_ref_task;
    /**
     * Base address of the daily rates feed; a date string is appended directly, as in URL +
     * sel_date, so the date must already be in the form the feed accepts.
     */
    String URL = "https://www.cbr.ru/scripts/XML_daily.asp?date_req=";
    String yesterday_date;
    String sel_date;
    String sel_currency;
    /**
     * Number of parser events in the document being processed, found by a full counting walk; it
     * becomes the progress maximum because each event advances the bar by one. It is written on
     * the background thread and read by onProgressUpdate on the UI thread.
     */
    int XMLlenght = 0;
    /**
     * Either flag being true selects reference initialization over the online update;
     * need_update_ref also controls whether eng_name is rewritten on existing rows and blocks
     * date_currency writes.
     */
    Boolean need_update_ref;
    Boolean first_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp_default = PreferenceManager.getDefaultSharedPreferences(this);

        sp = getSharedPreferences("currency_pref", MODE_PRIVATE);

        // The theme is applied before setContentView so the layout inflates with it; any value
        // other than "white", including the default "black", keeps the theme set elsewhere.
        if (sp_default.getString("app_theme", "black").equals("white")) {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.activity_task);
        pd = new ProgressDialog(this);
        dbHelper = new DatabaseAdapter(this);

        Intent intent = getIntent();
        // Missing extras default to false for the flags and to null for the strings; a null
        // sel_date would be appended to URL as the text "null".
        first_start = intent.getBooleanExtra("first_start", false);
        need_update_ref = intent.getBooleanExtra("need_update_ref", false);
        sel_date = intent.getStringExtra("sel_date");
        yesterday_date = intent.getStringExtra("yesterday_date");
        sel_currency = intent.getStringExtra("sel_currency");

        if (first_start || need_update_ref) {
            // Walks the whole resource once only to count events for the progress maximum; the
            // walk leaves the parser at END_DOCUMENT, so it is closed and a fresh one is fetched
            // for the task. If the walk fails partway, XMLlenght keeps the count reached so far.
            XmlResourceParser xpp = getResources().getXml(R.xml.daily);
            try {
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    XMLlenght++;
                    xpp.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            xpp.close();
            xpp = getResources().getXml(R.xml.daily);
            // The task closes this parser in its own finally block, so nothing here closes it
            // after execute.
            initialize_ref_task = new InitializeReferenceTask();
            initialize_ref_task.execute(xpp);
        } else {
            // doInBackground reads urlsite[1] only to test it for null; its second download is
            // built from the feed's own date, not from yesterday_date.
            update_currency_task = new UpdateCurrencyTask();
		    /* if enabled daily dynamic, than get currency for today's and yesterday's date */
            if (sp_default.getBoolean("daily_dynamic", false))
                update_currency_task.execute(URL + sel_date, URL + yesterday_date);
            else
                update_currency_task.execute(URL + sel_date, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Loads currency data from the XmlPullParser passed as the first execute argument, inside one
     * database transaction. It returns 3 in the initialization modes, 4 or 5 otherwise, and 2 on
     * any exception.
     */
    class InitializeReferenceTask extends AsyncTask<XmlPullParser, String, Integer> {
        /**
         * Holds the ValCurs Date after the parse loop ends, for the ruble record and the final
         * date comparison.
         */
        String ValutaDate = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (first_start || need_update_ref)
                pd.setMessage(getResources().getString(R.string.title_reference_currency_initializing));
            else
                pd.setMessage(getResources().getString(R.string.title_updating_currency) + " (" + sel_date + ")");
            // Determinate bar sized by the event count from onCreate; doInBackground adds one per
            // event, so the bar reaches its maximum at END_DOCUMENT.
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(false);
            pd.setMax(XMLlenght);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.show();
            // With setCancelable(false) the back key cannot cancel the dialog, so this listener
            // runs only if cancel() is called on the dialog; it then stops the task and finishes
            // with result 6.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    initialize_ref_task.cancel(false);
                    setResult(6);
                    finish();
                }
            });
        }

        @Override
        protected Integer doInBackground(XmlPullParser... xml_file) {
            // Per-Valute values are gathered from child text, written out on the Valute end tag
            // and then reset, so an element missing a child does not inherit the previous
            // element's value.
            String GUID = "";
            String ValutaName = "";
            String ValutaEngName = "";
            String ValutaNumCode = "";
            String ValutaCharCode = "";
            Integer ValutaNominal = 0;
            String ValutaCurrency = "0";
            XmlPullParser xpp = xml_file[0];
            Cursor c;
            // All writes below share one transaction that is marked successful only after the
            // whole document is walked; the finally block always ends it and closes both the
            // database and the resource parser.
            dbHelper.open();
            dbHelper.BeginTransaction();
            try {
                String TagName = "";
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    // One step per parser event, matching how XMLlenght was counted.
                    pd.incrementProgressBy(1);
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_TAG:
                            // TagName remembers the last opened element, so the next TEXT event is
                            // credited to it.
                            TagName = xpp.getName();
                            // The Valute ID attribute becomes GUID, the key used for every table
                            // touched below.
                            if (xpp.getName().equals("Valute")) {
                                for (int i = 0; i < xpp.getAttributeCount(); i++)
                                    if (xpp.getAttributeName(i).equals("ID")) {
                                        GUID = xpp.getAttributeValue(i);
                                    }
                            }

                            // The ValCurs Date is kept exactly as written; unlike
                            // UpdateCurrencyTask, no "/" is replaced here.
                            if (xpp.getName().equals("ValCurs")) {
                                for (int i = 0; i < xpp.getAttributeCount(); i++)
                                    if (xpp.getAttributeName(i).equals("Date")) {
                                        ValutaDate = xpp.getAttributeValue(i);
                                    }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // On the Valute end tag, ref_currency is upserted by GUID: update when
                            // a row exists, otherwise insert.
                            if (xpp.getName().equals("Valute")) {
                                ContentValues cv = new ContentValues();
                                cv.put("GUID", GUID);
                                cv.put("name", ValutaName);
                                // eng_name is written on update only in reference-refresh mode;
                                // the insert branch always adds it for new rows.
                                if (need_update_ref)
                                    cv.put("eng_name", ValutaEngName);
                                cv.put("num_code", ValutaNumCode);
                                cv.put("char_code", ValutaCharCode);
                                cv.put("nominal", ValutaNominal);
                                c = dbHelper.query("ref_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
                                if (c.moveToFirst())
                                    dbHelper.update("ref_currency", cv, "GUID=?", new String[]{GUID});
                                else {
                                    cv.put("eng_name", ValutaEngName);
                                    dbHelper.insert("ref_currency", null, cv);
                                }
                                c.close();

                                // date_currency is skipped in refresh mode and whenever
                                // ValutaCurrency still equals "0", which covers an element with no
                                // Value text.
                                if (!need_update_ref && !ValutaCurrency.equals("0")) {
                                    cv = new ContentValues();
                                    cv.put("GUID", GUID);
                                    cv.put("date", sel_date);
                                    cv.put("real_date", ValutaDate);
                                    cv.put("currency", ValutaCurrency);
                                    // On first start, rows get placeholder dynamics "0,0000" dated
                                    // "01.01.1900"; otherwise an update leaves the stored dynamic
                                    // columns as they are.
                                    if (first_start) {
                                        cv.put("daily_dynamic", "0,0000");
                                        cv.put("daily_dynamic_date", "01.01.1900");
                                    }
                                    c = dbHelper.query("date_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
                                    if (c.moveToFirst()) {
                                        dbHelper.update("date_currency", cv, "GUID=?", new String[]{GUID});
                                    } else {
                                        dbHelper.insert("date_currency", null, cv);
                                    }
                                    c.close();
                                }

                                TagName = "";
                                GUID = "";
                                ValutaName = "";
                                ValutaEngName = "";
                                ValutaNumCode = "";
                                ValutaCharCode = "";
                                ValutaNominal = 0;
                                ValutaCurrency = "0";
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Depth 3 is text directly inside a child of Valute, with ValCurs at 1
                            // and Valute at 2, so whitespace between Valute's children, at depth
                            // 2, is ignored.
                            if (xpp.getDepth() == 3) {
                                if (TagName.equals("Name"))
                                    ValutaName = xpp.getText();
                                if (TagName.equals("EngName"))
                                    ValutaEngName = xpp.getText();
                                if (TagName.equals("NumCode"))
                                    ValutaNumCode = xpp.getText();
                                if (TagName.equals("CharCode"))
                                    ValutaCharCode = xpp.getText();
                                // A Nominal that is not an integer throws NumberFormatException,
                                // which stops the walk and returns 2 without
                                // SetTransactionSuccessful.
                                if (TagName.equals("Nominal"))
                                    ValutaNominal = Integer.parseInt(xpp.getText());
                                if (TagName.equals("Value"))
                                    ValutaCurrency = xpp.getText();
                            }
                            break;
                    }
                    xpp.next();
                }
                // Outside both initialization modes, the ruble rate is recorded for sel_date
                // against the document date, and its daily dynamic for yesterday_date with false
                // as the flag.
                if (!first_start && !need_update_ref) {
                    UpdateCurrencyTaskAdapter.RecordRubleRate(sel_date, ValutaDate, dbHelper);
                    UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(yesterday_date, dbHelper, false);
                }
                dbHelper.SetTransactionSuccessful();
                pd.dismiss();
                // Result codes: 3 for either initialization mode; otherwise 5 when the document's
                // date differs from sel_date and 4 when it matches.
                if (!first_start && !need_update_ref) {
                    if (!ValutaDate.equals(sel_date))
                        return 5;
                    else
                        return 4;
                } else
                    return 3;
            } catch (Exception e) {
                // Any failure, parse or database, yields 2, and the finally block still ends the
                // transaction and closes resources.
                pd.dismiss();
                return 2;
            } finally {
                dbHelper.EndTransaction();
                dbHelper.close();
                ((XmlResourceParser) xpp).close();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On the UI thread the code becomes the activity result for the caller, and finish
            // closes this screen.
            super.onPostExecute(result);
            pd.dismiss();
            setResult(result);
            finish();
        }
    }

    /**
     * Downloads and applies the rates feed; execute takes the feed URL and either a second URL or
     * null. It returns 1 when the download cannot be set up for parsing, 2 on a failure during the
     * database passes, 4 when the feed is dated query_date, and 5 or 6 when it is not, with 6 when
     * tomorrow_rate is on.
     */
    class UpdateCurrencyTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog stays indeterminate and cancelable during the download; the first
            // progress update switches it to a determinate bar and makes it non-cancelable.
            pd.setIndeterminate(true);
            pd.setMessage(getResources().getString(R.string.title_request_currency_rates) + " (" + sel_date + ")");
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) does not interrupt doInBackground; the activity finishes with
                    // RESULT_CANCELED regardless.
                    update_currency_task.cancel(false);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            pd.show();
        }

        @Override
        protected Integer doInBackground(String... urlsite) {
            String ValutaDate = "";
            String GUID = "";
            String ValutaName = "";
            String ValutaNumCode = "";
            String ValutaCharCode = "";
            Integer ValutaNominal = 0;
            String ValutaCurrency = "0";
            int result = 0;
            /* skip daily dynamic updating if needed */
            Boolean no_daily_dynamic = urlsite[1] == null;
            Boolean need_request_daily_dynamic = false;
            Boolean tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
            String query_date, next_date;
            Cursor c;

            // tomorrow_rate shifts both dates one day forward: with it, query_date is tomorrow and
            // next_date today; without it, today and yesterday.
            if (tomorrow_rate) {
                query_date = DateAdapter.GetTomorrowDateInFormat();
                next_date = DateAdapter.GetCurrentDateInFormat();
            } else {
                query_date = DateAdapter.GetCurrentDateInFormat();
                next_date = DateAdapter.GetYesterdayDateInFormat();
            }
            // Starts as next_date and is replaced by the day before the feed's ValCurs Date once
            // that date parses.
            String ValutaDailyDynamicDate = next_date;

            // The downloaded text goes straight into a StringReader; if it is null or not
            // well-formed XML, the setup below throws and the task returns 1 before touching the
            // database.
            String XML_string = UpdateCurrencyTaskAdapter.GetDatafromURL(urlsite[0]);
            XmlPullParser xpp = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(XML_string));
                // Counting walk as in onCreate, one per event added to XMLlenght, then the parser
                // is reset with a new reader over the same string for the real pass.
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    XMLlenght++;
                    xpp.next();
                }
                xpp.setInput(new StringReader(XML_string));
            } catch (Exception e) {
                return 1;
            }
            if (xpp != null) {

                // As in InitializeReferenceTask, this pass runs in one transaction ended in
                // finally, whatever the outcome.
                dbHelper.open();
                dbHelper.BeginTransaction();
                try {
                    String TagName = "";
                    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                        // (1, 1) for every event: onProgressUpdate reapplies the update message
                        // and maximum and steps the bar by one.
                        publishProgress(1, 1);
                        switch (xpp.getEventType()) {
                            case XmlPullParser.START_TAG:
                                TagName = xpp.getName();
                                if (xpp.getName().equals("Valute")) {
                                    for (int i = 0; i < xpp.getAttributeCount(); i++)
                                        if (xpp.getAttributeName(i).equals("ID")) {
                                            GUID = xpp.getAttributeValue(i);
                                        }
                                }
                                if (xpp.getName().equals("ValCurs")) {
                                    for (int i = 0; i < xpp.getAttributeCount(); i++)
                                        if (xpp.getAttributeName(i).equals("Date")) {
                                            // Replacing "/" with "." lets ValutaDate be compared
                                            // by string equality with query_date and next_date
                                            // further down.
                                            ValutaDate = xpp.getAttributeValue(i).replace("/", ".");

                                            /* day before the rates date, used for calculating dynamic */
                                            try {
                                                // If the feed date cannot be parsed, the fallback is
                                                // next_date: yesterday normally, or today with
                                                // tomorrow_rate.
                                                ValutaDailyDynamicDate = DateAdapter.GetDateInFormat(DateAdapter.GetDate(DateAdapter.ParsDateFromFormat(ValutaDate), -1));
                                            } catch (Exception e) {
                                                ValutaDailyDynamicDate = next_date;
                                            }
                                        }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                // Same ref_currency upsert as the initialization task, except that
                                // eng_name is never written here.
                                if (xpp.getName().equals("Valute")) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("GUID", GUID);
                                    cv.put("name", ValutaName);
                                    cv.put("num_code", ValutaNumCode);
                                    cv.put("char_code", ValutaCharCode);
                                    cv.put("nominal", ValutaNominal);
                                    c = dbHelper.query("ref_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
                                    if (c.moveToFirst())
                                        dbHelper.update("ref_currency", cv, "GUID=?", new String[]{GUID});
                                    else
                                        dbHelper.insert("ref_currency", null, cv);
                                    c.close();

                                    cv = new ContentValues();
                                    cv.put("GUID", GUID);
                                    // The key date is query_date normally; with tomorrow_rate, a
                                    // feed not yet dated tomorrow is filed under next_date, today.
                                    // real_date always keeps the feed's own date.
                                    if (tomorrow_rate) {
                                        if (!ValutaDate.equals(query_date))
                                            cv.put("date", next_date);
                                        else
                                            cv.put("date", query_date);
                                    } else
                                        cv.put("date", query_date);
                                    cv.put("real_date", ValutaDate);
                                    cv.put("currency", ValutaCurrency);
                                    // A new GUID is inserted without dynamic fields; an existing
                                    // row is updated with the new date, real_date and currency
                                    // plus the dynamic fields decided below.
                                    c = dbHelper.query("date_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
                                    if (!c.moveToFirst())
                                        dbHelper.insert("date_currency", null, cv);
                                    else {
                                        /* if currency dynamic not enable, set default currency dynamic fields*/
                                        if (no_daily_dynamic) {
                                            cv.put("daily_dynamic", "0,0000");
                                            cv.put("daily_dynamic_date", "01.01.1900");
                                            need_request_daily_dynamic = true;
                                        } else {
                                            // The cursor still holds the row as it was before this
                                            // update, so date and currency here are the previously
                                            // stored rate.
                                            int dateColIndex = c.getColumnIndex("date");
                                            int currencyColIndex = c.getColumnIndex("currency");
                                            int daily_dynamic_dateColIndex = c.getColumnIndex("daily_dynamic_date");

                                            try {
                                                // getString returns null for a null column, and
                                                // calling toString on it throws, which sends the row
                                                // to the placeholder branch below.
                                                String date = c.getString(dateColIndex).toString();
                                                String currency = c.getString(currencyColIndex).toString();
                                                String daily_dynamic_date = c.getString(daily_dynamic_dateColIndex).toString();
                                                // When the stored dynamic already refers to
                                                // ValutaDailyDynamicDate, the dynamic columns are
                                                // left alone. Otherwise, a stored rate dated
                                                // next_date is the previous day's value and the
                                                // dynamic is computed locally; any other stored date
                                                // flags the previous day's feed for download.
                                                if (!daily_dynamic_date.equals(ValutaDailyDynamicDate)) {
                                                    /* if not exixst daily dynamic record in database for yesterday date, than need to request it */
                                                    if (date.equals(next_date)) {
                                                        // CalcDailyDynamic receives the older stored rate
                                                        // first and the new rate second. The float is
                                                        // rounded half up to four places and its point
                                                        // becomes a comma: 2.25 is stored as "+2,2500", -1.5
                                                        // as "-1,5000", and 0 as "0,0000" with no sign.
                                                        float result_dynamic = UpdateCurrencyTaskAdapter.CalcDailyDynamic(currency, ValutaCurrency);
                                                        if (result_dynamic > 0)
                                                            cv.put("daily_dynamic", "+" + String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
                                                        else
                                                            cv.put("daily_dynamic", String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
                                                        // The dynamic is dated next_date, the date of the
                                                        // stored rate it was computed from.
                                                        cv.put("daily_dynamic_date", next_date);
                                                    } else
                                                        need_request_daily_dynamic = true;
                                                }
                                            } catch (Exception e) {
                                                // Any failure reading the old row resets the dynamic
                                                // to the "0,0000" and "01.01.1900" placeholders and
                                                // flags the previous day's feed for download.
                                                cv.put("daily_dynamic", "0,0000");
                                                cv.put("daily_dynamic_date", "01.01.1900");
                                                need_request_daily_dynamic = true;
                                            }
                                        }
                                        // The update always rewrites date, real_date and currency
                                        // for the existing row, whichever branch set the dynamic
                                        // fields.
                                        dbHelper.update("date_currency", cv, "GUID=?", new String[]{GUID});
                                    }
                                    c.close();

                                    /* if enabled, update dynamic for favorite currencys(Today - Yesterday) */
                                    if (sp_default.getBoolean("currency_rates_dynamic", false)) {
                                        // Only GUIDs present in favorite_currency get a
                                        // dynamic_currency history entry.
                                        c = dbHelper.query("favorite_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
                                        if (c.moveToFirst()) {
                                            long DynamicDate;
                                            // DynamicDate is a millisecond time: the current
                                            // moment, or that moment passed through
                                            // DateAdapter.GetDate with offset 1 when tomorrow_rate
                                            // is on and the feed is already dated query_date.
                                            if (tomorrow_rate) {
                                                if (ValutaDate.equals(query_date))
                                                    DynamicDate = DateAdapter.GetDate(System.currentTimeMillis(), 1);
                                                else
                                                    DynamicDate = System.currentTimeMillis();
                                            } else
                                                DynamicDate = System.currentTimeMillis();
                                            // Takes the latest history row not after DynamicDate.
                                            // A new entry is written only when its currency text
                                            // differs from ValutaCurrency, or when none exists, so
                                            // a run with an unchanged rate adds nothing. Errors
                                            // from RecordRateDynamic are swallowed, and the rest
                                            // of the feed is still processed.
                                            Cursor d = dbHelper.query("dynamic_currency", null, "GUID = ? and date <= ?", new String[]{GUID, String.valueOf(DynamicDate)}, null, null, "date desc");
                                            if (d.moveToFirst()) {
                                                try {
                                                    int currencyColIndex = d.getColumnIndex("currency");
                                                    String currency = d.getString(currencyColIndex).toString();
                                                    if (!currency.equals(ValutaCurrency))
                                                        UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency, DynamicDate, dbHelper);
                                                } catch (Exception e) {
                                                }
                                            } else
                                                try {
                                                    UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency, DynamicDate, dbHelper);
                                                } catch (Exception e) {
                                                }
                                            d.close();
                                        }
                                        c.close();
                                    }

                                    TagName = "";
                                    GUID = "";
                                    ValutaName = "";
                                    ValutaNumCode = "";
                                    ValutaCharCode = "";
                                    ValutaNominal = 0;
                                    ValutaCurrency = "0";
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // Same depth-3 rule as the initialization task; EngName is not
                                // read on this path.
                                if (xpp.getDepth() == 3) {
                                    if (TagName.equals("Name"))
                                        ValutaName = xpp.getText();
                                    if (TagName.equals("NumCode"))
                                        ValutaNumCode = xpp.getText();
                                    if (TagName.equals("CharCode"))
                                        ValutaCharCode = xpp.getText();
                                    if (TagName.equals("Nominal"))
                                        ValutaNominal = Integer.parseInt(xpp.getText());
                                    if (TagName.equals("Value"))
                                        ValutaCurrency = xpp.getText();
                                }
                                break;
                        }
                        xpp.next();
                    }

                    // The ruble rate uses the same key date chosen for the currency rows, with the
                    // feed's own date as the second argument.
                    if (tomorrow_rate) {
                        if (ValutaDate.equals(query_date))
                            UpdateCurrencyTaskAdapter.RecordRubleRate(query_date, ValutaDate, dbHelper);
                        else
                            UpdateCurrencyTaskAdapter.RecordRubleRate(next_date, ValutaDate, dbHelper);
                    } else
                        UpdateCurrencyTaskAdapter.RecordRubleRate(query_date, ValutaDate, dbHelper);

                    /* if enabled daily dynamic, than record dynamic for today's date into database */
                    UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate, dbHelper, !no_daily_dynamic);

                    /* if enabled currency basket, than record daily for today's date into database */
                    if (sp_default.getBoolean("use_currency_basket", false)) {
                        // The basket rate uses that same key date choice, plus the dynamic date
                        // and whether daily dynamics are enabled.
                        if (tomorrow_rate) {
                            if (ValutaDate.equals(query_date))
                                UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(query_date, ValutaDate, ValutaDailyDynamicDate, !no_daily_dynamic, dbHelper, sp_default);
                            else
                                UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(next_date, ValutaDate, ValutaDailyDynamicDate, !no_daily_dynamic, dbHelper, sp_default);
                        } else
                            UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(query_date, ValutaDate, ValutaDailyDynamicDate, !no_daily_dynamic, dbHelper, sp_default);
                        UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate, dbHelper, !no_daily_dynamic, sp_default);
                    }

                    // Marked successful before the result is chosen, and the comparisons below
                    // cannot throw, so a result of 4, 5 or 6 means this point was reached.
                    dbHelper.SetTransactionSuccessful();
                    // With tomorrow_rate on and a feed still dated today, ValutaDate differs from
                    // query_date, tomorrow, and the result is 6; with it off, a feed not dated
                    // today gives 5.
                    if (!ValutaDate.equals(query_date)) {
                        if (tomorrow_rate)
                            result = 6;
                        else
                            result = 5;
                    } else
                        result = 4;
                } catch (Exception e) {
                    // Leaves result at 2; the second request below still runs if a row flagged it
                    // before the failure.
                    result = 2;
                } finally {
                    dbHelper.EndTransaction();
                    dbHelper.close();
                }
            }
            /* if needed request daily dynamic */
            if (need_request_daily_dynamic && urlsite[1] != null) {
                // XMLlenght restarts at zero so the bar maximum reflects only this second
                // document, and (2, 0) returns the dialog to indeterminate during the download.
                XMLlenght = 0;
                publishProgress(2, 0);
                XML_string = UpdateCurrencyTaskAdapter.GetDatafromURL(URL + ValutaDailyDynamicDate);
                try {
                    xpp.setInput(new StringReader(XML_string));
                    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                        XMLlenght++;
                        xpp.next();
                    }
                    xpp.setInput(new StringReader(XML_string));
                } catch (Exception e) {
                    // A failed download or parse here only skips the second pass, so the first
                    // pass's result is kept.
                    xpp = null;
                }
                if (xpp != null) {
                    // The pass starts from the same empty GUID and "0" rate that each first-pass
                    // element starts from.
                    GUID = "";
                    ValutaCurrency = "0";
                    dbHelper.open();
                    dbHelper.BeginTransaction();
                    try {
                        String TagName = "";
                        while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                            publishProgress(2, 1);
                            switch (xpp.getEventType()) {
                                case XmlPullParser.START_TAG:
                                    TagName = xpp.getName();
                                    if (xpp.getName().equals("Valute")) {
                                        for (int i = 0; i < xpp.getAttributeCount(); i++)
                                            if (xpp.getAttributeName(i).equals("ID")) {
                                                GUID = xpp.getAttributeValue(i);
                                            }
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    // Only Value is taken from this feed; it is compared with
                                    // whatever rate date_currency now stores for the GUID.
                                    if (xpp.getDepth() == 3) {
                                        if (TagName.equals("Value"))
                                            ValutaCurrency = xpp.getText();
                                        if (TagName.equals("Nominal"))
                                            ;
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    if (xpp.getName().equals("Valute")) {
                                        ContentValues cv = new ContentValues();
                                        // For each Valute that already has a date_currency row,
                                        // the previous-day value from this feed goes first and the
                                        // stored rate second, formatted as in the first pass, and
                                        // the result is dated ValutaDailyDynamicDate. Valutes
                                        // without a stored row are skipped.
                                        cv.put("daily_dynamic_date", ValutaDailyDynamicDate);
                                        c = dbHelper.query("date_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
                                        if (c.moveToFirst()) {
                                            int currencyColIndex = c.getColumnIndex("currency");
                                            try {
                                                String currency = c.getString(currencyColIndex).toString();
                                                float result_dynamic = UpdateCurrencyTaskAdapter.CalcDailyDynamic(ValutaCurrency, currency);
                                                if (result_dynamic > 0)
                                                    cv.put("daily_dynamic", "+" + String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
                                                else
                                                    cv.put("daily_dynamic", String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
                                            } catch (Exception e) {
                                                // Replaces both fields with the placeholders,
                                                // overwriting the date set above.
                                                cv.put("daily_dynamic", "0,0000");
                                                cv.put("daily_dynamic_date", "01.01.1900");
                                            }
                                            dbHelper.update("date_currency", cv, "GUID=?", new String[]{GUID});
                                        }
                                        c.close();
                                        TagName = "";
                                        GUID = "";
                                        ValutaCurrency = "0";
                                    }
                                    break;
                            }
                            xpp.next();
                        }

                        /* if enable daily dynamic, current date change to today and daily dynamic record to update */
                        ContentValues cv = new ContentValues();
                        // The R01000 row, when present, gets only its daily_dynamic_date moved to
                        // ValutaDailyDynamicDate; its daily_dynamic value is not touched here.
                        cv.put("daily_dynamic_date", ValutaDailyDynamicDate);
                        c = dbHelper.query("date_currency", null, "GUID=?", new String[]{"R01000"}, null, null, null);
                        if (c.moveToFirst())
                            dbHelper.update("date_currency", cv, "GUID=?", new String[]{"R01000"});
                        c.close();

                        // need_request_daily_dynamic is always true on this path, so both calls
                        // receive true as their flag.
                        UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate, dbHelper, need_request_daily_dynamic);

                        /* if enabled currency basket, than change daily dynamic to today's date */
                        if (sp_default.getBoolean("use_currency_basket", false))
                            UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate, dbHelper, need_request_daily_dynamic, sp_default);

                        dbHelper.SetTransactionSuccessful();
                    } catch (Exception e) {
                        // A failure here makes the overall result 2 even when the first pass
                        // succeeded.
                        result = 2;
                    } finally {
                        dbHelper.EndTransaction();
                        dbHelper.close();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == 1) {
                if (values[1] == 1) {
                    pd.setMessage(getResources().getString(R.string.title_updating_currency) + " (" + sel_date + ")");
                    pd.setIndeterminate(false);
                    pd.setMax(XMLlenght);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setCancelable(false);
                }
            } else if (values[0] == 2) {
                if (values[1] == 0) {
                    pd.setProgress(0);
                    pd.setIndeterminate(true);
                    pd.setMessage(getResources().getString(R.string.title_request_daily_dynamic) + " (" + yesterday_date + ")");
                } else if (values[1] == 1) {
                    pd.setMessage(getResources().getString(R.string.title_updating_daily_dynamic) + " (" + yesterday_date + ")");
                    pd.setIndeterminate(false);
                    pd.setMax(XMLlenght);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setCancelable(false);
                }
            }
            // Only steps of 1 move the bar; the (2, 0) reset call adds nothing.
            if (values[1] != 0)
                pd.incrementProgressBy(values[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // After a cancel from the dialog listener, AsyncTask calls onCancelled instead of this
            // method, and the listener has already set RESULT_CANCELED and finished.
            super.onPostExecute(result);
            pd.dismiss();
            setResult(result);
            finish();
        }
    }
}
