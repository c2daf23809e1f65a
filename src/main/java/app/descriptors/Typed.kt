/*
 * Describes a classifier whose getKind returns an i_2 value.
 */
package app.descriptors

import n8.i_2

interface Typed : Classifier {
    fun getKind(): i_2
}
