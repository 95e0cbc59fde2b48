/*
 * Robolectric tests of the message-template screens: the list opened from the main screen, the add
 * form and the edit form, checked against what a backend reached through post() stores.
 * templates() stores any named templates first and then opens the list. It keeps the list's
 * controller in the list field, which back() pauses and resumes to reload. insert() and stored()
 * write and read templates directly. redPng() and showsRed() let a picked image be recognised both
 * on screen and in storage. attach(), button() and caption() drive the picker with its cropper and
 * the form's dialogs.
 */
package com.mivitra.templates;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.mivitra.AppTestBase;
import com.mivitra.whatspromotion.MainScreen;
import com.mivitra.whatspromotion.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TemplatesTest extends AppTestBase {
    /**
     * Set by templates(). back() needs it, so a test that reloads calls templates() first.
     */
    private ActivityController<TemplateList> list;

    /** The main screen's templates button: the list, once get_templates is in (with the named templates stored). */
    private TemplateList templates(String... names) throws Exception {
        MainScreen main = mainScreen();
        // Each seeded template has no buttons and text made of its name followed by on, which the
        // edit screen shows as its caption.
        for (String name : names) insert(name, "{\"templateButtons\":[],\"text\":\"" + name + " on\"}", "");
        main.ManageTemplates(null);
        list = Robolectric.buildActivity(TemplateList.class, shadowOf(main).getNextStartedActivity()).setup();
        settle(() -> !list.get().mProgress.isShowing());
        return list.get();
    }

    /** Back on the list: it reloads. */
    private TemplateList back() {
        list.pause().resume();
        settle(() -> !list.get().mProgress.isShowing());
        return list.get();
    }

    private static String insert(String name, String data, String media) throws Exception {
        // Returns the raw reply. Every template here is stored with cate 2 and type 0.
        return post("manage_templates.php", "action", "insert_template", "user_code", prefs().getString("user_code", ""),
                "team_id", prefs().getString("team_id", ""), "template_name", name, "cate", "2", "type", "0",
                "data", data, "media", media, "file_extension", ".png");
    }

    /** The team's stored template of that name, as get_templates hands it back. */
    private static JSONObject stored(String name) throws Exception {
        // Scans get_templates' data for the first entry with that name and returns null when none
        // matches. A null result is how a renamed template is shown to be gone.
        JSONObject reply = new JSONObject(post("manage_templates.php", "action", "get_templates",
                "team_id", prefs().getString("team_id", "")));
        for (int i = 0; i < reply.getJSONArray("data").length(); i++) {
            JSONObject t = reply.getJSONArray("data").getJSONObject(i);
            if (t.getString("name").equals(name)) return t;
        }
        return null;
    }

    /** A small red PNG in the app's cache folder. */
    private static Uri redPng(String name) throws Exception {
        // An 8 by 8 bitmap filled with red and written as a PNG into the cache folder. Its file
        // Uri is what the picker result and the stored media carry.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static boolean showsRed(ImageView view) {
        // Only a bitmap drawable counts, so an empty view or any other drawable gives false. The
        // centre pixel of the shown bitmap must be exactly red.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.RED;
    }

    /** The user picks the image, the cropper hands it back, the storage keeps it. */
    private static void attach(AddButtonTemplate add) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.TakePicture(null);
        ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        // The picked red PNG comes back as the picker's result, after which the form starts the
        // cropper for a result too.
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(redPng("pick.png")));
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        // The real cropper activity is run on that intent, and the result code and intent it set
        // are passed back to the form as the crop result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(add).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Done once the remove button shows and the preview is the red image.
        settle(() -> add.removeAttachmentImageView.getVisibility() == View.VISIBLE && showsRed(add.attachmentImageView));
    }

    /**
     * Opens the dialog through the given call, picks the button-type radio, fills the display and
     * value fields and presses save. The dialog is returned so callers can read field errors or
     * check whether it closed.
     */
    private static Dialog button(Runnable open, int type, String display, String value) {
        open.run();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(type).performClick();
        ((TextView) d.findViewById(R.id.display_edit_text)).setText(display);
        ((TextView) d.findViewById(R.id.value_edit_text)).setText(value);
        d.findViewById(R.id.saveButton).performClick();
        return d;
    }

    private static void caption(Runnable open, String caption, String footer) {
        // Same steps for the caption dialog, filling its caption and footer fields.
        open.run();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.caption_edit_text)).setText(caption);
        ((TextView) d.findViewById(R.id.footer_edit_text)).setText(footer);
        d.findViewById(R.id.saveButton).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rowName(TemplateList templates, int position) {
        // Builds a fresh row view for that adapter position to read the name it shows.
        View row = templates.listView.getAdapter().getView(position, null, templates.listView);
        return ((TextView) row.findViewById(R.id.groupNameTextView)).getText().toString();
    }

    @Test
    public void templatesListsTheTeamsTemplatesAndOpensThem() throws Exception {
        TemplateList templates = templates("Promo");
        assertEquals(1, templates.listView.getAdapter().getCount());
        assertEquals("Promo", rowName(templates, 0));

        // The tapped row opens the edit screen with the template's stored id in TEMPLATE_ID and
        // its name and caption filled in.
        shadowOf(templates.listView).performItemClick(0);
        EditButtonTemplate edit = next(templates, EditButtonTemplate.class);
        assertEquals(stored("Promo").getString("id"), edit.getIntent().getStringExtra("TEMPLATE_ID"));
        assertEquals("Promo", edit.templateNameInput.getText().toString());
        assertEquals("Promo on", edit.captionView.getText().toString());

        templates.AddTemplate(null);
        assertNotNull(next(templates, AddButtonTemplate.class));
    }

    @Test
    public void searchKeepsTheTappedRowsTemplate() throws Exception {
        TemplateList templates = templates("Sale", "Promo");
        SearchView search = (SearchView) shadowOf(templates).getOptionsMenu().findItem(R.id.search_items).getActionView();
        // The query pRO must find Promo ignoring case. The edit screen opened from the filtered
        // row 0 must then be Promo's, as its caption shows.
        search.setQuery("pRO", false);
        settle(() -> templates.listView.getAdapter().getCount() == 1);
        shadowOf(templates.listView).performItemClick(0);
        assertEquals("Promo on", next(templates, EditButtonTemplate.class).captionView.getText().toString());
    }

    @Test
    public void addTemplateSavesButtonsCaptionAndImage() throws Exception {
        TemplateList templates = templates();
        templates.AddTemplate(null);
        AddButtonTemplate add = next(templates, AddButtonTemplate.class);
        // trial plan: the first button is the app's link
        assertEquals("Sent Via Bulk Sender", text(add, R.id.button1TextView));
        add.templateNameInput.setText("Diwali");
        // radioButton1 gives a quick reply and radioButton3 a call button. They land at indexes 1
        // and 2 of templateButtons, after the link at index 0.
        button(() -> add.AddButton2(null), R.id.radioButton1, "Yes", "");
        button(() -> add.AddButton3(null), R.id.radioButton3, "Call us", "+919876543210");
        caption(() -> add.AddCaption(null), "Sale today", "Till 9 pm");
        attach(add);
        // Removing the attachment hides the remove button; the image from the second attach is the
        // one that gets saved.
        add.removeAttachmentImageView.performClick();
        assertEquals(View.GONE, add.removeAttachmentImageView.getVisibility());
        attach(add);
        add.SaveButton(null);
        settle(add::isFinishing);

        assertEquals("Diwali", rowName(back(), 0));
        JSONObject t = stored("Diwali");
        // data is itself a JSON string inside the stored template.
        JSONObject data = new JSONObject(t.getString("data"));
        assertEquals("Sale today", data.getString("caption"));
        assertEquals("Till 9 pm", data.getString("footer"));
        assertEquals(prefs().getString("app_link", ""), data.getJSONArray("templateButtons").getJSONObject(0)
                .getJSONObject("urlButton").getString("url"));
        assertEquals("Yes", data.getJSONArray("templateButtons").getJSONObject(1).getJSONObject("quickReplyButton").getString("id"));
        assertEquals("+919876543210", data.getJSONArray("templateButtons").getJSONObject(2)
                .getJSONObject("callButton").getString("phoneNumber"));
        // the stored image is the picked one
        String media = data.getJSONObject("image").getString("url");
        Bitmap kept;
        // The stored url is a file Uri, and its decoded PNG is red at (4, 4), the centre of the 8
        // by 8 image.
        try (FileInputStream in = new FileInputStream(Uri.parse(media).getPath())) {
            kept = BitmapFactory.decodeStream(in);
        }
        assertEquals(Color.RED, kept.getPixel(4, 4));
    }

    @Test
    public void buttonDialogChecksItsFields() throws Exception {
        TemplateList templates = templates();
        templates.AddTemplate(null);
        AddButtonTemplate add = next(templates, AddButtonTemplate.class);
        // Button 1 cannot be edited on the trial plan, so tapping it only shows a toast.
        add.AddButton1(null);
        assertEquals("You can't edit this button in trial plan", toast());

        // Each invalid save keeps the dialog open and sets an error: empty display text, a url
        // without http, or a call with no number.
        Dialog d = button(() -> add.AddButton2(null), R.id.radioButton1, "", "");
        assertEquals("Please Enter Display Text", ((TextView) d.findViewById(R.id.display_edit_text)).getError());
        d = button(() -> add.AddButton2(null), R.id.radioButton2, "Shop", "www.shop.example");
        assertEquals("Please Enter Url with http", ((TextView) d.findViewById(R.id.value_edit_text)).getError());
        d = button(() -> add.AddButton2(null), R.id.radioButton3, "Call", "");
        assertEquals("Please Enter Phone Number", ((TextView) d.findViewById(R.id.value_edit_text)).getError());
        assertTrue(d.isShowing());
        // None of the failed saves set button 2's type.
        assertEquals("", add.button2Type);

        // A url starting with http passes: the dialog closes, and button 2 shows its label and
        // icon.
        d = button(() -> add.AddButton2(null), R.id.radioButton2, "Shop", "https://shop.example");
        assertFalse(d.isShowing());
        assertEquals("Shop", text(add, R.id.button2TextView));
        assertEquals(View.VISIBLE, add.button2ImageView.getVisibility());
        // reopened, the dialog holds the saved link
        add.AddButton2(null);
        assertEquals("https://shop.example", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.value_edit_text)).getText().toString());
    }

    @Test
    public void savingNeedsANameAndACaption() throws Exception {
        TemplateList templates = templates();
        templates.AddTemplate(null);
        AddButtonTemplate add = next(templates, AddButtonTemplate.class);
        // The name is checked first, by a field error; a missing caption is then reported by
        // toast.
        add.SaveButton(null);
        assertEquals("Please Enter Template Name", add.templateNameInput.getError());
        add.templateNameInput.setText("Offer");
        add.SaveButton(null);
        assertEquals("Please Add Message", toast());

        // The caption dialog itself refuses an empty caption, even when a footer is given.
        caption(() -> add.AddCaption(null), "", "Foot");
        assertEquals("Enter Caption", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.caption_edit_text)).getError());
        caption(() -> add.AddCaption(null), "Offer inside", "");
        add.SaveButton(null);
        settle(add::isFinishing);
        // no image and no footer: the message goes under "text" and footer is left out
        JSONObject data = new JSONObject(stored("Offer").getString("data"));
        assertEquals("Offer inside", data.getString("text"));
        assertFalse(data.has("footer") || data.has("image"));
        assertEquals("Offer", rowName(back(), 0));
    }

    @Test
    public void editShowsTheTemplateAndSavesChanges() throws Exception {
        TemplateList templates = templates();
        // The media column gets the red file's Uri, and the edit screen is expected to show that
        // file.
        String media = redPng("stored.png").toString();
        // One url button at index 2, shown as button 2, plus caption, footer and image keys.
        insert("Festive", "{\"templateButtons\":[{\"index\":2,\"urlButton\":{\"displayText\":\"Shop\",\"url\":\"https://shop.example\"}}],"
                + "\"caption\":\"Hello\",\"footer\":\"Bye\",\"image\":{\"url\":\"MYURL\"}}", media);
        templates = back();
        shadowOf(templates.listView).performItemClick(0);
        EditButtonTemplate edit = next(templates, EditButtonTemplate.class);
        assertEquals("Hello", text(edit, R.id.captionTextView));
        assertEquals("Bye", text(edit, R.id.footerTextView));
        assertEquals("Shop", text(edit, R.id.button2TextView));
        assertEquals(View.VISIBLE, edit.button2ImageView.getVisibility());
        settle(() -> showsRed(edit.attachmentImageView));
        assertEquals(View.VISIBLE, edit.removeAttachmentButton.getVisibility());

        // An empty footer, a new quick-reply button 3, a removed attachment and a new name are all
        // saved together.
        caption(() -> edit.AddCaption(null), "Hello again", "");
        button(() -> edit.AddButton3(null), R.id.radioButton1, "Stop", "");
        edit.removeAttachmentButton.performClick();
        edit.templateNameInput.setText("Festive 2");
        edit.SaveButton(null);
        settle(edit::isFinishing);

        templates = back();
        assertEquals("Festive 2", rowName(templates, 0));
        shadowOf(templates.listView).performItemClick(0);
        EditButtonTemplate reopened = next(templates, EditButtonTemplate.class);
        assertEquals("Hello again", text(reopened, R.id.captionTextView));
        // An empty footer shows this prompt text instead.
        assertEquals("\u270f Add Footer Text Here", text(reopened, R.id.footerTextView));
        assertEquals("Shop", text(reopened, R.id.button2TextView));
        assertEquals("Stop", text(reopened, R.id.button3TextView));
        assertEquals(View.GONE, reopened.removeAttachmentButton.getVisibility());
        // The old name is gone, so the edit updated the template rather than adding a new one.
        assertNull(stored("Festive"));

        // a template deleted meanwhile is refused: the server's word shows and the edits stay
        synchronized (backend.state) {
            // The clear runs while holding the state's monitor, so it does not interleave with
            // other code that synchronizes on the same object.
            backend.state.templates.clear();
        }
        reopened.SaveButton(null);
        settle(() -> !reopened.mProgress.isShowing());
        assertEquals("Unknown template", toast());
        // The save is refused, so the form stays open with the edits still in it.
        assertFalse(reopened.isFinishing());
    }
}
