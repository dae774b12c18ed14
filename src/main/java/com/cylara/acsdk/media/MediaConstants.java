/*
 * Declares a final class in the media package that has no members.
 */
package com.cylara.acsdk.media;

public final class MediaConstants {
}
