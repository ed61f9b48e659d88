/*
 * Holds a named user key whose tuple string is turned into an AccountKeySecretTuple on demand.
 */
package bramevio.trueme.model.models;

import android.text.TextUtils;

import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;

public class UserKeyItem {

    public String name = "";

    public String userKey = "";

    public String tupleString = "";

    /**
     * Set by getAccountKeySecretTuple()
     */
    public AccountKeySecretTuple accountTuple = null;

    /**
     * Returns null and leaves accountTuple unchanged when tupleString is empty. Otherwise it
     * parses the string again on each call and stores the result in accountTuple.
     */
    public AccountKeySecretTuple getAccountKeySecretTuple() {

        if (TextUtils.isEmpty(this.tupleString)) {
            return null;
        }

        accountTuple = AccountKeySecretTuple.getAccountKeySecretTuple(tupleString);

        return accountTuple;
    }
}
