/*
 * Builds a form of up to three text fields from the hints a subclass gives, and on the button runs
 * SubmitTask. The task reads the trimmed values in onPreExecute, calls submit from doInBackground,
 * and in onPostExecute hands a success to onSubmitted or toasts a message. Subclasses call create
 * after super.onCreate, since create sets the content view and fills fields, which the task reads.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cool.tv.online.ro.R;

import app.core.api.ApiCall;
import app.core.common.AsyncLoadTask;
import app.core.util.ErrorLogger;

/**
 * A forum form: up to three fields and a button that sends them to the forum in the background.
 * A refusal shows the forum's message; a success is handed to onSubmitted.
 */
public abstract class ForumFormActivity extends ForumActivity {
    /**
     * The three layout fields in order; hint i goes to fields[i].
     */
    public EditText[] fields;

    /**
     * The hints of the form's fields, in order.
     */
    public abstract int[] hints();

    /**
     * The index of the password field, or -1.
     */
    public abstract int passwordField();

    /**
     * Called from doInBackground; an exception counts as a failure and shows the standard error
     * message.
     */
    public abstract ApiCall.ActionResult submit(String[] values) throws Exception;

    public abstract void onSubmitted(String[] values);

    public void create(int title, int button) {
        setContent(R.layout.forum_form, getString(title));
        fields = new EditText[]{findViewById(R.id.form_field1), findViewById(R.id.form_field2), findViewById(R.id.form_field3)};
        for (int i = 0; i < fields.length; i++) {
            // Fields beyond the hints are hidden: two hints show fields 0 and 1 and hide field 2.
            if (i < hints().length) {
                fields[i].setHint(hints()[i]);
            } else {
                fields[i].setVisibility(View.GONE);
            }
        }
        // passwordField must be the index of a shown field; -1 leaves every field as plain text.
        if (passwordField() >= 0) {
            fields[passwordField()].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        Button submit = findViewById(R.id.form_submit);
        submit.setText(button);
        submit.setOnClickListener(v -> new SubmitTask().execute());
    }

    public class SubmitTask extends AsyncLoadTask<Void, Void, ApiCall.ActionResult> {
        /**
         * One value per hint, filled in onPreExecute before doInBackground reads them.
         */
        public String[] values = new String[hints().length];

        @Override
        protected void onPreExecute() {
            for (int i = 0; i < values.length; i++) {
                values[i] = fields[i].getText().toString().trim();
            }
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected ApiCall.ActionResult doInBackground(Void... params) {
            try {
                return submit(values);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiCall.ActionResult result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result != null && result.success) {
                onSubmitted(values);
            } else {
                String message = (result != null && !TextUtils.isEmpty(result.message)) ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
