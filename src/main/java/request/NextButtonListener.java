package request;

import android.view.View;

import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;

/**
 * Moves the top-up form from the country to the operator once a country is chosen.
 */
public class NextButtonListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    public NextButtonListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MobileTopUpActivity.enableOperatorSelection(activity);
    }
}
