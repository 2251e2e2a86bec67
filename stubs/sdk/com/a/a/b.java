// Stand-in for the rating-dialog library the app calls as com.a.a.b (its source is not known
// here). The one-letter names the app uses are kept. It is a small dialog built in code: a
// title, a five-star RatingBar, a hidden feedback section (text field and "Submit") and a
// "Not Now" button. A rating at or above the threshold is reported and closes the dialog; a
// lower one opens the feedback section. With a show count set, show() only shows the dialog on
// every n-th call, counted in SharedPreferences.
package com.a.a;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class b extends Dialog {

    private static final String PREFS_NAME = "rating_dialog_stand_in";
    private static final String KEY_SHOW_CALLS = "show_calls";

    private final float threshold;
    private final int sessionCount;
    private final a_2.b_2 ratingListener;
    private final a_2.a_3 feedbackListener;

    private final RatingBar ratingBar;
    private final LinearLayout feedbackSection;
    private final EditText feedbackField;

    private b(a_2 builder) {
        super(builder.context);
        Context context = builder.context;
        threshold = builder.threshold;
        sessionCount = builder.sessionCount;
        ratingListener = builder.ratingListener;
        feedbackListener = builder.feedbackListener;

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        // A light panel: the app colours the texts black.
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(context);
        title.setText("How would you rate this app?");
        title.setTextColor(Color.DKGRAY);
        if (builder.titleColorRes != null) {
            title.setTextColor(context.getResources().getColor(builder.titleColorRes));
        }
        root.addView(title);

        ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        // WRAP_CONTENT, so the bar shows exactly numStars stars.
        root.addView(ratingBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        feedbackSection = new LinearLayout(context);
        feedbackSection.setOrientation(LinearLayout.VERTICAL);
        feedbackSection.setVisibility(View.GONE);

        feedbackField = new EditText(context);
        feedbackField.setHint("Tell us how we can improve");
        feedbackField.setTextColor(Color.DKGRAY);
        if (builder.feedbackColorRes != null) {
            feedbackField.setTextColor(context.getResources().getColor(builder.feedbackColorRes));
        }
        feedbackSection.addView(feedbackField);

        Button submitButton = new Button(context);
        submitButton.setText("Submit");
        if (builder.submitColorRes != null) {
            submitButton.setTextColor(context.getResources().getColor(builder.submitColorRes));
        }
        feedbackSection.addView(submitButton);
        root.addView(feedbackSection);

        Button notNowButton = new Button(context);
        notNowButton.setText("Not Now");
        if (builder.notNowColorRes != null) {
            notNowButton.setTextColor(context.getResources().getColor(builder.notNowColorRes));
        }
        root.addView(notNowButton);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                onRated(rating);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(root);
    }

    private void onRated(float rating) {
        if (rating <= 0) {
            return;
        }
        if (rating >= threshold) {
            if (ratingListener != null) {
                ratingListener.a(rating, true);
            }
            dismiss();
        } else {
            feedbackSection.setVisibility(View.VISIBLE);
        }
    }

    private void onSubmit() {
        String feedback = feedbackField.getText().toString().trim();
        if (feedback.isEmpty()) {
            feedbackField.setError("Please enter your feedback");
            return;
        }
        if (feedbackListener != null) {
            feedbackListener.a(feedback);
        }
        if (ratingListener != null) {
            ratingListener.a(ratingBar.getRating(), false);
        }
        dismiss();
    }

    /**
     * Without a show count, shows at once. With one, counts this call and shows only when the
     * count is reached; the counter then restarts at 0.
     */
    @Override
    public void show() {
        if (sessionCount > 0) {
            SharedPreferences prefs =
                    getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int calls = prefs.getInt(KEY_SHOW_CALLS, 0) + 1;
            if (calls < sessionCount) {
                prefs.edit().putInt(KEY_SHOW_CALLS, calls).apply();
                return;
            }
            prefs.edit().putInt(KEY_SHOW_CALLS, 0).apply();
        }
        super.show();
    }

    /** Builder of the rating dialog. */
    public static class a_2 {

        private final Context context;
        private float threshold;
        private int sessionCount;
        private Integer titleColorRes;
        private Integer submitColorRes;
        private Integer notNowColorRes;
        private Integer feedbackColorRes;
        private b_2 ratingListener;
        private a_3 feedbackListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** Ratings at or above this threshold count as good. */
        public a_2 a(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /** Show the dialog on every sessionCount-th call of show(). */
        public a_2 a(int sessionCount) {
            this.sessionCount = sessionCount;
            return this;
        }

        /** Colour resource of the title text. */
        public a_2 b(int colorRes) {
            this.titleColorRes = colorRes;
            return this;
        }

        /** Colour resource of the "Submit" button text. */
        public a_2 c(int colorRes) {
            this.submitColorRes = colorRes;
            return this;
        }

        /** Colour resource of the "Not Now" button text. */
        public a_2 d(int colorRes) {
            this.notNowColorRes = colorRes;
            return this;
        }

        /** Colour resource of the feedback field's text. */
        public a_2 e(int colorRes) {
            this.feedbackColorRes = colorRes;
            return this;
        }

        public a_2 a(b_2 ratingListener) {
            this.ratingListener = ratingListener;
            return this;
        }

        public a_2 a(a_3 feedbackListener) {
            this.feedbackListener = feedbackListener;
            return this;
        }

        /** Builds the dialog. */
        public b a() {
            return new b(this);
        }

        /** Told the rating; thresholdCleared is false when it came with feedback. */
        public interface b_2 {
            void a(float rating, boolean thresholdCleared);
        }

        /** Told the feedback text written after a low rating. */
        public interface a_3 {
            void a(String feedback);
        }
    }
}
