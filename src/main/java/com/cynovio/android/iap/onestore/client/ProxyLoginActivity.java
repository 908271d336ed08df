/*
 * Launches the login Intent from its "loginIntent" extra, maps the outcome to a OneStoreResult,
 * and reports the response code to receivers in the same process through a local broadcast on
 * RESPONSE_INTENT_ACTION. If the activity is destroyed before any result arrives, onDestroy
 * broadcasts a user cancel instead, so a waiting receiver still gets a code.
 */
package com.cynovio.android.iap.onestore.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cynovio.android.LocalBroadcastManager;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;

public class ProxyLoginActivity extends Activity {
    static final String RESPONSE_INTENT_ACTION = "proxy_one_store_login_activity_response_intent_action";
    static final String RESPONSE_CODE_KEY = "response_code_key";
    private static final int REQUEST_CODE = 100;
    /**
     * Set before finish() in onActivityResult, so onDestroy skips the fallback cancel broadcast.
     */
    private boolean resultReceived = false;

    private void sendResultBroadcast(OneStoreResult result) {
        Intent intent = new Intent(RESPONSE_INTENT_ACTION);
        intent.putExtra(RESPONSE_CODE_KEY, result.getResponseCode());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE) {
            OneStoreResult result;
            // A canceled result becomes a user cancel without the returned intent being read.
            if (resultCode == RESULT_CANCELED) {
                result = OneStoreResult.RESULT_USER_CANCELED;
            } else {
                result = PurchaseResponseParser.getResultFromIntent(intent);

                try {
                    // Waits 500 ms before the non-cancel broadcast and finish(); an interruption
                    // is only printed, and the broadcast still goes out.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            sendResultBroadcast(result);
        }
        // Also set for an unmatched request code, which sends no broadcast, so onDestroy stays
        // silent as well.
        resultReceived = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent loginIntent = getIntent().getParcelableExtra("loginIntent");
        // Without the extra, nothing is started; the activity stays until destroyed, and onDestroy
        // then reports a user cancel.
        if (loginIntent != null) {
            startActivityForResult(loginIntent, REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!resultReceived) {
            sendResultBroadcast(OneStoreResult.RESULT_USER_CANCELED);
        }
    }
}
