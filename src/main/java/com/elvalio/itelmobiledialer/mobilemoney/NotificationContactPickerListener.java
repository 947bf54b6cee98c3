package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * Picks the number to notify from the contacts (request 12323).
 */
final class NotificationContactPickerListener extends ContactPickerListener {

    NotificationContactPickerListener(MoneyTransferInputFragment fragment) {
        super(fragment, 12323);
    }
}
