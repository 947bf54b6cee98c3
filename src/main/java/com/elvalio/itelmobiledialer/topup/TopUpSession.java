package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

import common.ProtocolMessage;
import protocol.ServerConnection;

/**
 * The top-up session with the operator's server: one socket for the whole flow. Requests 266-270
 * are written by the screens; the replies are read here into the fields below, and then the
 * broadcast the waiting screen registered for is sent.
 */
public class TopUpSession extends ServerConnection {
    // Attributes of the replies besides the ones the requests use: 769 session id, 774 amount,
    // 784 top-up id, 799 country id, 802 operator id, 803 amount id.
    public static final int STATUS = 771;
    public static final int MESSAGE = 772;
    public static final int SEPARATOR = 775;
    public static final int SALT = 776;
    public static final int COUNTRY_CODE = 777;
    public static final int CURRENCY = 778;
    public static final int COST = 779;
    public static final int COST_CURRENCY = 780;
    public static final int TOP_UP_STATUS = 781;
    public static final int SERVICE_ID = 785;
    public static final int SERVICE_NAME = 786;
    public static final int AMOUNT_NAME = 787;
    public static final int NAME = 800;
    public static final int OPERATOR_INDEX = 801;

    /** Shared by the top-up screens; it exists from the start, so dismissing it is always safe. */
    public static ProgressDialog progressDialog;
    /** The account name, sent with the country list request before there is a session. */
    public static String userOrSipId;
    // given by the server with the country list; empty until then
    public static String sessionId = "";
    public static String separator = "";
    public static String salt = "";
    private static TopUpSession instance;

    public TopUpItemList countryList;
    public OperatorList operatorInfo;
    public AmountInfo amountInfo;
    public TopUpResult topUpResult;
    public final UserInfo userInfo = new UserInfo();
    public List<StatusItem> items = new ArrayList<>();

    /** Operators with their service types and, per service type, the amount to ask for. */
    public static class OperatorList {
        public final List<TopUpItem> operators = new ArrayList<>();
        public final List<List<TopUpItem>> services = new ArrayList<>();
        public final List<List<TopUpItem>> amounts = new ArrayList<>();
        public String currency;
    }

    /** The server's check of an amount; status "0" means it can be topped up. */
    public static class AmountInfo {
        public String status;
        public String message;
        public String amount;
        public String cost;
        public String costCurrency;
    }

    public static class TopUpResult {
        public String id;
        public String status;
        public String message;
    }

    /** One answer of a status check; status is 1 for success, 0 for failed, else pending. */
    public static class StatusItem {
        public String topUpId;
        public String status;
    }

    public static class UserInfo {
        public String deviceId;
    }

    private TopUpSession(Context context) {
        super(context);
    }

    public static synchronized TopUpSession getInstance(Context context) {
        if (instance == null) {
            instance = new TopUpSession(context);
            progressDialog = new ProgressDialog(instance.context);
        }
        userOrSipId = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", "");
        instance.userInfo.deviceId = ActivityUtil.getDeviceId(context);
        return instance;
    }

    @Override
    protected void onReply(ProtocolMessage reply) {
        String action = "com.elvalio.itelmobiledialer.topup.";
        switch (reply.getType()) {
            case 266:
                if (!"0".equals(reply.getString(STATUS))) {
                    action += "LOGIN_FAILED";
                    break;
                }
                sessionId = reply.getString(769);
                separator = reply.getString(SEPARATOR);
                salt = reply.getString(SALT);
                TopUpItemList countries = new TopUpItemList();
                countries.countryCode = reply.getString(COUNTRY_CODE);
                countries.items.addAll(TopUpItem.list(reply, 799, NAME));
                countryList = countries;
                action += "TOP_UP_COUNTRY_LIST";
                break;
            case 267:
                OperatorList operators = new OperatorList();
                operators.currency = reply.getString(CURRENCY);
                operators.operators.addAll(TopUpItem.list(reply, 802, NAME));
                for (int i = 0; i < operators.operators.size(); i++) {
                    operators.services.add(new ArrayList<TopUpItem>());
                    operators.amounts.add(new ArrayList<TopUpItem>());
                }
                // each service type names the position of its operator
                List<Integer> owners = reply.getInts(OPERATOR_INDEX);
                List<TopUpItem> services = TopUpItem.list(reply, SERVICE_ID, SERVICE_NAME);
                List<TopUpItem> amounts = TopUpItem.list(reply, 803, AMOUNT_NAME);
                for (int i = 0; i < owners.size(); i++) {
                    operators.services.get(owners.get(i)).add(services.get(i));
                    operators.amounts.get(owners.get(i)).add(amounts.get(i));
                }
                operatorInfo = operators;
                action += "TOP_UP_OPERATOR_LIST";
                break;
            case 268:
                AmountInfo amount = new AmountInfo();
                amount.status = reply.getString(STATUS);
                amount.message = reply.getString(MESSAGE);
                amount.amount = reply.getString(774);
                amount.cost = reply.getString(COST);
                amount.costCurrency = reply.getString(COST_CURRENCY);
                amountInfo = amount;
                action += "TOP_UP_AMOUNT";
                break;
            case 269:
                TopUpResult result = new TopUpResult();
                result.id = reply.getString(784);
                result.status = reply.getString(TOP_UP_STATUS);
                result.message = reply.getString(MESSAGE);
                topUpResult = result;
                action += "TOP_UP";
                break;
            case 270:
                List<StatusItem> statuses = new ArrayList<>();
                List<String> ids = reply.getStrings(784);
                List<String> states = reply.getStrings(TOP_UP_STATUS);
                for (int i = 0; i < ids.size(); i++) {
                    StatusItem item = new StatusItem();
                    item.topUpId = ids.get(i);
                    item.status = states.get(i);
                    statuses.add(item);
                }
                items = statuses;
                action += "TOP_UP_CHECK_STATUS";
                break;
            default:
                return;
        }
        broadcast(new Intent(action));
    }
}
