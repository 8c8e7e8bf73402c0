// Stand-in for the deltaDNA SDK (analytics, Engage and push), which is not served here and whose
// servers these machines can't reach; see DDNA.
package com.deltadna.android.sdk;

public class Transaction extends Event {

    public Transaction(String name, String type, Product productsReceived, Product productsSpent) {
        super("transaction");
        putParam("transactionName", name).putParam("transactionType", type)
                .putParam("productsReceived", productsReceived).putParam("productsSpent", productsSpent);
    }

    public Transaction setReceipt(String receipt) {
        putParam("transactionReceipt", receipt);
        return this;
    }

    public Transaction setProductId(String productId) {
        putParam("productID", productId);
        return this;
    }

    public Transaction setServer(String server) {
        putParam("transactionServer", server);
        return this;
    }
}
