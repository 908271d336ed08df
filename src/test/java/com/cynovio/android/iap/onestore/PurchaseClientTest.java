/*
 * Drives PurchaseClient's asynchronous calls in a fixed order against OneStoreBillingClient's test
 * hooks under Robolectric. The order is setup, a product query, a purchase made outside the client
 * through Store.pay, a purchase query, a consume, and a billing-support check with login forced
 * on. Each callback writes into an AtomicReference that MainLooper.await reads back. The static
 * login flag set during the test is reset in tearDown.
 */
package com.cynovio.android.iap.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cynovio.android.MainLooper;
import com.cynovio.android.iap.onestore.client.ProductQuery;
import com.cynovio.android.iap.onestore.client.PurchaseClient;
import com.cynovio.android.iap.onestore.client.api.OneStoreBillingClient;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;
import com.cynovio.android.iap.onestore.client.api.PurchaseOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The public lower-level client's async calls, as a host that uses it directly makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The purchase listener ignores everything, because each call under test reports through its
     * own callback instead.
     */
    private final PurchaseClient client = new PurchaseClient(context, (result, purchase) -> { });

    @After
    public void tearDown() {
        // The login flag is static on OneStoreBillingClient, so it must be turned off here or
        // later tests would still require login.
        OneStoreBillingClient.setLoginRequired(false);
        client.dispose();
    }

    @Test
    public void asyncCallsQueryConsumeAndCheckTheStore() throws Exception {
        // A random id keeps this registered product apart from any product another test registers.
        String productId = "client-" + UUID.randomUUID();
        OneStoreBillingClient.registerProduct(productId, "inapp", "Gem", "1100");
        AtomicReference<OneStoreResult> result = new AtomicReference<>();
        // The test waits for setup's result before it makes any other call on the client.
        client.startSetup(result::set);
        assertSame(OneStoreResult.RESULT_OK, MainLooper.await(result::get));

        AtomicReference<List<PurchaseOption>> products = new AtomicReference<>();
        client.queryProductDetailsAsync(ProductQuery.builder().setProductType("inapp")
                .setProductIds(Collections.singletonList(productId)).build(), (r, list) -> products.set(list));
        assertEquals(1, MainLooper.await(products::get).size());

        // The purchase is paid through Store.pay and not through the client, so the query below
        // must find it among the owned items by payment id.
        OneStorePurchase purchase = Store.pay(context, productId, "");
        AtomicReference<List<OneStorePurchase>> owned = new AtomicReference<>();
        client.queryPurchasesAsync("inapp", (r, list) -> owned.set(list));
        List<String> paymentIds = new ArrayList<>();
        for (OneStorePurchase each : MainLooper.await(owned::get)) {
            paymentIds.add(each.getPaymentId());
        }
        assertTrue(paymentIds.contains(purchase.getPaymentId()));

        // The reference is cleared so the await reads the consume's answer and not setup's stored
        // OK.
        result.set(null);
        client.consumePurchaseAsync(purchase, result::set);
        assertSame(OneStoreResult.RESULT_OK, MainLooper.await(result::get));

        // With login forced on, the billing check is expected to answer RESULT_NEED_LOGIN instead
        // of OK.
        OneStoreBillingClient.setLoginRequired(true);
        result.set(null);
        client.checkBillingSupportedAsync(result::set);
        assertSame(OneStoreResult.RESULT_NEED_LOGIN, MainLooper.await(result::get));
    }
}
