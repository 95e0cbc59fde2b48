/*
 * Shows a fixed list of question and answer rows that expand and collapse. onCreate finds the
 * container and then calls addDynamic once per entry. Each call inflates a row, wires its toggle
 * button and appends the row, so rows appear in call order.
 */
package com.mivitra.whatspromotion;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FAQActivity extends AppCompatActivity {

    public LinearLayout faqLayout;

    /**
     * Requires faqLayout to be set already, since the row is appended to it at the end. The row is
     * inflated with no parent, so layout attributes on its root are dropped and addView gives it
     * the container's default parameters.
     */
    public void addDynamic(String title, String description){

        LinearLayout linearFaqLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.custom_faq_list,null);
        // Holds the row's expand state as the text "off" or "on"; the click handler reads and
        // flips it, so each row's state lives in its own views rather than in a field.
        TextView flagTextView = (TextView) linearFaqLayout.findViewById(R.id.flagTextView);
        TextView headingTextView = (TextView) linearFaqLayout.findViewById(R.id.headingTextView);
        headingTextView.setText(title);
        TextView messageTextView = (TextView) linearFaqLayout.findViewById(R.id.messageTextView);
        messageTextView.setText(description);

        ImageView expandImageView = (ImageView)linearFaqLayout.findViewById(R.id.expandImageView);
        expandImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any text other than "off" is treated as expanded, so a tap collapses the row
                // unless the flag currently reads exactly "off".
                if(flagTextView.getText().toString().equals("off")){

                    // Spins the icon half a turn about its centre over 200 ms at constant speed.
                    // Without fill-after, the view returns to its original angle when the
                    // animation ends, while the icon itself is swapped right after the animation
                    // starts.
                    final RotateAnimation rotate =
                            new RotateAnimation(0, 180,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(200);
                    rotate.setInterpolator(new LinearInterpolator());
                    expandImageView.startAnimation(rotate);

                    expandImageView.setImageResource(R.drawable.ic_remove_circle);
                    flagTextView.setText("on");
                    messageTextView.setVisibility(View.VISIBLE);
                }
                else {
                    // Same half turn as the expand branch; the direction does not change, only the
                    // icon and visibility differ.
                    final RotateAnimation rotate =
                            new RotateAnimation(0, 180,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(200);
                    rotate.setInterpolator(new LinearInterpolator());
                    expandImageView.startAnimation(rotate);

                    flagTextView.setText("off");
                    expandImageView.setImageResource(R.drawable.ic_add_circle);
                    // GONE removes the answer from the layout, so the row shrinks back to its
                    // heading.
                    messageTextView.setVisibility(View.GONE);
                }
            }
        });

        faqLayout.addView(linearFaqLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setTitle("FAQs");

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        // Must be assigned before the addDynamic calls below, which append to it.
        faqLayout = (LinearLayout) findViewById(R.id.faqLinearLayout);

        addDynamic("How to use PuchtachBook?","1.Add Products in Product Section with some details.\n2.Add inquiry in inquiry section.\n3.PuchtachBook manage the follow-up alerts");
        addDynamic("How to take Data Backup in PuchtachBook?","All your data on PuchtachBook is automatically backed up when you are connect to the internet. To retrieve data, simply login using the same mobile number which you has used earlier");
        addDynamic("Is my data safe on PuchtachBook?","All your data on PuchtachBook is 1--% safe and is encrypted with a password. Only you can access your data. We do not share user data with third-parties or Government/Non-Government organisations.");
        addDynamic("Can i send WhatsApp notification to the Customer directly?","Yes you can send WhatsApp message to user directly without saving customer's contact number");
        addDynamic("How to close inquiry?","Click on inquiry from main screen and go-to end of the page is close inquiry option present.");
        addDynamic("How to add follow-up details?","Click on inquiry from main screen and here is Follow-up Details option in this section you can add new follow-up details");
        addDynamic("Can i get inquiry PDF report?","Yes you can get the inquiry pdf file in inquiry details PDF button is present");
        addDynamic("How do add and edit products?","Click on product option in bottom menu here you can manage the products");
        addDynamic("How do I edit my name and business name?","To edit your business name, simply go to the 'Profile' tab, and click on the edit button");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
