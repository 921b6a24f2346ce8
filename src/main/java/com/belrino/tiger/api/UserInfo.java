package com.belrino.tiger.api;

import java.util.ArrayList;
import java.util.List;

/** What the signed-in user has: their e-mail and phone addresses, and the friends to tell about joining. */
public class UserInfo {

    private final TigerManager tiger;
    private final List<String> emailAccounts = new ArrayList<String>();
    private final List<String> phoneAccounts = new ArrayList<String>();
    private volatile List<Object> inviteList = new ArrayList<Object>();

    UserInfo(TigerManager tiger) {
        this.tiger = tiger;
    }

    /** Reads the addresses again from the signed-in account, and looks up the friends to tell. */
    public void reload() {
        emailAccounts.clear();
        phoneAccounts.clear();
        Account2 account = tiger.getAccountService().getAccount();
        if (account != null) {
            for (Account2.SubAccount sub : account.getSubAccounts(Account2.AccountType.GOOGLE)) {
                emailAccounts.add(sub.getAddress());
            }
            for (Account2.SubAccount sub : account.getSubAccounts(Account2.AccountType.TEL)) {
                phoneAccounts.add(sub.getAddress());
            }
            tiger.background(new Runnable() {
                @Override
                public void run() {
                    inviteList = new ArrayList<Object>(tiger.getContactManager().searchContacts(GTalkAccount.AccountLevel.UNKNOWN_LEVEL));
                }
            });
        }
    }

    public List<String> getEmailAccounts() {
        return emailAccounts;
    }

    public List<String> getPhoneAccounts() {
        return phoneAccounts;
    }

    /** Contacts who use MoPlus, found at the last reload. */
    public List<Object> getInviteList() {
        return inviteList;
    }

    public List<Object> getPendingInvites() { return getInviteList(); }
}
