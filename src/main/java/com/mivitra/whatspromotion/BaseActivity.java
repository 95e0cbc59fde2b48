/*
 * Gates screens behind a stored plan end date. Each subclass loads the shared preferences in
 * onCreate. Every onResume compares today with the saved "user_plan_end_date", and when the plan
 * is no longer active it shows a blocking dialog that either opens PlansActivity or closes the
 * screen.
 */
package com.mivitra.whatspromotion;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseActivity extends AppCompatActivity {

    public SharedPreferences preferences;

    /**
     * Returns true only while the plan is still running. The stored yyyy-MM-dd value parses to
     * midnight at the start of that day, so on the end date itself and after it the result is
     * false. A parse failure also yields false.
     */
    public boolean checkSubscription(){
        boolean isExpire = false;

        Date todaydate = new Date();
        SimpleDateFormat ds = new SimpleDateFormat("yyyy-MM-dd");

        Date endDAte = null;
        try {
            endDAte = ds.parse(preferences.getString("user_plan_end_date","0000-00-00"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(endDAte != null){
            if(todaydate.before(endDAte)){
                isExpire = true;
            }
        }

        return isExpire;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onResume, which reads preferences through checkSubscription.
        preferences = getSharedPreferences("TuitionClassManagementSystem",0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!checkSubscription()){
            subscriptionAlert();
        }
    }


    public void subscriptionAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick a
        // button, and both buttons finish this screen.
        builder.setCancelable(false);
        builder.setTitle("Subscription Expired");
        builder.setMessage("Please check your account details and upgrade the subscription. Do you want to upgrade now?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BaseActivity.this,PlansActivity.class);
                startActivity(intent);
                finish();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                finish();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
