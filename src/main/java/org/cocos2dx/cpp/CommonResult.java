/*
 * Holds a result of type T with an error code and message.
 */
package org.cocos2dx.cpp;

public class CommonResult<T>
{
    public String ErrorCode;
    public String ErrorMessage;
    public T tResult;
}
