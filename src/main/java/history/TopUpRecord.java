package history;

/**
 * One top-up as the history stores it: the server's top-up id, the number, the amount with its
 * currency, the status (1 success, 0 failed, anything else pending) and the time in ms.
 */
public class TopUpRecord {
    public int id;
    public String mobileNumber;
    public String amount;
    public int status;
    public long time;
}
