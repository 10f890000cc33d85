/*
 * Lets its implementer hand out the CookieStore that keeps its cookies.
 */
package com.pelvelio.zingmsg.http.cookie.store;

public interface HasCookieStore
{
    CookieStore getCookieStore();
}
