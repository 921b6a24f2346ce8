package com.belrino.moplusapp.setting;

import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.TigerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account's credit as the server holds it, and buying more through Play billing. */
public class BillingManager implements AccountService.AccountListener {

    public interface PurchaseListener {
        void onCreditsChanged(float credits);

        void onPurchaseFinished(boolean success, String productId, double bonus, int errorCode);
    }

    /** Play billing's answers when it can't take a payment, or does not sell the product. */
    public static final int BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4;

    private static BillingManager instance;

    private final List<PurchaseListener> listeners = new CopyOnWriteArrayList<PurchaseListener>();
    final List<String> products = new ArrayList<String>();

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
            TigerManager.getInstance().getAccountService().addAccountListener(instance);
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

    /** Buys a tier of credit; without Play billing on the phone the purchase is refused. */
    public void purchaseFrom(String productId, TeleFundPurchaseActivity.FromWhere from) {
        int error = products.contains(productId) ? BILLING_UNAVAILABLE : ITEM_UNAVAILABLE;
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseFinished(false, productId, 0, error);
        }
    }

    @Override
    public void onGTalkAccountUpdated(GTalkAccount account) {
        for (PurchaseListener listener : listeners) {
            listener.onCreditsChanged(getCredits());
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
