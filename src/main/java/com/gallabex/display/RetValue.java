/*
 * Groups an int status, a path string and a row id into one return value.
 */
package com.gallabex.display;

public class RetValue {
    int ret = 0;
    String bmpPath = "";
    long rowId = 0;
    public RetValue(int ret, String bmpPath, long rowId) {
        this.ret = ret;
        this.bmpPath = bmpPath;
        this.rowId = rowId;
    }
}
