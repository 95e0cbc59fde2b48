package com.mivitra.LeadsExtractor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.list_View_Adapter.LeadsNumbersListModel;
import com.mivitra.whatspromotion.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebScraper extends AppCompatActivity {
    /**
     * Static, so it outlives this activity, which finishes after starting LeadsContactsActivity;
     * onCreate clears it so each run starts from an empty list.
     */
    public static ArrayList<LeadsNumbersListModel> contactsData = new ArrayList<>();

    /**
     * Volatile because the background thread reads it in its loop while UI-thread handlers and
     * onDestroy write it.
     */
    public volatile boolean stopRequested = false;
    public String SEARCH = "";
    /**
     * Holds normalised numbers already added, so the same listing reached again on a later click
     * or page is not added twice.
     */
    public ArrayList<String> seenNumbers = new ArrayList<>();
    public int i = 0;
    /**
     * Lets onPageFinished start the thread only once, since a Thread object cannot be started a
     * second time.
     */
    public boolean firstLoad = true;
    public String name = "";
    public String number = "";
    public String add = "";
    /**
     * Turns false once the trial cap is hit; after that no lead is added and the count text stops
     * changing, though the loop runs until the dialog's OK sets the stop flag.
     */
    public boolean withinLimit = true;
    public WebView webView;
    public PowerManager.WakeLock wl;
    public SharedPreferences prefs;
    public TextView progress, tv, tv2;
    public final Thread scraperThread = new Thread(new Runnable() {
        @Override
        public void run() {

            while (!stopRequested) {
                // One pass covers twenty entries; with 4.5 s per entry plus 4 s after the last, a
                // page takes about 20 × 4.5 + 4 = 94 s.
                for (int index = 0; index < 20; index++) {
                    if (stopRequested) {
                        break;
                    }
                    final int finalI = index;
                    // WebView calls must run on the UI thread, so each load is posted rather than
                    // made from this thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.loadUrl(ChromeHelper.HeaderClick(finalI));
                            } catch (Exception e) {

                            }
                        }
                    });

                    try {
                        // A fixed wait gives the clicked entry time to load before the source is
                        // requested; no page-ready signal is awaited.
                        Thread.sleep(4500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestSource();

                        }
                    });

                    // After the twentieth entry, move to the next result page and give it time to
                    // load before index 0 is clicked again.
                    if (finalI >= 19) {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    webView.loadUrl(ChromeHelper.NextClicker);
                                    webView.clearCache(true);
                                } catch (Exception e) {

                                }
                            }
                        });
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                }
            }
            // Reached only after stopRequested is set, by the stop button, the trial-limit dialog
            // or the screen closing; a closed screen opens no results.
            deleteCache(getApplicationContext());
            if (isDestroyed()) {
                return;
            }
            Intent intent = new Intent(WebScraper.this, LeadsContactsActivity.class);
            startActivity(intent);
            finish();
        }
    });

    /**
     * Any failure is only printed, so a cache that cannot be cleared does not stop the results
     * screen from opening.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first: files and subfolders go first and the folder itself goes last. It stops
     * at the first failure and returns false, leaving the rest in place. It also returns false for
     * null or for a path that is neither a file nor a folder.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through OK, which sets the stop flag and
     * switches the status text to the stopping message.
     */
    public void PremiumPlan() {
        new AlertDialog.Builder(this)
                .setTitle("Premium Feature")
                .setMessage("You can extract only five leads in Trial Plan for unlimited leads please purchase premium")
                .setCancelable(false)
                .setPositiveButton("OK", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopRequested = true;
                                tv.setText("Stopping Please Wait...");
                                tv.setTextColor(getResources().getColor(R.color.main_red));
                                tv2.setText("");
                            }
                        }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen on for the whole run; it is acquired at the end of
        // onCreate and released in onDestroy.
        this.wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WHATSPROMO:SCREEN_LOCK");
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // With no extras the search term stays empty.
            SEARCH = extras.getString("SEARCH");
        }

        setContentView(R.layout.activity_web_scraper);

        contactsData.clear();

        setTitle("B2B Leads Extractor");
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }
        // These preferences supply the calling code and plan name that sourceReceived reads.
        prefs = getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
        progress = (TextView) findViewById(R.id.progressTV);
        tv = (TextView) findViewById(R.id.tv);
        tv2 = (TextView) findViewById(R.id.tv2);
        webView = (WebView) findViewById(R.id.wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.102 Safari/537.36");
        // tbm=lcl asks Google for its local-results listing.
        webView.loadUrl("https://www.google.com/search?tbm=lcl&q=" + SEARCH);
        Log.i("SCRAPER", "https://www.google.com/search?tbm=lcl&q=" + SEARCH);
        progress.setText("Please Wait\nLoading Search...");
        // Acquired with no timeout, so it is held until onDestroy.
        wl.acquire();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the scraper thread ends with the screen
        stopRequested = true;
        wl.release();

    }


    /**
     * Runs on the UI thread; any failure to load the source script is shown as a Toast instead of
     * ending the loop.
     */
    public void requestSource() {
        try {
            viewSource();
        } catch (Exception e) {
            Toast.makeText(this, "Error:" + e, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Called on the UI thread from the WebView client. It returns at once after a stop, so a
     * late-arriving source adds nothing.
     */
    public void sourceReceived(String source) {
        if (stopRequested) {
            return;
        }
        name = "";
        try {
            Document doc = Jsoup.parse(source);
            // If the GoogleWebScript2 match is missing, first() gives null and text() throws. The
            // name then comes from GoogleWebScript2a, and if that also fails the outer catch
            // handles it.
            try {
                Element div = doc.select(ChromeHelper.GoogleWebScript2).first();
                name += div.text();
            } catch (Exception e) {
                Element divA = doc.select(ChromeHelper.GoogleWebScript2a).first();
                name += divA.text();
            }
            Element divPhone = doc.select(ChromeHelper.GoogleWebScript1).first();
            number = "";
            // A missing phone element leaves the number empty, because its text() throws and the
            // error is ignored.
            try {
                number += divPhone.text();
            } catch (Exception e) {

            }

            Element divAdd = doc.select(ChromeHelper.GoogleWebScript3).first();
            add = "";
            try {
                add += divAdd.text();
            } catch (Exception e) {

            }
            Element divRate = doc.select(ChromeHelper.GoogleWebScript4).first();
            Element divRev = doc.select(ChromeHelper.GoogleWebScript5).first();

            Elements links = doc.select(ChromeHelper.GoogleWebScript6);
            Element last = links.last();

            Element divE = doc.select(ChromeHelper.GoogleWebScript7).first();


            String dataurl = doc.attr(ChromeHelper.GoogleWebScript8);

            // A number of two characters or fewer counts as absent.
            if (number.length() > 2) {
                number = number.replace(" ", "");
                number = number.replace("-", "");
                number = number.replace("_", "");
                number = number.replace("(", "").replace(")", "");

                // A leading 0 is swapped for the stored calling code, or "+91" when none is
                // stored. With that default, "012-345 678" and "(012) 345 678" become
                // "+9112345678". Any other first digit just gets "+", so "44 20 1234" becomes
                // "+44201234", and a number that has its "+" keeps it as it is.
                if (number.substring(0, 1).equals("0")) {
                    number = number.substring(1, number.length());
                    number = prefs.getString("country_calling_code", "+91") + number;
                } else if (!number.startsWith("+")) {
                    number = "+" + number;
                }
                // The counter gives each added lead its position in the list as its id.
                if (!seenNumbers.contains(number) && withinLimit && !seenNumbers.contains(number)) {
                    seenNumbers.add(number);
                    contactsData.add(new LeadsNumbersListModel("" + i, "" + name, number, "" + add, true));
                    i++;

                }
                // A plan name containing "Trial", including the default when none is stored, caps
                // the list at 5. When the fifth new number makes the size exactly 5, the limit
                // flag turns off and the dialog shows. Later sources add nothing, so the size
                // stays 5 and the dialog does not repeat.
                if (prefs.getString("user_plan_name", "Trial").contains("Trial") && contactsData.size() == 5 && withinLimit) {
                    withinLimit = false;
                    PremiumPlan();
                    return;
                }
                if (withinLimit) {
                    tv.setText(contactsData.size() + " leads extracted");
                    tv2.setText(name + " added successfully");
                    tv2.setTextColor(getResources().getColor(R.color.main_green));
                }
            } else {
                if (name.length() > 2) {
                    tv2.setText(name + " has no contact number");
                    tv2.setTextColor(getResources().getColor(R.color.main_red));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("SCRAPER", "Exception");
            if (name.length() > 2) {
                tv2.setText(name + " has no contact number");
                tv2.setTextColor(getResources().getColor(R.color.main_red));
            }
        }
    }

    /**
     * Counts loads in flight so the thread starts only when the first full load, redirects
     * included, has finished.
     */
    public class MyWebViewClient extends WebViewClient {
        public int running = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            running++;
            // The injected script hands the page source back through a source:// URL
            if (!urlNewString.startsWith("source://")) {
                return false;
            }
            try {
                sourceReceived(URLDecoder.decode(urlNewString, "UTF-8").substring(9));
            } catch (UnsupportedEncodingException e) {
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            running = Math.max(running, 1);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            running--;
            if (running == 0) {
                if (firstLoad) {
                    firstLoad = false;
                    // Starts the thread one second after the first load settles; this Handler
                    // posts to the UI thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scraperThread.start();
                        }
                    }, 1000);
                    progress.setText("Extracting Leads...");
                }
            }
        }

    }

    /**
     * Takes a View so it can act as a layout onClick handler. It only sets the flag, so the thread
     * exits after its current wait and then opens the results.
     */
    public void stop(View view) {
        stopRequested = true;
        tv.setText("Stopping Please Wait...");
        tv.setTextColor(getResources().getColor(R.color.main_red));
        tv2.setText("");

    }

    /**
     * The loaded script's output returns through shouldOverrideUrlLoading, not as a return value.
     */
    public void viewSource() {
        webView.loadUrl(ChromeHelper.OuterScript);
    }

    /**
     * The empty body makes the back button do nothing, so the stop control is the way out of a
     * run.
     */
    @Override
    public void onBackPressed() {

    }
}
