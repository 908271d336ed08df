/*
 * SQLite store of purchases that earlier versions kept on the device. Each row is keyed by payment
 * sequence and holds the raw purchase data and signature. getPurchases reads every row back as a
 * LegacyPurchaseData, and deletePurchase removes one row by sequence. Both methods open the
 * database and close it again before they return.
 */
package com.cynovio.android.iap.onestore.legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The store purchases that earlier versions kept on the device until the server had them.
 */
public class LegacyPurchaseDatabase extends SQLiteOpenHelper {
    private static final String TAG = "LegacyPurchaseDatabase";
    /**
     * The file name and version decide which on-device database this helper opens; changing either
     * points it at a different file or schema.
     */
    private static final String DATABASE_NAME = "onestore_legacy_purchases.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "purchases";
    private static final String PAYMENT_SEQ = "payment_seq";
    private static final String PURCHASE_DATA = "purchase_data";
    private static final String SIGNATURE = "signature";

    public LegacyPurchaseDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because payment_seq is the primary key, there is at most one row per payment. Data and
        // signature may not be NULL, so a row always has both.
        db.execSQL("CREATE TABLE " + TABLE + " (" + PAYMENT_SEQ + " TEXT PRIMARY KEY, "
                + PURCHASE_DATA + " TEXT NOT NULL, " + SIGNATURE + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every kept purchase; a row whose purchase data does not parse is left out. Each call closes
     * the database when it is done.
     */
    public List<LegacyPurchaseData> getPurchases() {
        List<LegacyPurchaseData> purchases = new ArrayList<>();
        // try-with-resources closes both the cursor and the database when reading ends, including
        // when an exception is thrown.
        try (SQLiteDatabase db = getReadableDatabase(); Cursor cursor = db.query(TABLE,
                new String[]{PAYMENT_SEQ, PURCHASE_DATA, SIGNATURE}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    // Column indexes 0, 1 and 2 follow the projection order: sequence, data,
                    // signature.
                    purchases.add(new LegacyPurchaseData(cursor.getString(0),
                            new OneStorePurchase(cursor.getString(1), cursor.getString(2))));
                } catch (JSONException e) {
                    // A row that cannot be parsed is logged with its sequence and skipped, so the
                    // rows after it are still read.
                    IapLog.e(TAG, "Unreadable legacy purchase(" + cursor.getString(0) + "): " + e);
                }
            }
        }
        return purchases;
    }

    public void deletePurchase(String paymentSeq) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // The sequence is passed as a bound argument. A sequence with no row deletes nothing
            // and raises no error.
            db.delete(TABLE, PAYMENT_SEQ + " = ?", new String[]{paymentSeq});
        }
    }

    /**
     * One kept purchase and its payment sequence.
     */
    public static class LegacyPurchaseData {
        /**
         * Comes from the row key, not from the purchase JSON.
         */
        private final String paymentSeq;
        private final OneStorePurchase purchase;

        LegacyPurchaseData(String paymentSeq, OneStorePurchase purchase) {
            this.paymentSeq = paymentSeq;
            this.purchase = purchase;
        }

        public String getPaymentSeq() {
            return paymentSeq;
        }

        public OneStorePurchase getPurchase() {
            return purchase;
        }
    }
}
