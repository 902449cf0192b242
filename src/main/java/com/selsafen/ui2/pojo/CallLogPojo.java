/*
 * Mutable bean for one call log row: ListCallLogs fills it from the cursor through the setters,
 * and the adapter reads it through the getters. Every field is a string, including the call count,
 * time and total time, so any arithmetic or sorting on them must parse first.
 */
package com.selsafen.ui2.pojo;

/** One row of the call log as the history list shows it. */
public class CallLogPojo {
    private String contactName;
    private String contactNo;
    private String noOfTimes;
    private String time;
    private String date;
    private String totalTime;
    private String contactType;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public String getNoOfTimes() {
        return noOfTimes;
    }

    public void setNoOfTimes(String noOfTimes) {
        this.noOfTimes = noOfTimes;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }
}
