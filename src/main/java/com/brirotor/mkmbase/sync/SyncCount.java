/*
 * Tallies sync results for one record type under four outcome kinds, each of which may have a
 * format template. increment and decrement keep per-kind counts in a map where a missing entry
 * reads as zero, and toString(String) turns the templates and counts into one bullet line per kind
 * that has a template.
 */
package com.brirotor.mkmbase.sync;

import java.util.HashMap;
import java.util.Map;

public class SyncCount
{
    /**
     * Outcome kinds; the maps below are keyed on the enum constants themselves, and this class
     * never reads the int codes from type().
     */
    public enum SyncCountType
    {
        RECEIVED(0),
        RECEIVE_FAIL(1),
        SENT(2),
        SEND_FAIL(3);

        private final int _type;
        SyncCountType (int type)
        {
            _type = type;
        }
        public int type () { return _type; }
    }

    SyncCountType type;

    /**
     * Format templates per kind, set through setMessage; a kind without a template is left out of
     * toString even if it has a count.
     */
    Map<SyncCountType, String> _messages;
    /**
     * Per-kind tallies; a kind that was never incremented has no entry, and countForType reports 0
     * for it.
     */
    Map<SyncCountType, Integer> _counts;

    public SyncCount ()
    {
        _messages = new HashMap<SyncCountType, String>();
        _counts = new HashMap<SyncCountType, Integer>();
    }

    public void setMessage (String message, SyncCountType syncCountType)
    {
        _messages.put (syncCountType, message);
    }

    public String messageForType (SyncCountType syncCountType)
    {
        return _messages.get(syncCountType);
    }

    public void increment (SyncCountType syncCountType)
    {
        Integer ct = _counts.get(syncCountType);
        // The first increment for a kind stores 1, because there is no entry to add to yet.
        if (ct == null) ct = 1;
        else {
            ct++;
        }
        _counts.put (syncCountType, ct);
    }

    public void decrement (SyncCountType syncCountType)
    {
        Integer ct = _counts.get(syncCountType);
        // Decrementing a kind that was never incremented does nothing and creates no entry;
        // otherwise the stored value drops by one, so 1 becomes 0.
        if (ct == null) return;
        ct--;
        _counts.put (syncCountType, ct);
    }

    public int countForType (SyncCountType syncCountType)
    {
        if (_counts.containsKey(syncCountType)) {
            return _counts.get(syncCountType);
        }

        return 0;
    }

    /**
     * Builds lines in the fixed order received, receive-fail, sent, send-fail, passing the count
     * and then the record-type string to String.format, so each template must take an integer
     * followed by a string. For example, the template "%d %s received" with count 3 and type
     * "forms" gives "• 3 forms received\n". Returns an empty string when no templates are set.
     */
    public String toString (String type)
    {
        String ret = "";
        String message = messageForType(SyncCountType.RECEIVED);
        if (message != null) {
            ret = "• " + String.format (message, countForType(SyncCountType.RECEIVED), type) + "\n";
        }
        message = messageForType(SyncCountType.RECEIVE_FAIL);
        if (message != null) {
            ret = ret + "• " + String.format(message, countForType(SyncCountType.RECEIVE_FAIL), type) + "\n";
        }
        message = messageForType(SyncCountType.SENT);
        if (message != null) {
            ret = ret + "• " + String.format (message, countForType(SyncCountType.SENT), type) + "\n";
        }
        message = messageForType(SyncCountType.SEND_FAIL);
        if (message != null) {
            ret = ret + "• " + String.format (message, countForType(SyncCountType.SEND_FAIL), type) + "\n";
        }

        return ret;
    }
}
