/*
 * Holds HttpMethod; RequestBuilder sets only POST and GET.
 */
package com.pelvino.tritonsdk;

public class RequestTypes {
    public static enum HttpMethod
    {
      GET,  POST,  PUT,  DELETE;
    }
}
