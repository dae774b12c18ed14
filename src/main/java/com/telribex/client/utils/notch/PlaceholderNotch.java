/*
 * Empty package-private class that declares no members.
 */
package com.telribex.client.utils.notch;

class PlaceholderNotch {}
