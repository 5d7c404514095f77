// Stand-in for the Facebook SDK 3.x HttpMethod: the Graph request methods the project uses.
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
