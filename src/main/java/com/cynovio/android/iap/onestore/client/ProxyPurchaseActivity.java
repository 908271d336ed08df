/*
 * Launches the purchase Intent from its "purchaseIntent" extra and relays the outcome through a
 * local broadcast on RESPONSE_INTENT_ACTION. The broadcast carries the mapped response code plus
 * the purchase data and signature strings taken from the returned intent. If the activity is
 * destroyed before any result arrives, onDestroy broadcasts a user cancel with null data and
 * signature. A receiver reads the three values under the RESPONSE_* keys.
 */
package com.cynovio.android.iap.onestore.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cynovio.android.LocalBroadcastManager;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;

public class ProxyPurchaseActivity extends Activity {
    static final String RESPONSE_INTENT_ACTION = "proxy_one_store_purchase_activity_response_intent_action";
    static final String RESPONSE_CODE_KEY = "response_code_key";
    static final String RESPONSE_PURCHASE_DATA_KEY = "response_purchase_data_key";
    static final String RESPONSE_PURCHASE_SIGNATURE_KEY = "response_purchase_signature_key";
    private static final String PURCHASE_DATA_EXTRA = "purchaseData";
    private static final String PURCHASE_SIGNATURE_EXTRA = "purchaseSignature";
    private static final int REQUEST_CODE = 100;
    /**
     * Set before finish() in onActivityResult, so onDestroy does not send a second, cancel
     * broadcast.
     */
    private boolean resultReceived = false;

    private void sendResultBroadcast(OneStoreResult result, String purchaseData, String purchaseSignature) {
        Intent intent = new Intent(RESPONSE_INTENT_ACTION);
        intent.putExtra(RESPONSE_CODE_KEY, result.getResponseCode());
        intent.putExtra(RESPONSE_PURCHASE_DATA_KEY, purchaseData);
        intent.putExtra(RESPONSE_PURCHASE_SIGNATURE_KEY, purchaseSignature);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE) {
            OneStoreResult result;
            // Stay null on cancel, or when no intent comes back, so receivers must allow for null
            // data and signature.
            String purchaseData = null;
            String purchaseSignature = null;
            if (resultCode == RESULT_CANCELED) {
                // A canceled result is reported as a user cancel, and the returned intent is
                // ignored.
                result = OneStoreResult.RESULT_USER_CANCELED;
            } else {
                result = PurchaseResponseParser.getResultFromIntent(intent);
                // The intent is null-checked here before its extras are read; both extras are
                // copied as-is, and either may still be null if absent.
                if (intent != null) {
                    purchaseData = intent.getStringExtra(PURCHASE_DATA_EXTRA);
                    purchaseSignature = intent.getStringExtra(PURCHASE_SIGNATURE_EXTRA);
                }
            }
            sendResultBroadcast(result, purchaseData, purchaseSignature);
        }
        // Set even for an unmatched request code; that path sends no broadcast, and onDestroy then
        // stays silent too.
        resultReceived = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent purchaseIntent = getIntent().getParcelableExtra("purchaseIntent");
        // Without the extra, nothing is started; the activity stays until destroyed, and onDestroy
        // then reports a user cancel.
        if (purchaseIntent != null) {
            startActivityForResult(purchaseIntent, REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!resultReceived) {
            // The fallback carries no purchase data or signature, only the user cancel code.
            sendResultBroadcast(OneStoreResult.RESULT_USER_CANCELED, null, null);
        }
    }
}
