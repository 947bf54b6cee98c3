/*
 * Handles reload on the transfer log. It reads the pending ids from TopUpDatabase and, when some
 * exist and no transfer is under way, flags a pending reload and passes the ids to the activity's
 * status check.
 */
package listeners;

import android.view.View;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferLogFragment;
import com.elvalio.mobiledialer.call_world_43883.R;

import database.TopUpDatabase;

/**
 * Asks the server for the status of the pending transfers, as the menu's reload does.
 */
public class ReloadClickListener implements View.OnClickListener {
    final MoneyTransferLogFragment fragment;

    public ReloadClickListener(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String[] ids = TopUpDatabase.getInstance(fragment.getActivity()).getPendingTransactionIds();
        // With nothing pending, a toast says so and no request is made.
        if (ids.length == 0) {
            Toast.makeText(fragment.getActivity(), R.string.no_pending_item_in_list, Toast.LENGTH_LONG).show();
        } else if (!MoneyTransferActivity.transactionInProgress) {
            // The flag is raised before the request goes out.
            MoneyTransferLogFragment.pendingReload = true;
            ((MoneyTransferActivity) fragment.getActivity()).checkStatus(ids);
        }
    }
}
