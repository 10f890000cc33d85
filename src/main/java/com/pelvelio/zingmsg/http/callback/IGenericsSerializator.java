package com.pelvelio.zingmsg.http.callback;

/**
 * 反序列化成正常的功能，可以使用json,xml等
 */
public interface IGenericsSerializator
{
    <T> T transform(String response, Class<T> classOfT);
}
