/*
 * Names the HTTP request methods, with UNDEFINED as the first constant.
 */
package com.calrazo.tasks.http;

public enum HttpRequestMethods
{
	UNDEFINED,
	CONNECT,
	DELETE,
	GET,
	HEAD,
	OPTIONS,
	PATCH,
	POST,
	PUT,
	TRACE;
}
