// Stand-in for the Weibo SDK's WeiboException, written for this project.
// The error a WeiboAuthListener is given when sign-in fails.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
