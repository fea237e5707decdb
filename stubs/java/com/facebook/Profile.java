/* Stand-in for the Facebook SDK: the signed-in user's profile (nothing here reads its members). */
package com.facebook;

/**
 * Empty here; the SDK's profile carries the user's id, names and links.
 */
public class Profile {
}
