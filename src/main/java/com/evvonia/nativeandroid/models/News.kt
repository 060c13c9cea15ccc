/*
 * Holds one news entry as a mutable data record, with equality, hashing and copy generated from
 * all twelve properties.
 */
package com.evvonia.nativeandroid.models

import java.util.Date

/**
 * Every property is a var, so editing one changes hashCode after the object is stored in a
 * hash-based collection; only previousEntryDate may be null.
 */
data class News (var id: Int,
                 var headline: String,
                 var postDate: Date,
                 var body: String,
                 var typeId: Int,
                 var imgUrl: String,
                 var extUrl: String,
                 var postBy: Int,
                 var postByName: String,
                 var editBy: Int,
                 var editByName: String,
                 var previousEntryDate: Date?)
