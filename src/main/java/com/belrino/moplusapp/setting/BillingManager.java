package com.belrino.moplusapp.setting;

import com.belrino.moplusapp.util.CreditRequests;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.TigerManager;
import com.tormerio.iap.googleplay.BillingHelper;
import com.tormerio.iap.googleplay.BillingResult;
import com.tormerio.iap.googleplay.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account's credit as the server holds it, and buying more through Play billing. */
public class BillingManager implements AccountService.AccountListener, BillingHelper.OnPurchaseFinishedListener {

    public interface PurchaseListener {
        void onCreditsChanged(float credits);

        void onPurchaseFinished(boolean success, String productId, double bonus, int errorCode);
    }

    /** Play billing's answers when it can't take a payment, or does not sell the product. */
    public static final int ITEM_UNAVAILABLE = 4, ERROR = 6;

    private static BillingManager instance;

    private final List<PurchaseListener> listeners = new CopyOnWriteArrayList<PurchaseListener>();
    final List<String> products = new ArrayList<String>();
    private volatile String purchased;

    private AccountService accounts;

    /** The one for the SDK as it was last started. */
    public static synchronized BillingManager getInstance() {
        if (instance == null || instance.accounts != TigerManager.getInstance().getAccountService()) {
            instance = new BillingManager();
            instance.accounts = TigerManager.getInstance().getAccountService();
            instance.accounts.addAccountListener(instance);
            com.tormerio.billing.manager.BillingManager.getInstance().setListener(instance);
        }
        return instance;
    }

    public void addListener(PurchaseListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    public float getCredits() {
        Account2 account = TigerManager.getInstance().getAccountService().getAccount();
        return account == null ? 0 : account.getCredit();
    }

    public float getBalance() { return getCredits(); }

    public float getCredit() { return getCredits(); }

    /** Reads the credit again from the server; the listeners hear the new value. */
    public void refreshCredits() {
        TigerManager.getInstance().getAccountService().refreshAccount();
    }

    public void refreshCredit() { refreshCredits(); }

    public void purchase(String productId) {
        purchaseFrom(productId, null);
    }

    /** Buys a tier of credit on Play; once Play took the payment, the server adds the tier's credit to the account. */
    public void purchaseFrom(String productId, TeleFundPurchaseActivity.FromWhere from) {
        if (products.contains(productId)) {
            com.tormerio.billing.manager.BillingManager.getInstance().purchase(com.tormerio.app.framework.b.a(), productId,
                    TigerManager.getInstance().getAccountService().getAccount().getId());
        } else {
            notifyPurchase(false, productId, ITEM_UNAVAILABLE);
        }
    }

    @Override
    public void onPurchaseFinished(final Purchase purchase, BillingResult result) {
        if (!result.isSuccess()) {
            notifyPurchase(false, purchase == null ? null : purchase.getSku(), result.getResponse());
            return;
        }
        CreditRequests.requestPurchasedCredits(purchase.getSku(), purchase.getOrderId(), new com.tormerio.commons.a.a_2.b() {
            @Override
            public void a(com.tormerio.commons.a.a_2 request) {
                purchased = purchase.getSku();
                refreshCredits();
            }

            @Override
            public void a(com.tormerio.commons.a.a_2 request, com.tormerio.commons.f.d error) {
                notifyPurchase(false, purchase.getSku(), ERROR);
            }
        }).b();
    }

    private void notifyPurchase(boolean success, String productId, int errorCode) {
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseFinished(success, productId, 0, errorCode);
        }
    }

    @Override
    public void onGTalkAccountUpdated(GTalkAccount account) {
        for (PurchaseListener listener : listeners) {
            listener.onCreditsChanged(getCredits());
        }
        if (purchased != null) {
            notifyPurchase(true, purchased, 0);
            purchased = null;
        }
    }

    @Override
    public void onAccountUpdated(Account2 account, AccountService.AccountAction action) {
    }

    @Override
    public void onVerifyCodeFailed(AccountService.AccountEntry type, AccountService.AccountSyncResult reason) {
    }

    @Override
    public void onVerifyCodeReady(AccountService.AccountEntry type, String verifyCode, String targetAddress) {
    }

    @Override
    public void onVerifyTypesUpdated(ArrayList<AccountService.AccountEntry> types) {
    }
}
