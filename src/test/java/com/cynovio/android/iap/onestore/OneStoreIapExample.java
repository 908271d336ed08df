/*
 * Walks one IapService through its public calls in the order a game would: setup, user id, product
 * query, a purchase the user cancels, the two purchase queries, and dispose. It prints each
 * answer. Callbacks arrive on the main looper, so each step waits through MainLooper.await. One
 * AtomicReference is cleared between steps, so await sees only the new answer. Purchase results
 * skip the callbacks and go to the updated listener given in the configuration.
 */
package com.cynovio.android.iap.onestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cynovio.android.MainLooper;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.mobill.MobillClient;
import com.cynovio.android.iap.onestore.client.ProxyPurchaseActivity;
import com.cynovio.android.iap.onestore.client.api.OneStoreBillingClient;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does what an IAP core does with this plug-in, under Robolectric: run it with
 * {@code mvn test -Dtest=OneStoreIapExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStoreIapExample {
    private static final String APP_KEY = "example-app-key";

    @Test
    public void run() {
        // The consoles' part: products at the store and at the billing server.
        OneStoreBillingClient.registerProduct("example.gem100", "inapp", "100 Gems", "1100");
        OneStoreBillingClient.registerProduct("example.gem500", "inapp", "500 Gems", "5500");
        MobillClient.registerProduct(APP_KEY, "example.gem100", "CONSUMABLE", "100 Gems", true);
        MobillClient.registerProduct(APP_KEY, "example.gem500", "CONSUMABLE", "500 Gems", true);
        // example.vip is registered only at the billing server, so the product query meets a
        // server product with no store match.
        MobillClient.registerProduct(APP_KEY, "example.vip", "CONSUMABLE", "VIP pass", true);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<List<IapPurchaseResult>> updated = new AtomicReference<>();
        // updated::set keeps only the latest list of purchase results; launchPurchaseFlow answers
        // there rather than through a callback.
        IapService service = OneStoreIapService.newService(new IapConfiguration(
                activity.getApplicationContext(), APP_KEY, updated::set, ServiceZone.REAL));

        AtomicReference<Object> answer = new AtomicReference<>();
        // Setup answers asynchronously, so its result is caught in answer and awaited on the next
        // line.
        service.startSetup(result -> answer.set(result));
        print("startSetup", MainLooper.await(answer::get));

        service.setUserId("example-user");
        // getUserId returns at once, so this step needs no await.
        print("setUserId", service.getUserId());

        // Cleared so that await waits for this step's answer instead of returning the previous one
        // at once.
        answer.set(null);
        service.queryProductDetails(activity, (result, details, invalid) ->
                answer.set(result + "\n  details: " + details + "\n  invalid: " + invalid));
        print("queryProductDetails", MainLooper.await(answer::get));

        // No callback is passed here; the outcome reaches the updated listener instead.
        service.launchPurchaseFlow(activity, new IapPurchaseFlowParams("example.gem100", "example payload", null));
        // Started on a worker thread; a start is recorded among the starts for a result last.
        Intent proxyIntent = MainLooper.await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        // Robolectric only records started activities, so the proxy screen is built from the
        // recorded intent. The proxy in turn records the store screen it starts.
        ProxyPurchaseActivity purchaseScreen = Robolectric.buildActivity(ProxyPurchaseActivity.class, proxyIntent)
                .setup().get();
        Intent storeScreen = shadowOf(purchaseScreen).getNextStartedActivityForResult().intent;
        // Prints the store screen's intent and extras, which is what the plug-in asks the store
        // for.
        print("store purchase screen", storeScreen + " " + storeScreen.getExtras());
        // The user leaves the store's purchase screen without paying.
        shadowOf(purchaseScreen).receiveResult(storeScreen, Activity.RESULT_CANCELED, null);
        // A cancel still reaches the updated listener as a list of results.
        print("launchPurchaseFlow", MainLooper.await(updated::get));

        answer.set(null);
        service.queryConsumablePurchases(activity, (result, purchases) -> answer.set(result + " " + purchases));
        // Each purchase query answers with a result and a list; both are joined into one printed
        // line.
        print("queryConsumablePurchases", MainLooper.await(answer::get));

        answer.set(null);
        service.queryActivatedPurchases(activity, (result, purchases) -> answer.set(result + " " + purchases));
        print("queryActivatedPurchases", MainLooper.await(answer::get));

        // Dispose clears the user id, so the next line prints null as the user.
        service.dispose();
        print("dispose", "user " + service.getUserId());
    }

    private static void print(String step, Object result) {
        System.out.println("[OneStoreIapExample] " + step + ": " + result);
    }
}
