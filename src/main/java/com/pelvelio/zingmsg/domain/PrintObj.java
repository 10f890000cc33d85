/*
 * Holds qrUrl, brUrl and the brUrlArr list, which the constructor creates empty so callers can add
 * to it.
 */
package com.pelvelio.zingmsg.domain;

import java.util.ArrayList;

public class PrintObj {

    public ArrayList<String> brUrlArr = null;
    public String qrUrl = null;
    public String brUrl = null;

    public PrintObj() {
        brUrlArr = new ArrayList<String>();
    }
}
