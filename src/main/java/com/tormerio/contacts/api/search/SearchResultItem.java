package com.tormerio.contacts.api.search;

/** A number or address found among the contacts, with the person it belongs to. */
public class SearchResultItem {

    public interface Person {
        String getName();
    }

    private final String content;
    private final Person contact;

    public SearchResultItem(String content, Person contact) {
        this.content = content;
        this.contact = contact;
    }

    public String getContent() {
        return content;
    }

    public Person getContact() {
        return contact;
    }
}
