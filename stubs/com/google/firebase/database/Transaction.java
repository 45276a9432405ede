/* Stand-in for Firebase Realtime Database (not served here): a read-modify-write of one path that
 * is written only if nothing else wrote that path meanwhile. */
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final Object value;

        private Result(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }
    }

    public static Result success(MutableData resultData) {
        // Every Result made here commits; Firebase also has Transaction.abort() for one that does
        // not.
        return new Result(true, resultData.getValue());
    }
}
