/*
 * Pairs a BookInfo with a BillInfo so that both travel as one object through plain get and set
 * accessors.
 */
package com.rallevo.entry;

public class MyBillInfo {
    BookInfo bookInfo ;
    BillInfo mdishInfo ;

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    public BillInfo getMdishInfo() {
        return mdishInfo;
    }

    public void setMdishInfo(BillInfo mdishInfo) {
        this.mdishInfo = mdishInfo;
    }
}
