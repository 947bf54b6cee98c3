package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * Asks for the banks and service types of the country chosen.
 */
final class CountrySelectionListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    CountrySelectionListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.selectedCountryIndex = position;
        // A country other than the saved one ends the restore, so its types start at the first.
        if (position != ((MoneyTransferActivity) fragment.getActivity()).countryPosition) fragment.restoringState = false;
        MoneyTransferInputFragment.requestServiceType(fragment, position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
