package unnamed;

import multime.FakeDisplay;

/**
 * A screen of the mail client that another screen opens and that reports back to it: editors hand
 * their record to onResult, and show() brings the opener's screen back.
 */
interface AccountCallback {
   /** Returns false when the record was refused, so the reporting editor stays open. */
   boolean onResult(int code, Record item);

   void show();

   void open(FakeDisplay display, AccountCallback callback);
}
