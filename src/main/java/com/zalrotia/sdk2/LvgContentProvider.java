/*
 * Exposes ActiveAndroid's content provider under this package by subclassing it unchanged.
 */
package com.zalrotia.sdk2;

import com.activeandroid.content.ContentProvider;

public class LvgContentProvider extends ContentProvider {
}
