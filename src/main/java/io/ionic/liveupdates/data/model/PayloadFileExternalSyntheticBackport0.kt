/*
 * Declares an empty class that has no members or behavior.
 */
package io.ionic.liveupdates.data.model

class PayloadFileExternalSyntheticBackport0
