package com.belrino.tiger.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A MoPlus account as the server holds it: its id, names, credit and the numbers and Google addresses bound to it. */
public class Account2 {

    public enum AccountType {
        TEL("tel"), GOOGLE("google");

        private final String typeName;

        AccountType(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    public interface AccountEntry {
        String getAccountName();

        String getUserName();
    }

    public interface Entry {
        String getAddress();
    }

    public interface Identity {
        String getAddress();
    }

    /** A number or Google address bound to the account. */
    public static class SubAccount implements AccountEntry, Entry, Identity {
        final AccountType type;
        final String address;
        final String displayName;

        SubAccount(AccountType type, String address, String displayName) {
            this.type = type;
            this.address = address;
            this.displayName = displayName;
        }

        public String getAccountName() {
            return address;
        }

        public String getUserName() {
            return address;
        }

        public String getAddress() {
            return address;
        }

        public String getDisplayName() {
            return displayName == null ? address : displayName;
        }
    }

    final String id;
    private String displayName;
    private String name;
    private final List<SubAccount> subAccounts = new ArrayList<SubAccount>();
    final JSONObject json;

    Account2(JSONObject json) throws JSONException {
        this.json = json;
        id = json.getString("id");
        displayName = json.optString("display_name", null);
        name = json.optString("name", null);
        JSONArray subs = json.optJSONArray("sub_accounts");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            JSONObject sub = subs.getJSONObject(i);
            subAccounts.add(new SubAccount(AccountType.valueOf(sub.getString("type")), sub.getString("address"),
                    sub.optString("display_name", null)));
        }
    }

    public String getId() {
        return id;
    }

    /** The credit calls to numbers and SMS are paid from. */
    public float getCredit() {
        return (float) json.optDouble("credit", 0);
    }

    public List<SubAccount> getSubAccounts(AccountType type) {
        List<SubAccount> list = new ArrayList<SubAccount>();
        for (SubAccount sub : subAccounts) {
            if (sub.type == type) {
                list.add(sub);
            }
        }
        return list;
    }

    public List<SubAccount> getEntries(AccountType type) { return getSubAccounts(type); }

    public List<SubAccount> getAccounts(AccountType type) { return getSubAccounts(type); }

    public List<SubAccount> getIdentities(AccountType type) { return getSubAccounts(type); }

    public List<SubAccount> getAccountEntries(AccountType type) { return getSubAccounts(type); }

    public boolean hasSubAccount(AccountType type) {
        return !getSubAccounts(type).isEmpty();
    }

    public boolean hasType(AccountType type) { return hasSubAccount(type); }

    public boolean hasAccount(AccountType type) { return hasSubAccount(type); }

    public boolean hasAccountType(AccountType type) { return hasSubAccount(type); }

    public boolean isType(AccountType type) { return hasSubAccount(type); }

    public boolean hasIdentity(AccountType type) { return hasSubAccount(type); }

    public String getDisplayName() {
        return displayName;
    }

    /** Sets the name others see; the server keeps it. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        TigerManager.getInstance().getAccountService().saveName("display_name", displayName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        TigerManager.getInstance().getAccountService().saveName("name", name);
    }

    @Override
    public String toString() {
        return "Account(" + id + ", " + displayName + ", " + subAccounts.size() + " bound)";
    }
}
