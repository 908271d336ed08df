/*
 * Drives OneStoreIapService end to end the way an IAP core would. Each test creates services with
 * newService, sets them up, sets a user id, and then buys, queries or disposes; purchase results
 * collect in updates through the configured listener. Robolectric records screens without opening
 * them, so helpers build ProxyPurchaseActivity or ProxyLoginActivity from the started intent and
 * hand back the store's result by hand. Answers arrive on the main looper, so every wait goes
 * through MainLooper.await. tearDown clears the login flag and disposes every service made, so
 * state set in one test does not reach the next.
 */
package com.cynovio.android.iap.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.cynovio.android.MainLooper;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.mobill.MobillClient;
import com.cynovio.android.iap.onestore.client.ProxyLoginActivity;
import com.cynovio.android.iap.onestore.client.ProxyPurchaseActivity;
import com.cynovio.android.iap.onestore.client.api.OneStoreBillingClient;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.legacy.LegacyPurchaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The service's jobs as an IAP core joins it, on the store and billing-server stand-ins.
 * The stand-ins live as long as the process, so each test uses its own app key and products.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStoreServiceTest {
    private final String appKey = "app-" + UUID.randomUUID();
    private final String gem = appKey + ".gem";
    /**
     * A concurrent list, because the test reads it while the listener adds to it.
     */
    private final List<List<IapPurchaseResult>> updates = new CopyOnWriteArrayList<>();
    private Activity activity;
    private Context context;
    private IapService service;
    /**
     * Every service made, so tearDown can dispose them all; a service that a test disposes itself
     * is removed from this list.
     */
    private final List<IapService> services = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts with one consumable, priced 1100 at the store and typed CONSUMABLE at
        // the billing server, under the same id.
        OneStoreBillingClient.registerProduct(gem, "inapp", "Gem", "1100");
        MobillClient.registerProduct(appKey, gem, "CONSUMABLE", "Gem", true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = activity.getApplicationContext();
        // The default service; a test may replace it or make more with newService.
        service = newService();
    }

    @After
    public void tearDown() {
        // setLoginRequired is set on the class, not on an instance, so the flag is cleared here to
        // keep later tests from being asked to log in.
        OneStoreBillingClient.setLoginRequired(false);
        for (IapService each : services) {
            each.dispose();
        }
        // Runs anything still queued on the main looper, so it does not run during the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IapService newService() {
        // updates::add stores each list that the service reports to the purchases-updated
        // listener.
        IapService created = OneStoreIapService.newService(
                new IapConfiguration(context, appKey, updates::add, ServiceZone.REAL));
        services.add(created);
        return created;
    }

    /**
     * Waits until the setup callback fires, idling the main looper meanwhile, and returns the
     * result without asserting it.
     */
    private static IapResult setup(IapService service) {
        AtomicReference<IapResult> result = new AtomicReference<>();
        service.startSetup(result::set);
        return MainLooper.await(result::get);
    }

    private ProxyPurchaseActivity openPurchaseScreen(String productId) {
        // The start of ProxyPurchaseActivity is only recorded, so the activity is built here from
        // that intent to run its part of the flow.
        service.launchPurchaseFlow(activity, new IapPurchaseFlowParams(productId, "payload", null));
        return Robolectric.buildActivity(ProxyPurchaseActivity.class, awaitStarted(ProxyPurchaseActivity.class))
                .setup().get();
    }

    /**
     * The next activity that the app starts of this class; the others started meanwhile are skipped.
     * The app starts it on a worker thread, and a start is recorded among the starts for a result
     * last, so that record is the one taken.
     */
    private Intent awaitStarted(Class<? extends Activity> activityClass) {
        return MainLooper.await(() -> {
            // A start that is not yet recorded gives null, so await keeps polling until the start
            // shows up.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            Intent started = next == null ? null : next.intent;
            // Matches by component class name; an intent with no component never matches.
            return started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(activityClass.getName()) ? started : null;
        });
    }

    private static Intent storeScreen(Activity proxy) {
        // The proxy screen records the store screen it started; that intent is taken here so the
        // test can answer it.
        return shadowOf(proxy).getNextStartedActivityForResult().intent;
    }

    private IapPurchaseResult awaitUpdate() {
        // Waits for the first list only; a test that expects several updates clears the list
        // between them.
        List<IapPurchaseResult> update = MainLooper.await(() -> updates.isEmpty() ? null : updates.get(0));
        // Each update must hold exactly one purchase result.
        assertEquals(1, update.size());
        return update.get(0);
    }

    private static List<Object> queryConsumables(IapService service, Activity activity) {
        AtomicReference<List<Object>> answer = new AtomicReference<>();
        // The result and the purchases are packed into one list, so a single AtomicReference
        // carries both to await.
        service.queryConsumablePurchases(activity, (result, purchases) -> {
            List<Object> pair = new ArrayList<>();
            pair.add(result);
            pair.add(purchases);
            answer.set(pair);
        });
        return MainLooper.await(answer::get);
    }

    private List<String> ownedAtStore() {
        List<String> paymentIds = new ArrayList<>();
        try {
            // Asks the store directly what it still holds; a consumed purchase is absent, which
            // tests use to see that the service finished it.
            for (OneStorePurchase purchase : Store.connected(context).getPurchases(5, "inapp")) {
                paymentIds.add(purchase.getPaymentId());
            }
        } catch (Exception e) {
            // Turned into an AssertionError so the helper works inside await's Supplier lambdas,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return paymentIds;
    }

    /**
     * True when one single line holds every part, so the fields of one log entry are matched
     * together and never across entries.
     */
    private static boolean contains(List<String> lines, String... parts) {
        for (String line : lines) {
            boolean all = true;
            for (String part : parts) {
                // &= keeps checking the remaining parts after a miss; the outcome is the same as
                // stopping early.
                all &= line.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Reads what Robolectric's ShadowLog captured under the tag, keeping only the message
        // text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** A purchase paid at the store whose answer never reached the app; the first service is gone. */
    private Intent payWithoutAnswer(String userId) {
        setup(service);
        service.setUserId(userId);
        // pay gives the store's paid answer, but that answer is never handed back to the proxy, so
        // the app never sees the payment.
        Intent paid = OneStoreBillingClient.pay(storeScreen(openPurchaseScreen(gem)));
        // Disposed and dropped from services, so tearDown does not dispose it a second time.
        service.dispose();
        services.remove(service);
        return paid;
    }

    private static String paymentId(Intent paid) throws Exception {
        // The payment id sits in the purchaseData JSON extra, under purchaseId.
        return new JSONObject(paid.getStringExtra("purchaseData")).getString("purchaseId");
    }

    @Test
    public void createRefusesEachMissingSetting() {
        // Messages in the same order as the configurations below lack their settings: app key,
        // listener, service zone.
        String[] expected = {"App key cannot be null or empty.", "Purchases updated listener cannot be null.",
                "Service zone cannot be null."};
        // Each configuration lacks exactly one setting; an empty app key counts as missing, just
        // as null would.
        IapConfiguration[] configurations = {
                new IapConfiguration(context, "", updates::add, ServiceZone.REAL),
                new IapConfiguration(context, appKey, null, ServiceZone.REAL),
                new IapConfiguration(context, appKey, updates::add, null)};
        for (int i = 0; i < configurations.length; i++) {
            try {
                // newService checks its settings at once and throws IllegalArgumentException,
                // rather than failing later in setup.
                OneStoreIapService.newService(configurations[i]);
                fail("Created without a setting: " + expected[i]);
            } catch (IllegalArgumentException e) {
                assertEquals(expected[i], e.getMessage());
            }
        }
    }

    @Test
    public void setupConnectsReportsUsageAndReprocessesForAUserSetBefore() throws Exception {
        // Leaves a paid but unverified purchase for early-user at the store.
        Intent paid = payWithoutAnswer("early-user");

        IapService second = newService();
        // The user id is set before setup, so setup itself has to pick up the pending purchase.
        second.setUserId("early-user");
        assertTrue(setup(second).isSuccess());
        // Setup is expected to log usage under the UsageReporter tag, naming this plug-in.
        assertTrue(contains(logs("UsageReporter"), "iap-onestore"));

        String paymentId = paymentId(paid);
        // Waits until the store no longer holds the payment, meaning reprocessing consumed it.
        MainLooper.await(() -> ownedAtStore().contains(paymentId) ? null : true);
        // The reprocessed purchase shows up in the consumable query as the only one.
        List<?> purchases = (List<?>) queryConsumables(second, activity).get(1);
        assertEquals(1, purchases.size());

        // A user set while setup runs: the store stand-in answers the billing check under its class
        // lock, so setup reports back only after the id is set.
        service = newService();
        // payWithoutAnswer sets up and disposes service, so a new one was made just above for it
        // to use.
        Intent late = payWithoutAnswer("late-user");
        IapService third = newService();
        AtomicReference<IapResult> setupResult = new AtomicReference<>();
        synchronized (OneStoreBillingClient.class) {
            third.startSetup(setupResult::set);
            third.setUserId("late-user");
        }
        assertTrue(MainLooper.await(setupResult::get).isSuccess());
        String latePaymentId = paymentId(late);
        // The late user's pending purchase is still reprocessed and consumed, even though the id
        // arrived during setup.
        MainLooper.await(() -> ownedAtStore().contains(latePaymentId) ? null : true);
    }

    @Test
    public void setUserIdReprocessesStorePurchasesThenLegacyRows() throws Exception {
        // user-a's reserved purchase, paid at the store but never answered.
        Intent mine = payWithoutAnswer("user-a");
        service = newService();
        setup(service);
        service.setUserId("user-b");
        // A second unanswered purchase, this one reserved for user-b.
        Intent others = OneStoreBillingClient.pay(storeScreen(openPurchaseScreen(gem)));
        service.dispose();
        services.remove(service);

        OneStoreBillingClient store = Store.connected(context);
        // Purchases paid directly at the store for user-c, one non-reserved and one legacy;
        // neither belongs to user-a.
        OneStorePurchase othersNonReserved = Store.pay(context, gem,
                PayloadFactory.createNonReservedPayload("CONSUMABLE", "1100", "user-c").toBase64());
        OneStorePurchase othersLegacy = Store.pay(context, gem, Store.legacyPayload("user-c"));
        String[] legacyIds = new String[2];
        String[] users = {"user-a", "user-c"};
        // Writes one legacy row for user-a and one for user-c straight into the legacy database;
        // try-with-resources closes the database afterwards.
        try (android.database.sqlite.SQLiteDatabase db = new LegacyPurchaseDatabase(context).getWritableDatabase()) {
            for (int i = 0; i < users.length; i++) {
                OneStorePurchase purchase = Store.pay(context, gem, Store.legacyPayload(users[i]));
                // Consumed at the store first, so the row below is the only record left of this
                // purchase.
                store.consumePurchase(5, purchase);
                // The app key makes the legacy payment sequence unique to this test.
                legacyIds[i] = "legacy-" + i + "-" + appKey;
                ContentValues row = new ContentValues();
                row.put("payment_seq", legacyIds[i]);
                row.put("purchase_data", purchase.getPurchaseData());
                row.put("signature", purchase.getSignature());
                db.insert("purchases", null, row);
            }
        }

        IapService reprocessing = newService();
        setup(reprocessing);
        // Setting user-a starts reprocessing: store purchases first, then legacy rows.
        reprocessing.setUserId("user-a");
        String minePaymentId = paymentId(mine);
        MainLooper.await(() -> ownedAtStore().contains(minePaymentId) ? null : true);
        List<?> verified = (List<?>) queryConsumables(reprocessing, activity).get(1);

        // Two purchases are verified: user-a's store purchase and user-a's legacy row.
        assertEquals(2, verified.size());
        for (String othersId : new String[]{paymentId(others), othersNonReserved.getPaymentId(),
                othersLegacy.getPaymentId()}) {
            // Other users' purchases stay at the store, and the audit log has an errorCode=6 entry
            // naming each one's payment id.
            assertTrue(ownedAtStore().contains(othersId));
            assertTrue(contains(logs("cynovio-iap"), "errorCode=6", "paymentID=" + othersId));
        }
        List<String> rows = new ArrayList<>();
        for (LegacyPurchaseDatabase.LegacyPurchaseData row : new LegacyPurchaseDatabase(context).getPurchases()) {
            rows.add(row.getPaymentSeq());
        }
        // user-c's legacy row stays, while user-a's row is gone once processed.
        assertTrue(rows.contains(legacyIds[1]));
        assertTrue(!rows.contains(legacyIds[0]));
        assertTrue(contains(logs("cynovio-iap"), "action=REPROCESS_LEGACY_PURCHASES", "errorCode=6", "userID=user-a"));
    }

    @Test
    public void queryProductDetailsJoinsServerAndStoreAndListsTheRestInvalid() {
        // durable is at both places but typed NON_CONSUMABLE at the server, and nostore exists
        // only at the server; the test expects both in the invalid list.
        OneStoreBillingClient.registerProduct(appKey + ".durable", "inapp", "Durable", "3300");
        MobillClient.registerProduct(appKey, appKey + ".durable", "NON_CONSUMABLE", "Durable", true);
        MobillClient.registerProduct(appKey, appKey + ".nostore", "CONSUMABLE", "Not at the store", true);
        setup(service);

        AtomicReference<List<Object>> answer = new AtomicReference<>();
        service.queryProductDetails(activity, (result, details, invalid) -> {
            List<Object> all = new ArrayList<>();
            all.add(result);
            all.add(details);
            all.add(invalid);
            answer.set(all);
        });
        List<Object> all = MainLooper.await(answer::get);

        assertTrue(((IapResult) all.get(0)).isSuccess());
        @SuppressWarnings("unchecked") List<IapProductDetails> details = (List<IapProductDetails>) all.get(1);
        assertEquals(1, details.size());
        IapProductDetails gemDetails = details.get(0);
        assertEquals(gem, gemDetails.getProductId());
        // The store's price text 1100 gives 1100 × 1,000,000 = 1,100,000,000 micros, in KRW.
        assertEquals(1100f, gemDetails.getPrice(), 0f);
        assertEquals(1_100_000_000L, gemDetails.getPriceAmountMicros());
        assertEquals("KRW", gemDetails.getPriceCurrencyCode());
        // The localized price groups thousands, unlike the plain price text from the store; the
        // assertion message shows the value when it fails.
        assertTrue(gemDetails.getLocalizedPrice(), gemDetails.getLocalizedPrice().contains("1,100"));
        List<String> invalid = new ArrayList<>();
        for (Object product : (List<?>) all.get(2)) {
            // Invalid entries are server products, so their ids are read through IapProduct.
            invalid.add(((IapProduct) product).getProductId());
        }
        assertEquals(2, invalid.size());
        assertTrue(invalid.contains(appKey + ".durable"));
        assertTrue(invalid.contains(appKey + ".nostore"));
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndThenListed() throws Exception {
        setup(service);
        service.setUserId("buyer");
        ProxyPurchaseActivity proxy = openPurchaseScreen(gem);
        Intent screen = storeScreen(proxy);
        // The store screen's paid intent is handed back to the proxy as RESULT_OK, as the store
        // would do.
        Intent paid = OneStoreBillingClient.pay(screen);
        shadowOf(proxy).receiveResult(screen, Activity.RESULT_OK, paid);

        // The purchase reaches the updated listener verified, carrying the store's payment id.
        IapPurchaseResult result = awaitUpdate();
        assertTrue(result.getResult().toString(), result.isSuccess());
        String paymentId = paymentId(paid);
        assertEquals(gem, result.getPurchase().getProductId());
        assertEquals(paymentId, result.getPurchase().getPaymentId());
        // Once verified, the purchase is consumed at the store.
        assertTrue(!ownedAtStore().contains(paymentId));

        List<Object> consumables = queryConsumables(service, activity);
        assertTrue(((IapResult) consumables.get(0)).isSuccess());
        List<?> purchases = (List<?>) consumables.get(1);
        assertEquals(1, purchases.size());
        // The same payment is then listed by the consumable query.
        assertEquals(paymentId, ((IapPurchase) purchases.get(0)).getPaymentId());
    }

    // The failures reach the purchases-updated listener, converted
    @Test
    public void purchaseFailuresAreConverted() {
        setup(service);
        // No user id is set yet, and the update carries code 3.
        service.launchPurchaseFlow(activity, new IapPurchaseFlowParams(gem, null, null));
        assertEquals(3, awaitUpdate().getResult().getCode());

        updates.clear();
        service.setUserId("buyer");
        // An id the server does not know gives code 4, with a message saying it is not registered.
        service.launchPurchaseFlow(activity, new IapPurchaseFlowParams(appKey + ".unknown", null, null));
        IapResult unknown = awaitUpdate().getResult();
        assertEquals(4, unknown.getCode());
        assertTrue(unknown.getMessage().contains("not registered"));

        updates.clear();
        ProxyPurchaseActivity proxy = openPurchaseScreen(gem);
        // Cancelling at the store screen gives code 1.
        shadowOf(proxy).receiveResult(storeScreen(proxy), Activity.RESULT_CANCELED, null);
        assertEquals(1, awaitUpdate().getResult().getCode());
    }

    @Test
    public void queryConsumablePurchasesReprocessesPendingPurchasesFirst() {
        setup(service);
        service.setUserId("buyer");
        ProxyPurchaseActivity proxy = openPurchaseScreen(gem);
        // Paid at the store, but the result is never handed back, so the purchase stays pending.
        OneStoreBillingClient.pay(storeScreen(proxy));

        // The query first finishes the pending purchase and lists it, without sending it to the
        // updated listener.
        List<Object> consumables = queryConsumables(service, activity);
        assertEquals(1, ((List<?>) consumables.get(1)).size());
        assertTrue(updates.isEmpty());
    }

    @Test
    public void queryAsksForStoreLoginAndRunsAfterIt() {
        setup(service);
        service.setUserId("buyer");
        // The store now demands a login; for a query, the service first asks the user in a dialog.
        OneStoreBillingClient.setLoginRequired(true);
        AtomicReference<IapResult> answer = new AtomicReference<>();
        service.queryProductDetails(activity, (result, details, invalid) -> answer.set(result));

        AlertDialog dialog = MainLooper.await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        // Accepting the dialog starts the login proxy, whose store login screen is answered below
        // as logged in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProxyLoginActivity proxy = Robolectric.buildActivity(ProxyLoginActivity.class,
                awaitStarted(ProxyLoginActivity.class)).setup().get();
        Intent loginScreen = shadowOf(proxy).getNextStartedActivityForResult().intent;
        shadowOf(proxy).receiveResult(loginScreen, Activity.RESULT_OK, OneStoreBillingClient.logIn(loginScreen));

        // The original query then runs and succeeds.
        assertTrue(MainLooper.await(answer::get).isSuccess());
    }

    @Test
    public void declinedStoreLoginReportsTheOriginalFailure() {
        setup(service);
        OneStoreBillingClient.setLoginRequired(true);
        AtomicReference<IapResult> answer = new AtomicReference<>();
        service.queryConsumablePurchases(activity, (result, purchases) -> answer.set(result));

        AlertDialog dialog = MainLooper.await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        // Declining hands the query's listener the failure that required the login, code 301.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals(301, MainLooper.await(answer::get).getCode());
    }

    @Test
    public void purchaseStartsStoreLoginWithoutDialog() {
        setup(service);
        service.setUserId("buyer");
        OneStoreBillingClient.setLoginRequired(true);
        // A purchase goes to the login screen directly; the null latest dialog shows that no
        // dialog was used.
        service.launchPurchaseFlow(activity, new IapPurchaseFlowParams(gem, null, null));

        ProxyLoginActivity proxy = Robolectric.buildActivity(ProxyLoginActivity.class,
                awaitStarted(ProxyLoginActivity.class)).setup().get();
        assertNull(ShadowAlertDialog.getLatestDialog());
        Intent loginScreen = shadowOf(proxy).getNextStartedActivityForResult().intent;
        shadowOf(proxy).receiveResult(loginScreen, Activity.RESULT_OK, OneStoreBillingClient.logIn(loginScreen));

        // After the login, the purchase flow goes on to the purchase proxy.
        awaitStarted(ProxyPurchaseActivity.class);
    }

    @Test
    public void unsupportedQueriesAnswerLaterOnTheMainThread() {
        List<IapResult> answers = new CopyOnWriteArrayList<>();
        // Neither query is supported, and neither answer may come inside these calls.
        service.queryActivatedPurchases(activity, (result, purchases) -> answers.add(result));
        service.querySubscriptionsStatus(activity, true, (result, subscriptions) -> answers.add(result));
        // Empty right after the calls, because the answers are posted to the main looper.
        assertTrue(answers.isEmpty());

        MainLooper.await(() -> answers.size() == 2 ? answers : null);
        for (IapResult result : answers) {
            // Both answer with code 2.
            assertEquals(2, result.getCode());
        }
    }

    @Test
    public void disposeDropsLateResultsAndForgetsUser() {
        setup(service);
        service.setUserId("buyer");
        ProxyPurchaseActivity proxy = openPurchaseScreen(gem);
        Intent screen = storeScreen(proxy);

        // Disposed while the store screen is still open.
        service.dispose();
        shadowOf(proxy).receiveResult(screen, Activity.RESULT_CANCELED, null);
        // Runs anything the late cancel posted; the listener must not receive it.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(updates.isEmpty());
        assertNull(service.getUserId());
        AtomicReference<IapResult> answer = new AtomicReference<>();
        service.queryProductDetails(activity, (result, details, invalid) -> answer.set(result));
        // A call after dispose answers through its listener with code 300.
        assertEquals(300, MainLooper.await(answer::get).getCode());
    }

    @Test
    public void auditLogCarriesTheStepContext() {
        setup(service);
        service.setUserId("buyer");
        ProxyPurchaseActivity proxy = openPurchaseScreen(gem);
        shadowOf(proxy).receiveResult(storeScreen(proxy), Activity.RESULT_CANCELED, null);
        awaitUpdate();

        List<String> log = logs("cynovio-iap");
        // The reserve step logs the app key, service zone, store and user together on one line.
        assertTrue(contains(log, "action=RESERVE_PURCHASE", "appKey=" + appKey, "serviceZone=REAL",
                "storeCode=ONESTORE", "userID=buyer"));
        // The update step logs the cancel with errorCode and detailErrorCode 1 and the store as
        // source.
        assertTrue(contains(log, "action=UPDATE_PURCHASES", "appKey=" + appKey, "errorCode=1",
                "detailErrorCode=1", "source=ONESTORE"));
    }
}
