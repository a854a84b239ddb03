/*
 * Only two methods exist: POST writes a body and GET writes none.
 */
package com.dorbevex.android.internal.network;

enum HttpMethod {
    GET,
    POST
}
