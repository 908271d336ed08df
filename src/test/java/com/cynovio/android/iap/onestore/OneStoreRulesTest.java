package com.cynovio.android.iap.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.cynovio.android.MainLooper;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.mobill.MobillClient;
import com.cynovio.android.iap.onestore.client.api.OneStoreBillingClient;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;
import com.cynovio.android.iap.onestore.client.api.PurchaseOption;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the purchase jobs rest on: payloads, store codes, prices and the server's
 * verification codes.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStoreRulesTest {
    /**
     * A fresh UUID for each test instance keeps the product ids registered here apart from those
     * of other tests in the same process.
     */
    private final String appKey = "rules-" + UUID.randomUUID();
    private final String gem = appKey + ".gem";
    /**
     * A single thread, so calls submitted through onWorker run one at a time, in order; tearDown
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set only by setUpClient; tearDown disconnects it when it was set.
     */
    private OneStoreIapClient client;

    @After
    public void tearDown() {
        if (client != null) {
            client.disconnect();
        }
        worker.shutdownNow();
    }

    /**
     * Builds a store purchase whose JSON carries the given developerPayload, so only the payload
     * varies between parse checks.
     */
    private static OneStorePurchase purchaseWithPayload(String payload) throws Exception {
        return new OneStorePurchase(new JSONObject().put("productId", "gem").put("purchaseId", "P1")
                .put("developerPayload", payload).toString(), "signature");
    }

    @Test
    public void payloadsRoundTripAndParseInOrderReservedNonReservedLegacy() throws Exception {
        // The reserved and non-reserved forms are encoded with toBase64; the legacy form comes
        // from Store.legacyPayload.
        String reserved = PayloadFactory.createReservedPayload(appKey, "CONSUMABLE", "1234", "user").toBase64();
        String nonReserved = PayloadFactory.createNonReservedPayload("CONSUMABLE", "4660", "user").toBase64();
        String legacy = Store.legacyPayload("user");

        ReservedPurchasePayload parsedReserved = PayloadFactory.toReservedPayload(purchaseWithPayload(reserved));
        assertEquals("1234", parsedReserved.getPaymentSeq());
        assertEquals("CONSUMABLE", parsedReserved.getProductTypeName());
        // verifyUserKey passes only for the app key and user the payload was made with; another
        // user fails.
        assertTrue(parsedReserved.verifyUserKey(appKey, "user"));
        assertFalse(parsedReserved.verifyUserKey(appKey, "other"));
        // Each parser returns null for the other forms, so trying them in turn (reserved, then
        // non-reserved, then legacy) never matches one payload twice.
        assertNull(PayloadFactory.toNonReservedPayload(purchaseWithPayload(reserved)));
        // A null payment sequence stays null through encoding and parsing; it is not turned into
        // text.
        String withoutPaymentSeq = PayloadFactory.createReservedPayload(appKey, "CONSUMABLE", null, "user").toBase64();
        assertNull(PayloadFactory.toReservedPayload(purchaseWithPayload(withoutPaymentSeq)).getPaymentSeq());

        assertNull(PayloadFactory.toReservedPayload(purchaseWithPayload(nonReserved)));
        NonReservedPurchasePayload parsedNonReserved =
                PayloadFactory.toNonReservedPayload(purchaseWithPayload(nonReserved));
        assertEquals("4660", parsedNonReserved.getPrice());
        // The JSON keeps the price under key p in a form that differs from the text getPrice
        // returns; the test pins both.
        assertTrue(parsedNonReserved.toJsonString().contains("\"p\":\"1234\""));
        assertTrue(parsedNonReserved.matchesUser("user"));
        assertFalse(parsedNonReserved.matchesUser("other"));

        // A legacy payload matches neither newer parser, which leaves toLegacyPayload as the last
        // fallback.
        assertNull(PayloadFactory.toReservedPayload(purchaseWithPayload(legacy)));
        assertNull(PayloadFactory.toNonReservedPayload(purchaseWithPayload(legacy)));
        assertTrue(PayloadFactory.toLegacyPayload(purchaseWithPayload(legacy)).matchesUser("user"));
        assertFalse(PayloadFactory.toLegacyPayload(purchaseWithPayload(legacy)).matchesUser("other"));
    }

    @Test
    public void aStoreCodeWithoutItsOwnResultIsTheStoresGeneralErrorNotALogin() {
        // Store response code 4 has no result of its own, so fromResponseCode falls back to the
        // general RESULT_ERROR.
        assertSame(OneStoreResult.RESULT_ERROR, OneStoreResult.fromResponseCode(4));
    }

    @Test
    public void wholePricesGiveExactMicrosAndAnUnreadablePriceIsRejected() throws Exception {
        IapProduct product = new IapProduct("1", "gem", "CONSUMABLE", "Server title", true);
        // The store option's title is null here, and the details take the server product's title.
        IapProductDetails details = OneStoreIapClient.buildProductDetails(product,
                new PurchaseOption("gem", null, "9900"));
        // Micros are the whole price times one million: 9900 becomes 9,900,000,000. The result is
        // exact because the price text holds no fraction.
        assertEquals(9_900_000_000L, details.getPriceAmountMicros());
        assertEquals("Server title", details.getProductTitle());

        try {
            // A thousands separator makes the price unreadable, so building fails with result code
            // 5.
            OneStoreIapClient.buildProductDetails(product, new PurchaseOption("gem", "Gem", "1,100"));
            fail("A grouped price was accepted.");
        } catch (IapException e) {
            assertEquals(5, e.getResult().getCode());
        }
    }

    /** A client set up with the stand-ins, as OneStoreService makes it. */
    private OneStoreIapClient setUpClient() {
        // Registers the same id at the store, priced 1100, and at the billing server as
        // CONSUMABLE.
        OneStoreBillingClient.registerProduct(gem, "inapp", "Gem", "1100");
        MobillClient.registerProduct(appKey, gem, "CONSUMABLE", "Gem", true);
        // The purchases-updated listener does nothing, because these tests call the client's steps
        // directly.
        client = new OneStoreIapClient(RuntimeEnvironment.getApplication(), appKey, ServiceZone.REAL, (result, purchase) -> { });
        AtomicReference<IapResult> setup = new AtomicReference<>();
        client.setup(setup::set);
        // Setup answers on the main looper, so await idles it until the result is set; a failed
        // setup stops the test here.
        assertTrue(MainLooper.await(setup::get).isSuccess());
        return client;
    }

    private <T> T onWorker(Callable<T> call) throws Exception {
        // The test thread idles the main looper until the future is done, so work that the call
        // posts to the main thread still runs.
        Future<T> future = worker.submit(call);
        MainLooper.await(() -> future.isDone() ? future : null);
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so tests catch the call's own exception type, such as
            // IapException.
            throw (Exception) e.getCause();
        }
    }

    /** Pays at the store for a reservation (or a made-up payment sequence) of the user. */
    private OneStorePurchase paidPurchase(String paymentSeq) throws Exception {
        // A reserved payload for the user, so verification takes the reserved path; paymentSeq may
        // be one that the server never issued.
        String payload = PayloadFactory.createReservedPayload(appKey, "CONSUMABLE", paymentSeq, "user").toBase64();
        // Store.pay returns the store's record of the payment, with no step taken by the client.
        return Store.pay(RuntimeEnvironment.getApplication(), gem, payload);
    }

    private List<String> owned() throws Exception {
        List<String> ids = new ArrayList<>();
        // Payment ids of what the store still holds; a consumed purchase drops out, which the
        // tests use as proof of consumption.
        for (OneStorePurchase purchase : Store.connected(RuntimeEnvironment.getApplication()).getPurchases(5, "inapp")) {
            ids.add(purchase.getPaymentId());
        }
        return ids;
    }

    private IapException verifyFails(OneStorePurchase purchase) throws Exception {
        ReservedPurchasePayload payload = PayloadFactory.toReservedPayload(purchase);
        try {
            // Reaching the next line means verification succeeded, which both callers treat as
            // wrong.
            onWorker(() -> new SignatureVerifyPurchaseTask(client, purchase, "user", payload).call());
            throw new AssertionError("Verified twice: " + purchase);
        } catch (IapException e) {
            return e;
        }
    }

    @Test
    public void alreadyVerifiedOrUnknownPurchasesFailWith105Or106AndAreConsumed() throws Exception {
        setUpClient();
        // Reserves at the server with price 1100 to get a payment sequence that the server issued.
        String paymentSeq = onWorker(() -> client.reservePurchase("CONSUMABLE", gem, 1100f, "user", null, null))
                .getPaymentSeq();
        OneStorePurchase verifiedBefore = paidPurchase(paymentSeq);
        // Verified once here, so the later verify of the same purchase is a repeat and should give
        // 105.
        onWorker(() -> client.verifyReservedPurchase(verifiedBefore, paymentSeq));
        // Paid with a payment sequence the server never issued, which should give 106.
        OneStorePurchase unknown = paidPurchase("999999999");

        assertEquals(105, verifyFails(verifiedBefore).getResult().getCode());
        assertEquals(106, verifyFails(unknown).getResult().getCode());
        // Both failures still consume the purchase at the store, so neither remains among the
        // owned ones.
        assertFalse(owned().contains(verifiedBefore.getPaymentId()));
        assertFalse(owned().contains(unknown.getPaymentId()));
    }

    @Test
    public void statusAlreadyChangedWith104StillCompletesTheVerification() throws Exception {
        setUpClient();
        String paymentSeq = onWorker(() -> client.reservePurchase("CONSUMABLE", gem, 1100f, "user", null, null))
                .getPaymentSeq();
        OneStorePurchase purchase = paidPurchase(paymentSeq);
        IapPurchase verified = onWorker(() -> client.verifyReservedPurchase(purchase, paymentSeq));
        // Marks the purchase VERIFY_COMPLETED at the server before the task runs, so the task's
        // own status change meets a status that has already changed.
        onWorker(() -> {
            client.changePurchaseStatus(verified.getAccessToken(), "VERIFY_COMPLETED");
            return null;
        });

        // Overrides only requestVerification, which returns the earlier verified purchase, so the
        // task goes straight on to its later steps.
        AbstractVerifyPurchaseTask<ReservedPurchasePayload> task = new AbstractVerifyPurchaseTask<ReservedPurchasePayload>(
                client, purchase, "user", PayloadFactory.toReservedPayload(purchase)) {
            @Override
            IapPurchase requestVerification(OneStoreIapClient client, OneStorePurchase purchase, String appId,
                                            ReservedPurchasePayload developerPayload) {
                return verified;
            }
        };

        // Despite the status conflict, the task still returns a purchase and consumes it at the
        // store.
        assertNotNull(onWorker(task::call));
        assertFalse(owned().contains(purchase.getPaymentId()));
    }
}
