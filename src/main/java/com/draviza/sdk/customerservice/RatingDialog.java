package com.draviza.sdk.customerservice;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;

import com.draviza.sdk.R;

/**
 * Star rating for a staff reply. Confirm reports the bar's value and leaves the dialog open, so
 * the listener decides when to dismiss it; Cancel reports onCancel.
 */
public class RatingDialog extends Dialog {
    private final RatingBar ratingBar;
    private RatingListener ratingListener;

    public RatingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bbg_dialog_rating);
        ratingBar = findViewById(R.id.rating_bar);
        findViewById(R.id.rating_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingListener != null) {
                    ratingListener.onRated(ratingBar.getRating());
                }
            }
        });
        findViewById(R.id.rating_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingListener != null) {
                    ratingListener.onCancel();
                }
            }
        });
    }

    /**
     * Returns this dialog, so the call can be chained with show().
     */
    public RatingDialog setRatingListener(RatingListener listener) {
        this.ratingListener = listener;
        return this;
    }

    public interface RatingListener {
        void onRated(float rating);

        void onCancel();
    }
}
