/*
 * Stand-in for the Facebook SDK's AccessTokenSource (a sign-in service, not rebuilt here): the
 * type of an argument of AccessToken.createFromExistingAccessToken, which the callers leave null.
 */
package com.facebook;

public enum AccessTokenSource {
}
