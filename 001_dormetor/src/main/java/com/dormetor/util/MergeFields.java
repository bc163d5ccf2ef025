/*
 * Declares a MergeSource subtype that adds no members of its own.
 */
package com.dormetor.util;

import com.dormetor.util.doc.MergeSource;

public class MergeFields extends MergeSource {
}
