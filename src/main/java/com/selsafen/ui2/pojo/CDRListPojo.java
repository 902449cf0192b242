/*
 * Immutable holder for one call detail record; every field, including duration and amount, is kept
 * as the string it was given, with no parsing or checks.
 */
package com.selsafen.ui2.pojo;

/** One call detail record: who was called, for how many seconds, at what amount. */
public class CDRListPojo {
    private final String name;
    private final String number;
    private final String duration;
    private final String amount;

    public CDRListPojo(String name, String number, String duration, String amount) {
        this.name = name;
        this.number = number;
        this.duration = duration;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDuration() {
        return duration;
    }

    public String getAmount() {
        return amount;
    }
}
