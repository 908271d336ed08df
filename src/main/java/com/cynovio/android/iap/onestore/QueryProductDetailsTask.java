/*
 * Builds the product catalog the app can sell. The product list loaded through the client is
 * matched against the store's details, and each product is sorted into valid details or invalid
 * products. call() drives queryProducts, queryDetails and toProductDetails in that order, and each
 * of them logs a failure under QUERY_PRODUCTS and rethrows, which aborts the whole query. A
 * successful run always logs both lists as JSON before returning them in a ProductDetailsResult.
 */
package com.cynovio.android.iap.onestore;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.onestore.client.api.PurchaseOption;
import com.cynovio.android.util.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 상품 상세 정보를 조회하는 task
 *
 * Loads the product list, asks the store for details for each consumable type, and splits the
 * products into valid details and invalid products.
 */
class QueryProductDetailsTask extends IapTask<QueryProductDetailsTask.ProductDetailsResult> {
    private static final String TAG = "QueryProductsDetailsTask";

    private final OneStoreIapClient client;
    private final String userId;

    QueryProductDetailsTask(OneStoreIapClient client, final String userId) {
        this.client = client;
        this.userId = userId;
    }

    @Override
    public ProductDetailsResult call() throws IapException {
        IapLog.d(TAG, "Execute the products details query task." +
                "\nuserId: " + userId);

        List<IapProduct> myProducts = queryProducts();

        // Keyed by product id. If several consumable types return the same id, the later type's
        // option replaces the earlier one.
        Map<String, PurchaseOption> storeProductMap = new HashMap<>();

        for (String productType : OneStoreIapClient.getConsumableTypes()) {
            // The id list holds every loaded product, whatever its type, and is rebuilt the same
            // way for each consumable type.
            List<String> productIds = new ArrayList<>();
            for (IapProduct product : myProducts) {
                productIds.add(product.getProductId());
            }

            List<PurchaseOption> products = queryDetails(productType, productIds);
            for (PurchaseOption option : products) {
                storeProductMap.put(option.getProductId(), option);
            }
        }

        List<IapProductDetails> productDetailsList = new ArrayList<>();
        List<IapProduct> invalidProductList = new ArrayList<>();
        for (IapProduct product : myProducts) {
            PurchaseOption storeProduct = storeProductMap.get(product.getProductId());
            // A product is valid only if the store returned it, its type is consumable and it is
            // activated. For example, an inactive product that the store knows still goes to the
            // invalid list, as does an active one the store omitted.
            if (storeProduct != null && OneStoreIapClient.isConsumableType(product.getProductType()) &&
                    product.isActivated()) {
                // A conversion failure here throws out of call(), so no partial result is
                // returned.
                productDetailsList.add(toProductDetails(product, storeProduct));
            } else {
                invalidProductList.add(product);
            }
        }

        IapLog.d(TAG, "Product details query was successful." +
                "\nproductDetailsList: " + productDetailsList +
                "\ninvalidProductList: " + invalidProductList);

        // Logged on every success, even when both lists are empty.
        reportResult("Products details query was successful(" + productDetailsList.size() + " products).",
                productDetailsList, invalidProductList);

        return new ProductDetailsResult(productDetailsList, invalidProductList);
    }

    private List<IapProduct> queryProducts() throws IapException{
        try {
            return client.loadProducts(false, true);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product list." + e);
            reportFailure(e);
            throw e;
        }
    }

    private List<PurchaseOption> queryDetails(String productType, List<String> productIds) throws IapException {
        try {
            // Catalog type names are mapped to OneStore's own before the request.
            String onestoreProductType = OneStoreIapClient.getOneStoreProductType(productType);
            return client.queryStoreProductDetails(onestoreProductType, productIds);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product details list." + e);
            reportFailure(e);
            throw e;
        }
    }

    private IapProductDetails toProductDetails(IapProduct product, PurchaseOption option)
            throws IapException {
        try {
            return OneStoreIapClient.buildProductDetails(product, option);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to generate product details." + e);
            reportFailure(e);
            throw e;
        }
    }

    private void reportResult(String message, List<IapProductDetails> productDetailsList,
                              List<IapProduct> invalidProducts) {
        // IapProductDetails entries go through productToMap, which takes an IapProduct, so valid
        // and invalid products are logged with the same three fields.
        List<Map<String, String>> products = new ArrayList<>();
        for (IapProductDetails product: productDetailsList) {
            products.add(productToMap(product));
        }

        List<Map<String, String>> invalidProductList = new ArrayList<>();
        for (IapProduct product: invalidProducts) {
            invalidProductList.add(productToMap(product));
        }

        Map<String, Object> extraData = new HashMap<>();
        // If either JSON conversion fails, keys already added stay and the debug event is still
        // logged.
        try {
            extraData.put("products", new Json(products).toString());
            extraData.put("invalidProducts", new Json(invalidProductList).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PurchaseEventLogger.logDebug(client, "QUERY_PRODUCTS", message,
                userId, extraData);
    }

    private void reportFailure(IapException exception) {
        PurchaseEventLogger.logError(client, "QUERY_PRODUCTS", exception.getMessage(),
                userId, exception.getResult());
    }

    /**
     * Holds the two lists exactly as passed in; the getters return those same list objects.
     */
    static class ProductDetailsResult {
        private final List<IapProductDetails> productDetails;
        private final List<IapProduct> invalidProducts;

        ProductDetailsResult(List<IapProductDetails> productDetails, List<IapProduct> invalidProducts) {
            this.productDetails = productDetails;
            this.invalidProducts = invalidProducts;
        }

        /**
         * 유효하지 않은 상품 목록을 반환합니다.
         * @return 유효하지 않은 상품 목록
         */
        public List<IapProduct> getInvalidProducts() {
            return invalidProducts;
        }

        /**
         * 상품 상세 정보 목록을 반환합니다.
         * @return 상품 상세 정보 목록
         */
        public List<IapProductDetails> getProductDetails() {
            return productDetails;
        }
    }

    /**
     * Records id, sequence and type; a null getter value is stored as is.
     */
    private Map<String, String> productToMap(IapProduct product) {
        Map<String, String> params = new HashMap<>();
        params.put("productId", product.getProductId());
        params.put("productSeq", product.getProductSequence());
        params.put("productType", product.getProductType());

        return params;
    }
}
